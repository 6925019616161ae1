package com.galnovio.wonderfie.book.gui;

import android.graphics.Color;
import android.widget.TextView;

import com.galnovio.wonderfie.source.font.ColorPickerAdapter;
import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfie.source.mag.MagDetailLayer;

class TextColorPickCallback implements ColorPickerAdapter.OnColorSelectedListener {
    final MakerFragment fragment;
    final MagDetailLayer layer;
    final TextView textView;

    TextColorPickCallback(MakerFragment paramMakerFragment, MagDetailLayer paramMagDetailLayer, TextView paramTextView) {
        fragment = paramMakerFragment;
        layer = paramMagDetailLayer;
        textView = paramTextView;
    }

    public void onColorSelected(String paramString) {
        LayerExtraArticle localLayerExtraArticle = LayerExtraArticle.fromJson(layer.getExtra());
        // Stored in the layer's extra JSON so the color persists with the layer.
        localLayerExtraArticle.setColor(paramString);
        layer.setExtra(localLayerExtraArticle.toJson().toString());
        // Color.parseColor throws IllegalArgumentException on an unparsable string, and by then
        // the extra has already been saved.
        textView.setTextColor(Color.parseColor(paramString));
        fragment.changed = true;
    }
}
