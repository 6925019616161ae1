/*
 * Syncs the color list, then installs a listener on colorAdapter. A picked color is applied to the
 * text widget focused in multiTouchView, the maker is marked changed, and the view is redrawn.
 */
package com.galnovio.wonderfie.book.gui;

import android.graphics.Color;
import android.os.Message;

import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.source.font.ColorPickerAdapter;
import com.galnovio.wonderfie.view.multiview.PinchTextWidget;

class MakerFontColorHandler implements MessagePairCallback {
    final MakerFragment owner;

    MakerFontColorHandler(MakerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void handle(Message in, Message out) {
        MakerFragment.syncColorList(owner);
        owner.colorAdapter
                .setListener(new ColorPickerAdapter.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(String color) {
                        // Nothing happens when there is no multi-touch view or no focused widget.
                        // The focused widget is cast to PinchTextWidget, so it must be one.
                        if (owner.multiTouchView != null) {
                            PinchTextWidget textView = (PinchTextWidget) owner.multiTouchView
                                    .getFocusedWidget();

                            if (textView != null) {
                                owner.changed = true;
                                // Color.parseColor accepts strings such as "#RRGGBB" and throws
                                // IllegalArgumentException for text it cannot parse.
                                textView.setTextColor(Color
                                        .parseColor(color));
                                owner.multiTouchView.invalidate();
                            }
                        }
                    }
                });

    }
}
