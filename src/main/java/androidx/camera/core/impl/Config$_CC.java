/*
 * Groups small static helpers used across the camera, fragment and layout code. The first group
 * answers each ReadableConfig query by forwarding it to the object returned by getConfig(). A
 * second group converts between view visibility and the int codes that stringValueOf$4 names, and
 * applies those codes to a View. mergeConfigs builds one OptionsBundle from two configs. The
 * remaining helpers turn int codes into names, and build strings and StringBuilders for messages.
 */
package androidx.camera.core.impl;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.camera.camera2.internal.Camera2CameraImpl$$ExternalSyntheticOutline0;
import androidx.camera.camera2.interop.CaptureRequestOptions$Builder$$ExternalSyntheticLambda0;
import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Iterator;
import java.util.Set;

public abstract class Config$_CC {
    /**
     * Each $default$ helper makes the same call on config.getConfig(), so a ReadableConfig only
     * has to supply getConfig() for all of these queries to work.
     */
    public static boolean $default$containsOption(ReadableConfig config, AutoValue_Config_Option autoValue_Config_Option) {
        return config.getConfig().containsOption(autoValue_Config_Option);
    }

    public static void $default$findOptions(ReadableConfig config, CaptureRequestOptions$Builder$$ExternalSyntheticLambda0 captureRequestOptions$Builder$$ExternalSyntheticLambda0) {
        config.getConfig().findOptions(captureRequestOptions$Builder$$ExternalSyntheticLambda0);
    }

    public static Config$OptionPriority $default$getOptionPriority(ReadableConfig config, AutoValue_Config_Option autoValue_Config_Option) {
        return config.getConfig().getOptionPriority(autoValue_Config_Option);
    }

    public static Set $default$getPriorities(ReadableConfig config, AutoValue_Config_Option autoValue_Config_Option) {
        return config.getConfig().getPriorities(autoValue_Config_Option);
    }

    public static Set $default$listOptions(ReadableConfig config) {
        return config.getConfig().listOptions();
    }

    public static Object $default$retrieveOption(ReadableConfig config, AutoValue_Config_Option autoValue_Config_Option) {
        return config.getConfig().retrieveOption(autoValue_Config_Option);
    }

    /**
     * Unlike the one-argument overload, this passes valueIfValueIsNotSet on, so the fallback for
     * an unset option is decided by the delegate.
     */
    public static Object $default$retrieveOption(ReadableConfig config, AutoValue_Config_Option autoValue_Config_Option, Object valueIfValueIsNotSet) {
        return config.getConfig().retrieveOption(autoValue_Config_Option, valueIfValueIsNotSet);
    }

    public static Object $default$retrieveOptionWithPriority(ReadableConfig config, AutoValue_Config_Option autoValue_Config_Option, Config$OptionPriority priority) {
        return config.getConfig().retrieveOptionWithPriority(autoValue_Config_Option, priority);
    }

    /**
     * Applies a state code to the view; any ordinal outside 0 to 3 leaves the view untouched. Each
     * branch logs only when verbose logging is enabled for the FragmentManager tag.
     */
    public static final void _applyState(int state, View view) {
        int ordinal = Camera2CameraImpl$$ExternalSyntheticOutline0.ordinal(state);
        if (ordinal == 0) {
            // When the view has no parent there is nothing to detach from, so the removal case
            // does nothing.
            ViewGroup viewGroup = (ViewGroup) view.getParent();
            if (viewGroup != null) {
                if (Log.isLoggable("FragmentManager", 2)) {
                    Log.v("FragmentManager", "SpecialEffectsController: Removing view " + view + " from container " + viewGroup);
                }
                viewGroup.removeView(view);
            }
        } else if (ordinal == 1) {
            String str2 = "FragmentManager";
            if (Log.isLoggable(str2, 2)) {
                Log.v(str2, "SpecialEffectsController: Setting view " + view + " to VISIBLE");
            }
            // The values 0, 8 and 4 passed to setVisibility are View.VISIBLE, View.GONE and
            // View.INVISIBLE.
            view.setVisibility(0);
        } else if (ordinal == 2) {
            String str3 = "FragmentManager";
            if (Log.isLoggable(str3, 2)) {
                Log.v(str3, "SpecialEffectsController: Setting view " + view + " to GONE");
            }
            view.setVisibility(8);
        } else if (ordinal == 3) {
            String str4 = "FragmentManager";
            if (Log.isLoggable(str4, 2)) {
                Log.v(str4, "SpecialEffectsController: Setting view " + view + " to INVISIBLE");
            }
            view.setVisibility(4);
        }
    }

