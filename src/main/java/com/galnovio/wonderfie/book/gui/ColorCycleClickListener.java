package com.galnovio.wonderfie.book.gui;

import android.view.View;
import android.widget.TextView;

import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfie.source.mag.MagDetailLayer;

class ColorCycleClickListener implements View.OnClickListener {
    final MakerFragment fragment;
    final MagDetailLayer layer;
    final float size;
    final TextView textView;

    ColorCycleClickListener(MakerFragment fragment, MagDetailLayer layer, float size, TextView textView) {
        this.fragment = fragment;
        this.layer = layer;
        this.size = size;
        this.textView = textView;
    }

    /**
     * Cycles the layer's text size through ARTICLE_SIZES, saves it in the extra JSON, then restyles
     * the view.
     */
    public void onClick(View view) {
        LayerExtraArticle extra = LayerExtraArticle.fromJson(layer.getExtra());
        int[] sizes = MakerFragment.ARTICLE_SIZES;
        int count = sizes.length;
        int index = 0;
        while (true) {
            // A size not in the list leaves index at -1, so the cycle restarts at index 0. The last
            // option also wraps to index 0.
            if (index >= count) {
                index = -1;
                break;
            }
            if (MakerFragment.ARTICLE_SIZES[index] == extra.getSize()) {
                break;
            }
            index++;
        }
        // step to the next option, wrapping back to the first one
        int next = index + 1;
        int nextIndex = next != count ? next : 0;
        int newSize = sizes[nextIndex];
        extra.setSize(newSize);
        layer.setExtra(extra.toJson().toString());
        // Restyling needs the captured size and the layer height along with the updated settings.
        fragment.applyArticleTextStyle(size, textView, layer.getHeight(), extra);
        fragment.changed = true;
        fragment.updateSizeIcon(newSize);
    }
}
