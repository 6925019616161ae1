/*
 * Draws an emoji drawable in text as a replacement span. getDrawable loads the resource once,
 * scales it to the requested height while keeping its aspect ratio, and shifts its bounds so it
 * sits centered in a band of maxHeight. draw then places it within the line and keeps a weak
 * reference to what getDrawable returned.
 */
package com.galnovio.emoji;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

public class EmojiSpan extends DynamicDrawableSpan {
	private final int maxHeight;
    private final Context context;
    private final int resourceId;
    private final int size;
    private Drawable drawable;
	private WeakReference<Drawable> drawableRef;
    private int scaledWidth;
    private int scaledHeight;
	private int baselineOffset;
    
    public EmojiSpan(Context context, int resourceId, int size, int maxHeight) {
        super(DynamicDrawableSpan.ALIGN_BASELINE);
        this.context = context;
        this.resourceId = resourceId;
        this.size = size;
        this.scaledWidth = size;
        this.scaledHeight = size;
		this.maxHeight = maxHeight;
    }

    @Override
    public Drawable getDrawable() {
        if (this.drawable == null) {
			try {
				this.drawable = this.context.getResources().getDrawable(this.resourceId);
				this.scaledHeight = this.size;
				// The width follows the aspect ratio, so a 72x64 image at size 32 becomes 36x32.
				this.scaledWidth = this.drawable.getIntrinsicWidth() * this.scaledHeight / this.drawable.getIntrinsicHeight();
				// Centers the scaled image within maxHeight, for example (48 - 32) / 2 = 8.
				baselineOffset = (maxHeight - this.scaledHeight) / 2;
				this.drawable.setBounds(0, baselineOffset, this.scaledWidth, this.scaledHeight + baselineOffset);
			} catch (Exception e) {
				
			}
        }
        return this.drawable;
    }
    
        
    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
		if (drawableRef == null || drawableRef.get() == null) {
			drawableRef = new WeakReference<Drawable>(getDrawable());
		}
        Drawable b = drawableRef.get();
        canvas.save();
        // Without baseline alignment, the drawable's bottom edge sits on the line bottom.
        int transY = bottom - b.getBounds().bottom;
        if (mVerticalAlignment == ALIGN_BASELINE) {
			// Centers between top and bottom, then subtracts the offset already in the bounds: top
			// 0, bottom 60, bounds 10..50 give 30 - 20 - 10 = 0.
			transY = (bottom - top) / 2 + top - (b.getBounds().bottom - b.getBounds().top) / 2;
        	transY -= baselineOffset;
        }
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }
}
