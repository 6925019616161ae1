/*
 * Forwards each stitch callback to the delegate when it is not null. After onResult or onFailed it
 * also calls the controller's restoreCamera(), notifying the delegate first, so camera settings
 * and facing are put back once stitching ends; onStitched and onStart are only forwarded.
 */
package com.torrodor.panorama;

import android.graphics.Bitmap;

import org.opencv.core.Mat;

class StitchListenerProxy implements Stitcher.StitchListener{
    final PanoramaController owner;
    final Stitcher.StitchListener delegate;
    StitchListenerProxy(PanoramaController owner, Stitcher.StitchListener delegate){
        this.owner = owner;
        this.delegate = delegate;
    }

    @Override
    public void onResult(Bitmap bitmap) {
        if (delegate != null) delegate.onResult(bitmap);
        owner.restoreCamera();
    }

    @Override
    public void onFailed(boolean completed) {
        if (delegate != null) delegate.onFailed(completed);
        owner.restoreCamera();
    }

    @Override
    public void onStitched(Mat stitchedMat) {
        if (delegate != null) delegate.onStitched(stitchedMat);
    }

    @Override
    public void onStart() {
        if (delegate != null) delegate.onStart();
    }
}
