package com.torrodor.viewpager.transforms;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The plain page slide: each page is shown flat and whole, and the pager's own scrolling moves it.
 */
public class DefaultTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        page.setAlpha(1f);
        page.setRotationY(0f);
        page.setTranslationX(0f);
    }
}