    /**
     * Maps an Android visibility to the codes named by stringValueOf$4. VISIBLE (0) gives 2,
     * INVISIBLE (4) gives 4 and GONE (8) gives 3.
     */
    public static int _from(int visibility) {
        if (visibility == 0) {
            return 2;
        }
        if (visibility == 4) {
            return 4;
        }
        if (visibility == 8) {
            return 3;
        }
        // Any other int is rejected here instead of being given a code.
        throw new IllegalArgumentException("Unknown visibility " + visibility);
    }

    public static BackStackRecord newBackStackRecord(FragmentManager fragmentManager, FragmentManager fragmentManager2) {
        // Calling getClass() makes a null first manager fail with NullPointerException; only the
        // second manager is passed to the record.
        fragmentManager.getClass();
        return new BackStackRecord(fragmentManager2);
    }

    /**
     * Subtracts the second argument from the first, scales the difference by the third and adds
     * the fourth: (5 - 2) * 3 + 1 = 10.
     */
    public static float scaleAndOffset(float viewportStart, float viewportSize, float contentSize, float startOffset) {
        return (viewportStart - viewportSize) * contentSize + startOffset;
    }

    public static int _from(View view) {
        // A view that is VISIBLE but has alpha 0 cannot be seen, so it reports code 4 (INVISIBLE).
        // For example, alpha 0 with GONE still maps through its visibility to 3.
        if (view.getAlpha() != 0.0f || view.getVisibility() != 0) {
            return _from(view.getVisibility());
        }
        return 4;
    }

    /**
     * When both arguments are null the shared EMPTY_BUNDLE is returned without building anything.
     * Otherwise the result starts as a copy of config2, or as an empty bundle when config2 is
     * null.
     */
    public static OptionsBundle mergeConfigs(Config config, Config config2) {
        if (config == null && config2 == null) {
            return OptionsBundle.EMPTY_BUNDLE;
        }
        MutableOptionsBundle mutableOptionsBundle = config2 != null ? MutableOptionsBundle.from(config2) : MutableOptionsBundle.create();
        if (config != null) {
            Iterator it = config.listOptions().iterator();
            while (it.hasNext()) {
                AutoValue_Config_Option autoValue_Config_Option = (AutoValue_Config_Option) it.next();
                // Every option of config is inserted with its own priority, so insertOption
                // decides the winner when config2 already holds that option.
                mutableOptionsBundle.insertOption(autoValue_Config_Option, config.getOptionPriority(autoValue_Config_Option), config.retrieveOption(autoValue_Config_Option));
            }
        }
        return OptionsBundle.from(mutableOptionsBundle);
    }

    /**
     * Advances the iterator once, so an empty iterator fails as Iterator.next() does and a null
     * element fails with NullPointerException. The exception is returned rather than thrown.
     */
    public static ClassCastException castFailure(Iterator iterator) {
        iterator.next().getClass();
        return new ClassCastException();
    }

    /**
     * Ints wrap on overflow; with "a" (hash 97), i = 3 and i2 = 31 this gives (97 + 3) * 31 =
     * 3100.
     */
    public static int hashCombine(int i, String str, int i2) {
        return (str.hashCode() + i) * i2;
    }

    /**
     * Only codes 1 to 9 have names.
     */
    public static String name(int orientation) {
        switch (orientation) {
            case 1:
                return "NONE";
            case 2:
                return "LEFT";
            case 3:
                return "TOP";
            case 4:
                return "RIGHT";
            case 5:
                return "BOTTOM";
            case 6:
                return "BASELINE";
            case 7:
                return "CENTER";
            case 8:
                return "CENTER_X";
            case 9:
                return "CENTER_Y";
            default:
                // Throwing null raises a NullPointerException for any unknown code.
                throw null;
        }
    }

