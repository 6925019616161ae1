/*
 * Makes a template text editable on tap: it clears other article and text selections, marks this
 * view selected and opens the text editor with a font callback and a color callback, each of which
 * syncs its picker with this text's stored value and installs a listener that writes the new
 * choice into the MagDetailText, applies it to the view and sets fragment.changed.
 */
package com.galnovio.wonderfie.book.gui;

import android.graphics.Color;
import android.os.Message;
import android.view.View;

import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.source.font.ColorPickerAdapter;
import com.galnovio.wonderfie.source.font.Font;
import com.galnovio.wonderfie.source.font.FontAdapter;
import com.galnovio.wonderfie.source.font.FontHelper;
import com.galnovio.wonderfie.source.mag.MagDetailText;
import com.galnovio.wonderfie.view.autofittextview.AutofitTextView;

class MagTextClickListener implements View.OnClickListener {

    final MakerFragment fragment;
    final AutofitTextView textView;
    final MagDetailText magText;
    final int index;

    MagTextClickListener(final MakerFragment fragment, final AutofitTextView textView, final MagDetailText magText,
                         final int index) {
        this.fragment = fragment;
        this.textView = textView;
        this.magText = magText;
        this.index = index;
    }

    @Override
    public void onClick(final View v) {
        fragment.clearArticleSelection();
        fragment.clearTextSelection();
        textView.setSelected(true);
        fragment.showTextEditor(textView, new MessagePairCallback() {
            @Override
            public void handle(Message msg1, Message rsp1) {
                // The current font is marked in the picker before the listener is attached, so the
                // picker starts from this text's font.
                fragment.updateFontSelection(magText.getFontName());
                fragment.fontAdapter.setSelectListener(new FontAdapter.FontSelectListener() {
                    @Override
                    public void onFontSelected(Font font) {
                        magText.setFontName(font.getFinalPath());
                        textView.setTypeface(FontHelper.loadTypeface(magText.getFontName()));
                        // A new typeface can change the text's width, so the size is refit for
                        // this text's index.
                        MakerFragment.fitTextSize(fragment, textView, index);
                        fragment.changed = true;
                    }
                });
            }
        }, new MessagePairCallback() {
            @Override
            public void handle(Message msg1, Message rsp1) {
                // The color is kept in the field behind getFontUrl and setFontUrl; the picker
                // syncs from it and the listener writes the chosen color string back into it.
                MakerFragment.syncColorByName(fragment, magText.getFontUrl());
                fragment.colorAdapter.setListener(new ColorPickerAdapter.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(String color) {
                        magText.setFontUrl(color);
                        // Color.parseColor throws IllegalArgumentException for a string it cannot
                        // parse, so the picker must supply valid color strings.
                        textView.setTextColor(Color.parseColor(color));
                        fragment.changed = true;
                    }
                });
            }
        }, true);
    }

}
