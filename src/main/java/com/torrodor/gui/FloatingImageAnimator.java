/*
 * Adds an image to a RelativeLayout and floats it along a cubic Bezier curve while fading it out,
 * then removes it. addFloatingImage takes a drawable by key from the map given to setDrawables and
 * sizes the view with the values from setSize. It then runs a position animation and an alpha fade
 * together for 3000 ms. setSize must be called with positive values first, because both sizes feed
 * Random.nextInt bounds. The random generator has a fixed seed, so each new animator repeats the
 * same sequence of paths.
 */
package com.torrodor.gui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Random;

public class FloatingImageAnimator {
    /**
     * Keyed by image type; a key that is not in the map gives a null drawable and an empty
     * ImageView.
     */
    HashMap<String, Drawable> drawables = new HashMap();
    Context context;
    RelativeLayout container;
    int imageWidth;
    int imageHeight;
    private final Random random;

    public FloatingImageAnimator(Context context, RelativeLayout container) {
        this.context = context;
        this.container = container;
        this.random = new Random(5);
    }


    public void addFloatingImage(String imageType) {
        // The container's size is 0 until layout has run, and the random bounds below need
        // containerWidth to be greater than twice imageWidth.
        int containerWidth = this.container.getWidth();
        int containerHeight = this.container.getHeight();

        if (this.drawables == null || this.container == null) {
            return;
        }

        final ImageView imageView = new ImageView(this.context);
        imageView.setImageDrawable(this.drawables.get(imageType));
        this.container.addView(imageView);
        // addView without params gives the child RelativeLayout.LayoutParams, so the cast holds.
        // The rules use -1, the value of RelativeLayout.TRUE, though setX and setY override the
        // position on every frame.
        RelativeLayout.LayoutParams view = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        view.width = this.imageWidth;
        view.height = this.imageHeight;
        view.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        view.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);


        // These are the curve's inner control points. The first sits two image widths left of
        // center and up to one image height below the middle; the second sits two widths right of
        // center and up to one height above. Example: a 1000 x 2000 container with a 50 x 50 image
        // gives x 400 and y 1000 to 1049 for the first, and x 600 and y 951 to 1000 for the
        // second.
        float startX = containerWidth/2 - this.imageWidth*2;
        float startY = containerHeight/2 + this.random.nextInt(this.imageHeight);
        PointF pointF1 = new PointF(startX, startY);
        float endX = containerWidth/2 + this.imageWidth*2;
        float endY = containerHeight/2 - this.random.nextInt(this.imageHeight);
        PointF pointF2 = new PointF(endX, endY);


        // These two points become the inner control points of the curve; the animator's start and
        // end values are startPoint and endPoint.
        BezierEvaluator evaluator = new BezierEvaluator(pointF1, pointF2);
        // The path runs from the bottom center, where the image's top sits on the container's
        // bottom edge, to a random x on the top edge. That x is imageWidth +
        // nextInt(containerWidth - 2 * imageWidth), so with the sizes above it falls between 50
        // and 949 and the image stays within the container width.
        float control1X = containerWidth/2;
        float control1Y = containerHeight;
        float control2X = 0;
        float control2Y = 0;
        control2X = this.random.nextInt(containerWidth - this.imageWidth*2) + this.imageWidth;
        PointF startPoint = new PointF(control1X, control1Y);
        PointF endPoint = new PointF(control2X, control2Y);

        ValueAnimator valueAnimator = ValueAnimator.ofObject(evaluator, startPoint, endPoint);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // setX and setY place the view's top-left corner on the curve point each frame.
                PointF pointF = (PointF) animation.getAnimatedValue();
                imageView.setX(pointF.x);
                imageView.setY(pointF.y);
            }
        });

        valueAnimator.setDuration(3000);

        // The fade has the same duration as the path, and its end listener removes the view, so
        // each image leaves the container when its flight ends.
        ObjectAnimator fade = ObjectAnimator.ofFloat(imageView, "alpha", 2, 0);
        fade.setDuration(3000);
        fade.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                container.removeView(imageView);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(valueAnimator, fade);
        animatorSet.start();
    }

    public void setDrawables(HashMap<String, Drawable> drawables) {
        this.drawables = drawables;
    }

    public void setSize(int width, int height) {
        this.imageHeight = height;
        this.imageWidth = width;
    }


    /**
     * 估值器，定义如何根据当前的时间流逝的百分比来计算当前动画的值
     */
    private class BezierEvaluator implements TypeEvaluator {

        /**
         * 控制点1
         */
        private PointF pointF1;
        /**
         * 控制点2
         */
        private PointF pointF2;

        public BezierEvaluator(PointF pointF1, PointF pointF2) {
            this.pointF1 = pointF1;
            this.pointF2 = pointF2;
        }

        /**
         * @param t 是一个百分比，用来表示当前动画已经走了总时间的百分之几，比如0.1，0.2，0.35，0.8。
         * @param startValue 表示起点。
         * @param endValue 终点
         */
        @Override
        public Object evaluate(float t, Object startValue, Object endValue) {
            // 起点
            PointF pS = (PointF) startValue;
            // 终点
            PointF pE = (PointF) endValue;

            // Cubic Bezier B(t) = (1-t)^3 P0 + 3(1-t)^2 t P1 + 3(1-t) t^2 P2 + t^3 P3, with P0 and
            // P3 from the animator and P1 and P2 from the constructor. At t = 0.5 the weights are
            // 0.125, 0.375, 0.375 and 0.125. A new PointF is returned for each frame.
            float oneMinusT = 1 - t;
            PointF point = new PointF();
            point.x = oneMinusT * oneMinusT * oneMinusT * pS.x
                    + 3 * oneMinusT * oneMinusT * t * pointF1.x
                    + 3 * oneMinusT * t * t * pointF2.x
                    + t * t * t * pE.x;

            point.y = oneMinusT * oneMinusT * oneMinusT * pS.y
                    + 3 * oneMinusT * oneMinusT * t * pointF1.y
                    + 3 * oneMinusT * t * t * pointF2.y
                    + t * t * t * pE.y;
            return point;
        }
    }
}
