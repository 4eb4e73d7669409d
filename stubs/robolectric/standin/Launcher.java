// Stand-in for the Android system around the app (launcher, activity and service managers, VPN consent, screen).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.service.quicksettings.TileService;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Starts the manifest's MAIN/LAUNCHER activity and reads a user's commands on standard input, one a line:
 * tap ID-OR-TEXT, type ID TEXT, clip TEXT, pick FILE, tile NAME, open URI, back, shot FILE.png, tree,
 * wait MS, quit.
 * After each it prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi", shadows = Launcher.Services.class)
public class Launcher {

    private static final long STEP_MS = 50;
    private static final Map<ComponentName, Running> services = new LinkedHashMap<>();

    private Application app;
    private final List<Shown> stack = new ArrayList<>(); // the app's activities, the top one last
    private Intent consent;
    private Toast lastToast;
    private Uri picked; // the file that the next picker outside the app hands back

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Launcher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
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
        Robolectric.setupContentProvider(Picker.class, Picker.AUTHORITY);
        open(launch, null, -1);
        settle(300);
        screen();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; !stack.isEmpty() && (line = in.readLine()) != null; ) {
            String[] word = line.trim().split("\\s+", 3);
            String rest = line.trim().substring(word[0].length()).trim();
            System.out.println("> " + line.trim());
            try {
                switch (word[0]) {
                    case "tap" -> tap(rest);
                    case "type" -> type(word[1], word.length > 2 ? word[2] : "");
                    case "back" -> key(windows().get(windows().size() - 1), KeyEvent.KEYCODE_BACK);
                    case "shot" -> shot(rest);
                    case "tree" -> windows().forEach(root -> tree(root, ""));
                    case "clip" -> ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText(null, rest.replace("\\n", "\n")));
                    case "pick" -> picked = Picker.uri(rest);
                    case "tile" -> tile(rest);
                    case "open" -> app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rest))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); // a link tapped in another app
                    case "wait" -> settle(Long.parseLong(rest));
                    case "quit" -> { return; }
                    case "" -> {}
                    default -> System.out.println("commands: tap ID-OR-TEXT, type ID TEXT, clip TEXT, pick FILE, "
                            + "tile NAME, open URI, back, "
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
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).activity.isFinishing()) {
                close(i);
                did = true;
            }
        }
        return did;
    }

    /** Starts an activity of the app, or answers for the one outside it (the VPN consent: allowed). */
    private void open(Intent intent, Activity caller, int requestCode) throws Exception {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        ComponentName name = intent.getComponent() != null ? intent.getComponent()
                : info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        if (name == null || !name.getPackageName().equals(app.getPackageName())) {
            boolean allow = intent.filterEquals(consent);
            if (allow) ShadowVpnService.setPrepareResult(null); // Android remembers the consent
            System.out.println(allow ? "(VPN consent dialog: the user allows)"
                    : "(outside the app, not shown: " + intent + ")");
            if (requestCode >= 0 && caller != null) {
                Intent data = !allow && picked != null ? new Intent().setData(picked) : null; // a file picker
                if (data != null) System.out.println("(the user picks " + picked + ")");
                picked = null;
                int result = allow || data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
                shadowOf(caller).receiveResult(intent, result, data);
            }
            return;
        }
        for (int i = 0; info != null && info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                && i < stack.size(); i++) { // the one instance gets the intent, the ones above it close
            if (!stack.get(i).activity.getClass().getName().equals(name.getClassName())) continue;
            for (int j = i + 1; j < stack.size(); j++) stack.get(j).activity.finish();
            stack.get(i).controller.newIntent(intent);
            return;
        }
        Shown below = stack.isEmpty() ? null : top();
        if (below != null) below.controller.pause();
        // a launcher icon is an activity-alias: Android starts the activity it targets
        String target = info != null && info.activityInfo.targetActivity != null ? info.activityInfo.targetActivity : name.getClassName();
        Class<? extends Activity> type = Class.forName(target).asSubclass(Activity.class);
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
                + text + shown + (v.isClickable() ? " clickable" : "") + (v.isEnabled() ? "" : " disabled"));
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) tree(g.getChildAt(i), indent + "  ");
    }

    private String idName(View v) {
        try {
            return "#" + v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "#" + v.getId();
        }
    }

    /** The shown view with that id name, else with that text or description, in the topmost window. */
    private View find(String key) {
        String name = key.startsWith("#") ? key.substring(1) : key;
        List<View> windows = windows();
        for (int pass = 0; pass < 3; pass++) {
            for (int w = windows.size() - 1; w >= 0; w--) {
                View found = find(windows.get(w), name, pass);
                if (found != null) return found;
            }
        }
        throw new IllegalArgumentException("nothing shown has the id or text \"" + key + "\"");
    }

    private View find(View v, String key, int pass) {
        if (!v.isShown()) return null;
        String text = v instanceof TextView t ? t.getText().toString().trim() : null;
        CharSequence description = v.getContentDescription();
        boolean match = switch (pass) {
            case 0 -> v.getId() != View.NO_ID && idName(v).equals("#" + key);
            case 1 -> key.equalsIgnoreCase(text) || description != null && key.equalsIgnoreCase(description.toString());
            default -> text != null && text.toLowerCase().contains(key.toLowerCase());
        };
        if (match) return v;
        if (v instanceof ViewGroup g) {
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View found = find(g.getChildAt(i), key, pass);
                if (found != null) return found;
            }
        }
        return null;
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
        if (!v.isEnabled()) throw new IllegalArgumentException(idName(v) + " is disabled");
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
            TileService tile = (TileService) r.controller.get();
            tile.onStartListening();
            tile.onClick();
            return;
        }
        throw new IllegalArgumentException("no quick settings tile " + name);
    }

    private void type(String key, String text) {
        if (!(find(key) instanceof EditText edit)) throw new IllegalArgumentException(key + " is no text field");
        edit.requestFocus();
        edit.setText(text);
        edit.setSelection(edit.length());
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
            int x = horizontal == Gravity.CENTER_HORIZONTAL ? (width - root.getWidth()) / 2 : lp.x;
            int y = vertical == Gravity.CENTER_VERTICAL ? (height - root.getHeight()) / 2
                    : vertical == Gravity.BOTTOM ? height - root.getHeight() - lp.y : lp.y;
            canvas.save();
            canvas.translate(x, y);
            root.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(wrote " + file + ", " + width + "x" + height + ")");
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
            File file = new File(uri.getPath());
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {file.getName(), file.length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** An activity on the stack, and the one that waits for its result. */
    private static final class Shown {
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        final Activity caller;
        final Intent request;
        boolean stopped;

        Shown(ActivityController<? extends Activity> controller, Activity caller, Intent request) {
            this.controller = controller;
            this.activity = controller.get();
            this.caller = caller;
            this.request = request;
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
                if (binder != null) executor.execute(() -> connection.onServiceConnected(name, binder));
            });
            return true;
        }

        @Override
        protected void unbindService(ServiceConnection connection) {
            services.values().forEach(r -> r.connections.remove(connection));
        }
    }
}