    /**
     * Unlike name, an unknown code gives the four-letter string "null" instead of throwing.
     */
    public static String stringValueOf$6(int state) {
        switch (state) {
            case 1:
                return "NOT_REQUIRED";
            case 2:
                return "CONNECTED";
            case 3:
                return "UNMETERED";
            case 4:
                return "NOT_ROAMING";
            case 5:
                return "METERED";
            case 6:
                return "TEMPORARILY_UNMETERED";
            default:
                return "null";
        }
    }

    /**
     * The int is appended after the string, so (7, "id=") gives "id=7".
     */
    public static String concatIntString(int i, String str) {
        return new StringBuilder(str).append(i).toString();
    }

    public static String concatIntStrings(int i, String str, String str2) {
        return new StringBuilder(str).append(i).append(str2).toString();
    }

    /**
     * Codes 1 to 4 are REMOVED, VISIBLE, GONE and INVISIBLE, matching what _from returns; anything
     * else gives "null".
     */
    public static String stringValueOf$4(int visibility) {
        if (visibility == 1) {
            return "REMOVED";
        }
        if (visibility == 2) {
            return "VISIBLE";
        }
        if (visibility == 3) {
            return "GONE";
        }
        if (visibility != 4) {
            return "null";
        }
        return "INVISIBLE";
    }

    /**
     * Codes 1 to 3 are NONE, ADDING and REMOVING; any other code gives "null".
     */
    public static String stringValueOf$3(int state) {
        if (state == 1) {
            return "NONE";
        }
        if (state == 2) {
            return "ADDING";
        }
        if (state != 3) {
            return "null";
        }
        return "REMOVING";
    }

    /**
     * Both append helpers add to the caller's builder, so it keeps the appended text after the
     * call.
     */
    public static String appendExceptionLabel(RecyclerView recyclerView, StringBuilder stringBuilder) {
        stringBuilder.append(recyclerView.exceptionLabel());
        return stringBuilder.toString();
    }

    public static String appendCanonicalName(Class cls, StringBuilder stringBuilder) {
        stringBuilder.append(cls.getCanonicalName());
        return stringBuilder.toString();
    }

    public static String concatFragment(String str, Fragment fragment, String str2) {
        return new StringBuilder(str).append(fragment).append(str2).toString();
    }

    public static String concat(String str, String str2) {
        return str + str2;
    }

    public static String concatThree(String str, String str2, String str3) {
        return new StringBuilder(str).append(str2).append(str3).toString();
    }

    public static String appendIntAndString(StringBuilder stringBuilder, int i, String str) {
        stringBuilder.append(i);
        stringBuilder.append(str);
        return stringBuilder.toString();
    }

    public static String appendStringAndChar(StringBuilder stringBuilder, String str, char c) {
        stringBuilder.append(str);
        stringBuilder.append(c);
        return stringBuilder.toString();
    }

    public static String appendTwoStrings(StringBuilder stringBuilder, String str, String str2) {
        stringBuilder.append(str);
        stringBuilder.append(str2);
        return stringBuilder.toString();
    }

    /**
     * Returns the builder rather than a String so the caller can keep appending.
     */
    public static StringBuilder newBuilderIntStrings(int i, String str, String str2) {
        return new StringBuilder(str).append(i).append(str2);
    }

    /**
     * Unlike the other builder helpers, this and newBuilderTwoStrings start from an empty builder
     * and append, so a null string is appended as the text "null" instead of throwing.
     */
    public static StringBuilder newBuilder(String str) {
        return new StringBuilder().append(str);
    }

    public static StringBuilder newBuilderTwoStrings(String str, String str2) {
        return new StringBuilder().append(str).append(str2);
    }

    public static StringBuilder newBuilderThreeStrings(String str, String str2, String str3) {
        return new StringBuilder(str).append(str2).append(str3);
    }

    /**
     * Finishes one message and starts the next. str and str2 go onto the first builder, then its
     * whole text is added to stringBuilder2.
     */
    public static StringBuilder appendAndStartBuilder(StringBuilder stringBuilder, String str, String str2, StringBuilder stringBuilder2, String str3) {
        stringBuilder.append(str);
        stringBuilder.append(str2);
        stringBuilder2.append(stringBuilder.toString());
        // The new builder starts with str3 and is not linked to either builder passed in.
        return new StringBuilder(str3);
    }
}
