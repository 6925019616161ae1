/*
 * A RelativeLayout that paints its own background as a speech bubble: a rounded body with an
 * optional triangular arrow below it. The arrow sizes, positions and colour come from styled
 * attributes. The arrow height is held back from the children through bottom padding and a
 * shortened layout bottom, so the arrow strip below the body stays free.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.galnovio.wonderfiebasic.AttrIds;

public class BubbleLayout extends RelativeLayout {
    /**
     * All arrow measurements are in pixels, relative to the view's left edge and to the bottom of
     * the body.
     */
    private float arrowHeight = 0;
    private float arrowStartX = 0;
    private float arrowEndX = 0;
    private float arrowX = 0;
    private float arrowWidth = 0;
    private int bubbleColor;
    /**
     * Stays 0 here, so the centred arrow only needs to fit inside the body width.
     */
    private int edgeMargin = 0;
    private Paint paint = new Paint();

    public BubbleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.bubbleLayoutAttrs, defStyleAttr, 0);
        int count = a.getIndexCount();
        for (int i = 0; i < count; i++) {
            int index = a.getIndex(i);
            // The index values are positions in AttrIds.bubbleLayoutAttrs, so this mapping must
            // change if that array is reordered.
            if (index == 2) {
                arrowHeight = a.getDimension(index, 0f);
            } else if (index == 4) {
                arrowStartX = a.getDimension(index, 0f);
            } else if (index == 1) {
                this.arrowEndX = a.getDimension(index, 0f);
            } else if (index == 0) {
                this.bubbleColor = a.getColor(index, 0xFF000000);
            } else if (index == 3) {
                this.arrowX = a.getDimension(index, 0f);
            } else if (index == 5) {
                this.arrowWidth = a.getDimension(index, 0f);
            }
        }
        a.recycle();
        // RelativeLayout places its children in onMeasure and ignores the bottom that onLayout
        // passes on, so the arrow strip is kept free as bottom padding.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + (int) arrowHeight);
        paint.setAntiAlias(true);
        paint.setColor(bubbleColor);
        // ViewGroups skip onDraw by default; without this call the bubble would not be painted.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The body fills the height minus the arrow strip.
        float bodyHeight = (int) (getHeight() - arrowHeight);
        int bodyWidth = getWidth();
        RectF rect = new RectF(0, 0, bodyWidth, bodyHeight);
        // The corner radius is a fixed 30 pixels on each axis.
        canvas.drawRoundRect(rect, 30, 30, paint);

        Path path = new Path();
        // With no arrow height, only the rounded body is drawn.
        if (arrowHeight <= 0)
            return;
        float bodyLeft = 0;
        float arrowStartBaseX = bodyLeft + arrowStartX;
        // Worked example: with arrowStartX 20, arrowEndX 60 and a view height of 110 with a 10 px
        // arrow, the triangle runs from (20,100) through its tip at (40,110) to (60,100).
        if (arrowStartX < arrowEndX) {
            path.moveTo(0 + arrowStartBaseX, 0 + bodyHeight);
            path.lineTo(0 + arrowStartBaseX + (arrowEndX - arrowStartX) / 2, 0 + bodyHeight + arrowHeight);
            path.lineTo(bodyLeft + arrowEndX, 0 + bodyHeight);
        } else if (arrowWidth != 0 && arrowX != 0 && arrowX - arrowWidth / 2 > edgeMargin && arrowX + arrowWidth / 2 < bodyWidth - edgeMargin) {
            path.moveTo(arrowX - arrowWidth / 2, 0 + bodyHeight);
            path.lineTo(this.arrowX, 0 + bodyHeight + arrowHeight);
            path.lineTo(this.arrowX + arrowWidth / 2, 0 + bodyHeight);
        } else {
            return;
        }
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are laid out as if the view ended at the top of the arrow strip.
        super.onLayout(changed, l, t, r, (int) (b - arrowHeight));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
