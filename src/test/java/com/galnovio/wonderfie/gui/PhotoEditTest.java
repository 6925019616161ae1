package com.galnovio.wonderfie.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.SeekBar;

import com.galnovio.graphlibray.host.ShadowBeautyJni;
import com.galnovio.graphlibray.host.ShadowEffectBase;
import com.galnovio.graphlibray.host.ShadowFilterManager;
import com.galnovio.graphlibray.view.HeightenView;
import com.galnovio.wonderfie.gui.beauty.HeightenActivity;
import com.torrodor.hohemstudiox.R;

import app.filter.FilterManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * J21/J24: the photo editing screens over the edit engine's stand-ins (OpenCV shadows of the app's
 * native library).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {ShadowBeautyJni.class, ShadowEffectBase.class, ShadowFilterManager.class})
public class PhotoEditTest {

    /** Three bands: red rows 0-39, green rows 40-79, blue rows 80-119. */
    private static Bitmap bands() {
        Bitmap bmp = Bitmap.createBitmap(90, 120, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 120; y++) {
            int c = y < 40 ? Color.RED : y < 80 ? Color.GREEN : Color.BLUE;
            for (int x = 0; x < 90; x++) {
                bmp.setPixel(x, y, c);
            }
        }
        return bmp;
    }

    @Test
    public void heightenStretchesTheBandBetweenTheLinesAndReturnsATallerPicture() {
        Bitmap source = bands();
        // EditActivity hands the picture over through FilterManager and starts the screen for a result.
        FilterManager.getInstance().setBitmap(source);
        HeightenActivity activity = Robolectric.buildActivity(HeightenActivity.class).setup().get();
        HeightenView view = activity.findViewById(R.id.hv_taller);
        // The view places its lines on its first draw (at 60% and 80% of the picture: the green band's
        // lower part and the blue band's upper part).
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)));

        SeekBar bar = activity.findViewById(R.id.sb_taller);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30, true);
        shadowOf(activity).clickMenuItem(R.id.action_save);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap result = FilterManager.getInstance().getBitmap();
        assertNotNull(result);
        assertEquals(90, result.getWidth());
        assertTrue("taller: " + result.getHeight(), result.getHeight() > 120);
        int added = result.getHeight() - 120;
        // Rows above the upper line stay; the bottom band is moved down by the added height.
        assertEquals(Color.RED, result.getPixel(45, 10));
        assertEquals(Color.GREEN, result.getPixel(45, 50));
        assertEquals(Color.BLUE, result.getPixel(45, 119 + added));
        assertEquals(Color.BLUE, result.getPixel(45, 100 + added));
    }
}
