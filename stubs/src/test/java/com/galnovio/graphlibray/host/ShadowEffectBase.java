package com.galnovio.graphlibray.host;

import com.galnovio.graphlibray.effect.EffectBase;

import org.opencv.core.Mat;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for the native half of EffectBase (the app's library): applyEffect renders the colour
 * filter named by the FilterType ordinal over the RGBA Mat it is given, reading the filter masks from
 * the folder setFilterPath named.
 */
@Implements(EffectBase.class)
public class ShadowEffectBase {
    static String filterPath;

    @Implementation
    protected static void setFilterPath(String path) {
        filterPath = path;
    }

    @Implementation
    protected void applyEffect(long src, long dest, int filterType) {
        Mat out = BeautyOps.colourFilter(BeautyOps.borrow(src), filterType, filterPath);
        out.copyTo(BeautyOps.borrow(dest));
        out.release();
    }

    @Resetter
    public static void reset() {
        filterPath = null;
    }
}
