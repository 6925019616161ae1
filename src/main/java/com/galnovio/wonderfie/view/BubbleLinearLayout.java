/*
 * A LinearLayout that paints a speech bubble behind its children: a body with 8dp rounded corners
 * and an optional arrow below it. The arrow is either a fixed span from start to end or a triangle
 * centred on arrowX. alignArrowToView sets arrowX from an anchor view in screen coordinates, and
 * onDraw converts it to local coordinates, so the arrow follows that anchor.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.galnovio.wonderfie.image.JsonUtils;
import com.torrodor.hohemstudiox.R;

public class BubbleLinearLayout extends LinearLayout {

    private float arrowHeight = 0;
    private float arrowStartX = 0;
    private float arrowEndX = 0;
    private float arrowX = 0;
    private float arrowWidth = 0;
    private int bubbleColor;
    private int edgeMargin = 0;
    private float cornerRadius = 0;
    private Paint paint = new Paint();

    public BubbleLinearLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.bubbleLinearLayoutAttrs, defStyleAttr, 0);
        int count = a.getIndexCount();
        for (int i = 0; i < count; i++) {
            int index = a.getIndex(i);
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
        paint.setAntiAlias(true);
        paint.setColor(bubbleColor);
        setWillNotDraw(false);
        // The 4dp margin keeps a centred arrow from touching the rounded corners.
        edgeMargin = JsonUtils.dpToPx(context, 4.0F);
        cornerRadius = JsonUtils.dpToPx(context, 8.0F);
    }

    /**
     * Also centres the children. The given amount is added to arrowHeight and set as bottom
     * padding, so the children sit above the arrow.
     */
    public void applyArrowPadding(int paddingDp) {
        setGravity(Gravity.CENTER);
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), (int) (arrowHeight + paddingDp));
    }

    /**
     * An anchor that is not visible on screen gives an empty rectangle and sets arrowX to 0, which
     * turns off the centred arrow.
     */
    public void alignArrowToView(View anchorView) {
        Rect rect = new Rect();
        anchorView.getGlobalVisibleRect(rect);
        if (!rect.isEmpty()) {
            // Worked example: an anchor whose screen rectangle runs from 100 to 300 gives arrowX
            // 200.
            arrowX = (rect.right - rect.left) / 2 + rect.left;
        } else {
            arrowX = 0;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float bodyHeight = (int) (getHeight() - arrowHeight);
        int bodyWidth = getWidth();
        RectF rect = new RectF(0, 0, bodyWidth, bodyHeight);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

        Path path = new Path();
        Rect drawRect = new Rect();
        getGlobalVisibleRect(drawRect);
        // arrowX is held in screen coordinates. Subtracting this view's own screen left edge gives
        // the x inside the view.
        float arrowX = this.arrowX - drawRect.left;
        if (arrowHeight <= 0)
            return;
        float bodyLeft = 0;
        float arrowStartBaseX = bodyLeft + arrowStartX;
        if (arrowStartX < arrowEndX) {
            // Only this branch shrinks the width, by 5 px. The span arrow is skipped if it ends
            // past width minus 5 or starts before x 5.
            bodyWidth -= 5;
            if (arrowEndX > bodyWidth || arrowStartX < 5 || arrowEndX < arrowStartX) {
                return;
            }
            path.moveTo(0 + arrowStartBaseX, 0 + bodyHeight);
            path.lineTo(0 + arrowStartBaseX + (arrowEndX - arrowStartX) / 2, 0 + bodyHeight + arrowHeight);
            path.lineTo(bodyLeft + arrowEndX, 0 + bodyHeight);
        } else if (arrowWidth != 0 && arrowX != 0 && arrowX - arrowWidth / 2 > edgeMargin && arrowX + arrowWidth / 2 < bodyWidth - edgeMargin) {
            path.moveTo(arrowX - arrowWidth / 2, 0 + bodyHeight);
            path.lineTo(arrowX, 0 + bodyHeight + arrowHeight);
            path.lineTo(arrowX + arrowWidth / 2, 0 + bodyHeight);
        } else {
            return;
        }
        canvas.drawPath(path, paint);
    }
}
