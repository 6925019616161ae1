package com.galnovio.wonderfie.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.galnovio.wonderfie.gui.PhotoCutFragment;

/**
 * A layout which contains two views, one on the top and other on the bottom of its area.
 * <p>
 * The bottom view can be dragged up and down between its collapsed and anchored offsets,
 * and the top view moves along with it.
 * <p>
 * Bottom view is clickable. If it's clicked, this class will switch between {@link SlideState#COLLAPSED collapsed} 
 * and {@link SlideState#ANCHORED anchored} state with a slide animation.
 * @see SlideView.SlideState
 * @see SlideView.SlideListener
 */
public class SlideView extends FrameLayout {
	
	/**
	 * An enumeration for slide state.
	 * 
	 */
	public static enum SlideState{
		/**
		 * Only the collapsed offset of the bottom view is visible.
		 */
		COLLAPSED,
		
		/**
		 * The bottom view is raised by the anchored offset.
		 */
		ANCHORED,
		
		/**
		 * The bottom view is moved out of the layout and cannot be dragged.
		 */
		HIDDEN;
	}
	
	/**
	 * An enumeration for the touch phase.
	 * 
	 */
	public static enum TouchPhase{
		
		/**
		 * An offset animation is running towards the next state.
		 */
		SLIDE,
		
		/**
		 * When the user touch the grab view, and then drags the view to scroll, this 
		 * constant will be set for the internal {@code SlideView's} field.
		 */
		DRAG,
		
		/**
		 * For other situations, {@code FINISH} will be set.
		 */
		FINISH;
	}
	
	/**
	 * A callback interface for {@link SlideView.SlideState} switching.
	 * 
	 */
	public static interface SlideListener{
	}
	
	//default slide view state
	private SlideState state = SlideState.COLLAPSED;
	/**
	 * FINISH means the children draw themselves; SLIDE and DRAG mean dispatchDraw paints the
	 * bitmaps captured in captureViews.
	 */
	private TouchPhase touchPhase = TouchPhase.FINISH;
	
	private SlideListener slideListener;
	private static final int MODE_NONE = 0;
	
	private Bitmap topBitmap;
	private Bitmap bottomBitmap;
	private Canvas topCanvas;
	private Canvas bottomCanvas;
	private Paint paint;
	private boolean firstLayout = true;
	/**
	 * Offsets are in pixels, measured upward from the bottom edge of this layout. The top of the
	 * bottom view sits at getHeight() - offset.
	 */
	private int collapsedOffset = 0;
	/**
	 * -1 means "not set". The first layout replaces it with a height, so setAnchoredOffset(-1)
	 * restores that default.
	 */
	private int anchoredOffset = -1;
	private int offset = 0;
	private View topView;
	private View bottomView;
	private boolean slideEnabled = true;
	private VelocityTracker velocityTracker;
	private int touchSlop = 0;
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {}
		
		@Override
		public void onAnimationRepeat(Animation animation) {}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			// touchPhase stays SLIDE until the posted runnable runs on a later pass of the message
			// loop. Until then, touches and setState are still ignored.
			requestLayout();
			post(new Runnable() {
				public void run() {
					touchPhase = TouchPhase.FINISH;
					requestLayout();
				}
			});
			
