package com.galnovio.graphlibray.view.pen.impl;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.galnovio.graphlibray.view.pen.api.Pen;
import com.galnovio.graphlibray.view.pen.api.Renderer;
import com.galnovio.graphlibray.view.pen.api.Stroke;
import com.galnovio.graphlibray.view.pen.render.CurveRenderer;

/**
 * 画笔实现基类
 */
public abstract class BasePen implements Pen, Stroke {

    /**
     * 上一次划线坐标
     */
    protected float lastX = 0;
    protected float lastY = 0;
    /**
     * 笔迹表示
     */
    protected Path path = null;

    /**
     * 画笔
     */
    protected Paint paint = null;

    /**
     * 是否已经有笔迹
     */
    protected boolean drawn = false;

    /**
     * 画笔状态
     */
    protected StrokeState state = null;

    /**
     * 渲染器
     */
    protected Renderer renderer = null;


    /**
     * 宽度
     */
    protected int size;
    /**
     * 样式
     */
    protected Paint.Style style;


    /**
     * 构造器
     *
     * @param size  宽度
     * @param color 颜色
     * @param style 样式
     */
    protected BasePen(int size, int color, Paint.Style style) {
        // Sizes of zero or below are clamped to 1, so the stroke width is always at least 1.
        if (size <= 0) {
            size = 1;
        }

        paint = new Paint();

        paint.setStrokeWidth(size);
        paint.setColor(color);
        this.size = size;
        this.style = style;
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setStyle(style);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        state = new StrokeState();

        // 默认曲线为样式
        renderer = new CurveRenderer(this);

        path = new Path();

    }

    /**
     * 绘制
     */
    @Override
    public void draw(Canvas canvas) {
        if (null != canvas) {
            // The end point is copied into state before rendering, so the renderer sees the latest
            // position.
            state.endX = lastX;
            state.endY = lastY;
            renderer.draw(canvas, paint);
        }

    }

    /**
     * 按照移动逻辑画
     *
     * @param x x
     * @param y y
     */
    @Override
    public void touchMove(float x, float y) {
        // Unlike RegionPen, the path is never reset here, so every segment since touchDown is
        // kept.
        if (isBeyondThreshold(x, y)) {// 超过最小宽度，绘制
            quadTo(x, y);

            lastX = x;
            lastY = y;
            drawn = true;
        }
    }


    @Override
    public StrokeState getState() {
        return state;
    }


    @Override
    public void setRenderer(Renderer renderer) {
        // Replacing the renderer does not touch the path or state, so the stroke keeps its points.
        this.renderer = renderer;
    }

    /**
     * 直线
     */
    @Override
    public void lineTo(float x, float y) {
        path.lineTo(x, y);
    }


    @Override
    public boolean hasDraw() {
        return drawn;
    }

    /**
     * 触笔时调用
     *
     * @param x x
     * @param y y
     */
    @Override
    public void touchDown(float x, float y) {
        // The path is reset only here, which starts a new stroke.
        state.startX = x;
        state.startY = y;

        path.reset();
        path.moveTo(x, y);

        lastX = x;
        lastY = y;
    }

    @Override
    public Path getPath() {
        return path;
    }


    /**
     * 绘制路径
     *
     * @param x x
     * @param y y
     */
    protected void quadTo(float x, float y) {
        // The control point is the previous point and the end point is the midpoint, so the
        // segments join into a smooth curve.
        path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
    }


    /**
     * 得到画笔
     */
    public Paint getPaint() {
        return paint;
    }


    /**
     * 是不是超过最小宽度
     *
     * @param x x
     * @param y y
     */
    protected boolean isBeyondThreshold(float x, float y) {
        // The limit is 4 px on either axis. For example, (3,3) is rejected and (4,0) is accepted.
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx >= 4 || dy >= 4) {
            return true;
        } else {
            return false;
        }
    }

}
