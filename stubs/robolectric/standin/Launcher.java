// Stand-in for the Android system around the app (launcher, activity and service managers, VPN consent, screen).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.app.Service;
import android.app.UiModeManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.service.notification.StatusBarNotification;
import android.provider.Settings;
import android.service.quicksettings.TileService;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AbsSeekBar;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import io.nekohasekai.sagernet.database.DataStore;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the manifest's MAIN/LAUNCHER activity and reads a user's commands on standard input, one a line:
 * tap ID-OR-TEXT, type ID TEXT, slide ID VALUE, swipe ID-OR-TEXT left|right, drag ID-OR-TEXT ID-OR-TEXT, clip TEXT,
 * pick FILE, tile NAME, open URI, set KEY VALUE, pref NAME KEY VALUE, js NAME.METHOD [ARG ...], action ID [LABEL [TEXT]],
 * icons, shortcut ID-OR-LABEL, widget NAME [ID-OR-TEXT | FILE.png], install PKG LABEL, app PKG, work, network wifi|mobile|none,
 * boot, screen off|on, core, back,
 * shot FILE.png, tree, wait MS, quit.
 * After each it prints the screen and the notifications newly posted. A WebView loads the pages it is
 * given as a renderer that runs no script would: its client hears each page start and finish.
 * With -Dstandin.tv=true the device is a TV, with -Dstandin.manufacturer=NAME one of that maker.
 * A permission dialog: the user allows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi", shadows = {Launcher.Services.class, Launcher.Recreate.class})
public class Launcher {

    private static final long STEP_MS = 50;
    private static final Map<ComponentName, Running> services = new LinkedHashMap<>();
    private static final Set<Activity> recreating = new HashSet<>(); // asked for recreate()

