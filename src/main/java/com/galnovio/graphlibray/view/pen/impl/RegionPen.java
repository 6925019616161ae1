/*
 * Pen whose SRC transfer mode replaces the destination pixels instead of blending with them, so
 * overlapping pieces of one colour do not build up alpha and read as a flat area. Like the eraser,
 * it keeps only the newest curve piece in the path, which starts at the midpoint saved by the
 * previous piece.
 */
package com.galnovio.graphlibray.view.pen.impl;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.galnovio.graphlibray.view.pen.api.Pen;

/**
 * 区域笔
 * 与普通笔类似,不同是在于,它的透明部分是不存在的,也即是打在一个同色区域上,最终看起是一块区域.
 */
public class RegionPen extends BasePen implements Pen {


    public RegionPen(int size, int color, Paint.Style style) {
        super(size, color, style);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }


    @Override
    public void touchMove(float x, float y) {
        if (isBeyondThreshold(x, y)) {// 超过最小宽度，绘制
            // The path is cleared so that a draw paints only this new piece, starting where the
            // last one ended.
            path.reset();
            path.moveTo(midX, midY);
            quadTo(x, y);

            lastX = x;
            lastY = y;
            drawn = true;

        }
    }

    @Override
    public void lineTo(float x, float y) {
        path.reset();
        path.moveTo(midX, midY);
        path.lineTo(x, y);
    }

    @Override
    public void touchDown(float x, float y) {
        // The path is not reset here, because each accepted move clears it before adding a piece.
        state.startX = x;
        state.startY = y;

        lastX = x;
        lastY = y;
        midX = x;
        midY = y;
    }


    private float midX = 0;

    private float midY = 0;

    /**
     * 绘制路径
     *
     * @param x x
     * @param y y
     */
    @Override
    protected void quadTo(float x, float y) {
        // 中点
        midX = (x + lastX) / 2;
        // Example: last (0,0) and x,y (8,4) give the midpoint (4,2), and the next piece starts
        // there.
        midY = (y + lastY) / 2;
        path.quadTo(lastX, lastY, midX, midY);

    }


    @Override
    public String toString() {
        return "\tRegionPen: \t" + "shap: " + this.renderer + "\thasDraw: " + this.drawn + "\tsize: " + this.size + "\t" + "style:" + this.style;
    }
}
