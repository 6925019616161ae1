import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

/**
 * Starts the program as a launcher would: resolves the manifest's MAIN/LAUNCHER activity, starts it
 * through the manifest's Application, prints the text on screen and, in NATIVE graphics mode, saves a
 * screenshot (-Dshot=path, default target/shot.png). Not a test: its name matches no surefire include,
 * so only {@code mvn test -Dtest=LaunchApp} runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {app.bluetooth.host.FakeGattShadow.class,
        com.torrodor.camera.host.FakeCameraShadow.class, com.torrodor.camera.host.CanvasSurfaceShadow.class,
        com.torrodor.camera.host.ShadowFaceDetect.class, com.torrodor.camera.host.ShadowHandDetect.class,
        com.torrodor.camera.host.ShadowKCFTracker.class, com.torrodor.camera.host.ShadowTrackerRectF.class,
        com.torrodor.camera.host.ShadowMediaEncoder.class, com.torrodor.camera.host.ShadowStitcher.class,
        com.torrodor.camera.host.ShadowNativeLibraryLoader.class, app.media.host.ContentTypeResolver.class})
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        final Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { // the host shows a crash before the app's handler ends the process
            System.out.println("== crash in thread " + t.getName());
            e.printStackTrace(System.out);
            if (appHandler != null) {
                appHandler.uncaughtException(t, e);
            }
        });
        app.media.host.FolderMediaStore.install(); // the device's photo library: the pictures of -Dmedia.dir (none: empty)
        // Screen frames come as the clock moves on, so screens with endless animations still settle
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // The device's location service is on (Connect's scan asks for it)
        shadowOf((android.location.LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        app.bluetooth.host.FakeBleDevice.installFromProperties(); // -Dfake.ble.dock=... -Dfake.ble.remote=...
        com.torrodor.camera.host.FakeCameraShadow.installCameras();
        app.gateway.host.GatewayStub.startFromProperties(); // -Dgateway.stub=true
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (intent == null) {
            System.out.println("== no launcher activity is declared in the manifest of " + ctx.getPackageName()
                    + " (application " + ctx.getClass().getName() + ")");
            return;
        }
        // The user allows what the app asks for.
        String[] asked = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (asked != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        }
        // The system lists the app's task as the running one (ScreenUtils.isAppInForeground reads it).
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = intent.getComponent();
        shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        Activity activity = null;
        // -Dpick=A,B,...: the user's picks, in order, each on the first screen that shows it
        java.util.Deque<String> picks = new java.util.ArrayDeque<>();
        for (String p : System.getProperty("pick", "").split(",")) {
            if (!p.isEmpty()) {
                picks.add(p);
            }
        }
        // Follows the screens the app itself starts (splash, then the model list), a few hops.
        for (int hop = 0, hops = 6 + 2 * picks.size(); intent != null && hop < hops; hop++) {
            if (intent.getComponent() == null) { // an implicit intent: the system picks the activity it resolves to
                android.content.pm.ResolveInfo info = ctx.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (info == null) {
                    System.out.println("== nothing handles " + intent);
                    break;
                }
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
            String name = intent.getComponent().getClassName();
            Class<? extends Activity> cls;
            try {
                cls = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("== " + name + " is not in the build yet");
                break;
            }
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
                Thread.sleep(50); // the screen's own background threads
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            System.out.println("== " + cls.getName() + " (application " + ctx.getClass().getName() + ")");
            dump(activity.getWindow().getDecorView());
            // The user picks the next entries named by -Dpick on this screen and its dialogs and menus
            // (a text shown, e.g. a model of the list: -Dpick=Gimbal; #name: the view of id name, e.g. an
            // icon button; [n]: the n-th entry of the list shown, e.g. a picture of a grid)
            View picked;
            while (shadowOf(activity).peekNextStartedActivity() == null && !picks.isEmpty()
                    && (picked = find(activity, picks.peek())) != null) {
                System.out.println("== pick " + picks.poll());
                tap(picked);
                for (int i = 0; i < 20 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                }
                if (shadowOf(activity).peekNextStartedActivity() == null) {
                    for (View window : windows(activity)) {
                        dump(window);
                    }
                }
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }
        if (activity == null) {
            return;
        }
        View root = activity.getWindow().getDecorView();
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            return;
        }
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        String shot = System.getProperty("shot", "target/shot.png");
        try (FileOutputStream fos = new FileOutputStream(shot)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("== screenshot " + shot + " " + bmp.getWidth() + "x" + bmp.getHeight());
    }

    /** The windows of the activity (its own, its dialogs' and menus'), the topmost first. */
    private static java.util.List<View> windows(Activity activity) {
        java.util.List<View> roots = new java.util.ArrayList<>();
        android.view.WindowManagerGlobal wm = android.view.WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames()) {
            View root = wm.getRootView(name);
            Context c = root.getContext();
            while (c instanceof android.content.ContextWrapper && c != activity) {
                c = ((android.content.ContextWrapper) c).getBaseContext();
            }
            if (c == activity && root.isShown()) {
                roots.add(0, root);
            }
        }
        if (roots.isEmpty()) {
            roots.add(activity.getWindow().getDecorView());
        }
        return roots;
    }

    /**
     * The view a pick names, in the topmost window that has it: #name is the view of that id, [n] the
     * n-th entry of the list shown that takes taps, other text the last shown text that reads it.
     */
    private static View find(Activity activity, String pick) {
        for (View root : windows(activity)) {
            View v;
            if (pick.startsWith("#")) {
                int id = root.getResources().getIdentifier(pick.substring(1), "id", root.getContext().getPackageName());
                v = id == 0 ? null : root.findViewById(id);
                v = v != null && v.isShown() ? v : null;
            } else if (pick.matches("\\[\\d+\\]")) {
                v = entry(root, Integer.parseInt(pick.substring(1, pick.length() - 1)));
            } else {
                v = findText(root, pick);
            }
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** The n-th (from 1) entry that takes taps in the first list (an AdapterView or a RecyclerView) under v. */
    private static View entry(View v, int n) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof android.widget.AdapterView || v instanceof androidx.recyclerview.widget.RecyclerView) {
            ViewGroup list = (ViewGroup) v;
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if ((v instanceof android.widget.AdapterView || child.hasOnClickListeners()) && --n == 0) {
                    return child;
                }
            }
            return null;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = entry(((ViewGroup) v).getChildAt(i), n);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static TextView findText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) { // the last match: a list's entry rather than its group's title
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A tap on v: the nearest view that takes clicks gets it, or the list whose entry v is in. */
    private static void tap(View v) {
        for (View child = v; child != null; child = child.getParent() instanceof View ? (View) child.getParent() : null) {
            if (child.hasOnClickListeners()) {
                child.performClick();
                break;
            }
            if (child.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void dump(View v) {
        if (v instanceof TextView && v.isShown() && v.getGlobalVisibleRect(new Rect())) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) {
                System.out.println(text);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i));
            }
        }
    }
}