    private Application app;
    private final List<Shown> stack = new ArrayList<>(); // the app's activities, the top one last
    private Intent consent;
    private Toast lastToast;
    private Uri picked; // the file that the next picker outside the app hands back
    private final Map<WebView, String> rendered = new WeakHashMap<>(); // the load each WebView last showed
    private final Set<String> posted = new HashSet<>(); // the notifications already printed
    private final Map<String, Integer> widgets = new HashMap<>(); // the app's widgets placed on the home screen

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Launcher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (System.getProperty("standin.manufacturer") != null) {
            ShadowBuild.setManufacturer(System.getProperty("standin.manufacturer"));
        }
        // frames come with the clock, one every 16 ms, as from a display (the app draws some views on every frame)
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            System.out.println("The manifest declares no activity with MAIN and LAUNCHER: nothing to start.");
            System.exit(2);
        }
        // a fresh device: the VPN is not allowed yet, so VpnService.prepare asks for the user's consent
        consent = new Intent().setComponent(ComponentName.unflattenFromString("com.android.vpndialogs/.ConfirmDialog"));
        ShadowVpnService.setPrepareResult(consent);
        if (Boolean.getBoolean("standin.tv")) { // the device is a TV
            shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                    .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        }
        Robolectric.setupContentProvider(Picker.class, Picker.AUTHORITY);
        // the system installs the content providers of the app's manifest as its process starts (androidx.startup's among them)
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
            // Every provider the package lists is created here, in the order the package manager
            // returns, whatever its android:process or android:initOrder; Android installs only
            // the providers of the starting process, those with the highest initOrder first.
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line = in.readLine();
        for (; line != null && line.trim().startsWith("set "); line = in.readLine()) { // held before the app starts
            System.out.println("> " + line.trim());
            set(line.trim().split("\\s+", 3));
        }
        open(launch, null, -1);
        settle(300);
        screen();
        for (; !stack.isEmpty() && line != null; line = in.readLine()) {
            String[] word = line.trim().split("\\s+", 3);
            String rest = line.trim().substring(word[0].length()).trim();
            System.out.println("> " + line.trim());
            try {
                switch (word[0]) {
                    case "tap" -> tap(rest);
                    case "type" -> type(word[1], word.length > 2 ? word[2] : "");
                    case "slide" -> slide(word[1], Integer.parseInt(word[2]));
                    case "swipe" -> swipe(word[1], word[2]);
                    case "drag" -> drag(word[1], word[2]);
                    case "back" -> key(windows().get(windows().size() - 1), KeyEvent.KEYCODE_BACK);
                    case "shot" -> shot(rest);
                    case "tree" -> windows().forEach(root -> tree(root, ""));
                    case "clip" -> ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText(null, rest.replace("\\n", "\n")));
                    case "pick" -> picked = Picker.uri(rest);
                    case "tile" -> tile(rest);
                    case "icons" -> icons();
                    case "work" -> work();
                    case "shortcut" -> shortcut(rest);
                    case "widget" -> widget(word[1], word.length > 2 ? word[2] : null);
                    case "open" -> app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rest))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); // a link tapped in another app
                    case "pref" -> { // a stored setting
                        String[] keyValue = word[2].split("\\s+", 2);
                        app.getSharedPreferences(word[1], Context.MODE_PRIVATE).edit().putString(keyValue[0], keyValue[1]).commit();
                    }
                    case "set" -> set(word);
                    case "js" -> js(rest);
                    case "action" -> action(word[1], word.length > 2 ? word[2] : "");
                    case "install" -> install(word[1], word.length > 2 ? word[2] : word[1]);
                    case "app" -> shadowOf(app.getSystemService(UsageStatsManager.class)) // the user switches apps
                            .addEvent(rest, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED);
                    case "network" -> network(rest);
                    case "core" -> { // the configs that the core and the Xray sidecar run, as their debug output shows
                        System.out.println("core: " + (ShadowBoxInstance.started == null ? "none"
                                : ShadowBoxInstance.started.toString(2)));
                        System.out.println("sidecar: " + (ShadowLibcore.sidecar == null ? "none"
                                : ShadowLibcore.sidecar.toString(2)));
                        System.out.println("tunnel: " + (ShadowVpnBuilder.established == null ? "none"
                                : ShadowVpnBuilder.established.toString(2)));
                        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
                        System.out.println("wake lock: " + (lock != null && lock.isHeld() ? "held" : "none"));
                    }
                    case "boot" -> app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // the device has started
                    case "screen" -> { // the user turns the screen off or on
                        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(rest.equals("on"));
                        app.sendBroadcast(new Intent(rest.equals("on") ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
                    }
                    case "wait" -> settle(Long.parseLong(rest));
                    case "quit" -> { return; }
                    case "" -> {}
                    default -> System.out.println("commands: tap ID-OR-TEXT, type ID TEXT, slide ID VALUE, swipe ID-OR-TEXT left|right, "
                            + "drag ID-OR-TEXT ID-OR-TEXT, clip TEXT, pick FILE, "
                            + "tile NAME, open URI, set KEY VALUE, pref NAME KEY VALUE, js NAME.METHOD [ARG ...], "
                            + "action ID [LABEL [TEXT]], icons, shortcut ID-OR-LABEL, widget NAME [ID-OR-TEXT | FILE.png], install PKG LABEL, app PKG, work, "
                            + "network wifi|mobile|none, boot, screen off|on, core, back, "
                            + "shot FILE.png, tree, wait MS, quit");
                }
                settle(300);
            } catch (Throwable e) { // the app crashed, or the command found nothing
                System.out.println("! " + e);
                if (!(e instanceof IllegalArgumentException)) e.printStackTrace();
            }
            if (!stack.isEmpty() && !word[0].equals("tree")) screen();
        }
        if (stack.isEmpty()) System.out.println("(the app closed its last activity)");
    }

    /** The work that WorkManager holds for the app, as its diagnostics list it: the worker, its state and period. */
    private void work() throws Exception {
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.values())).get()) {
            WorkInfo.PeriodicityInfo period = info.getPeriodicityInfo();
            System.out.println("work " + String.join(",", info.getTags()) + " " + info.getState()
                    + (period == null ? "" : " every " + Duration.ofMillis(period.getRepeatIntervalMillis())));
        }
    }

    /** Runs the main thread and the clock along with the real time, handing on what the app starts. */
    private void settle(long ms) throws Exception {
        for (long t = 0; t < ms && !stack.isEmpty(); t += STEP_MS) {
            do shadowOf(Looper.getMainLooper()).idle(); while (handOn());
            Thread.sleep(STEP_MS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        }
    }

    private boolean handOn() throws Exception {
        boolean did = false;
        List<IntentForResult> started = new ArrayList<>();
        for (IntentForResult f; (f = shadowOf(app).getNextStartedActivityForResult()) != null; ) started.add(0, f);
        for (IntentForResult f : started) {
            open(f.intent, stack.isEmpty() ? null : top().activity, f.requestCode);
            did = true;
        }
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; did = true) {
            Running r = services.get(resolveService(stopped));
            if (r != null) r.started = false;
        }
        for (Running r : new ArrayList<>(services.values())) {
            if (Shadow.extract(r.controller.get()) instanceof ShadowService s && s.isStoppedBySelf()) r.started = false;
            if (!r.started && r.connections.isEmpty()) {
                services.values().remove(r);
                r.controller.destroy();
                did = true;
            }
        }
        for (int i = 0; i < stack.size(); i++) { // recreate(): a new instance takes the place, with the old one's state
            Shown old = stack.get(i);
            if (!recreating.remove(old.activity)) continue;
            Bundle state = new Bundle();
            if (!old.stopped) old.controller.pause().stop();
            old.controller.saveInstanceState(state).destroy();
            Shown now = new Shown(Robolectric.buildActivity(old.activity.getClass(), old.activity.getIntent())
                    .setup(state), old.caller, old.request);
            if (old.stopped) now.controller.pause().stop();
            now.stopped = old.stopped;
            stack.set(i, now);
            // On Android a result goes to the activity record, which outlives the instance, so a
            // request made by the old instance is answered to the new one; pointing the callers at
            // the new instance gives the same.
            for (Shown s : stack) if (s.caller == old.activity) s.caller = now.activity;
            did = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).activity.isFinishing()) {
                close(i);
                did = true;
            }
        }
        for (View root : stack.isEmpty() ? List.<View>of() : windows()) did |= render(root);
        return did;
    }

    /** The renderer: a WebView's new URL, reload or step back is loaded (no script runs) and its clients hear it. */
    private boolean render(View v) {
        boolean did = false;
        if (v instanceof WebView web && shadowOf(web).getLastLoadedUrl() != null) {
            ShadowWebView s = shadowOf(web);
            String before = rendered.get(web);
            if (before == null || !before.startsWith(s.getLastLoadedUrl() + "\n")) s.pushEntryToHistory(s.getLastLoadedUrl());
            String now = s.getLastLoadedUrl() + "\n" + web.getUrl() + "\n" + s.getReloadInvocations();
            if (!now.equals(before)) {
                rendered.put(web, now);
                System.out.println("(page " + web.getUrl() + ")");
                if (s.getWebViewClient() != null) {
                    s.getWebViewClient().onPageStarted(web, web.getUrl(), null);
                    s.getWebViewClient().doUpdateVisitedHistory(web, web.getUrl(),
                            before != null && !before.endsWith("\n" + s.getReloadInvocations()));
                }
                // Progress is reported once, at 100, where a real WebView may report several steps
                // before it reaches 100.
                if (s.getWebChromeClient() != null) s.getWebChromeClient().onProgressChanged(web, 100);
                if (s.getWebViewClient() != null) s.getWebViewClient().onPageFinished(web, web.getUrl());
                did = true;
            }
        }
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) did |= render(g.getChildAt(i));
        return did;
    }

    /** The shown page's script calls METHOD of the JavaScript interface NAME that the app added, with string arguments. */
    private void js(String call) throws Exception {
        String[] args = call.split("\\s+");
        String[] name = args[0].split("\\.", 2);
        for (View root : windows()) {
            WebView web = webView(root);
            Object bridge = web == null ? null : shadowOf(web).getJavascriptInterface(name[0]);
            if (bridge == null) continue;
            for (Method m : bridge.getClass().getMethods()) {
                if (m.getName().equals(name[1]) && m.isAnnotationPresent(JavascriptInterface.class)
                        && m.getParameterCount() == args.length - 1) {
                    // The method runs here on the main thread, where a real WebView calls a
                    // JavaScript interface on a background thread of its own; each argument is
                    // passed as a string.
                    m.invoke(bridge, (Object[]) Arrays.copyOfRange(args, 1, args.length));
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no shown page has " + args[0] + " with " + (args.length - 1) + " arguments");
    }

    private static WebView webView(View v) {
        if (v instanceof WebView web) return web;
        if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView web = webView(g.getChildAt(i));
                if (web != null) return web;
            }
        }
        return null;
    }

    /** The user taps the action of the posted notification ID whose label TEXT starts with; the rest is typed into its reply field. No label: taps the notification. */
    private void action(String id, String labelAndText) throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            if (!String.valueOf(sbn.getId()).equals(id)) continue;
            if (labelAndText.isEmpty() && sbn.getNotification().contentIntent != null) {
                sbn.getNotification().contentIntent.send();
                return;
            }
            if (sbn.getNotification().actions == null) continue;
            for (Notification.Action a : sbn.getNotification().actions) {
                String label = a.title.toString();
                if (!labelAndText.toLowerCase().startsWith(label.toLowerCase())) continue;
                Intent fillIn = new Intent();
                if (a.getRemoteInputs() != null) {
                    Bundle typed = new Bundle();
                    for (RemoteInput input : a.getRemoteInputs()) {
                        typed.putCharSequence(input.getResultKey(), labelAndText.substring(label.length()).trim());
                    }
                    RemoteInput.addResultsToIntent(a.getRemoteInputs(), fillIn, typed);
                }
                a.actionIntent.send(app, 0, fillIn);
                return;
            }
        }
        throw new IllegalArgumentException("no posted notification " + id + " has the action \"" + labelAndText + "\"");
    }

    /** Starts an activity of the app, or answers for the one outside it (the VPN consent: allowed). */
    private void open(Intent intent, Activity caller, int requestCode) throws Exception {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        ComponentName name = intent.getComponent() != null ? intent.getComponent()
                : info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        if (name == null || !name.getPackageName().equals(app.getPackageName())) {
            String[] asked = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            if (asked != null && caller != null) { // a permission dialog: the user allows
                // Every name asked is granted, even one the manifest does not declare, which
                // Android reports as denied without a dialog; the results array is all zeros,
                // PERMISSION_GRANTED, so a request for two permissions is answered {0, 0}.
                shadowOf(app).grantPermissions(asked);
                System.out.println("(permission dialog: the user allows " + String.join(", ", asked) + ")");
                shadowOf(caller).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra(
                        "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked).putExtra(
                        "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[asked.length]));
                return;
            }
            boolean allow = intent.filterEquals(consent);
            if (allow) ShadowVpnService.setPrepareResult(null); // Android remembers the consent
            if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(intent.getAction())) { // the user allows, comes back
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                Shown back = stack.isEmpty() ? null : top();
                // Only pause and resume reach the app's top activity, where on Android the
                // settings screen covers it and so also stops and restarts it.
                if (back != null) post(() -> back.controller.pause().resume());
            }
            System.out.println(allow ? "(VPN consent dialog: the user allows)"
                    : "(outside the app, not shown: " + intent
                            + (intent.getData() == null ? "" : " " + intent.getData()) + ")");
            if (requestCode >= 0 && caller != null) {
                Intent data = !allow && picked != null ? new Intent().setData(picked) : null; // a file picker
                if (data != null) System.out.println("(the user picks " + picked + ")");
                picked = null;
                int result = allow || data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
                shadowOf(caller).receiveResult(intent, result, data);
            }
            return;
        }
        // Only launchMode singleTask is looked at, matched by class on the one stack; singleTop,
        // singleInstance and flags such as FLAG_ACTIVITY_SINGLE_TOP or FLAG_ACTIVITY_CLEAR_TOP
        // start a new instance here, where Android would reuse one.
        for (int i = 0; info != null && info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                && i < stack.size(); i++) { // the one instance gets the intent, the ones above it close
            if (!stack.get(i).activity.getClass().getName().equals(name.getClassName())) continue;
            for (int j = i + 1; j < stack.size(); j++) stack.get(j).activity.finish();
            stack.get(i).controller.newIntent(intent);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) stack.forEach(s -> s.activity.finish());
        Shown below = stack.isEmpty() ? null : top();
        if (below != null) below.controller.pause();
        // a launcher icon is an activity-alias: Android starts the activity it targets
        String target = info != null && info.activityInfo.targetActivity != null ? info.activityInfo.targetActivity : name.getClassName();
        Class<? extends Activity> type = Class.forName(target).asSubclass(Activity.class);
        // All activities share this one stack whatever their task, affinity or
        // FLAG_ACTIVITY_NEW_TASK, where Android keeps a back stack for each task.
        stack.add(new Shown(Robolectric.buildActivity(type, intent).setup(), requestCode >= 0 ? caller : null, intent));
        TypedArray theme = top().activity.obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
        if (below != null && !theme.getBoolean(0, false)) { // the one below stays visible behind a translucent one
            below.controller.stop();
            below.stopped = true;
        }
        theme.recycle();
    }

    private void close(int i) {
        Shown gone = stack.remove(i);
        if (i == stack.size()) gone.controller.pause();
        if (i == stack.size() && i > 0 && top().stopped) top().controller.restart();
        if (gone.caller != null) {
            shadowOf(gone.caller).receiveResult(gone.request, shadowOf(gone.activity).getResultCode(),
                    shadowOf(gone.activity).getResultIntent());
        }
        if (i == stack.size() && i > 0) {
            top().controller.resume().topActivityResumed(true);
            top().stopped = false;
        }
        gone.controller.stop().destroy();
    }

    private Shown top() {
        return stack.get(stack.size() - 1);
    }

    /** The windows on screen, the top one last: the top activity's, then dialogs, sheets and popups. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        // Only the top activity's window is listed, so one left visible behind a translucent
        // activity is neither printed, searched nor drawn by shot, though Android shows it.
        windows.add(top().activity.getWindow().getDecorView());
        Set<View> activities = new HashSet<>();
        stack.forEach(s -> activities.add(s.activity.getWindow().getDecorView()));
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (!activities.contains(root) && root.getVisibility() == View.VISIBLE) windows.add(root);
        }
        return windows;
    }

    private String windowName(View root) {
        if (root == top().activity.getWindow().getDecorView()) return top().activity.getClass().getSimpleName();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.getWindow() != null && d.getWindow().peekDecorView() == root) return d.getClass().getSimpleName();
        }
        return String.valueOf(((WindowManager.LayoutParams) root.getLayoutParams()).getTitle());
    }

    /** Prints each window's name and the shown texts in it; [..] marks what takes a tap. */
    private void screen() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) System.out.println("(toast) " + ShadowToast.getTextOfLatestToast());
        lastToast = toast;
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            Notification n = sbn.getNotification();
            StringBuilder line = new StringBuilder("(notification " + sbn.getId() + ") "
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.actions != null) for (Notification.Action a : n.actions) line.append("  [").append(a.title).append("]");
            // The device goes by the importance of the notification's channel.
            NotificationChannel channel = nm.getNotificationChannel(n.getChannelId());
            if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_MIN) line.append("  (minimized: not in the status bar)");
            if (posted.add(line.toString())) System.out.println(line);
        }
        for (View root : windows()) {
            StringBuilder line = new StringBuilder("[" + windowName(root) + "]");
            texts(root, line, false);
            System.out.println(line);
        }
    }

    private void texts(View v, StringBuilder out, boolean inTappable) {
        if (!v.isShown()) return;
        boolean tappable = inTappable || v.isClickable() || v.hasOnClickListeners();
        String text = v instanceof EditText e
                ? idName(v) + "=\"" + e.getText() + "\"" + hint(e)
                : v instanceof TextView t && t.length() > 0 ? t.getText().toString().replace('\n', ' ')
                : v instanceof WebView w ? "(web page " + w.getUrl() + ")"
                : tappable && !inTappable && v.getId() != View.NO_ID ? idName(v) : null;
        if (text != null) out.append(tappable ? "  [" + text + "]" : "  " + text);
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out, tappable);
    }

    private static String hint(TextView t) {
        return t.length() == 0 && t.getHint() != null ? " (" + t.getHint() + ")" : "";
    }

    private void tree(View v, String indent) {
        String text = v instanceof TextView t ? " \"" + t.getText() + "\"" + hint(t) : "";
        int visibility = v.getVisibility();
        String shown = visibility == View.GONE ? " gone" : visibility == View.INVISIBLE ? " invisible" : "";
        System.out.println(indent + v.getClass().getSimpleName() + (v.getId() != View.NO_ID ? " " + idName(v) : "")
                + text + shown + (v.isClickable() ? " clickable" : "") + (v.isEnabled() ? "" : " disabled")
                + (v instanceof Checkable c && c.isChecked() ? " checked" : ""));
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) tree(g.getChildAt(i), indent + "  ");
    }

    private String idName(View v) {
        try {
            return "#" + v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "#" + v.getId();
        }
    }

    /** The shown view that a finger reaches with that id name or class name (as `tree` shows them), else with that text or description, in the topmost window. */
    private View find(String key) {
        return find(key, View.class);
    }

    private View find(String key, Class<? extends View> kind) {
        return find(windows(), key, kind);
    }

    /** The view with that id name, else text or description, in the windows given, the last one first. */
    private View find(List<View> windows, String key, Class<? extends View> kind) {
        String name = key.startsWith("#") ? key.substring(1) : key;
        for (int pass = 0; pass < 3; pass++) {
            for (int w = windows.size() - 1; w >= 0; w--) {
                View found = find(windows.get(w), name, pass, kind);
                if (found != null) return found;
            }
        }
        throw new IllegalArgumentException("nothing shown has the id or text \"" + key + "\"");
    }

    private View find(View v, String key, int pass, Class<? extends View> kind) {
        if (!v.isShown()) return null;
        String text = v instanceof TextView t ? t.getText().toString().trim() : null;
        CharSequence description = v.getContentDescription();
        String hint = v instanceof EditText e && e.getHint() != null ? e.getHint().toString() : null;
        boolean match = switch (pass) {
            case 0 -> v.getId() != View.NO_ID && idName(v).equals("#" + key) || v.getClass().getSimpleName().equals(key);
            case 1 -> key.equalsIgnoreCase(text) || description != null && key.equalsIgnoreCase(description.toString())
                    || hint != null && key.equalsIgnoreCase(hint); // a text field without an id, by its hint
            default -> text != null && text.toLowerCase().contains(key.toLowerCase())
                    || hint != null && hint.toLowerCase().contains(key.toLowerCase());
        };
        if (match && kind.isInstance(v) && reachable(v)) return v;
        if (v instanceof ViewGroup g) {
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View found = find(g.getChildAt(i), key, pass, kind);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether a finger reaches the view: it has a size and, scrolled to as a user scrolls, lies in its window. */
    private static boolean reachable(View v) {
        if (v.getWidth() == 0 || v.getHeight() == 0) return false;
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        return v.getGlobalVisibleRect(new Rect());
    }

    /** Taps the view, or the nearest one around it that takes taps (a list row: the list's item click). */
    private void tap(String key) {
        View v = find(key);
        while (!v.isClickable() && !v.hasOnClickListeners() && v.getParent() instanceof View parent) {
            if (parent instanceof AdapterView<?> list) {
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            v = parent;
        }
        // On a device a tap on a disabled view does nothing; here it ends the command with a
        // message.
        if (!v.isEnabled()) throw new IllegalArgumentException(idName(v) + " is disabled");
        // The click is called directly, with no touch events, so an OnTouchListener or
        // onTouchEvent of the view never sees the tap as it would on a device.
        v.performClick();
    }

    /** The user taps the app's quick settings tile with that class name: the system listens to it, then clicks. */
    private void tile(String name) throws Exception {
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES | PackageManager.MATCH_DISABLED_COMPONENTS).services) {
            if (!info.name.endsWith("." + name)) continue;
            ComponentName component = new ComponentName(info.packageName, info.name);
            if (app.getPackageManager().getComponentEnabledSetting(component)
                    == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                throw new IllegalArgumentException("the tile " + name + " is disabled: not in the panel");
            }
            Running r = running(component, new Intent(TileService.ACTION_QS_TILE).setComponent(component));
            r.started = true; // a tile in the panel stays bound
            // The tile service is created without onBind, which Android calls when it binds the
            // tile before onStartListening or onClick, and onStopListening never follows.
            TileService tile = (TileService) r.controller.get();
            tile.onStartListening();
            tile.onClick();
            return;
        }
        throw new IllegalArgumentException("no quick settings tile " + name);
    }

    /** The app's entries on the home screen: its enabled MAIN/LAUNCHER activities and aliases, their static shortcuts, and pinned shortcuts. */
    private void icons() throws Exception {
        for (ResolveInfo info : launcherIcons()) {
            System.out.println("(launcher icon) " + info.activityInfo.name);
        }
        for (ShortcutInfo shortcut : staticShortcuts()) {
            System.out.println("(shortcut) " + shortcut.getId() + " \"" + shortcut.getShortLabel() + "\"");
        }
        for (ShortcutInfo pinned : app.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            System.out.println("(pinned shortcut) " + pinned.getId() + " \"" + pinned.getShortLabel() + "\"");
        }
    }

    /** The enabled MAIN/LAUNCHER activities and aliases of the app, with their meta-data. */
    private List<ResolveInfo> launcherIcons() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        return app.getPackageManager().queryIntentActivities(main, PackageManager.GET_META_DATA);
    }

    /** The shortcuts that the enabled launcher icons declare (meta-data android.app.shortcuts), once each, the disabled ones left out. */
    private List<ShortcutInfo> staticShortcuts() throws Exception {
        String android = "http://schemas.android.com/apk/res/android";
        Map<String, ShortcutInfo> found = new LinkedHashMap<>();
        for (ResolveInfo info : launcherIcons()) {
            Bundle meta = info.activityInfo.metaData;
            if (meta == null || !meta.containsKey("android.app.shortcuts")) continue;
            XmlResourceParser xml = app.getResources().getXml(meta.getInt("android.app.shortcuts"));
            ShortcutInfo.Builder shortcut = null;
            for (int event = xml.next(); event != XmlResourceParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlResourceParser.START_TAG) continue;
                if (xml.getName().equals("shortcut")) {
                    shortcut = !xml.getAttributeBooleanValue(android, "enabled", true) ? null
                            : new ShortcutInfo.Builder(app, xml.getAttributeValue(android, "shortcutId")).setShortLabel(
                                    app.getString(xml.getAttributeResourceValue(android, "shortcutShortLabel", 0)));
                } else if (xml.getName().equals("intent") && shortcut != null) {
                    // Only the intent's action and target class are read, and of several intent
                    // tags the first one stays; Android starts the last intent of a shortcut with
                    // the earlier ones as its back stack, and also reads its data, categories and
                    // extras.
                    ShortcutInfo built = shortcut.setIntent(new Intent(xml.getAttributeValue(android, "action")).setClassName(
                            xml.getAttributeValue(android, "targetPackage"), xml.getAttributeValue(android, "targetClass"))).build();
                    found.putIfAbsent(built.getId(), built);
                }
            }
        }
        return new ArrayList<>(found.values());
    }

    /** The user taps the app's shortcut with that id or label on the home screen (static or pinned): its intent starts. */
    private void shortcut(String key) throws Exception {
        List<ShortcutInfo> all = staticShortcuts();
        all.addAll(app.getSystemService(ShortcutManager.class).getPinnedShortcuts());
        for (ShortcutInfo shortcut : all) {
            if (key.equals(shortcut.getId()) || key.equalsIgnoreCase(String.valueOf(shortcut.getShortLabel()))) {
                app.startActivity(new Intent(shortcut.getIntent()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
        }
        throw new IllegalArgumentException("no shortcut \"" + key + "\" on the home screen");
    }

    /** The home screen's widget of the app's receiver with that class name: placed once, tapped or drawn, shown. */
    private void widget(String name, String key) throws Exception {
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
        if (!widgets.containsKey(name)) {
            for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA).receivers) {
                if (!info.name.endsWith("." + name) || info.metaData == null) continue;
                XmlResourceParser xml = app.getResources().getXml(info.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
                while (xml.getEventType() != XmlResourceParser.START_TAG) xml.next();
                int layout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
                widgets.put(name, home.createWidget(Class.forName(info.name).asSubclass(AppWidgetProvider.class), layout));
            }
            if (!widgets.containsKey(name)) throw new IllegalArgumentException("no home-screen widget " + name);
        }
        FrameLayout screen = new FrameLayout(app); // the home screen's host of the widget, in a window while looked at
        View view = home.getViewFor(widgets.get(name));
        screen.addView(view);
        WindowManager.LayoutParams place = new WindowManager.LayoutParams();
        place.height = WindowManager.LayoutParams.WRAP_CONTENT;
        app.getSystemService(WindowManager.class).addView(screen, place);
        try {
            settle(STEP_MS);
            if (key != null && key.endsWith(".png")) {
                Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(bitmap));
                writePng(bitmap, key);
            } else if (key != null) {
                find(List.of(screen), key, View.class).performClick();
                settle(300);
            }
            StringBuilder line = new StringBuilder("[home screen: " + name + "]");
            texts(screen, line, false);
            System.out.println(line);
        } finally {
            app.getSystemService(WindowManager.class).removeViewImmediate(screen);
            screen.removeView(view);
        }
    }

    /** A setting as the app's settings store on the device holds it: KEY VALUE (no value: unset). */
    private static void set(String[] word) {
        DataStore.INSTANCE.getConfigurationStore().putString(word[1], word.length > 2 ? word[2] : null);
    }

    /** The user installs an app that uses the network. */
    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The device's network becomes Wi-Fi, mobile data or one without internet; the app's callbacks hear it. */
    private void network(String type) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        switch (type) {
            case "wifi" -> shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            case "mobile" -> shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            case "none" -> {}
            default -> throw new IllegalArgumentException("network wifi, mobile or none");
        }
        if (!type.equals("none")) { // as a usable network of the device has
            for (int capability : new int[] {NetworkCapabilities.NET_CAPABILITY_INTERNET,
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
                    NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                    NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED}) {
                shadowOf(caps).addCapability(capability);
            }
        }
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // With none the active network stays and only loses its capabilities; on Android a device
        // without a network has no active network and its callbacks hear onLost.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private void type(String key, String text) {
        EditText edit = (EditText) find(key, EditText.class);
        edit.requestFocus();
        // The text arrives in one setText, not key by key through an input method, so a
        // TextWatcher sees a single change and no key listener runs.
        edit.setText(text);
        edit.setSelection(edit.length());
    }

    /** A finger takes the seek bar's thumb and drags it to the point of that value. */
    private void slide(String key, int value) {
        if (!(find(key) instanceof AbsSeekBar bar)) throw new IllegalArgumentException(key + " is no seek bar");
        float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float from = bar.getPaddingLeft() + width * (bar.getProgress() - bar.getMin()) / (bar.getMax() - bar.getMin());
        float to = bar.getPaddingLeft() + width * (value - bar.getMin()) / (bar.getMax() - bar.getMin());
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, bar.getHeight() / 2f, 0));
    }

    /** A finger swipes the view three quarters of the window's width to that side (a list row: swiped away). */
    private void swipe(String key, String side) throws Exception {
        View v = find(key);
        float[] at = center(v);
        float by = v.getRootView().getWidth() * 0.75f * (side.equals("left") ? -1 : side.equals("right") ? 1 : 0);
        if (by == 0) throw new IllegalArgumentException("swipe left or right");
        finger(v.getRootView(), at[0], at[1], at[0] + by, at[1], 0);
    }

    /** A finger long-presses the first view and drags it past the middle of the second (a list row: moved there). */
    private void drag(String key, String onto) throws Exception {
        View v = find(key), target = find(onto);
        float[] from = center(v), to = center(target);
        finger(v.getRootView(), from[0], from[1], from[0], to[1] + Math.signum(to[1] - from[1]) * target.getHeight() / 4f,
                ViewConfiguration.getLongPressTimeout() + 100);
    }

    private static float[] center(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new float[] {at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
    }

    /** Touch events through the window: down, held for holdMs, moved to (x, y) in ten steps a frame apart, up. */
    private void finger(View root, float x0, float y0, float x, float y, long holdMs) throws Exception {
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        settle(holdMs);
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + (x - x0) * i / 10, y0 + (y - y0) * i / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void key(View root, int code) {
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Draws the windows one over the other as the window manager places them, and writes a PNG. */
    private void shot(String file) throws Exception {
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : windows()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(Math.round(lp.dimAmount * 255), 0, 0, 0));
            }
            int horizontal = lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            int vertical = lp.gravity & Gravity.VERTICAL_GRAVITY_MASK;
            // Only centred and bottom gravity move a window; one with right or end gravity is
            // drawn from lp.x at the left edge, where Android places it against the right.
            int x = horizontal == Gravity.CENTER_HORIZONTAL ? (width - root.getWidth()) / 2 : lp.x;
            int y = vertical == Gravity.CENTER_VERTICAL ? (height - root.getHeight()) / 2
                    : vertical == Gravity.BOTTOM ? height - root.getHeight() - lp.y : lp.y;
            canvas.save();
            canvas.translate(x, y);
            root.draw(canvas);
            canvas.restore();
        }
        writePng(bitmap, file);
        System.out.println("(wrote " + file + ", " + width + "x" + height + ")");
    }

    private static void writePng(Bitmap bitmap, String file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static ComponentName resolveService(Intent intent) {
        if (intent.getComponent() != null) return intent.getComponent();
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        ServiceInfo s = info == null ? null : info.serviceInfo;
        return s == null ? null : new ComponentName(s.packageName, s.name);
    }

    private static Running running(ComponentName name, Intent intent) {
        Running r = services.get(name);
        if (r == null) {
            try {
                Class<? extends Service> type = Class.forName(name.getClassName()).asSubclass(Service.class);
                services.put(name, r = new Running(Robolectric.buildService(type, intent).create()));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return r;
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** The documents provider of a file picker: hands on the picked file with its name. */
    public static class Picker extends ContentProvider {
        static final String AUTHORITY = "standin.picker";

        static Uri uri(String path) {
            return new Uri.Builder().scheme("content").authority(AUTHORITY)
                    .path(new File(path).getAbsolutePath()).build();
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The projection is ignored and both columns always come back, in one row taken from
            // the file on disk; a missing file gives size 0, as File.length does.
            File file = new File(uri.getPath());
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {file.getName(), file.length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens read-only whatever mode is asked, so a caller asking for "w" gets a descriptor
            // it cannot write through.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        /**
         * The picked file's MIME type stays unknown to the app, where a real documents provider
         * reports one for each document.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** An activity on the stack, and the one that waits for its result. */
    private static final class Shown {
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        Activity caller;
        final Intent request;
        boolean stopped;

        Shown(ActivityController<? extends Activity> controller, Activity caller, Intent request) {
            this.controller = controller;
            this.activity = controller.get();
            this.caller = caller;
            this.request = request;
        }
    }

    /** The activity manager's part for Activity.recreate(): the Launcher rebuilds it on the next turn. */
    @Implements(Activity.class)
    public static class Recreate extends ShadowActivity {
        @RealObject private Activity activity;

        @Implementation
        @Override
        protected void recreate() {
            recreating.add(activity);
        }
    }

    /** A created service: one instance for all who start and bind it, as on Android. */
    private static final class Running {
        final ServiceController<? extends Service> controller;
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
        final Set<ServiceConnection> connections = new HashSet<>();
        boolean started;
        int startId;

        Running(ServiceController<? extends Service> controller) {
            this.controller = controller;
        }
    }

    /** The activity manager's part for services: startService and bindService reach the app's own services. */
    @Implements(Instrumentation.class)
    public static class Services extends ShadowInstrumentation {

        @Override
        protected ComponentName startService(Intent intent) {
            ComponentName name = resolveService(intent);
            if (name == null) return null;
            post(() -> {
                Running r = running(name, intent);
                r.started = true;
                // Flags are always 0 and the returned start mode is not used; startId counts up
                // from 1 for each service instance, so three starts give 1, 2 and 3, as on
                // Android.
                r.controller.get().onStartCommand(intent, 0, ++r.startId);
            });
            return name;
        }

        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            return bindService(intent, flags, Launcher::post, connection);
        }

        @Override
        protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
            ComponentName name = resolveService(intent);
            if (name == null) return false;
            post(() -> { // as with BIND_AUTO_CREATE
                Running r = running(name, intent);
                r.connections.add(connection);
                IBinder binder = r.binders.computeIfAbsent(new Intent.FilterComparison(intent),
                        k -> r.controller.get().onBind(intent));
                // A null binder calls nothing here; Android calls the connection's onNullBinding
                // in that case.
                if (binder != null) executor.execute(() -> connection.onServiceConnected(name, binder));
            });
            return true;
        }

        @Override
        protected void unbindService(ServiceConnection connection) {
            // The connection only leaves each service's list: onUnbind is never called, where
            // Android calls it once the last client leaves, and a service that is not started is
            // destroyed on the next pass of handOn.
            services.values().forEach(r -> r.connections.remove(connection));
        }
    }
}
