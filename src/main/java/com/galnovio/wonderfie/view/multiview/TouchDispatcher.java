package com.galnovio.wonderfie.view.multiview;

import android.view.MotionEvent;

/**
 * Turns the touches on a view into drag, pinch-zoom and rotate gestures on one object of its handler.
 * On the first finger down the handler picks the object (handleTouchDown) and reports its position,
 * scale and angle (applyTransform); each move then hands the handler the new position, scale and angle
 * (moveWidget). Mode 0 follows the fingers: one finger drags, two fingers also scale by their spread
 * and rotate by their turn. Mode 1 (set by the handler for a scale handle) keeps the object's centre
 * and scales and rotates it by the finger's distance and turn around that centre. Angles are radians.
 */
public class TouchDispatcher<T> {

	/** The view side of the gestures. */
	public interface TouchHandler<T> {
		/** The object under the first finger, or null for none. */
		Object handleTouchDown(TouchEvent e);

		/** Writes the object's current position, scale and angle into ctx. */
		void applyTransform(Object widget, DrawContext ctx);

		/** Moves the object to ctx; true if it changed. */
		boolean moveWidget(Object widget, DrawContext ctx, TouchEvent e);
	}

	/** One touch: the first finger's point, or the middle of two fingers, and their spread and turn. */
	public static class TouchEvent {
		private float x;
		private float y;
		private float span;
		private float angle;
		private int pointerCount;
		private boolean moving;

		void set(MotionEvent ev, boolean moving) {
			pointerCount = Math.min(ev.getPointerCount(), 2);
			this.moving = moving;
			if (pointerCount == 2) {
				float dx = ev.getX(1) - ev.getX(0);
				float dy = ev.getY(1) - ev.getY(0);
				x = (ev.getX(0) + ev.getX(1)) / 2f;
				y = (ev.getY(0) + ev.getY(1)) / 2f;
				span = (float) Math.hypot(dx, dy);
				angle = (float) Math.atan2(dy, dx);
			} else {
				x = ev.getX(0);
				y = ev.getY(0);
				span = 0;
				angle = 0;
			}
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}

		/** True while a scale handle is dragged (mode 1): the object keeps its centre. */
		public boolean isMoving() {
			return moving;
		}
	}

	/** An object's position (its centre), uniform and per-axis scale and angle. */
	public static class DrawContext {
		private float x;
		private float y;
		private float scale = 1f;
		private float scaleX = 1f;
		private float scaleY = 1f;
		private float angle;

		public void transform(float x, float y, boolean updateScale, float scale, boolean updateScaleXY,
				float scaleX, float scaleY, boolean updateAngle, float angle) {
			this.x = x;
			this.y = y;
			this.scale = updateScale ? scale : 1f;
			this.scaleX = updateScaleXY ? scaleX : 1f;
			this.scaleY = updateScaleXY ? scaleY : 1f;
			this.angle = updateAngle ? angle : 0f;
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}

		public float getScale() {
			return scale;
		}

		public float getScaleX() {
			return scaleX;
		}

		public float getScaleY() {
			return scaleY;
		}

		public float getAngle() {
			return angle;
		}
	}

	private final TouchHandler<T> handler;
	private final TouchEvent event = new TouchEvent();
	private final DrawContext start = new DrawContext();
	private final DrawContext current = new DrawContext();
	private Object selected;
	private int mode;
	private float startX;
	private float startY;
	private float startSpan;
	private float startAngle;
	private int startPointers;

	public TouchDispatcher(TouchHandler<T> handler) {
		this.handler = handler;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean handleEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		event.set(ev, mode == 1);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mode = 0;
			event.set(ev, false);
			selected = handler.handleTouchDown(event);
			anchor();
			// A touch on no object is left to the views below (a layer of widgets over another).
			return selected != null;
		case MotionEvent.ACTION_POINTER_DOWN:
			anchor();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Re-anchor on the finger that stays.
			if (ev.getPointerCount() == 2) {
				int stay = ev.getActionIndex() == 0 ? 1 : 0;
				event.x = ev.getX(stay);
				event.y = ev.getY(stay);
				event.pointerCount = 1;
			}
			anchor();
			break;
		case MotionEvent.ACTION_MOVE:
			if (selected != null) {
				move();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			selected = null;
			mode = 0;
			break;
		default:
			break;
		}
		return true;
	}

	private void anchor() {
		if (selected == null) {
			return;
		}
		handler.applyTransform(selected, start);
		startX = event.x;
		startY = event.y;
		startSpan = event.span;
		startAngle = event.angle;
		startPointers = event.pointerCount;
	}

	private void move() {
		float scaleFactor = 1f;
		float turn = 0f;
		float x = start.getX();
		float y = start.getY();
		if (mode == 1) {
			float d0 = (float) Math.hypot(startX - x, startY - y);
			float d1 = (float) Math.hypot(event.x - x, event.y - y);
			scaleFactor = d0 > 0 ? d1 / d0 : 1f;
			turn = (float) (Math.atan2(event.y - y, event.x - x) - Math.atan2(startY - y, startX - x));
		} else {
			x += event.x - startX;
			y += event.y - startY;
			if (startPointers == 2 && event.pointerCount == 2 && startSpan > 0) {
				scaleFactor = event.span / startSpan;
				turn = event.angle - startAngle;
			}
		}
		current.transform(x, y, true, start.getScale() * scaleFactor, true, start.getScaleX() * scaleFactor,
				start.getScaleY() * scaleFactor, true, start.getAngle() + turn);
		handler.moveWidget(selected, current, event);
	}
}
