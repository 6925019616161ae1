/*
 * Draws detected faces over the camera preview and steers a motorised dock so the chosen face or
 * faces sit inside a focus rectangle, then counts down and takes a picture. The camera's face
 * callback feeds onFacesDetected, which stores the faces, starts or stops the no-face timers and
 * invalidates; onDraw then maps the faces to view pixels, picks a target rectangle according to
 * mode, asks CameraRects.computeFocusSteps for x/y step offsets and either treats the target as in
 * position (countdown) or sends a move through onFocusRect and dispatchCapture. State shared
 * across frames includes the last motor command, the countdown flags and several Handler-posted
 * tasks that reset or stop things after a delay. setCameraController, setCameraView and
 * setCountDownText must be called before detection starts, because the drawing and countdown paths
 * use those objects without null checks.
 */
package com.torrodor.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.anim.ViewAnimations;
import app.bluetooth.DockController;
import app.capture.CaptureController;
import app.device.DeviceReport;
import app.device2.DeviceModelChecker;
import app.device2.ProductConfig;

import com.torrodor.camera.face.BurstShotHandler;
import com.torrodor.camera.face.CameraRects;
import com.torrodor.camera.face.FocusCallback;
import com.torrodor.camera.face.FocusParams;
import com.torrodor.camera.face.TimedShotHandler;
import com.torrodor.lib.AppSettings;
import com.torrodor.lib.FeatureFlags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FaceView extends View
{
	/**
	 * When set, updateLayout builds the concentric grid rectangles and onDraw outlines the focus
	 * rectangle, the grid and, in mode 11 with detection on, the guide rectangle.
	 */
	public static boolean debugDraw;
	
	/**
	 * Time at which selectTrackedFace last recorded a face centre; 0 (the start value, and the
	 * value resetAll sets) makes selection fall back to the largest face.
	 */
	private long lastFaceTime;
	private CountDownTimer countDownTimer;
	private TextView countDownText;
	private ImageView indicatorView;
	private CaptureController resultListener;
	/**
	 * With lastX, lastY and lastRefreshFlag, remembers the last move that dispatchCapture accepted
	 * so an identical move on the next frame is not sent again; resetCounters zeroes the first
	 * three.
	 */
	private byte lastDirection;
	private boolean lastRefreshFlag;
	private CountListener countdownListener;
	private FaceListener faceListener;
	/**
	 * True from the first empty frame until a face returns, so faceLostTask is posted only once
	 * per absence; hintTask clears it.
	 */
	private boolean hasPendingTimeout;
	private View overlayView;
	private FocusCallback actionListener;
	private CameraView cameraView;
	/**
	 * Multiplier applied to the preview size for step computation and the debug grid; stays 0
	 * until updateFaceScale picks a value from a custom tracking speed.
	 */
	private float faceScale;
	private DockController cameraController;
	private Matrix faceMatrix;
	private Camera.Face[] faces;
	private ArrayList<Camera.Face> sortedFaces;
	private int lastFaceX;
	private int lastFaceY;
	/**
	 * In mode 2 this stops a centred pair from starting a second countdown: startCountdown clears
	 * it, and it is set again when the pair is not close, not centred or not exactly two faces.
	 */
	private boolean countdownReady = true;
	private Handler mainHandler = new Handler();
	/**
	 * Tracking mode, -1 until setMode; onDraw follows one face in modes 1, 4 and 11, a pair of
	 * faces in mode 2 and all faces in mode 3.
	 */
	private int mode = -1;
	/**
	 * Consecutive frames in which a two-face target was not accepted; when it passes 10 or 15
	 * (depending on the manufacturer string) the count listener gets onCountReset and counting
	 * starts over.
	 */
	private int stableFrames = 0;
	private boolean indicatorVisible = false;
	private boolean countingDown = false;
	/**
	 * Set by dispatchCapture after a move and cleared after a picture; outside mode 3,
	 * startCountdownIfReady starts a countdown only while this is true, so a face that has never
	 * caused a move does not trigger a picture.
	 */
	private boolean pendingCapture = false;
	private int lastX = 0;
	private int lastY = 0;
	private Handler countdownHandler = new Handler();
	/**
	 * dispatchCapture treats a difference between this and lastRefreshFlag as a change, so setting
	 * only needsRefresh forces the next move to be handled even with the same x, y and direction.
	 */
	private boolean needsRefresh = false;
	private boolean faceDetectionOn = false;
	private Handler animHandler = new Handler();
	private boolean animationPending = false;
	private boolean autoSearchEnabled = false;
	/**
	 * While true, onDraw skips all of its no-face handling; changed only through the static
	 * setter.
	 */
	private boolean drawingPaused = false;
	/**
	 * Guards the tracker timer so it is started once; nothing in this class sets it back to false.
	 */
	boolean autoSearchStarted = false;
	private float zoom = 1.0f;
	private int rotation = 0;
	/**
	 * Guards countHandler.startTimer so only the first empty frame starts it; nothing in this
	 * class clears it.
	 */
	boolean noFaceNotified = false;
	/**
	 * Passed to CameraRects when building the focus rectangle and computing steps; setCenterFace
	 * forces it true when the dock supports the large focus area.
	 */
	private boolean centerFace = true;
	private boolean hidePending = false;
	/**
	 * True for 3 s after a mode-3 capture; during that time onDraw returns while looping over
	 * faces in any mode other than 1, 2, 4, 11, 12 and 13, skipping tracking for those frames.
	 */
	private boolean lockedAfterCapture = false;
	private int captureCount = 0;
	private boolean mirrored = false;
	private ArrayList<RectF> gridRects = new ArrayList<RectF>();
	/**
	 * Cached result of the dock check; once true it is not rechecked, while false it is retried on
	 * every call.
	 */
	private boolean focusSupported = false;
	/**
	 * Guide area around focusRect; in mode 11 the dock only starts following once the face centre
	 * leaves it.
	 */
	private RectF centerRect = new RectF();
	private boolean facePresent = false;
	private long lastActionTime = 0;
	/**
	 * In mode 11, true while the dock is following: set when the face leaves centerRect in a
	 * direction not blocked by the dock limit, cleared when the steps reach zero or detection is
	 * switched off.
	 */
	private boolean needsFlip = false;

	private SharedPreferences prefs;
	private DisplayMetrics metrics;
	/**
	 * Screen size independent of orientation, so the edge margins below come out the same in
	 * portrait and landscape.
	 */
	private int shortSide, longSide;
	private boolean hasFace;
	private Paint facePaint, greenPaint, bluePaint, yellowPaint;
	private RectF lastFaceRect;
	private RectF focusRect;
	private RectF gestureRect;
	private FocusParams previewSize;
	/**
	 * Size of the focus rectangle as first laid out in the constructor; setZoom scales this base
	 * size, not the current rectangle, so repeated zoom calls do not compound.
	 */
	private float focusWidth;
	private float focusHeight;
	/**
	 * Faces whose mapped box reaches edgeMargin or edgeLimit on the x axis are not drawn by
	 * onDraw.
	 */
	private int edgeMargin;
	private int edgeLimit;
	/**
	 * Started when faces disappear with auto search enabled and sent message 0 when faces come
	 * back or the view is reset.
	 */
	private BurstShotHandler trackerHandler;
	private TimedShotHandler countHandler;

	/**
	 * Posted 5 s after faces first vanish; in modes 11 to 13 the face-lost report is suppressed,
	 * and hasPendingTimeout stays set until a face returns.
	 */
	private Runnable faceLostTask = new Runnable()
	{
		
		public void run()
		{
			if (mode == 11 || mode == 12 || mode == 13)
				return;
			
			notifyFaceLost(FaceView.this);
		}
	};
	/**
	 * Runs when a face returns while the face-lost timeout is pending;
	 * removeCallbacksAndMessages(null) drops every runnable still queued on mainHandler, so a
	 * faceLostTask whose 5 s have not elapsed never reports.
	 */
	private Runnable hintTask = new Runnable()
	{
		
		public void run()
		{
			notifyHint(FaceView.this, "關閉人臉環境不良的提示");
			hasPendingTimeout = false;
			
			notifyFaceFound(FaceView.this);
			
			mainHandler.removeCallbacksAndMessages(null);
		}
	};

	/**
	 * Posted by onDraw at most once per 500 ms (hidePending guards it); zeroing the remembered
	 * move lets dispatchCapture resend a move that was throttled or dropped earlier.
	 */
	private Runnable hidePendingTask = new Runnable()
	{
		
		public void run()
		{
			resetCounters();
			hidePending = false;
		}
	};
	/**
	 * Posted 300 or 800 ms after faces vanish; onDraw removes it if faces come back first, so a
	 * brief detection gap does not send the dock command or cancel the countdown.
	 */
	private Runnable animationTask = new Runnable()
	{
		
		public void run()
		{
			triggerAutoFocus();
			cancelCountdown();
			animationPending = false;
		}
	};
	private Runnable unlockTask = new Runnable()
	{
		
		public void run()
		{
			lockedAfterCapture = false;
		}
	};

	/**
	 * Order matters here: previewSize must exist before setRotation, which lays out focusRect, and
	 * focusWidth/focusHeight are read only after that layout; cameraController is still null, so
	 * the first layout uses the small focus rectangle.
	 */
	public FaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		metrics = com.blankj.utilcode.util.DeviceHelper.getDisplayMetrics(context);

    	if (metrics.heightPixels > metrics.widthPixels)
		{
			shortSide = metrics.widthPixels;
			longSide = metrics.heightPixels;
		}
		else
		{
			shortSide = metrics.heightPixels;
			longSide = metrics.widthPixels;
		}
		
		hasFace = false;
		
		facePaint = com.blankj.utilcode.util.DeviceHelper.newStrokePaint(Color.RED, 10);
		greenPaint = com.blankj.utilcode.util.DeviceHelper.newStrokePaint(Color.GREEN, 1);
		bluePaint = com.blankj.utilcode.util.DeviceHelper.newStrokePaint(Color.BLUE, 1);
		yellowPaint = com.blankj.utilcode.util.DeviceHelper.newStrokePaint(Color.YELLOW, 1);

		lastFaceRect = new RectF();
		focusRect = new RectF();
		gestureRect = new RectF();
		previewSize = new FocusParams(metrics, rotation);

		setRotation(rotation);
		autoSearchEnabled = prefs.getBoolean("Auto_Search_Face", false);
		focusWidth = Math.abs(focusRect.left - focusRect.right);
		focusHeight = Math.abs(focusRect.top - focusRect.bottom);
		
		// Margin between a 16:9 and a 4:3 frame on the long side
		float fixedFrame = shortSide * 1.33f;
	    int fullFrame = (shortSide * 16) / 9;
	    // Example: shortSide 1080 gives 1436.4 and 1920; the cast truncates 483.6 to 483 before
	    // halving, so margin is 241, and with density 3 edgeMargin is 244 and on a 1920 long side
	    // edgeLimit is 1676.
	    int margin = (int) (fullFrame - fixedFrame) / 2;
	    edgeMargin = margin + (int) (metrics.density * 1.0f);
	    edgeLimit = longSide - edgeMargin;

	    trackerHandler = new BurstShotHandler();
	    trackerHandler.setListener(new FaceBurstShotListener(this));
	    
	    countHandler = new TimedShotHandler();
	    countHandler.setListener(new FaceTimedShotListener(this));
	}

	/**
	 * onCountDone is called when a two-face target is accepted as close and centred; onCountReset
	 * after too many frames without that.
	 */
	public interface CountListener
	{
		void onCountReset();
		void onCountDone();
	}

	/**
	 * onFaceLost comes from faceLostTask, onFaceFound from hintTask once a face is seen again.
	 */
	public interface FaceListener
	{
		void onFaceLost();
		void onFaceFound();
	}

	/**
	 * Sets both refresh flags equal, so it does not force a resend by itself, but clearing the
	 * last move means the next dispatchCapture call always acts.
	 */
	private void refresh()
	{
		needsRefresh = true;
		lastRefreshFlag = true;
		resetCounters();
	}

	/**
	 * Decides for one frame whether the target counts as in position or needs a move; splitMode
	 * tells which mode's in-position handling to run, and dir is passed unchanged to the motor
	 * command as its last argument.
	 */
	private void onFocusRect(RectF r, int splitMode, int x, int y, int dir, float minDist, RectF face1, RectF face2)
	{
		byte direction;
		
		if (FeatureFlags.ready)
		{
			// The direction code is computed from the target and focus rectangles, the rotation
			// and the camera facing; FeatureFlags.ready selects the opposite-direction variant.
			direction = com.blankj.utilcode.util.DeviceHelper.getOppositeGimbalDirectionCode(r, focusRect, rotation, cameraView.getCameraFacing());
		}
		else
		{
			direction = com.blankj.utilcode.util.DeviceHelper.getDirectionCode(r, focusRect, rotation, cameraView.getCameraFacing());
		}

		boolean inFocus = false;
		RectF focusRect = this.focusRect;

		// Only a dock that passes checkFocusSupported can accept a target that is merely inside
		// focusRect or centred in it, even when the step offsets are nonzero.
		if (checkFocusSupported() && (focusRect.contains(r) || focusRect.contains(r.centerX(), r.centerY())))
		{
			inFocus = true;
		}

		if (inFocus)
		{
			if (splitMode == 1)
			{
				startCountdownIfReady();
				
				needsRefresh = true;
			}
			else if (splitMode == 2)
			{
				handleFaceCenter(minDist, face1, face2);
			}
			else if (splitMode == 3)
			{
				handleNoFaces();
			}
			else if (splitMode == 4 || splitMode == 11)
			{
				triggerAutoFocus();
				needsRefresh = true;
			}

			return;
		}

		// Dereferences cameraController, so onFocusRect must not run before setCameraController.
		int dockLimitState = cameraController.dockLimitState;

		if (dockLimitState == 1)
		{
			// With dockLimitState 1, an x of 0 with direction 37 or 38 gets the same in-position
			// handling as a target inside focusRect instead of a move.
			if (x == 0 && (direction == 37 || direction == 38))
			{
				if (splitMode == 1)
				{
					startCountdownIfReady();

					needsRefresh = true;
				}
				else if (splitMode == 2)
				{
					handleFaceCenter(minDist, face1, face2);
				}
				else if (splitMode == 3)
				{
					handleNoFaces();
				}
				else if (splitMode == 4 || splitMode == 11)
				{
					triggerAutoFocus();
					needsRefresh = true;
				}
			}
			else if (x > 0)
			{
				// In splitMode 3 a move is skipped only when there are enough faces and a
				// countdown is running, because dispatchCapture would otherwise cancel that group
				// countdown.
				if (splitMode == 3)
				{
					if (!hasEnoughFaces())
					{
						dispatchCapture(direction, x, y, dir);
					}
					else if (!countingDown)
					{
						dispatchCapture(direction, x, y, dir);
					}
				}
				else
				{
					dispatchCapture(direction, x, y, dir);
				}
			}
			else
			{
				if (splitMode == 3)
				{
					if (!hasEnoughFaces())
					{
						dispatchCapture(direction, x, y, dir);
					}
					else if (!countingDown)
					{
						dispatchCapture(direction, x, y, dir);
					}
				}
				else
				{
					dispatchCapture(direction, x, y, dir);
				}
			}
		}
		else if (dockLimitState == 2)
		{
			// Same handling as state 1, but for directions 39 and 40.
			if (x == 0 && (direction == 39 || direction == 40))
			{
				if (splitMode == 1)
				{
					startCountdownIfReady();

					needsRefresh = true;
				}
				else if (splitMode == 2)
				{
					handleFaceCenter(minDist, face1, face2);
				}
				else if (splitMode == 3)
				{
					handleNoFaces();
				}
				else if (splitMode == 4 || splitMode == 11)
				{
					triggerAutoFocus();
					needsRefresh = true;
				}
			}
			else if (x > 0)
			{
				if (splitMode == 3)
				{
					if (!hasEnoughFaces())
					{
						dispatchCapture(direction, x, y, dir);
					}
					else if (!countingDown)
					{
						dispatchCapture(direction, x, y, dir);
					}
				}
				else
				{
					dispatchCapture(direction, x, y, dir);
				}
			}
			else
			{
				if (splitMode == 3)
				{
					if (!hasEnoughFaces())
					{
						dispatchCapture(direction, x, y, dir);
					}
					else if (!countingDown)
					{
						dispatchCapture(direction, x, y, dir);
					}
				}
				else
				{
					dispatchCapture(direction, x, y, dir);
				}
			}
		}
		else
		{
			if (splitMode == 3)
			{
				if (!hasEnoughFaces())
				{
					dispatchCapture(direction, x, y, dir);
				}
				else if (!countingDown)
				{
					dispatchCapture(direction, x, y, dir);
				}
			}
			else
			{
				dispatchCapture(direction, x, y, dir);
			}
		}
	}

	/**
	 * triggerAutoFocus runs first in every case; in mode 3 the countdown also needs either the
	 * multi-limit setting off or at least the configured number of faces.
	 */
	private void startCountdownIfReady()
	{
		triggerAutoFocus();
		if (mode == 3)
		{
			if (!countingDown && (!AppSettings.isFaceTrackingMultiLimitTake(getContext()) || hasEnoughFaces()))
			{
				startCountdown();
			}
		}
		else if (!countingDown && pendingCapture)
		{
			startCountdown();
		}
	}

	/**
	 * Stops the dock, then accepts the pair when the distance between face centres is below 1.2
	 * times their summed widths; example: widths 200 and 180 give 456, so a distance of 400 is
	 * accepted and 500 is not.
	 */
	private void handleFaceCenter(float minDist, RectF face1, RectF face2)
	{
		if (cameraController.getDockConnection() != null && cameraController.getDockConnection().connected)
		{
			cameraController.getDockConnection().sendStop();
		}

		boolean inRange = minDist < (face1.width() + face2.width()) * 1.2f;

		if (inRange)
		{
			if (!countingDown)
			{
				if (indicatorView != null)
				{
					indicatorView.setVisibility(View.VISIBLE);
					indicatorVisible = true;
				}
				else
				{
					indicatorVisible = false;
				}

				if (!countingDown && pendingCapture)
				{
					startCountdown();
				}

				resetCounters();
				stableFrames = 0;
				CountListener l = countdownListener;

				if (l != null)
				{
					l.onCountDone();
				}
			}
		}
		else
		{
			indicatorVisible = false;
			ImageView v = indicatorView;

			if (v != null)
			{
				v.setVisibility(View.GONE);
			}

			cancelCountdown();
			stableFrames++;
			// Only the out-of-range path counts frames, so onCountReset fires after 11 or 16
			// rejected frames in a row.
			int maxFrames = DeviceReport.manufacturer.equalsIgnoreCase("Lenovo") ? 10 : 15;
			if (stableFrames > maxFrames)
			{
				stableFrames = 0;
				notifyCountReset();
			}
		}
		needsRefresh = true;
		lastRefreshFlag = true;
	}

	/**
	 * Draws only when the face-frame setting is on; a copy of the rectangle is shifted so the
	 * caller's rectangle is left unchanged.
	 */
	private void drawFaceBox(Canvas canvas, RectF lastFaceRect, Paint facePaint)
	{
		if (AppSettings.isFaceFrame(getContext()))
		{
			RectF r = new RectF(lastFaceRect);

			// When the camera view is wider than the screen it is centred, so boxes are shifted
			// left by half the excess; example: 1440 against 1080 moves them 180 px.
			int offset = (cameraView.getWidth() - metrics.widthPixels) / 2;
			if (offset > 0)
			{
				r.left -= offset;
				r.right -= offset;
			}
			if (overlayView != null)
			{
				// The overlay view is measured and laid out to the face box, then drawn with the
				// canvas translated to the box's top-left corner.
				overlayView.measure((int) (r.right - r.left), (int) (r.bottom - r.top));
				overlayView.layout((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
				canvas.save();
				canvas.translate(r.left, r.top);
				overlayView.draw(canvas);
				canvas.restore();
			}
			else
			{
				canvas.drawRect(r, facePaint);
			}
		}
	}

	/**
	 * False until onDraw has built sortedFaces from a frame with faces.
	 */
	private boolean hasEnoughFaces()
	{
		return sortedFaces != null && sortedFaces.size() >= AppSettings.getFaceTrackingMultiLimit(getContext());
	}

	private boolean checkFocusSupported()
	{
		if (!focusSupported && cameraController != null)
		{
			focusSupported = DeviceModelChecker.isGimbalDockDevice(cameraController.getDockConnection());
		}
		
		return focusSupported;
	}

	/**
	 * A box touching the margin or the limit already counts as out of bounds.
	 */
	private boolean isOutOfBounds(RectF rect, int margin, int limit)
	{
		return rect.left <= margin || rect.right >= limit;
	}
	
	/**
	 * Starts a countdown and clears the remembered move, except when enough faces are present and
	 * a countdown is already running, in which case nothing changes.
	 */
	private void handleNoFaces()
	{
		if (hasEnoughFaces())
		{
			if (!countingDown)
			{
				startCountdownIfReady();
				refresh();
			}
		}
		else
		{
			startCountdownIfReady();
			refresh();
		}
	}

	static void setDrawingPaused(FaceView faceView, boolean drawingPaused)
	{
		faceView.drawingPaused = drawingPaused;
	}

	private void notifyCountReset()
	{
		CountListener l = countdownListener;
		if (l != null)
		{
			l.onCountReset();
		}
	}

	/**
	 * Plays the scale/fade animation on the text and forwards the displayed number to the capture
	 * controller.
	 */
	static void updateCountText(FaceView faceView, TextView countDownText, int count)
	{
		ViewAnimations.playScaleFade(countDownText);

		CaptureController l = faceView.resultListener;
		if (l != null)
		{
			l.capture(count);
		}
	}

	/**
	 * The delayed start (500 ms in mode 3, 1000 ms otherwise) gives a movement a chance to cancel
	 * the countdown first; removing queued countdownTask callbacks keeps at most one start
	 * pending.
	 */
	private void startCountdown()
	{
		countingDown = true;
		countdownReady = false;
		countDownText.setVisibility(View.VISIBLE);
		countdownHandler.removeCallbacks(countdownTask);

		if (mode == 3)
		{
			countdownHandler.postDelayed(countdownTask, 500);
		}
		else
		{
			countdownHandler.postDelayed(countdownTask, 1000);
		}
	}

	/**
	 * Does nothing unless a countdown is flagged, so the text and indicator are hidden only then;
	 * setting countDownTimer to null makes the delayed capture in countdownTask see a different
	 * timer and skip the picture.
	 */
	private void cancelCountdown()
	{
		if (!countingDown)
		{
			return;
		}
		countDownText.setText("");
		countDownText.setVisibility(View.GONE);
		if (indicatorView != null)
		{
			indicatorView.setVisibility(View.GONE);
			indicatorVisible = false;
		}

		countingDown = false;
		countdownHandler.removeCallbacks(countdownTask);

		CountDownTimer timer = countDownTimer;

		if (timer != null)
		{
			timer.cancel();
			countDownTimer = null;
		}
	}

	static void notifyHint(FaceView faceView, String string)
	{
	}

	static void notifyFaceLost(FaceView faceView)
	{
		FaceListener l = faceView.faceListener;
		if (l != null)
		{
			l.onFaceLost();
		}
	}

	static void notifyFaceFound(FaceView faceView)
	{
		FaceListener l = faceView.faceListener;
		if (l != null)
		{
			l.onFaceFound();
		}
	}

	/**
	 * Picks the face closest to the one tracked before, falling back to the largest face.
	 */
	private Camera.Face selectTrackedFace()
	{
		Camera.Face min = null;
		double minDist = Double.MAX_VALUE;

		// Squared distances are in raw camera face coordinates, before the view matrix is applied;
		// sortedFaces must hold at least one face.
		if (lastFaceTime > 0)
		{
			for (Camera.Face f : sortedFaces)
			{
				double dist = Math.pow(lastFaceX - f.rect.centerX(), 2) + Math.pow(lastFaceY - f.rect.centerY(), 2);

				if (dist < minDist)
				{
					minDist = dist;
					min = f;
				}
			}
		}

		if (min == null)
		{
			min = sortedFaces.get(0);
			minDist = 0;
		}

		// Records the chosen centre if more than 2 s have passed or the face lies within 200 units
		// (squared 40000); example: last centre (0,0) and a face at (150,100) gives 32500 and is
		// recorded, while (300,0) gives 90000 and keeps the old anchor.
		if (System.currentTimeMillis() - lastFaceTime > 2000 || minDist < 40000)
		{
			lastFaceX = min.rect.centerX();
			lastFaceY = min.rect.centerY(); 
			lastFaceTime = System.currentTimeMillis();
		}

		return min;
	}

	/**
	 * Takes an int, so it overloads View.setRotation(float) instead of rotating the view; it
	 * updates the preview rotation and rebuilds the focus layout.
	 */
	public void setRotation(int rotation)
	{
		previewSize.setRotation(rotation);
		updateLayout();
	}

	public void resetCounters()
	{
		lastX = 0;
		lastY = 0;
		lastDirection = 0;
	}

	public void clearFaces()
	{
		hasFace = false;

		invalidate();
	}
	
	/**
	 * Entry point for each detection result; when detection is on, faces must be non-null since
	 * its length is read.
	 */
	public void onFacesDetected(Camera.Face[] faces, boolean detectionOn)
	{
		faceDetectionOn = detectionOn;
		
		if (faceDetectionOn)
		{
			updateFaceScale();
			updateGuideRect();
		}
		else
		{
			needsFlip = false;
		}

		if (faceDetectionOn)
		{
			if (faces.length == 0)
			{
				hasFace = false;
				
				// With auto search on, the first empty frame starts the tracker timer; the flag
				// keeps later empty frames from restarting it.
				if (autoSearchEnabled && !autoSearchStarted)
				{
					autoSearchStarted  = true;
					trackerHandler.startTimer();
				}
				
				if (!noFaceNotified)
				{
					noFaceNotified = true;
					
					countHandler.startTimer();
				}

				if (!hasPendingTimeout)
				{
					hasPendingTimeout = true;
					mainHandler.postDelayed(faceLostTask, 5000);
				}
			}
			else
			{
				// Faces are back, so the tracker and count handlers get message 0, and a pending
				// face-lost timeout is answered through hintTask.
				if (autoSearchEnabled && autoSearchStarted)
				{
					trackerHandler.sendMessage(trackerHandler.obtainMessage(0));
				}
				hasFace = true;
				this.faces = faces;
				
				if (countHandler != null)
				{
					countHandler.sendMessage(countHandler.obtainMessage(0));
				}

				facePresent = true;
				if (hasPendingTimeout)
				{
					mainHandler.post(hintTask);
				}
			}
		
			invalidate();
		}
		else
		{
			hasFace = false;
			
			invalidate();
		}
	}

	/**
	 * Sends the dock command at most once per 60 ms unless a move is remembered; clearing
	 * lastDirection means the next dispatchCapture sees a change and resends; example: two calls
	 * 20 ms apart with no remembered move send only once.
	 */
	public void triggerAutoFocus()
	{
		if ((System.currentTimeMillis() - lastActionTime) >= 60 || lastDirection != 0)
		{
			lastActionTime = System.currentTimeMillis();
			lastDirection = 0;
			
			if (cameraController != null)
			{
				cameraController.sendDockCommandR();
			}
		}
	}

	/**
	 * Returns the view to an idle state: stops the countdown, forgets the tracked face so
	 * selection restarts from the largest, and answers a pending face-lost timeout.
	 */
	public void resetAll()
	{
		triggerAutoFocus();
		cancelCountdown();
		
		lastFaceTime = 0;
		
		if (indicatorView != null)
		{
			indicatorView.setVisibility(View.GONE);
		}
		if (cameraView != null && DeviceReport.manufacturer.equalsIgnoreCase("Lenovo"))
		{
			cameraView.unlockAutoExposure();
		}

		if (autoSearchEnabled && autoSearchStarted)
		{
			trackerHandler.sendMessage(trackerHandler.obtainMessage(0));
		}

		if (hasPendingTimeout)
		{
			mainHandler.post(hintTask);
		}
		
		captureCount = 0;
	}
	
	public void setFaceDetection(boolean faceDetectionOn)
	{
		this.faceDetectionOn = faceDetectionOn;
		
		if (faceDetectionOn)
		{
			updateFaceScale();
			updateGuideRect();
		}
		else
		{
			needsFlip = false;
		}
		hasFace = false;
		
		invalidate();
	}
	
	/**
	 * focusRect is replaced, not modified, so any size that setZoom applied is lost on each
	 * rotation or centre-face change.
	 */
	public void updateLayout()
	{
		FocusParams previewSize = this.previewSize;

			if (checkFocusSupported())
			{
				focusRect = CameraRects.getLargeFocusRect(getContext(), previewSize);
			}
			else
			{
				focusRect = CameraRects.getFocusRect(getContext(), centerFace, previewSize);
			}

			if (debugDraw)
			{
				updateFaceScale();
				updateGuideRect();
				
				// Debug grid: rectangles centred on focusRect that grow by w on each side and h on
				// top and bottom per step until both the top-left and bottom-right corners are
				// past the preview; example: a 1000x600 preview with faceScale 0.1 gives w 100, h
				// 60, and the first stored rectangle is 300x180.
				gridRects.clear();
				
				if (faceScale > 0f  && previewSize.getWidth() > 0 && previewSize.getHeight() > 0)
				{
					float w = previewSize.getWidth() * faceScale;
					float h = previewSize.getHeight() * faceScale;
					
					float left = focusRect.centerX() - w / 2f;
					float top = focusRect.centerY() - h / 2f;
					float right = focusRect.centerX() + w / 2f;
					float bottom = focusRect.centerY() + h / 2f;
					
					while (true)
					{
						left -= w;
						top -= h;
						right += w;
						bottom += h;
						
						boolean lb = (left < 0 && top < 0);
						boolean rb = (right > previewSize.getWidth() && bottom > previewSize.getHeight());
						
						if (lb && rb)
						{
							break;
						}
						
						RectF gridRect = new RectF();
						gridRect.set(left, top, right, bottom);
						
						this.gridRects.add(gridRect);
					}
				}
				requestLayout();
			}
	}

	/**
	 * Only changes faceScale when a custom tracking speed is set and the product check fails;
	 * speeds 0, 1 and 2 map to 0.05, 0.1 and 0.2, and any other value keeps the previous scale.
	 */
	public void updateFaceScale()
	{
		if (AppSettings.isTrackingSpeedCustom(getContext()) && !ProductConfig.isFiebot(ProductConfig.getChoiceProduct(getContext())))
		{
			int trackingSpeed = AppSettings.getTrackingSpeed(getContext());
			
			if (trackingSpeed == 0)
			{
				faceScale = 0.05f;
			}
			else if (trackingSpeed == 1)
			{
				faceScale = 0.1f;
			}
			else if (trackingSpeed == 2)
			{
				faceScale = 0.2f;
			}
		}
	}
	
	/**
	 * Outside the current gimbal product the guide grows from focusRect by a sensitivity-based
	 * step, clamped to the centre half of the preview; otherwise it equals focusRect.
	 */
	public void updateGuideRect()
	{
		if (!ProductConfig.isCurrentGimbal(getContext()))
		{
			int sensitivity = AppSettings.getVideoTrackingSensitivity(getContext());
			
			int w2 = previewSize.getWidth();
			int h2 = previewSize.getHeight();
			
			// Guide area may grow at most to the centre half of the preview
			int halfW = (int) (w2 * 0.5f);
			int halfH = (int) (h2 * 0.5f);
			
			int l = (w2 - halfW) / 2;
			int t = (h2 - halfH) / 2;
			int r = w2 - l;
			int b = h2 - t;
			
			// One step is an eighth of the spare width or height, so four steps fill exactly half
			// the gap on each side; example: a 1000x600 preview with a 200x120 focus area gives
			// steps 37 and 22, and sensitivity 5 yields 252,152,748,448 inside the 250,150,750,450
			// limits.
			int gpd = (int) ((halfW - focusRect.width()) / 4f / 2f);
			int gpdh = (int) ((halfH - focusRect.height()) / 4f / 2f);
			
			if (sensitivity < 1)
			{
				sensitivity = 1;
			}
			else if (sensitivity > 5)
			{
				sensitivity = 5;
			}
			
			// Sensitivity is clamped to 1..5 and then reduced to 0..4 steps, so sensitivity 1
			// makes the guide equal to focusRect.
			sensitivity -= 1;
			
			int l2 = (int) (focusRect.left - (gpd * sensitivity));
			int t2 = (int) (focusRect.top - (gpdh * sensitivity));
			int r2 = (int) (focusRect.right + (gpd * sensitivity));
			int b2 = (int) (focusRect.bottom + (gpdh * sensitivity));
			
			if (l2 < l) l2 = l;
			if (r2 > r) r2 = r;
			if (t2 < t) t2 = t;
			if (b2 > b) b2 = b;
			
			centerRect.set(l2, t2, r2, b2);
		}
		else
		{
			centerRect.set(focusRect);
		}
	}

	public void reloadPrefs()
	{
		autoSearchEnabled = prefs.getBoolean("Auto_Search_Face", false);
	}

	public void setResultListener(CaptureController resultListener)
	{
		this.resultListener = resultListener;
	}

	/**
	 * Passes the controller on to both shot handlers; calling this before detection is needed
	 * because the motor and stop commands go through it.
	 */
	public void setCameraController(DockController cameraController)
	{
		this.cameraController = cameraController;
		
		if (trackerHandler != null)
		{
			trackerHandler.setController(cameraController);
		}

		if (countHandler != null)
		{
			countHandler.setController(this.cameraController);
		}
	}

	/**
	 * A dock that passes the focus check always uses centre framing, whatever the caller asked
	 * for; the layout is then rebuilt for the current rotation.
	 */
	public void setCenterFace(boolean enabled)
	{
		centerFace = enabled;
		
		if (checkFocusSupported())
		{
			centerFace = true;
		}

		setRotation(rotation);
		
	}

	public void setCameraView(CameraView cameraView)
	{
		this.cameraView = cameraView;
		
		if (trackerHandler != null)
		{
			trackerHandler.setCameraView(cameraView);
		}
		
		if (countHandler != null)
		{
			countHandler.setCameraView(this.cameraView);
		}
	}

	public void setIndicatorView(ImageView indicatorView)
	{
		this.indicatorView = indicatorView;
	}

	/**
	 * progress indexes the camera's zoom ratios, which are divided by 100; an index at or past the
	 * list's end is ignored.
	 */
	public void setZoom(int progress)
	{	
		if (cameraView == null)
		{
			return;
		}
		
		List<Integer> zoomRatios = cameraView.getZoomRatios();

		if (zoomRatios == null || zoomRatios.size() <= 0 || progress >= zoomRatios.size())
		{
			return;
		}

		zoom = zoomRatios.get(progress) / 100f;

		// Example: base width 200 and ratio 200 (zoom 2.0) give a half-width of 200, so the
		// rectangle becomes 400 wide around its current centre.
		if (centerFace)
		{
			float focusWidth = this.focusWidth / 2;
			float focusHeight = this.focusHeight / 2;
			
			float width = (focusWidth) * zoom;
			float height = (focusHeight) * zoom;
			
			float left = focusRect.centerX() - width;
			float top = focusRect.centerY() - height;
			float right = focusRect.centerX() + width;
			float bottom = focusRect.centerY() + height;
			
			focusRect.set(left, top, right, bottom);
		}
	}

	public void setCountDownText(TextView countDownText)
	{
		this.countDownText = countDownText;
	}

	public void setCountdownListener(CountListener countdownListener)
	{
		this.countdownListener = countdownListener;
	}

	/**
	 * Both text views are rotated only when both are set; mirroring flips along x in 0/180 and
	 * along y in 90/270.
	 */
	public void setDisplayRotation(int degrees)
	{
		rotation = degrees;
		
		if (countDownText != null && indicatorView != null)
		{
			countDownText.setRotation(degrees);
			indicatorView.setRotation(rotation);
		}
		
		setRotation(rotation);
		
		if (rotation != 90 && rotation != 270)
		{
			setScaleX(mirrored ? -1 : 1);
			setScaleY(1);
		}
		else
		{
			setScaleX(1);
			setScaleY(mirrored ? -1 : 1);
		}
	}

	public void setFacePresent(boolean facePresent)
	{
		this.facePresent = facePresent;
	}

	public void setOverlayView(View overlayView)
	{
		this.overlayView = overlayView;
	}

	public void setFaceListener(FaceListener callback)
	{
		faceListener = callback;
	}

	/**
	 * For the listed manufacturer strings the tracker timer starts as soon as a mode is set
	 * instead of waiting for the first empty frame.
	 */
	public void setMode(int mode)
	{
		this.mode = mode;
		
		if (DeviceReport.manufacturer.equalsIgnoreCase("HTC")
				|| DeviceReport.manufacturer.equalsIgnoreCase("Lenovo")
				|| DeviceReport.manufacturer.equalsIgnoreCase("GIGABYTE")
				|| DeviceReport.manufacturer.equalsIgnoreCase("Asus"))
		{
			if (autoSearchEnabled && !autoSearchStarted)
			{
				autoSearchStarted  = true;
				trackerHandler.startTimer();
			}
		}
	}

	public void setActionListener(FocusCallback actionListener)
	{
		this.actionListener = actionListener;
	}

	public void requestTracking()
	{
		if (trackerHandler != null)
		trackerHandler.sendMessage(trackerHandler.obtainMessage(0));
	}

	/**
	 * Acts only when the move differs from the one remembered; the move is remembered even if the
	 * 60 ms throttle stopped the motor command, so the same move stays unsent until it changes or
	 * hidePendingTask clears the memory.
	 */
	public void dispatchCapture(byte direction, int x, int y, int res)
	{
		if (lastX != x || lastY != y || lastDirection != direction || lastRefreshFlag != needsRefresh)
		{
			cancelCountdown();
			needsRefresh = false;
			if ((System.currentTimeMillis() - lastActionTime) >= 60)
			{
				lastActionTime = System.currentTimeMillis();
				
				if (cameraController != null)
				{
					// getDockConnection() is used without a null check here, unlike in
					// handleFaceCenter.
					cameraController.getDockConnection().sendMotorCommandA(direction, x, y, res);
				}
			}
			lastX = x;
			lastY = y;
			lastDirection = direction;
			lastRefreshFlag = needsRefresh;
			
			pendingCapture = true;
		}
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Debug outlines are drawn even when detection is off.
		if (debugDraw)
		{
			canvas.drawRect(focusRect, greenPaint);
			
			for (RectF r : gridRects)
			{
				canvas.drawRect(r, bluePaint);
			}
			
			if (faceDetectionOn && mode == 11)
			{
				canvas.drawRect(centerRect, yellowPaint);
			}
		}

		if (!faceDetectionOn)
		{
			return;
		}
	
		// A new matrix each frame, stored in faceMatrix so every CameraRects call in this pass
		// maps with the same transform.
		Matrix m = new Matrix();
		faceMatrix = m;
		
		if (hasFace)
		{
			int width = getWidth();
			int height = getHeight();

			m.postRotate(0);

			// Camera face coordinates range from -1000 to 1000
			float scaleW = width / 2000f;
			float scaleH = height / 2000f;
			
			m.postScale(scaleW, scaleH);
			
			float trW = width / 2f;
			float trH = height / 2f;
			
			// Example: a 1080-wide view gives scale 0.54 and offset 540, so x of -1000 maps to 0
			// and 1000 to 1080.
			m.postTranslate(trW, trH);

			// Rebuilt from the latest faces on each frame with a face; hasEnoughFaces and
			// selectTrackedFace read this list.
			sortedFaces = new ArrayList<Camera.Face>();
			
			for (int i = 0; i < faces.length; i++)
			{
				Camera.Face face = faces[i];

				sortedFaces.add(face);

				RectF rect =  CameraRects.getMappedFaceRect(face, cameraView.getCameraFacing(), faceMatrix);
				
				lastFaceRect = rect;
				
				// In mode 2 boxes are drawn only while the ready indicator is hidden.
				if (mode == 2)
				{
					if (!indicatorVisible &&
							!(rect.left <= edgeMargin) &&
							!(rect.right >= edgeLimit))
					{
						drawFaceBox(canvas, rect, facePaint);
					}
				}
				else if (mode != 11 &&
						mode != 12 &&
						mode != 13 &&
						mode != 1 &&
						mode != 4 &&
						!(rect.left <= edgeMargin) &&
						!(rect.right >= edgeLimit))
				{
					// Returns from onDraw entirely, so sorting, tracking and the handler
					// bookkeeping below are skipped for this frame.
					if (lockedAfterCapture)
					{
						return;
					}
					drawFaceBox(canvas, rect, facePaint);
				}
			}

			// Largest face first
			Collections.sort(sortedFaces, new Comparator<Camera.Face>()
			{
				
				// Sorts by descending width, so index 0 is the largest face: the fallback in
				// selectTrackedFace and the first of mode 2's pair.
				public int compare(Camera.Face lhs, Camera.Face rhs)
				{
					return rhs.rect.width() - lhs.rect.width();
				}
			});

			if (mode == 1)
			{
				gestureRect = CameraRects.getMappedFaceRect(selectTrackedFace(), cameraView.getCameraFacing(), faceMatrix);

				if (!isOutOfBounds(gestureRect, edgeMargin, edgeLimit))
				{
					drawFaceBox(canvas, gestureRect, facePaint);
				}

				int[] numArray = CameraRects.computeFocusSteps(centerFace, getWidth(), getHeight(), faceScale, previewSize, gestureRect, focusRect);
				int x = numArray[0];
				int y = numArray[1];
				
				// Zero steps on both axes mean the face is framed, so a countdown may start and
				// the remembered move is cleared.
				if (x == 0 && y == 0)
				{
					startCountdownIfReady();
					refresh();
				}
				else
				{
					onFocusRect(gestureRect, 1, x, y, 1, 0, null, null);
				}
			}
			else if (mode == 2)
			{
				// Any face count other than two resets the pair state, but while a countdown runs
				// the frame returns early so the running countdown is kept.
				if (faces.length != 2)
				{
					if (countingDown)
					{
						return;
					}
					needsRefresh = true;
					lastRefreshFlag = true;
					triggerAutoFocus();
					cancelCountdown();
					countdownReady = true;
				}
				else
				{
					// Holds the camera facing, not a rotation, and is passed where the face
					// helpers expect the facing.
					int rotation = cameraView.getCameraFacing();

					Camera.Face face1 = sortedFaces.get(0);
					Camera.Face face2 = sortedFaces.get(1);
					gestureRect = CameraRects.getFacePairRect(face1, face2, rotation, faceMatrix);
					RectF face1Rect = CameraRects.getMappedFaceRect(face1, rotation, faceMatrix);
					RectF face2Rect = CameraRects.getMappedFaceRect(face2, rotation, faceMatrix);
					
					float dx = Math.abs(face1Rect.centerX() - face2Rect.centerX());
					float dy = Math.abs(face1Rect.centerY() - face2Rect.centerY());
					float dist = (float) Math.sqrt((dy * dy) + (dx * dx));

					int[] numArray = CameraRects.computeFocusSteps(centerFace, getWidth(), getHeight(), faceScale, previewSize, gestureRect, focusRect);
					int x = numArray[0];
					int y = numArray[1];
					
					if (x == 0 && y == 0)
					{
						triggerAutoFocus();
						
						if (dist < (face1Rect.width() + face2Rect.width()) * 1.2f)
						{
							if (!countingDown)
							{
								// countdownReady makes a pair that stays centred start only one
								// countdown; onCountDone is still reported each time no countdown
								// is running.
								if (countdownReady)
								{
									if (indicatorView != null)
									{
										indicatorView.setVisibility(View.VISIBLE);
										indicatorVisible = true;
									}
									else
									{
										indicatorVisible = false;
									}
	
									startCountdown();
								}
								
								resetCounters();
								stableFrames = 0;
								CountListener l = countdownListener;
								if (l != null)
								{
									l.onCountDone();
								}
							}
							needsRefresh = true;
							lastRefreshFlag = true;
						}
						else if (!countingDown)
						{
							indicatorVisible = false;
							countdownReady = true;
							
							if (indicatorView != null)
							{
								indicatorView.setVisibility(View.GONE);
								indicatorVisible = false;
							}
	
							cancelCountdown();
							stableFrames++;
							int maxFrames = DeviceReport.manufacturer.equalsIgnoreCase("Lenovo") ? 10 : 15;
							if (stableFrames > maxFrames)
							{
								stableFrames = 0;
								notifyCountReset();
							}
							needsRefresh = true;
							lastRefreshFlag = true;
						}
					}
					else if (!countingDown)
					{ 
						indicatorVisible = false;
						
						if (indicatorView != null)
						{
							indicatorView.setVisibility(View.GONE);
							indicatorVisible = false;
						}
	
						stableFrames++;
						int maxFrames = DeviceReport.manufacturer.equalsIgnoreCase("Lenovo") ? 10 : 15;
						if (stableFrames > maxFrames)
						{
							stableFrames = 0;
							notifyCountReset();
						}
	
						countdownReady = true;
						onFocusRect(gestureRect, 2, x, y, 1, dist, face1Rect, face2Rect);
					}
				}
			}
			else if (mode == 3)
			{
				int rotation = cameraView.getCameraFacing();

				// The target is the rectangle bounding every detected face.
				gestureRect = CameraRects.getFacesBoundingRect(sortedFaces, rotation, faceMatrix);
				
				int[] numArray = CameraRects.computeFocusSteps(centerFace, getWidth(), getHeight(), faceScale, previewSize, gestureRect, focusRect);
				int x = numArray[0];
				int y = numArray[1];
				
				if (x == 0 && y == 0)
				{
					handleNoFaces();
				}
				else
				{
					onFocusRect(gestureRect, 3, x, y, 1, 0, null, null);
				}
			}
			else if (mode == 4)
			{
				gestureRect = CameraRects.getMappedFaceRect(selectTrackedFace(), cameraView.getCameraFacing(), faceMatrix);
				
				if (!isOutOfBounds(gestureRect, edgeMargin, edgeLimit))
				{
					drawFaceBox(canvas, gestureRect, facePaint);
				}
				
				int[] numArray = CameraRects.computeFocusSteps(centerFace, getWidth(), getHeight(), faceScale, previewSize, gestureRect, focusRect);
				int x = numArray[0];
				int y = numArray[1];
				
				if (x == 0 && y == 0)
				{
					triggerAutoFocus();
					refresh();
				}
				else
				{
					onFocusRect(gestureRect, 4, x, y, 1, 0, null, null);
				}
			}
			else if (mode == 11)
			{
				gestureRect = CameraRects.getMappedFaceRect(selectTrackedFace(), cameraView.getCameraFacing(), faceMatrix);

				// Mode 11 checks the whole long side instead of the edge margins.
				if (!isOutOfBounds(gestureRect, 0, longSide))
				{
					drawFaceBox(canvas, gestureRect, facePaint);
				}

				// Start following once the face leaves the guide area, except towards a dock limit
				if (centerRect.centerX() != 0f && centerRect.centerY() != 0f)
				{
					// Once following, the flag is not rechecked until the steps reach zero; a face
					// leaving towards an edge where the dock reports its limit for the current
					// rotation does not start following.
					if (!needsFlip)
					{
						int previewRotation = previewSize.getRotation();

						if (centerRect.left > gestureRect.centerX())
						{
							needsFlip = (previewRotation != 270 || cameraController.dockLimitState != 1)
									&& (previewRotation != 90 || cameraController.dockLimitState != 2);
						}
						else if (centerRect.right < gestureRect.centerX())
						{
							needsFlip = (previewRotation != 90 || cameraController.dockLimitState != 1)
									&& (previewRotation != 270 || cameraController.dockLimitState != 2);
						}
						else if (centerRect.top > gestureRect.centerY())
						{
							needsFlip = (previewRotation != 0 || cameraController.dockLimitState != 1)
									&& (previewRotation != 180 || cameraController.dockLimitState != 2);
						}
						else if (centerRect.bottom < gestureRect.centerY())
						{
							needsFlip = (previewRotation != 180 || cameraController.dockLimitState != 1)
									&& (previewRotation != 0 || cameraController.dockLimitState != 2);
						}
					}
				}
				else
				{
					// A guide rectangle centred at zero has not been computed yet, so the dock
					// follows right away.
					needsFlip = true;
				}

				if (needsFlip)
				{
					int[] numArray = CameraRects.computeFocusSteps(centerFace, getWidth(), getHeight(), faceScale, previewSize, gestureRect, focusRect);
					int x = numArray[0];
					int y = numArray[1];

					if (x == 0 && y == 0)
					{
						triggerAutoFocus();
						refresh();
						needsFlip = false;
					}
					else
					{
						onFocusRect(gestureRect, 11, x, y, 1, 0, null, null);
					}
				}
				else
				{
					triggerAutoFocus();
					refresh();
				}
			}

			// Throttles the move-memory reset to once per 500 ms while frames keep arriving.
			if (!hidePending)
			{
				animHandler.removeCallbacks(hidePendingTask);
				animHandler.postDelayed(hidePendingTask, 500);
				hidePending = true;
			}

			// Faces are visible again, so a queued animationTask is removed before it can stop the
			// dock and cancel the countdown.
			if (checkFocusSupported())
			{
				if (animationPending)
				{
					animHandler.removeCallbacks(animationTask);
					animationPending = false;
				}
			}
			else if (mode == 1 || mode == 4)
			{
				if (animationPending)
				{
					animHandler.removeCallbacks(animationTask);
					animationPending = false;
				}
			}
			else if (mode == 11 || mode == 12 || mode == 13)
			{
				if (animationPending)
				{
					animHandler.removeCallbacks(animationTask);
					animationPending = false;
				}
			}

			return;
		}

		// No face on this frame: the countdown is cancelled and the refresh flags are set.
		if (!drawingPaused)
		{
			cancelCountdown();
			canvas.drawColor(Color.TRANSPARENT);
			
			needsRefresh = true;
			lastRefreshFlag = true;
			
			if (!hidePending)
			{
				animHandler.removeCallbacks(hidePendingTask);
				animHandler.postDelayed(hidePendingTask, 500);
				hidePending = true;
			}

			// A focus-supported dock reacts after 300 ms; modes 1, 4 and 11 to 13 wait 800 ms, and
			// modes 1 and 4 only after a face has been present.
			if (checkFocusSupported())
			{
				if (!animationPending)
				{
					animHandler.removeCallbacks(animationTask);
					animHandler.postDelayed(animationTask, 300);
					animationPending = true;
				}
			}
			else if (mode == 1 || mode == 4)
			{
				if (!facePresent)
				{
					return;
				}

				if (!animationPending)
				{
					animHandler.removeCallbacks(animationTask);
					animHandler.postDelayed(animationTask, 800);
					animationPending = true;
				}
			}
			else if (mode == 11 || mode == 12 || mode == 13)
			{
				if (!animationPending)
				{
					animHandler.removeCallbacks(animationTask);
					animHandler.postDelayed(animationTask, 800);
					animationPending = true;
				}
			}
			else if (facePresent)
			{
				triggerAutoFocus();

				cancelCountdown();

				if (indicatorView != null)
				{
					indicatorView.setVisibility(View.GONE);
				}
			}
		}
	}
	
	private Runnable countdownTask = new Runnable()
	{
		private int countdownSeconds;

		public void run()
		{
			// Re-read on each countdown; timeouts get 50, 100 or 250 ms extra so the first tick
			// still rounds to the configured count (3100 ms rounds to 3, shown later as 3, 2, 1);
			// any other setting gives a timeout of 0.
			countdownSeconds = prefs.getInt("Count_Down_Sec_Face", 2);
			int timeout = 0;
			
			if (countdownSeconds == 2)
			{
				timeout = 2000 + 50;
			}
			else if (countdownSeconds == 3)
			{
				timeout = 3000 + 100;
			}
			else if (countdownSeconds == 5)
			{
				timeout = 5000 + 250;
			}

			countDownTimer = new CountDownTimer(timeout, 100)
			{
				
				public void onTick(long mills)
				{
					if (!countingDown)
					{
						cancel();
						return;
					}

					float about = mills / 1000f;

					int round = Math.round(about);

					// The text changes only when the rounded remaining seconds change; the number
					// shown is one higher than the rounded value, so 2.4 s remaining shows 3.
					if (round != countdownSeconds)
					{
						countdownSeconds = Math.round(about);
						updateCountText(FaceView.this, countDownText, (countdownSeconds  + 1));
						countDownText.setText("" + (countdownSeconds + 1));
					}
				}

				public void onFinish()
				{
					// The capture runs 250 ms after finish and checks this timer against the
					// current one, so a countdown cancelled or restarted in that window does not
					// take the picture.
					final CountDownTimer finishedTimer = this;
					if (!countingDown)
					{
						return;
					}
					countdownHandler.postDelayed(new Runnable()
					{
						
						public void run()
						{
							if (!countingDown || countDownTimer != finishedTimer)
							{
								return;
							}
							// Takes the picture first, then tells the action listener according to
							// mode: start for 1, complete for 2, cancel for 3.
							cameraView.takePictureWithLocation();
							
							FocusCallback l = actionListener;
							if (l != null)
							{
								if (mode == 1)
								{
									l.onFocusStart();
								}
								else if (mode == 2)
								{
									l.onFocusComplete();
								}
								else if (mode == 3)
								{
									l.onFocusCancel();
								}
							}

							pendingCapture = false;
							cancelCountdown();
							
							// After a mode-3 capture, lockedAfterCapture holds for 3 s; removing
							// the pending unlockTask first means the 3 s restart with every
							// capture.
							if (mode == 3)
							{
								captureCount++;
								
								if (captureCount >= 1)
								{
									countdownHandler.removeCallbacks(unlockTask);
									lockedAfterCapture = true;
									countdownHandler.postDelayed(unlockTask, 3000);
								}
							}
						}
					}, 250);
				}
			}.start();
		}
	};
}