			// only the anchored state is reported to the listener
			if(slideListener != null) {
				// setSlideListener must be given a PhotoCutFragment, because the listener is cast
				// to that type here.
				if(state == SlideState.ANCHORED)
					((PhotoCutFragment)slideListener).onCloseSelection(bottomView);
			}
		}
	};
    private byte mode = MODE_NONE;
    private PointF downPoint = new PointF();
    private boolean touchOnBottom = false;
    private float lastTouchY = 0;
	
	/**
	 * Constructor.
	 * @see View#View(Context, AttributeSet)
	 */
	public SlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Constructor.
	 * @see View#View(Context, AttributeSet, int)
	 */
	public SlideView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

    private void init(){
    	paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    	ViewConfiguration viewConfig = ViewConfiguration.get(getContext());
		// Twice the system slop, so a short vertical jitter during a tap on the bottom view is not
		// taken as a drag.
		touchSlop = viewConfig.getScaledTouchSlop() * 2;
    }

    /**
     * Snapshots both children for drawing during DRAG and SLIDE. Bitmaps are sized from the views
     * at first capture and then reused, cleared to transparent, until recycleBitmaps drops them.
     */
    private void captureViews(){
    	if (topCanvas == null || bottomCanvas == null) {
			topCanvas = new Canvas();
			bottomCanvas = new Canvas();
		}
		if (topBitmap == null || bottomBitmap == null) {
			topBitmap = Bitmap.createBitmap(topView.getWidth(), topView.getHeight(), Bitmap.Config.ARGB_8888);
			topCanvas.setBitmap(topBitmap);
			bottomBitmap = Bitmap.createBitmap(bottomView.getWidth(), bottomView.getHeight(), Bitmap.Config.ARGB_8888);
			bottomCanvas.setBitmap(bottomBitmap);
		} else {
			topCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			bottomCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
		topCanvas.save();
		topCanvas.translate(-topView.getScrollX(), -topView.getScrollY());
		topView.draw(topCanvas);
		topCanvas.restore();
		bottomCanvas.save();
		bottomCanvas.translate(-bottomView.getScrollX(), -bottomView.getScrollY());
		bottomView.draw(bottomCanvas);
		bottomCanvas.restore();
    }
	
	/**
	 * Fields are set to null so the next capture allocates bitmaps that match the views' current
	 * sizes.
	 */
	private void recycleBitmaps() {
		if (topBitmap != null && !topBitmap.isRecycled()) {
			topBitmap.recycle();
			topBitmap = null;
		}
		if (bottomBitmap != null && !bottomBitmap.isRecycled()) {
			bottomBitmap.recycle();
			bottomBitmap = null;
		}
	}
    
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (topView == null || bottomView == null) {
			super.dispatchDraw(canvas);
			return;
		}

		// Until a capture has happened, the children are drawn directly even while sliding.
		if (topCanvas == null || topBitmap == null
				|| bottomCanvas == null || bottomBitmap == null) {
			super.dispatchDraw(canvas);
			return;
		}

		if (touchPhase == TouchPhase.FINISH) {
			super.dispatchDraw(canvas);
		} else {
			// A child that changed since the snapshot is captured again, so its new content still
			// shows while dragging.
			if (topView.isDirty() || bottomView.isDirty()) captureViews();
			int h = getHeight();
			int topH = topView.getMeasuredHeight();
			// The top view follows the bottom view only up to collapsedOffset. For example, with
			// h=800, collapsed=100 and offset=300, the top view ends at y=700 and the bottom view
			// starts at y=500.
			int offset = this.offset > collapsedOffset ? collapsedOffset : this.offset;
			canvas.drawBitmap(topBitmap, 0, h - offset - topH, paint);
			canvas.drawBitmap(bottomBitmap, 0, h - this.offset, paint);
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While an animation runs, or when the view is hidden or disabled, events go straight to
		// the children and no drag can start.
		if (!slideEnabled || state == SlideState.HIDDEN || touchPhase == TouchPhase.SLIDE || bottomView == null)
			return super.dispatchTouchEvent(ev);
		
		float x = ev.getX();
		float y = ev.getY();
		
		switch (ev.getAction() & MotionEvent.ACTION_MASK){
		case MotionEvent.ACTION_DOWN:
			downPoint.set(x, y);
			int pointerId = ev.getPointerId(0);
            int rawX = (int)x;
            int rawY = (int)y;

            // Make sure the event is on the bottom view
            if (bottomView != null) {
                int[] location = new int[2];
                bottomView.getLocationOnScreen(location);
                int[] selfLocation = new int[2];
                getLocationOnScreen(selfLocation);
                // getX/getY are local, so they are converted to screen coordinates to compare with
                // the bottom view's screen location.
                rawX = selfLocation[0] + rawX;
                rawY = selfLocation[1] + rawY;
				touchOnBottom = rawX >= location[0] && rawX < location[0] + bottomView.getWidth()
						&& rawY >= location[1] && rawY < location[1] + bottomView.getHeight();
            } else {
            	touchOnBottom = false;
            }
            
            long nowTime = System.currentTimeMillis();
            // Resets the velocity tracker and records lastTouchY. The DOWN still reaches the
            // children, so a tap on the bottom view can become a click.
            this.onTouchEvent(ev);
            return super.dispatchTouchEvent(ev);
		case MotionEvent.ACTION_POINTER_UP:
			// During a drag a secondary finger lifting is consumed and ignored.
			if (touchPhase != TouchPhase.DRAG) return super.dispatchTouchEvent(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchPhase == TouchPhase.DRAG) {
				this.onTouchEvent(ev);
				break;
			} else if (touchOnBottom) {
				if (Math.abs(y - downPoint.y) > touchSlop) {
					MotionEvent event = MotionEvent.obtain(ev);
					// The children get a CANCEL so they drop the pressed state and do not fire a
					// click once the gesture becomes a drag.
					event.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(event);
                    
                    touchPhase = TouchPhase.DRAG;
                    // Snapshot before the first drag frame, because dispatchDraw now paints from
                    // the bitmaps.
                    captureViews();
					this.onTouchEvent(ev);
					break;
				}
				return super.dispatchTouchEvent(ev);
			}
			return super.dispatchTouchEvent(ev);
		default:
			// UP and CANCEL reach onTouchEvent only during a drag, where they settle the state.
			if (touchPhase != TouchPhase.DRAG) return super.dispatchTouchEvent(ev);
			this.onTouchEvent(ev);
			break;
		}
		return true;
	}

    /**
     * Get the current state for this layout.
     * @return the current state
     * @see SlideView.SlideState
     */
    public SlideState getState() {
		return state;
	}
    
    /**
     * Check if slide is enabled.
     * @return true if enabled, otherwise false
     */
    public boolean isSlideEnabled(){
    	return slideEnabled;
    }
    
    /**
     * Set the anchored offset. When the slide state switch to ANCHORED, the slide view also shifts
	 * some pixels toward the top of this screen.
	 * 
	 * <p>
	 * By default the bottom view's measured height is used, or the height of this layout
	 * if the bottom view has not been laid out yet.
	 * 
     * @param offset
     *            your custom offset
     */
	public void setAnchoredOffset(int offset){
		anchoredOffset = offset;
	}
    
    /**
     * Set the bottom view for this SlideView. Clicking it switches between collapsed and anchored state.
     * @param view
     *            the display view to be setted
     */
    public void setBottomView(View view){
    	bottomView = view;
    	if (bottomView != null) {
	    	view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final SlideState stateCollapsed = SlideState.COLLAPSED;
					final SlideState stateAnchored = SlideState.ANCHORED;
					if (isSlideEnabled()) {
						if (getState() == stateAnchored)
							setState(stateCollapsed);
						else if (getState() == stateCollapsed)
							setState(stateAnchored);
					}
				}
			});
    	}
    }
    
    /**
     * Set the top view.
     * @param view
     *            the top view of this view group
     */
    public void setTopView(View view) {
    	this.topView = view;
    }
    
    /**
     * Set the collapsed offset. When the state change to COLLAPSED, the bottom view shift 
     * some pixels toward the bottom of this screen, so only a little part of the view will 
     * be showed on the screen.
     * @param offset
     *            the custom offset
     */
    public void setCollapsedOffset(int offset) {
    	this.collapsedOffset = offset;
    }
    
    /**
     * Set the slide listener to handle the slide state switching.
     * @param slideListener
     *            the target {@code SlideListener}
     * @see SlideView.SlideListener
     */
    public void setSlideListener(SlideListener slideListener) {
    	this.slideListener = slideListener;
    }

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (topView == null || bottomView == null) {
			super.onLayout(changed, l, t, r, b);
			return;
		}
		
		if (firstLayout) {
			// Uses the bottom view's measured height once it has been measured; before that, the
			// whole height of this layout.
			if (anchoredOffset == -1) {
				if (bottomView.getMeasuredHeight() > 0)
					anchoredOffset = bottomView.getMeasuredHeight();
				else
					anchoredOffset = getHeight();
			}
			// Only the first layout derives offset from state. Later layouts keep the offset left
			// by dragging or animation.
			switch (state) {
			case COLLAPSED:
				offset = collapsedOffset;
				break;
			case ANCHORED:
				offset = anchoredOffset;
				break;
			case HIDDEN:
				offset = 0;
				break;
			default:
				offset = 0;
				break;
			}
		}
		
		int w = getWidth();
		int h = getHeight();
		int topH = topView.getMeasuredHeight();
		int offset = this.offset > collapsedOffset ? collapsedOffset : this.offset;
		topView.layout(0, h - offset - topH, w, h - offset);
		
		int botH = bottomView.getMeasuredHeight();
		bottomView.layout(0, h - this.offset, w, h - this.offset + botH);
		
		firstLayout = false;
		invalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!slideEnabled || state == SlideState.HIDDEN || touchPhase == TouchPhase.SLIDE || bottomView == null)
			return super.onTouchEvent(event);
		
		switch (event.getAction() & MotionEvent.ACTION_MASK){
		case MotionEvent.ACTION_DOWN:
			if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
			else velocityTracker.clear();
			break;
		}
				
		velocityTracker.addMovement(event);
		float y = event.getY();
		
		switch (event.getAction() & MotionEvent.ACTION_MASK){
		case MotionEvent.ACTION_DOWN:
			lastTouchY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchPhase == TouchPhase.DRAG) {
				// A finger moving up gives a positive dy and raises the bottom view. The result is
				// clamped to [collapsedOffset, anchoredOffset].
				float dy = lastTouchY - y;
				offset = (int) (offset + dy);
				if (offset < collapsedOffset) {
					offset = collapsedOffset;
				} else if (offset > anchoredOffset) {
					offset = anchoredOffset;
				}
				lastTouchY = y;
			} else {
				invalidate();
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			final SlideState nextState;
			final SlideState stateAnchored = SlideState.ANCHORED;
			final SlideState stateCollapsed = SlideState.COLLAPSED;
			final int nextOffset;
			
			// Released exactly at an end: no animation, the state is settled at once.
			if (offset == collapsedOffset) {
				touchPhase = TouchPhase.FINISH;
				state = stateCollapsed;
				recycleBitmaps();
				requestLayout();
				break;
			} else if (offset == anchoredOffset) {
				touchPhase = TouchPhase.FINISH;
				state = stateAnchored;
				recycleBitmaps();
				requestLayout();
				if(slideListener != null){
					((PhotoCutFragment)slideListener).onCloseSelection(bottomView);
				}
				break;
			}
			
			touchPhase = TouchPhase.SLIDE;
			
			float velocity = 0;
			if (velocityTracker != null) {
				velocityTracker.computeCurrentVelocity(1000);
				velocity = velocityTracker.getYVelocity();
			}
			
			// A fling faster than 1000 px/s decides the direction. Positive velocity means moving
			// down, which collapses.
			if (velocity > 1000) {
				nextState = stateCollapsed;
				nextOffset = collapsedOffset;
			} else if (velocity < -1000) {
				nextState = stateAnchored;
				nextOffset = anchoredOffset;
			} else {
				// A slow release is compared against the midpoint between collapsedOffset and
				// anchoredOffset. For example, anchored=800 and collapsed=100 give
				// 450.
				if (offset > (anchoredOffset + collapsedOffset) / 2) {
					nextState = stateAnchored;
					nextOffset = anchoredOffset;
				} else {
					nextState = stateCollapsed;
					nextOffset = collapsedOffset;
				}
			}
			state = nextState;
			
			Animation anim = new OffsetAnimation(offset, nextOffset);
			anim.setAnimationListener(animationListener);
			this.startAnimation(anim);
			break;
		}

		invalidate();
		return true;
	}

    /**
     * Switch the view's state, animating the bottom view once this layout has been laid out.
     * @param state
     *            which state to switch
     */
    public void setState(SlideState state) {
		// Ignored while dragging or animating, and when nothing changes.
		if (state == this.state || touchPhase != TouchPhase.FINISH)
			return;
		
		this.state = state;
		// Before the first layout only the state is stored; onLayout then places the views at that
		// state's offset without animating.
		if (firstLayout) return;
		
		final int nextOffset;
		switch (state) {
		case COLLAPSED:
			nextOffset = collapsedOffset;
			break;
		case ANCHORED:
			nextOffset = anchoredOffset;
			break;
		case HIDDEN:
			// With offset 0 the bottom view starts at the layout's bottom edge, below the visible
			// area.
			nextOffset = 0;
			break;
		default:
			nextOffset = collapsedOffset;
			break;
		}

		touchPhase = TouchPhase.SLIDE;
		// The snapshot must exist before the animation starts, because dispatchDraw switches to
		// the bitmaps during SLIDE.
		captureViews();
		Animation anim = new OffsetAnimation(offset, nextOffset);
		anim.setAnimationListener(animationListener);
		this.startAnimation(anim);
	}
    
    /**
     * Enable or disable slide, but you can still move it by code
     * @param flag
     *            true to enable sliding by touch
     */
    public void setSlideEnabled(boolean flag){
    	slideEnabled = flag;
    }

    private class OffsetAnimation extends Animation {

		private float startOffset;
		private float endOffset;

		/**
		 * Constructor.
		 * @param startOffset
		 *            the starting offset
		 * @param endOffset
		 *            the ending offset
		 */
		public OffsetAnimation(float startOffset, float endOffset) {
			this.startOffset = startOffset;
			this.endOffset = endOffset;
			this.setInterpolator(new LinearInterpolator());
			// Speed is 2.4 px per ms. A 480 px move takes 200 ms; equal offsets give zero
			// duration.
			this.setDuration((long) ((Math.abs(endOffset - this.startOffset)) / 2.4f));
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			float offset = (endOffset - startOffset) * interpolatedTime + startOffset;
			// Only the offset and a redraw change per frame. The children are not laid out again
			// until the animation ends.
			SlideView.this.offset = (int) offset;
			SlideView.this.postInvalidate();
		}

	}

}
