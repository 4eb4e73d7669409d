/*
 * Holds typed references to the views of the bottom_sheet_auto_balancer layout: two switches,
 * three text inputs and two buttons. inflate builds the view tree and hands its root to bind. bind
 * looks each view up by ID in field order, throws on the first missing one, and only then builds
 * the binding. The binding stores views only, so reading values, parsing the inputs and saving
 * them is left to the code that uses the fields.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class BottomSheetAutoBalancerBinding implements ViewBinding {
    public final SwitchMaterial autoBalancerEnabledSwitch;
    /**
     * Holds the view only; any text read from it is raw and unchecked, so an empty or non-numeric
     * entry must be handled by whoever parses it.
     */
    public final TextInputEditText autoBalancerFastPollMsInput;
    public final TextInputEditText autoBalancerIntervalSecInput;
    public final SwitchMaterial autoBalancerKeepExistingSwitch;
    public final MaterialButton autoBalancerPickExcludedBtn;
    public final MaterialButton autoBalancerSaveBtn;
    public final TextInputEditText autoBalancerTestUrlInput;
    /**
     * The layout's root view, returned by getRoot(); it must be a LinearLayout or bind throws
     * ClassCastException.
     */
    private final LinearLayout rootView;

    /**
     * Reached only from bind, after every view has passed its null check, so no field of a built
     * binding is null.
     */
    private BottomSheetAutoBalancerBinding(
            LinearLayout rootView,
            SwitchMaterial autoBalancerEnabledSwitch,
            TextInputEditText autoBalancerFastPollMsInput,
            TextInputEditText autoBalancerIntervalSecInput,
            SwitchMaterial autoBalancerKeepExistingSwitch,
            MaterialButton autoBalancerPickExcludedBtn,
            MaterialButton autoBalancerSaveBtn,
            TextInputEditText autoBalancerTestUrlInput) {
        this.rootView = rootView;
        this.autoBalancerEnabledSwitch = autoBalancerEnabledSwitch;
        this.autoBalancerFastPollMsInput = autoBalancerFastPollMsInput;
        this.autoBalancerIntervalSecInput = autoBalancerIntervalSecInput;
        this.autoBalancerKeepExistingSwitch = autoBalancerKeepExistingSwitch;
        this.autoBalancerPickExcludedBtn = autoBalancerPickExcludedBtn;
        this.autoBalancerSaveBtn = autoBalancerSaveBtn;
        this.autoBalancerTestUrlInput = autoBalancerTestUrlInput;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Uses no parent, so the root's layout_ attributes are ignored and the view stays unattached
     * until the caller places it, for instance as a bottom sheet's content.
     */
    public static BottomSheetAutoBalancerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static BottomSheetAutoBalancerBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        // Inflates with attachToRoot false in every case, so the result is the layout's own root
        // rather than parent. When parent is non-null it still gives correct LayoutParams.
        View root = inflater.inflate(R.layout.bottom_sheet_auto_balancer, parent, false);
        // Attaching is a separate step so bind always receives the layout's root; passing true
        // with a null parent throws at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Fails with NullPointerException on the first absent ID and with ClassCastException if a
     * found view has a different type, for example a plain EditText where TextInputEditText is
     * expected.
     */
    public static BottomSheetAutoBalancerBinding bind(View rootView) {
        SwitchMaterial enSw = (SwitchMaterial) ViewBindings.findChildViewById(rootView, R.id.auto_balancer_enabled_switch);
        if (enSw == null) {
            int missingId = R.id.auto_balancer_enabled_switch;
            String missingIdName = rootView.getResources().getResourceName(missingId);
            // The message carries the resource name, for example a missing enabled switch gives a
            // name ending in :id/auto_balancer_enabled_switch.
            throw new NullPointerException("Missing required view with ID: ".concat(missingIdName));
        }
        TextInputEditText fastPoll = (TextInputEditText) ViewBindings.findChildViewById(rootView, R.id.auto_balancer_fast_poll_ms_input);
        if (fastPoll == null) {
            int missingId = R.id.auto_balancer_fast_poll_ms_input;
            String missingIdName = rootView.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(missingIdName));
        }
        TextInputEditText intervalSec = (TextInputEditText) ViewBindings.findChildViewById(rootView, R.id.auto_balancer_interval_sec_input);
        if (intervalSec == null) {
            int missingId = R.id.auto_balancer_interval_sec_input;
            String missingIdName = rootView.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(missingIdName));
        }
        SwitchMaterial keepExisting = (SwitchMaterial) ViewBindings.findChildViewById(rootView, R.id.auto_balancer_keep_existing_switch);
        if (keepExisting == null) {
            int missingId = R.id.auto_balancer_keep_existing_switch;
            String missingIdName = rootView.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(missingIdName));
        }
        MaterialButton pickBtn = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.auto_balancer_pick_excluded_btn);
        if (pickBtn == null) {
            int missingId = R.id.auto_balancer_pick_excluded_btn;
            String missingIdName = rootView.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(missingIdName));
        }
        MaterialButton saveBtn = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.auto_balancer_save_btn);
        if (saveBtn == null) {
            int missingId = R.id.auto_balancer_save_btn;
            String missingIdName = rootView.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(missingIdName));
        }
        // Checked last, so if this input and an earlier view are both absent, only the earlier one
        // is reported.
        TextInputEditText testUrlInput = (TextInputEditText) ViewBindings.findChildViewById(rootView, R.id.auto_balancer_test_url_input);
        if (testUrlInput == null) {
            int missingId = R.id.auto_balancer_test_url_input;
            String missingIdName = rootView.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(missingIdName));
        }
        // Arguments follow the constructor's order; the three inputs and the two switches share
        // types, so a swapped pair would compile but bind the wrong view.
        return new BottomSheetAutoBalancerBinding(
                (LinearLayout) rootView,
                enSw,
                fastPoll,
                intervalSec,
                keepExisting,
                pickBtn,
                saveBtn,
                testUrlInput
        );
    }
}
