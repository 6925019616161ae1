package com.torrodor.viewpager.transforms;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Turns the pages as the outside faces of a cube: a page leaving to the left turns about its right
 * edge, one coming from the right about its left edge, up to 90 degrees one page away.
 */
public class CubeOutTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        page.setPivotX(position < 0f ? page.getWidth() : 0f);
        page.setPivotY(page.getHeight() * 0.5f);
        page.setRotationY(90f * position);
        page.setAlpha(position <= -1f || position >= 1f ? 0f : 1f);
    }
}
