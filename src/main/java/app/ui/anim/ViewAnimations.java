/*
 * Holds two static helpers that run view animations. playScaleFade grows a view to twice its size
 * about its centre while fading it out. fadeOutAndHide darkens the view's background, fades it out
 * over 300 ms and then sets it GONE.
 */
package app.ui.anim;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

/**
 * 专门用于管理View的动画效果
 * 用于避免某些View的处理逻辑与其动画效果混杂在一起的情况
 * 
 */
public class ViewAnimations {
    
    /**
     * 播放缩放淡出效果的动画
     * @param v 需要播放动画效果的view
     */
    public static void playScaleFade(View v) {
        // true makes both child animations share the set's interpolator.
        AnimationSet animationSet = new AnimationSet(true);  
        
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);  
        alphaAnimation.setDuration(500);  
        // Both parts start 100 ms after startAnimation and run for 500 ms, so the effect ends at
        // 600 ms.
        alphaAnimation.setStartOffset(100);  
        
        // Scales from 1x to 2x on both axes about the point at half the view's own width and
        // height.
        ScaleAnimation ScaleAnimation = new ScaleAnimation(1f, 2f, 1f, 2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);  
        ScaleAnimation.setDuration(500);  
        ScaleAnimation.setStartOffset(100);  
        
        animationSet.addAnimation(alphaAnimation);  
        animationSet.addAnimation(ScaleAnimation);  
        
        animationSet.setFillBefore(false);  
        // fillAfter keeps the view drawn transparent and enlarged after the end; its real
        // visibility and layout are not changed.
        animationSet.setFillAfter(true);  
        
        v.startAnimation(animationSet);
    }
    
    /**
     * 播放淡出隐藏
     * @param ctx 相应的Context
     * @param v 需要播放的view
     */
    public static void fadeOutAndHide(Context ctx, final View v) {
        
        // The background is set at once, before the fade starts.
        v.setBackgroundColor(Color.parseColor("#CC000000"));
        
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(300);
        animation.setRepeatCount(0);
        
        animation.setAnimationListener(new Animation.AnimationListener() {
            
            public void onAnimationStart(Animation animation) {                             
            }
            
            public void onAnimationRepeat(Animation animation) {
            }
            
            public void onAnimationEnd(Animation animation) {   
                // Without this, the view would snap back to full opacity at the end, since no
                // fillAfter is set. GONE also frees its space in the layout.
                v.setVisibility(View.GONE);
            }
        });
        
        v.startAnimation(animation);
    }
    
}
