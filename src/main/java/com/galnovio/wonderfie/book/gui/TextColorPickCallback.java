/*
 * Applies a picked text color to an article layer by saving the color string in the layer's extra
 * JSON, painting the text view, and marking the fragment changed.
 */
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

    TextColorPickCallback(MakerFragment fragment, MagDetailLayer layer, TextView textView) {
        this.fragment = fragment;
        this.layer = layer;
        this.textView = textView;
    }

    public void onColorSelected(String color) {
        LayerExtraArticle article = LayerExtraArticle.fromJson(layer.getExtra());
        article.setColor(color);
        layer.setExtra(article.toJson().toString());
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, and by
        // then the layer already holds the new color.
        textView.setTextColor(Color.parseColor(color));
        fragment.changed = true;
    }
}
