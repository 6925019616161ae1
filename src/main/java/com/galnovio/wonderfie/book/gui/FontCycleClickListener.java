package com.galnovio.wonderfie.book.gui;

import android.view.View;
import android.widget.TextView;

import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfie.source.mag.MagDetailLayer;

class FontCycleClickListener implements View.OnClickListener {
    final MakerFragment fragment;
    final MagDetailLayer layer;
    final TextView textView;

    FontCycleClickListener(MakerFragment fragment, MagDetailLayer layer, TextView textView) {
        this.fragment = fragment;
        this.layer = layer;
        this.textView = textView;
    }

    /**
     * Cycles the layer's alignment through ALIGN_STYLES and writes it into the layer's extra JSON
     * before restyling the text view.
     */
    public void onClick(View view) {
        LayerExtraArticle extra = LayerExtraArticle.fromJson(layer.getExtra());
        int count = MakerFragment.ALIGN_STYLES.length;
        int index = 0;
        while (true) {
            // An alignment not in the list leaves index at -1, so the cycle restarts at the first
            // option. With 3 options, index=-1 gives next=0.
            if (index >= count) {
                index = -1;
                break;
            }
            if (MakerFragment.ALIGN_STYLES[index].equals(extra.getAlign())) {
                break;
            }
            index++;
        }
        // step to the next option, wrapping back to the first one
        int next = index + 1;
        int nextIndex = next != count ? next : 0;
        String align = MakerFragment.ALIGN_STYLES[nextIndex];
        extra.setAlign(align);
        // Only this write-back keeps the change, because setAlign alters just the object parsed
        // from the extra.
        layer.setExtra(extra.toJson().toString());
        fragment.applyArticleAlign(textView, extra);
        fragment.changed = true;
        fragment.updateAlignIcon(align);
    }
}
