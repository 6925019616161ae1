/*
 * Plain pen that keeps BasePen's behaviour: a smoothed quadratic path that grows from touchDown
 * and is painted by the default curve renderer.
 */
package com.galnovio.graphlibray.view.pen.impl;

import android.graphics.Paint;

import com.galnovio.graphlibray.view.pen.api.Pen;

/**
 * 标准笔
 */
public class PlainPen extends BasePen implements Pen {

    public PlainPen(int size, int color, Paint.Style style) {
        super(size, color, style);
    }

    @Override
    public String toString() {
        return "\tplainPen: \t" + "shap: " + this.renderer + "\thasDraw: " + this.drawn + "\tsize: " + this.size + "\t" + "style:" + this.style;
    }


}
