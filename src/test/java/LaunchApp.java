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
        com.torrodor.camera.host.ShadowNativeLibraryLoader.class})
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
        app.media.host.EmptyMediaStore.install(); // the device's photo library: empty
        // Screen frames come as the clock moves on, so screens with endless animations still settle
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // The device's location service is on (Connect's scan asks for it)
        shadowOf((android.location.LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        app.bluetooth.host.FakeBleDevice.installFromProperties(); // -Dfake.ble.dock=... -Dfake.ble.remote=...
        com.torrodor.camera.host.FakeCameraShadow.installCameras();
        app.gateway.host.GatewayStub.startFromProperties(); // -Dgateway.stub=true
        com.torrodor.live.host.StreamSink.startFromProperties(); // -Dstream.sink=PORT
        com.galnovio.lib.restream.host.RestreamStub.startFromProperties(); // -Drestream.stub=true
        com.torrodor.live.host.YouTubeStub.startFromProperties(); // -Dyoutube.stub=true
        com.torrodor.live.host.GraphStub.startFromProperties(); // -Dgraph.stub=true
        if (System.getProperty("stub.signin.account") != null) { // the phone holds the test account's Google account
            String name = System.getProperty("stub.signin.account");
            shadowOf(android.accounts.AccountManager.get(ctx)).addAccount(
                    new android.accounts.Account(name.contains("@") ? name : name + "@localhost", "com.google"));
        }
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
        // Follows the screens the app itself starts (splash, then the model list), a few hops.
        for (int hop = 0; intent != null && hop < 6; hop++) {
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
            // The user picks the entry named by -Dpick (e.g. a model of the list: -Dpick=Gimbal)
            TextView picked = shadowOf(activity).peekNextStartedActivity() == null
                    ? findText(activity.getWindow().getDecorView(), System.getProperty("pick")) : null;
            if (picked != null) {
                System.out.println("== pick " + picked.getText());
                ((View) picked.getParent()).performClick();
                shadowOf(Looper.getMainLooper()).idle();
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

    private static TextView findText(View v, String text) {
        if (text == null) {
            return null;
        }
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
