/*
 * Lets a ScrollView's single child be dragged past the top or bottom edge and springs it back when
 * the finger lifts. onLayout saves the child's normal bounds, onTouchEvent shifts the child by
 * half the finger travel while the scroll position is at an edge, and on release a 300 ms
 * TranslateAnimation carries it back to those bounds. Each event is also passed to ScrollView.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

public class ReboundScrollView extends ScrollView {

    /**
     * First child, taken in onFinishInflate; without it touch handling is left entirely to
     * ScrollView.
     */
    private View contentView;
    private float downY;
    /**
     * Child bounds from the last layout; every drag is offset from them and returned to them.
     */
    private Rect originalRect = new Rect();
    /**
     * Edge flags sampled at ACTION_DOWN, re-sampled during moves that start away from an edge, and
     * cleared after a rebound.
     */
    private boolean atTopOnDown = false;
    private boolean atBottomOnDown = false;
    private boolean contentMoved = false;

    public ReboundScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * At the top when unscrolled, or when the content ends above the viewport's bottom.
     */
    private boolean isAtTop(){
       int toHeadDistance = 0;
        if(getScrollY() == toHeadDistance){
            return true;
        }
        if(contentView.getHeight() < getScrollY() + getHeight()){
            return true;
        }
        return false;
    }

    private boolean isAtBottom() {
        // At the bottom when the content ends at or above the viewport's bottom, so content
        // shorter than the view counts as both top and bottom.
        if (contentView.getHeight() <= getScrollY() + getHeight()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
      return super.dispatchTouchEvent(motionEvent);
    }


    @Override
    protected void onFinishInflate() {
        if (getChildCount() > 0) {
            contentView = getChildAt(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (contentView == null) {
            return;//没有子view
        }
        // 在该布局加载完成后记录布局原始位置
        originalRect.set(contentView.getLeft(), contentView.getTop(),
                contentView.getRight(), contentView.getBottom());
    }

    /**
     * 当滚到头部或尾部时，拖动内容视图，松手后回弹
     *
     * @param event
     * @return
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(contentView == null){
            return super.onTouchEvent(event);//自己处理事件
        }
        float nowY = 0 ;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                atTopOnDown = isAtTop();
                atBottomOnDown = isAtBottom();
                downY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                if (!atTopOnDown && !atBottomOnDown) {
                    //当手指按下时既不在头部也不在尾部，则动态赋值，放弃处理
                    downY = event.getY();
                    atTopOnDown = isAtTop();
                    atBottomOnDown = isAtBottom();
                } else {//按下的时候处于到头了或到尾了，进行处理滑动
                    nowY = event.getY();
                    //offset为滑动偏移量的计算
                    int offset = (int) (nowY - downY);
                    /**
                     * 到头的情况下需要向下拉动（offset>0），表明要显示头部不完整或被隐藏的部分；
                     * 到底的情况下需要向上拉动(offset<0)，表示要显示底部不完整或隐藏的部分；
                     * 如果同时到头到尾，则表明该scrollView不需要被滑动
                     * 由上知道当到头时容不得向上滑动，到底时容不得向下滑动！
                     */
                    boolean doOffset = (atTopOnDown && offset > 0) || (atBottomOnDown && offset < 0) ||
                            (atBottomOnDown && atTopOnDown);
                    // At the top only downward drags stretch and at the bottom only upward ones;
                    // content at both ends stretches either way. The child moves half the finger
                    // travel, so 80 px of drag shifts it 40 px.
                    if (doOffset) {
                        //移动视图
                        contentView.layout(originalRect.left, originalRect.top + (int) (offset * 0.5f),
                                originalRect.right, originalRect.bottom + (int) (offset * 0.5f));//视图的移动
                        contentMoved = true;//表明自己已经滑动过视图了
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                //如果之前有拖动过布局，则在手势松开时回滚到原位置
                if (contentMoved) {
                    // The animation runs from the current displacement to zero while the layout is
                    // reset at once, so the child is drawn sliding back over 300 ms.
                    float contentTop = contentView.getTop();
                    TranslateAnimation anim = new TranslateAnimation(  0, 0,
                             contentTop - originalRect.top, 0);//平移到最终位置-由当前位置到原始位置
                    anim.setDuration(300);
                    contentView.startAnimation(anim);
                    //重置ScrollView子view
                    contentView.layout(originalRect.left, originalRect.top,
                            originalRect.right, originalRect.bottom);
                    //重置标志位初始化为初始态
                    atTopOnDown = false;
                    atBottomOnDown = false;
                    contentMoved = false;
                }
                break;
        }

        // ScrollView still receives every event, so normal scrolling works alongside the stretch.
        return super.onTouchEvent(event);
    }
}
