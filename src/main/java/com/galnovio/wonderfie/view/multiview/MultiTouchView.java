/*
 * Holds a stack of PinchWidget objects, paints them in list order so the last is on top, and
 * passes every touch to a TouchDispatcher that calls back into this view. On touch-down, the
 * active widget's overlay and auxiliary buttons are checked first, then content is hit-tested from
 * the top down; moveWidget and applyTransform then drive the returned widget. activeWidget,
 * focusedWidget and dragging are shared by these callbacks and by the add, clear and selection
 * methods. The optional callbacks report select, deselect, change and delete to the caller.
 */
package com.galnovio.wonderfie.view.multiview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.view.multiview.TouchDispatcher.DrawContext;
import com.galnovio.wonderfie.view.multiview.TouchDispatcher.TouchEvent;
import com.galnovio.wonderfie.view.multiview.TouchDispatcher.TouchHandler;

import java.util.ArrayList;
import java.util.List;

public class MultiTouchView extends View implements TouchHandler<PinchWidget> {

    /**
     * These are templates that applyDefaults copies into new widgets; the fallback offsets are
     * stored but only the fallback bitmap and mode are copied.
     */
    Bitmap defaultBitmap, fallbackBitmap;
    int defaultOffsetX, defaultOffsetY, fallbackOffsetX, fallbackOffsetY, defaultMode = 3, fallbackMode = 3;
    private int measuredWidth, measuredHeight;
    /**
     * Bit 1 sets the rotation flag and bit 2 flips the two scale flags in applyTransform; the
     * value also goes to applyPosition, and nothing here changes it from 1.
     */
    private int flags = 1;
    private MessagePairCallback selectCallback, deselectCallback, changeCallback, deleteCallback;
    private PinchWidget focusedWidget, activeWidget;
    private TouchDispatcher<PinchWidget> gestureDetector = new TouchDispatcher<>(this);
    private List<PinchWidget> widgets = new ArrayList<>();
    /**
     * This is true only after a touch-down on the widget that was already active, so the touch
     * that first selects a widget never counts as a drag.
     */
    private boolean dragging = false;

    public MultiTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public MultiTouchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Apply default widget settings if present
     */
    private void applyDefaults(PinchWidget widget) {
        // Only gaps are filled: a widget that already has an overlay or auxiliary bitmap keeps it.
        if (defaultBitmap != null && widget.getOverlayBitmap() == null) {
            widget.setOverlayBitmap(defaultBitmap);
            widget.setRegionWidth(defaultOffsetX);
            widget.setRegionHeight(defaultOffsetY);
            widget.overlayPosition = defaultMode;
        }
        if (fallbackBitmap != null && widget.auxBitmap == null) {
            widget.auxBitmap = fallbackBitmap;
            widget.auxPosition = fallbackMode;
        }
    }

    /**
     * focusedWidget still refers to the last focused widget, and no bitmap is recycled.
     */
    public void clearWidgets() {
        widgets.clear();
        activeWidget = null;
        invalidate();
    }

    public void reset() {}

    public void notifyChanged(PinchWidget widget) {
        // Changes are reported only while dragging an already active widget, with the widget in
        // Message.obj.
        if (!dragging) {
            return;
        }
        if (changeCallback != null) {
            Message msg = new Message();
            msg.obj = widget;
            changeCallback.handle(null, msg);
        }
    }

