package com.galnovio.wonderfie.book.gui;

import android.view.View;
import android.widget.TextView;

import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfie.source.mag.MagDetailLayer;

class FontCycleClickListener implements View.OnClickListener {
    final MakerFragment fragment;
    final MagDetailLayer layer;
    final TextView textView;

    FontCycleClickListener(MakerFragment paramMakerFragment, MagDetailLayer paramMagDetailLayer, TextView paramTextView) {
        fragment = paramMakerFragment;
        layer = paramMagDetailLayer;
        textView = paramTextView;
    }

    /**
     * Cycles the layer's alignment through ALIGN_STYLES and writes it into the layer's extra JSON
     * before restyling the text view.
     */
    public void onClick(View paramView) {
        LayerExtraArticle localLayerExtraArticle = LayerExtraArticle.fromJson(layer.getExtra());
        int j = MakerFragment.ALIGN_STYLES.length;
        int i = 0;
        int k = 0;
        while (true) {
            // An alignment not in the list leaves k at -1, so the cycle restarts at the first
            // option. With 3 options, k=-1 gives i2=0.
            if (k >= j) {
                k = -1;
                break;
            }
            if (MakerFragment.ALIGN_STYLES[k].equals(localLayerExtraArticle.getAlign())) {
                break;
            }
            k++;
        }
        // step to the next option, wrapping back to the first one
        int i2 = k + 1;
        int i3 = i2 != j ? i2 : i;
        String str = MakerFragment.ALIGN_STYLES[i3];
        localLayerExtraArticle.setAlign(str);
        // Only this write-back keeps the change, because setAlign alters just the object parsed
        // from the extra.
        layer.setExtra(localLayerExtraArticle.toJson().toString());
        fragment.applyArticleAlign(textView, localLayerExtraArticle);
        fragment.changed = true;
        fragment.updateAlignIcon(str);
    }
}
