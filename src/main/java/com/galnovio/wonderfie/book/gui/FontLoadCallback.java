/*
 * Runs once both font loading messages have arrived. It first syncs the fragment's font state with
 * the text widget, then sets a listener that applies each chosen font to the focused text widget
 * and redraws it.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Message;

import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.source.font.Font;
import com.galnovio.wonderfie.source.font.FontAdapter;
import com.galnovio.wonderfie.view.multiview.PinchTextWidget;

class FontLoadCallback implements MessagePairCallback {
    final MakerFragment fragment;

    FontLoadCallback(MakerFragment fragment) {
        this.fragment = fragment;
    }

    public void handle(Message message1, Message message2) {
        MakerFragment.syncFontWithWidget(this.fragment);
        this.fragment.fontAdapter.setSelectListener(new FontAdapter.FontSelectListener() {
            public void onFontSelected(Font font) {
                if (FontLoadCallback.this.fragment.multiTouchView != null) {
                    // The focused widget is looked up on each selection and cast to
                    // PinchTextWidget, so a focused widget of any other type would throw here.
                    PinchTextWidget widget = (PinchTextWidget) FontLoadCallback.this.fragment.multiTouchView.getFocusedWidget();
                    if (widget != null) {
                        FontLoadCallback.this.fragment.changed = true;
                        // no font selected falls back to the default typeface
                        if (font == null) {
                            widget.setFontPath("");
                        } else {
                            widget.setFontPath(font.getFinalPath());
                        }
                        FontLoadCallback.this.fragment.multiTouchView.invalidate();
                    }
                }
            }
        });
    }
}