    // 触摸按下事件
    @Override
    public Object handleTouchDown(TouchEvent e) {
        PinchWidget hit;
        float touchX = e.getX(), touchY = e.getY();
        // The delete button wins over the scale button and over content, even where another widget
        // lies under the touch.
        if (activeWidget != null && activeWidget.isOverlayHit(touchX, touchY)) {
            /** 点击删除按钮 */
            hit = activeWidget;
            if (hit.contentBitmap != null && !hit.contentBitmap.isRecycled()) {
                // 如果Bitmap不为空且未被回收则回收否则占用资源
                hit.contentBitmap.recycle();
            }
            hit.contentBitmap = null;
            System.gc();
            System.runFinalization();
            widgets.remove(activeWidget);
            activeWidget = null;
            invalidate();
            if (deleteCallback != null) {
                deleteCallback.handle(null, null);
            }
            // A new widget outside the list is returned, so the rest of this gesture moves nothing
            // that is drawn.
            hit = new PinchWidget();
        } else if (activeWidget != null && activeWidget.isAuxHit(touchX, touchY)) {
            // 点击缩放按钮
            hit = activeWidget;
            // Taking the current scale as the base makes the mode-1 scale gesture start from the
            // widget's present size.
            hit.firstTouchX = 0;
            hit.firstTouchY = 0;
            hit.scaleBase = hit.scale;
            /** 切换手势模式 */
            gestureDetector.setMode(1);
        } else {
            hit = null;
            /** 点击图片或文字部件 */
            boolean hitAny = false;
            int last = widgets.size() - 1, i;
            // The loop walks from the top down, so the uppermost widget under the touch wins and
            // all lower ones are disabled. Example: with [A, B, C] and only A under the touch, A
            // is enabled and swapped with C, giving [C, B, A].
            for (i = last; i > -1; i--) {
                PinchWidget widget = widgets.get(i);
                if (hit == null && widget.isContentHit(touchX, touchY)) {
                    // 内容已被击中
                    if (activeWidget == widget) {
                        dragging = true; // 正在拖动部件
                    } else {
                        activeWidget = widget; // 激活部件
                        dragging = false; // 未在拖动部件
                    }
                    // 更新部件
                    widget.enabled = true;
                    focusedWidget = widget;
                    // 将选择的图片置于最顶层
                    if (i != last) {
                        PinchWidget swap = widgets.get(last);
                        widgets.set(last, widget);
                        widgets.set(i, swap);
                    }
                    // 回调
                    if (selectCallback != null) {
                        selectCallback.handle(null, null);
                    }
                    hit = widget;
                    hitAny = true;
                } else {
                    widget.enabled = false;
                }
            }
            if (!hitAny) {
                activeWidget = null;
                dragging = false;
                if (deselectCallback != null) {
                    deselectCallback.handle(null, null);
                }
            }
            invalidate();
        }
        return hit;
    }

    @Override
    public void applyTransform(Object widget, DrawContext ctx) {
        PinchWidget target = (PinchWidget) widget;
        // With flags of 1 the booleans come out true, false, true; the averaged scale equals
        // getScale().
        ctx.transform(
                target.getPivotX(), target.getPivotY(),
                (flags & 2) == 0,
                (target.getScale() + target.getScale()) / 2f,
                (flags & 2) != 0,
                target.getScale(),
                target.getScale(),
                (flags & 1) != 0,
                target.getRotation());
    }

    public PinchWidget getFocusedWidget() {
        return focusedWidget;
    }

    public List<PinchWidget> getWidgets() {
        return widgets;
    }

    /**
     * This does not redraw and leaves focusedWidget alone, so a widget just added starts
     * unselected.
     */
    public void clearSelection() {
        int count = widgets.size();
        for (int i = 0; i < count; i++) {
            PinchWidget widget = widgets.get(i);
            widget.enabled = false;
        }
        activeWidget = null;
    }

    /**
     * 设置激活部件/取消激活部件回调
     *
     * @param load      激活部件
     * @param unload    取消激活部件
     * @param mayChange 部件变更回调
     */
    public void setCallbacks(MessagePairCallback load, MessagePairCallback unload, MessagePairCallback mayChange) {
        selectCallback = load;
        deselectCallback = unload;
        changeCallback = mayChange;
    }

    public void setDefaultBitmap(Bitmap bitmap, int w, int h, int position) {
        defaultBitmap = bitmap;
        defaultOffsetX = w;
        defaultOffsetY = h;
        defaultMode = position;
    }

    public void setDeleteCallback(MessagePairCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public void addTextWidget(PinchTextWidget widget) {
        widgets.add(widget);
        applyDefaults(widget);
        clearSelection();
    }

    public void addWidget(PinchWidget widget) {
        widgets.add(widget);
        // Unlike addTextWidget, a widget that arrives with an overlay bitmap gets no fallback
        // auxiliary bitmap either.
        if (widget.getOverlayBitmap() == null) {
            applyDefaults(widget);
        }
        clearSelection();
    }

    /**
     * 移动部件
     */
    public boolean moveWidget(Object widget, DrawContext ctx, TouchEvent e) {
        // The view redraws only when applyPosition reports a change.
        boolean changed = ((PinchWidget) widget).applyPosition(ctx, flags, 2, e.isMoving());
        if (changed) {
            invalidate();
        }
        return changed;
    }

    /**
     * 绘制部件
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Paint order is list order, which is why selection swaps a widget to the last index.
        for (PinchWidget widget : widgets) {
            widget.draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuredWidth = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        measuredHeight = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.handleEvent(event);
    }

    /**
     * The widget is enabled and the select callback fires, but activeWidget is unchanged and
     * nothing is redrawn.
     */
    public void setFocusedWidget(PinchWidget focusedWidget) {
        this.focusedWidget = focusedWidget;
        if (focusedWidget != null) {
            focusedWidget.enabled = true;
            if (selectCallback != null) {
                selectCallback.handle(null, null);
            }
        }
    }

    public void setFallbackBitmap(Bitmap bitmap, int w, int h, int position) {
        fallbackBitmap = bitmap;
        fallbackOffsetX = w;
        fallbackOffsetY = h;
        fallbackMode = position;
    }
}
