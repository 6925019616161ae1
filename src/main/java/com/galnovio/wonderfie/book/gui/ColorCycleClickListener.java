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

    ColorCycleClickListener(MakerFragment paramMakerFragment, MagDetailLayer paramMagDetailLayer, float paramFloat, TextView paramTextView) {
        fragment = paramMakerFragment;
        layer = paramMagDetailLayer;
        size = paramFloat;
        textView = paramTextView;
    }

    /**
     * Cycles the layer's text size through ARTICLE_SIZES, saves it in the extra JSON, then restyles
     * the view.
     */
    public void onClick(View paramView) {
        LayerExtraArticle localLayerExtraArticle = LayerExtraArticle.fromJson(layer.getExtra());
        int[] arrayOfInt = MakerFragment.ARTICLE_SIZES;
        int j = arrayOfInt.length;
        int k = 0;
        while (true) {
            // A size not in the list leaves k at -1, so the cycle restarts at index 0. The last
            // option also wraps to index 0.
            if (k >= j) {
                k = -1;
                break;
            }
            if (MakerFragment.ARTICLE_SIZES[k] == localLayerExtraArticle.getSize()) {
                break;
            }
            k++;
        }
        // step to the next option, wrapping back to the first one
        int n = k + 1;
        int i1 = n != j ? n : 0;
        int i4 = arrayOfInt[i1];
        localLayerExtraArticle.setSize(i4);
        layer.setExtra(localLayerExtraArticle.toJson().toString());
        // Restyling needs the captured size and the layer height along with the updated settings.
        fragment.applyArticleTextStyle(size, textView, layer.getHeight(), localLayerExtraArticle);
        fragment.changed = true;
        fragment.updateSizeIcon(i4);
    }
}
