/*
 * Shows one image full screen on a black background with PhotoView zooming, taking the image path
 * from the "path" intent extra. readArguments depends on createContentView having built photoView
 * first, because it attaches the PhotoViewAttacher and loads the image into that view. A tap, or
 * back through the default finish path, leaves via finish, which plays the zoom-out exit
 * animation.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.image.ImageLoader;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageDetailActivity extends BaseActivity {
    private PhotoView photoView;
    private PhotoViewAttacher photoAttacher;


    @Override
    public void finish() {
        super.finish();
        // Enter animation 0 leaves the revealed screen still, while this one zooms out.
        overridePendingTransition(0, R.anim.zoom_out);
    }


    @Override
    protected View createContentView() {
        photoView = new PhotoView(this, null);
        // Opaque black in ARGB, shown behind any area the image leaves uncovered.
        photoView.setBackgroundColor(0xff000000);
        return photoView;
    }

    @Override
    protected String getPageName() {
        return null;
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        photoAttacher = new PhotoViewAttacher(photoView);
        // Close the detail view on tap
        photoAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener(){
            @Override
            public void onViewTap(View view, float x, float y) {
                finish();
            }
        });

        Intent intent = getIntent();
        String path = intent.getStringExtra("path");
        ImageLoader imageLoader = new ImageLoader();
        imageLoader.displayImage(path, photoView, null);
    }

}
