package com.torrodor.shutter.host;

import android.hardware.Camera;

import com.torrodor.camera.host.FakeCameraShadow;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's legacy camera with pictures (FakeCameraShadow) and a zoom, as a phone's back
 * camera has: five steps from 1x to 4x.
 */
@Implements(Camera.class)
public class ZoomCameraShadow extends FakeCameraShadow {
    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("max-zoom") == null) {
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", 4);
            parameters.set("zoom-ratios", "100,150,200,300,400");
            parameters.set("zoom", 0);
        }
        return parameters;
    }
}
