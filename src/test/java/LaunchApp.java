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
        com.torrodor.camera.host.ShadowNativeLibraryLoader.class, app.media.host.ContentTypeResolver.class,
        com.torrodor.camera.host.ShadowYuvImage.class,
        com.galnovio.graphlibray.host.ShadowBeautyJni.class, com.galnovio.graphlibray.host.ShadowEffectBase.class,
        com.galnovio.graphlibray.host.ShadowFilterManager.class, app.widget.host.HomeScreenShadow.class,
        com.galnovio.graphlibray.host.ShadowGrabCut.class})
public class LaunchApp {

    private android.widget.Toast lastToast;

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
        // The phone's accelerometer (screens that follow the device's tilt ask for it)
        shadowOf((android.hardware.SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE)).addSensor(
                org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
        app.bluetooth.host.FakeBleDevice.installFromProperties(); // -Dfake.ble.dock=... -Dfake.ble.remote=...
        com.torrodor.camera.host.FakeCameraShadow.installCameras();
        app.gateway.host.GatewayStub.startFromProperties(); // -Dgateway.stub=true
        com.torrodor.live.host.StreamSink.startFromProperties(); // -Dstream.sink=PORT
        com.torrodor.rtsp.host.FrameSource.startFromProperties(); // -Dframe.source=PORT
        com.galnovio.lib.restream.host.RestreamStub.startFromProperties(); // -Drestream.stub=true
        com.torrodor.live.host.YouTubeStub.startFromProperties(); // -Dyoutube.stub=true
        com.torrodor.live.host.GraphStub.startFromProperties(); // -Dgraph.stub=true
        if (System.getProperty("stub.signin.account") != null) { // the phone holds the test account's Google account
            String name = System.getProperty("stub.signin.account");
            shadowOf(android.accounts.AccountManager.get(ctx)).addAccount(
                    new android.accounts.Account(name.contains("@") ? name : name + "@localhost", "com.google"));
        }
        app.push.host.PushBroker.startFromProperties(); // -Dpush.broker=true
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED); // the phone's storage
        startServices(ctx); // those the app's start asked for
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
        // ... all but those the user denies (-Ddeny=android.permission.CAMERA)
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(System.getProperty("deny", "").split(","));
        // The system lists the app's task as the running one (ScreenUtils.isAppInForeground reads it).
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = intent.getComponent();
        shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        Activity activity = null;
        // The user's picks, one a screen in turn (-Dpick=Gimbal or -Dpick=Gimbal,back,Selfie-Stick;
        // "back" is the back key); the screens still open, the current one on top.
        String[] picks = System.getProperty("pick", "").split(",");
        int nextPick = 0;
        java.util.Deque<org.robolectric.android.controller.ActivityController<? extends Activity>> open = new java.util.ArrayDeque<>();
        // Follows the screens the app itself starts (splash, then the model list), a few hops.
        for (int hop = 0; intent != null && hop < 12 + picks.length; hop++) {
            if (intent.getComponent() == null) { // an implicit intent: the system picks the activity it resolves to
                android.content.pm.ResolveInfo info = ctx.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (info == null) {
                    System.out.println("== nothing handles " + intent + (intent.getData() != null ? " (" + intent.getDataString() + ")" : ""));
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
            if (activity != null) { // the screen below stops, or ends when it finished itself
                open.peek().pause().stop();
                if (activity.isFinishing()) {
                    open.pop().destroy();
                }
            }
            org.robolectric.android.controller.ActivityController<? extends Activity> below = null;
            for (org.robolectric.android.controller.ActivityController<? extends Activity> c : open) {
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0 && c.get().getClass() == cls) {
                    below = c; // brought back to the front, not made again
                }
            }
            if (below != null) {
                open.remove(below);
                open.push(below.newIntent(intent).restart().resume());
            } else {
                // the phone turns for a screen that the manifest fixes to landscape or portrait
                int orientation = ctx.getPackageManager().getActivityInfo(intent.getComponent(), 0).screenOrientation;
                if (orientation == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    RuntimeEnvironment.setQualifiers("+land");
                } else if (orientation == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    RuntimeEnvironment.setQualifiers("+port");
                }
                open.push(Robolectric.buildActivity(cls, intent).setup());
            }
            activity = open.peek().get();
            while (true) {
                for (int i = 0; i < 100 && answerPermissionRequest(activity) == null; i++) {
                    Thread.sleep(50); // the screen's own background threads
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                }
                if (activity.isFinishing() && open.size() > 1 && shadowOf(activity).peekNextStartedActivity() == null) {
                    // it closed itself: the screen below comes back, with the result it was handed
                    Activity done = activity;
                    open.pop().pause().stop().destroy();
                    activity = open.peek().restart().get();
                    if (shadowOf(done).getResultIntent() != null || shadowOf(done).getResultCode() == Activity.RESULT_OK) { // an OK with no data too
                        shadowOf(activity).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                    }
                    open.peek().resume();
                    continue;
                }
                if (Boolean.getBoolean("camera.preview") && surfaces(activity.getWindow().getDecorView())) { // the camera opened
                    for (int i = 0; i < 20; i++) {
                        Thread.sleep(50);
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    }
                }
                System.out.println("== " + activity.getClass().getName() + " (application " + ctx.getClass().getName() + ")");
                View top = front(activity);
                dump(top);
                android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
                if (toast != null && toast != lastToast) { // a toast the screen showed meanwhile
                    lastToast = toast;
                    System.out.println("== toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
                }
                if (shadowOf(activity).peekNextStartedActivity() != null || nextPick >= picks.length) {
                    break;
                }
                if ("back".equals(picks[nextPick]) && open.size() > 1) {
                    nextPick++;
                    System.out.println("== back");
                    activity.onBackPressed();
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                    if (activity.isFinishing()) {
                        open.pop().pause().stop().destroy();
                        activity = open.peek().restart().resume().get();
                    }
                    continue;
                }
                if (picks[nextPick].startsWith("=")) { // =ID:TEXT: the user types TEXT into the field of that id
                    String[] typed = picks[nextPick].substring(1).split(":", 2);
                    View field = findId(activity, top, typed[0]);
                    if (field == null) {
                        break;
                    }
                    System.out.println("== type " + picks[nextPick++]);
                    ((TextView) field).setText(typed[1]);
                    continue;
                }
                if (picks[nextPick].startsWith("~")) { // ~ID:X0:Y0:X1:Y1: a finger stroke over the view of that id (in % of its size)
                    String[] at = picks[nextPick].substring(1).split(":");
                    View view = findId(activity, top, at[0]);
                    if (view == null) {
                        break;
                    }
                    System.out.println("== pick " + picks[nextPick++]);
                    stroke(view, Float.parseFloat(at[1]) * view.getWidth() / 100, Float.parseFloat(at[2]) * view.getHeight() / 100,
                            Float.parseFloat(at[3]) * view.getWidth() / 100, Float.parseFloat(at[4]) * view.getHeight() / 100);
                    continue;
                }
                // The user picks the entry named by -Dpick (e.g. a model of the list: -Dpick=Gimbal)
                // (or the view with the id named after "#", e.g. #iv_setting, for an icon)
                // (or [n], the n-th entry of the list shown, e.g. a picture of a grid)
                View picked = picks[nextPick].startsWith("#") ? findId(activity, top, picks[nextPick].substring(1))
                        : picks[nextPick].matches("\\[\\d+\\]") ? entry(top, Integer.parseInt(picks[nextPick].replaceAll("\\D", "")))
                        : findText(top, picks[nextPick]);
                if (picked == null) {
                    break;
                }
                System.out.println("== pick " + picks[nextPick++]);
                tap(picked);
                if (shadowOf(activity).peekNextStartedActivity() != null) {
                    break;
                }
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // -Dopen=CLASS: the run then opens that manifest entry (a screen nothing in the app starts), with
        // -Dopen.KEY=NUMBER as int extras, and runs the clock until it closes (60 s at most)
        String openName = System.getProperty("open");
        if (openName != null) {
            Intent entry = new Intent().setClassName(ctx, openName);
            for (String key : System.getProperties().stringPropertyNames()) {
                if (key.startsWith("open.")) {
                    entry.putExtra(key.substring(5), Integer.parseInt(System.getProperty(key)));
                }
            }
            if (ctx.getPackageManager().resolveActivity(entry, 0) == null) {
                System.out.println("== " + openName + " is not in the manifest");
                return;
            }
            activity = Robolectric.buildActivity(Class.forName(openName).asSubclass(Activity.class), entry).setup().get();
            System.out.println("== " + openName);
            for (int i = 0; i < 600 && !activity.isFinishing(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            dump(activity.getWindow().getDecorView());
            System.out.println("== " + openName + (activity.isFinishing() ? " closed" : " open"));
            listFiles(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM)); // what it saved
        }
        // -Dpush.message=TEXT: the server posts a message for the member signed in (if any) and pushes it
        String message = System.getProperty("push.message");
        if (message != null && app.gateway.host.GatewayStub.running() != null) {
            app.gateway.host.GatewayStub.running().push.post(com.galnovio.wonderfie.member.MemberSession.getInstance().getUserNbr(),
                    new org.json.JSONObject().put("T", "Main").put("alert", message));
            app.push.host.PushBroker.publish(ctx.getSharedPreferences("apn", 0).getString("rabbitmq_clientID", ""),
                    "{\"content\":{\"msg\":\"1\"}}");
            android.app.NotificationManager nm = (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            for (int i = 0; i < 100 && shadowOf(nm).size() == 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
                System.out.println("== notification " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                        + ": " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
            }
        }
        // -Dwidget=BOOK,BOOK: the user has made these books (a one-page placeholder each) and adds the album
        // widget to the home screen, flips to the next book and taps it
        String widget = System.getProperty("widget");
        if (widget != null) {
            int width = 40;
            for (String name : widget.split(",")) {
                java.io.File page = new java.io.File(ctx.getFilesDir(), name + ".png");
                javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width += 20, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", page);
                new com.galnovio.wonderfie.book.store.BookDatabase().insertBook(name, page.getPath(), Collections.singletonList(page.getPath()), "", "", 0, 0, false);
                Thread.sleep(5);
            }
            app.widget.host.HomeScreenShadow home = org.robolectric.shadow.api.Shadow.extract(android.appwidget.AppWidgetManager.getInstance(ctx));
            int id = home.createWidget(com.galnovio.wonderfie.appwidget.AppWidgetProvider_book.class, com.torrodor.hohemstudiox.R.layout.book_appwidget);
            android.widget.AdapterViewFlipper flipper = (android.widget.AdapterViewFlipper) home.bindCollection(id,
                    com.torrodor.hohemstudiox.R.id.avf_album, com.galnovio.wonderfie.appwidget.AppWidgetService_book.class);
            System.out.println("== widget: " + flipper.getCount() + " books, showing " + (flipper.getDisplayedChild() + 1));
            home.getViewFor(id).findViewById(com.torrodor.hohemstudiox.R.id.iv_next).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== widget next: showing " + (flipper.getDisplayedChild() + 1));
            if (flipper.getCount() > 0) {
                flipper.performItemClick(((ViewGroup) flipper.getCurrentView()).getChildAt(0), flipper.getDisplayedChild(), 0);
                shadowOf(Looper.getMainLooper()).idle();
                Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                int seq = opened.getIntExtra("album_seq", -1);
                System.out.println("== widget tap: " + opened.getComponent().getShortClassName() + " opens \""
                        + new com.galnovio.wonderfie.book.store.BookDatabase().getBookBySeq(seq).getTitle() + "\"");
            }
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
        View top = front(activity);
        if (top != root) { // a dialog in front: over the screen, dimmed behind it, where its gravity puts it
            android.view.WindowManager.LayoutParams lp = (android.view.WindowManager.LayoutParams) top.getLayoutParams();
            Canvas canvas = new Canvas(bmp);
            if ((lp.flags & android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(android.graphics.Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            }
            Rect at = new Rect();
            android.view.Gravity.apply(lp.gravity, top.getWidth(), top.getHeight(), new Rect(0, 0, root.getWidth(), root.getHeight()), at);
            canvas.translate(at.left, at.top);
            top.draw(canvas);
        }
        String shot = System.getProperty("shot", "target/shot.png");
        try (FileOutputStream fos = new FileOutputStream(shot)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("== screenshot " + shot + " " + bmp.getWidth() + "x" + bmp.getHeight());
    }

    /** The window in front: a dialog or menu the screen shows, else the screen itself. */
    /**
     * The next activity the screen started; a permission request is answered as the system does,
     * from what the user allowed, and is not a screen of its own.
     */
    private static Intent answerPermissionRequest(Activity activity) {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            shadowOf(activity).getNextStartedActivity();
            String[] asked = next.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            int[] results = new int[asked.length];
            for (int i = 0; i < asked.length; i++) {
                results[i] = activity.checkSelfPermission(asked[i]);
            }
            int code = shadowOf(activity).getLastRequestedPermission().requestCode;
            activity.onRequestPermissionsResult(code, asked, results);
            return null;
        }
        return next;
    }

    private static View front(Activity activity) {
        View front = activity.getWindow().getDecorView();
        android.view.WindowManagerGlobal wm = android.view.WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames()) { // in the order the windows were added
            View root = wm.getRootView(name);
            Context c = root.getContext();
            while (c instanceof android.content.ContextWrapper && c != activity) {
                c = ((android.content.ContextWrapper) c).getBaseContext();
            }
            if (c == activity && root.isShown()) {
                front = root;
            }
        }
        return front;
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

    private static View findId(Activity activity, View top, String name) {
        View v = top.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
        return v != null && v.isShown() ? v : null;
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

    /** A finger drawn over v from (x0, y0) to (x1, y1). */
    private static void stroke(View v, float x0, float y0, float x1, float y1) {
        View root = v.getRootView(); // a device has drawn the screen before a finger lands on it
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 20; i++) {
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 20, y0 + (y1 - y0) * i / 20, 0));
        }
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 210, android.view.MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** A tap on v: the nearest view that takes clicks gets it, or the list whose entry v is in. */
    private static void tap(View v) {
        ViewGroup row = v.getParent() instanceof ViewGroup ? (ViewGroup) v.getParent() : null;
        for (int i = 0; row != null && !v.hasOnClickListeners() && i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof android.widget.CompoundButton) { // a switch's label: the user turns the switch
                v = row.getChildAt(i);
            }
        }
        for (View child = v; child != null; child = child.getParent() instanceof View ? (View) child.getParent() : null) {
            if (child.hasOnClickListeners() || child instanceof android.widget.CompoundButton) {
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

    /** The system's part: creates the services the app started (by the class they name). */
    private static void startServices(Context ctx) throws Exception {
        for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (s.getComponent() != null && ctx.getPackageManager().resolveService(s, 0) != null) {
                Robolectric.buildService(Class.forName(s.getComponent().getClassName()).asSubclass(android.app.Service.class), s).create();
            }
        }
    }

    private static void listFiles(java.io.File dir) {
        java.io.File[] files = dir.listFiles();
        for (java.io.File f : files == null ? new java.io.File[0] : files) {
            if (f.isDirectory()) {
                listFiles(f);
            } else {
                System.out.println("== file " + f + " " + f.length() + " bytes");
            }
        }
    }

    /**
     * The system's renderer: a TextureView laid out on screen gets its surface (Robolectric draws no
     * hardware layer, so none comes), and its listener hears of it. Whether one got it now.
     */
    private static boolean surfaces(View v) {
        boolean given = false;
        if (v instanceof android.view.TextureView && !((android.view.TextureView) v).isAvailable() && v.isShown()
                && v.getWidth() > 0 && ((android.view.TextureView) v).getSurfaceTextureListener() != null) {
            android.graphics.SurfaceTexture surface = new android.graphics.SurfaceTexture(0);
            ((android.view.TextureView) v).setSurfaceTexture(surface);
            ((android.view.TextureView) v).getSurfaceTextureListener().onSurfaceTextureAvailable(surface, v.getWidth(), v.getHeight());
            given = true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            given |= surfaces(((ViewGroup) v).getChildAt(i));
        }
        return given;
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
