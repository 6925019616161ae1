package com.galnovio.graphlibray.host;

import com.torrodor.camera.host.OpenCvNatives;

import app.filter.FilterManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the loading of the edit engine's native libraries (FilterManager.loadNativeLibs:
 * "opencv_java3" and the app's own "HvJni"): OpenCV's Java package loads its natives, and the app's
 * library counts as loaded because its native methods are stood in by ShadowBeautyJni and
 * ShadowEffectBase.
 */
@Implements(FilterManager.class)
public class ShadowFilterManager {

    @Implementation
    protected void loadNativeLibs() {
        OpenCvNatives.load();
    }
}
