package com.galnovio.wonderfie.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.galnovio.graphlibray.host.ShadowBeautyJni;
import com.galnovio.graphlibray.host.ShadowFilterManager;
import com.galnovio.wonderfie.image.FileStorage;
import com.torrodor.camera.host.CanvasSurfaceShadow;
import com.torrodor.camera.host.FakeCameraShadow;
import com.torrodor.hohemstudiox.R;

import app.media.host.FolderMediaStore;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The in-app camera over the camera stand-in (a front and a back camera whose pictures are the test frame). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {FakeCameraShadow.class, CanvasSurfaceShadow.class,
        ShadowBeautyJni.class, ShadowFilterManager.class})
public class InAppCameraTest {

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(what, done.getAsBoolean());
    }

    /** Whether a thread (other than this one) is still in the camera view's first open. */
    private static boolean opening() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement f : t.getKey() == Thread.currentThread() ? new StackTraceElement[0] : t.getValue()) {
                if (f.getClassName().startsWith("com.galnovio.graphlibray.view.CameraView") && f.getMethodName().equals("openCamera")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Mean difference of red between a and b, b mirrored left to right or not. */
    private static double difference(Bitmap a, Bitmap b, boolean mirrored) {
        double d = 0;
        int n = 0;
        for (int y = 0; y < a.getHeight(); y += 4) {
            for (int x = 0; x < a.getWidth(); x += 4, n++) {
                d += Math.abs(Color.red(a.getPixel(x, y)) - Color.red(b.getPixel(mirrored ? b.getWidth() - 1 - x : x, y)));
            }
        }
        return d / n;
    }

    @Test
    public void aSelfieForTheCutOutIsSavedMirroredAndHandedToTheCutOutScreen() throws Exception {
        FolderMediaStore.install(); // the device's library, which the saved picture joins
        FakeCameraShadow.installCameras();
        // The portrait hub's camera entry (PhotoCutFragment) starts the camera for a cut-out.
        PhotoCutActivity hub = Robolectric.buildActivity(PhotoCutActivity.class).setup().get();
        hub.findViewById(R.id.btn_camera).performClick();
        Intent intent = shadowOf(hub).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // the first open runs on a thread of its own, which hides the loading view before it marks the camera open
        waitFor("camera opened", () -> activity.findViewById(R.id.ll_loading).getVisibility() == View.GONE && !opening());

        // The user flips to the back camera and straight back to the front one.
        activity.findViewById(R.id.iv_switch).performClick();
        activity.findViewById(R.id.iv_switch).performClick();
        activity.findViewById(R.id.iv_ok).performClick();
        Intent[] next = new Intent[1];
        waitFor("handed on", () -> next[0] != null || (next[0] = shadowOf(activity).getNextStartedActivity()) != null);

        assertEquals(GrabCutActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("ChangeBackground", next[0].getStringExtra("UseFor"));
        String path = next[0].getStringExtra("filepath");
        assertTrue(path, path.startsWith(FileStorage.imageDir()));
        Bitmap saved = BitmapFactory.decodeFile(path);
        byte[] jpeg = FakeCameraShadow.jpeg();
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(frame.getWidth(), saved.getWidth());
        assertEquals(frame.getHeight(), saved.getHeight());
        // A front camera's picture is saved mirrored, as the user saw it.
        double mirrored = difference(saved, frame, true);
        double plain = difference(saved, frame, false);
        assertTrue(mirrored + " / " + plain, mirrored < plain / 3);
    }
}
