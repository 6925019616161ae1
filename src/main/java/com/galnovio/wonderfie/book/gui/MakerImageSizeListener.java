/*
 * Lays out the maker's photo frames once the template image has a real size: it scales 640-wide
 * template coordinates to the measured width, positions each hidden frame from the template's
 * position list, then adds article layers and default texts at the same scale and selects the
 * initial picture, once per needsReset and only when frames exist.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.object.ImagePosition;
import com.galnovio.wonderfie.source.mag.MagDetailItem;
import com.galnovio.wonderfie.view.MyImageView;

import java.util.List;

class MakerImageSizeListener implements MyImageView.SizeListener {

    final MakerFragment fragment;
    final MagDetailItem item;

    MakerImageSizeListener(final MakerFragment makerFragment, MagDetailItem magDetailItem) {
        this.fragment = makerFragment;
        this.item = magDetailItem;
    }

    @Override
    public void onSize(final int width, final int height) {
        // Sizes of 0 or 1 are skipped, so the first real measurement does the layout.
        if (width > 1 && height > 1) {
            int count = fragment.addFrameArea.getChildCount();
            if (count != 0 && fragment.needsReset) {
                // needsReset is cleared before the work so later size reports do not lay the
                // frames out again.
                fragment.needsReset = false;
                // 实际宽度相对编辑器宽度(640)的缩放比例
                float scale = (float) width / 640;
                Log.logWarning(MakerImageSizeListener.class, "scale:" + scale);
                Log.logWarning(MakerImageSizeListener.class, width + "," + height);
                List<ImagePosition> linkPositions;
                linkPositions = fragment.templateItem.getPositions();
                // Frame i uses position i, so the position list needs at least as many entries as
                // the frame area has children, else get throws IndexOutOfBoundsException.
                for (int i = 0; i < count; i++) {
                    //画廊框进行处理,计算大小尺寸
                    ImageView imageView = (ImageView) fragment.addFrameArea.getChildAt(i);
                    // Frames that are already visible keep their current layout params and are not
                    // rescaled.
                    if (imageView.getVisibility() != View.VISIBLE) {
                        imageView.setVisibility(View.VISIBLE);
                        if (linkPositions != null) {
                            ImagePosition position = linkPositions.get(i);
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                            // e.g. a width of 1280 gives scale 2.0, so a sizeWidth of 100 becomes
                            // a leftMargin of 200 and a positionX of 300 a width of 600; the int
                            // cast drops fractions.
                            int resultLeft = (int) (scale * position.sizeWidth);
                            layoutParams.leftMargin = resultLeft;
                            Log.logWarning(MakerImageSizeListener.class, "resultLeft:" + resultLeft);
                            int resultTop = (int) (scale * position.sizeHeight);
                            layoutParams.topMargin = resultTop;
                            Log.logWarning(MakerImageSizeListener.class, "resultTop:" + resultTop);
                            int resultWidth = (int) (scale * position.positionX);
                            layoutParams.width = resultWidth;
                            Log.logWarning(MakerImageSizeListener.class, "resultWidth:" + resultWidth);
                            int resultHeight = (int) (scale * position.positionY);
                            layoutParams.height = resultHeight;
                            Log.logWarning(MakerImageSizeListener.class, "resultHeight:" + resultHeight);
                        }
                    }
                }
                MakerFragment.addArticleLayers(fragment, scale);
                MakerFragment.addDefTexts(fragment, scale);
                MakerFragment.initSelectedPic(fragment);
            }
        }
    }
}
