/*
 * Runs a step-by-step attitude calibration screen for a gimbal. A background PollTask thread posts
 * ticks to its own handler, which sends commands through CommandSender depending on which stage
 * flags are set. Bytes arriving through BluetoothBridge go through PacketDispatcher into
 * messageHandler, which sets those flags, steps calibStep through six axis poses and moves the
 * ViewPager one page per pose. All stage state is static and shared by the UI, both handlers and
 * the poll thread; onResume resets it, rebuilds the dialogs and pages, and starts a poll loop only
 * if none is running.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torrodor.hohemstudiox.R;

import galnotra.velronor.com.gimbal_lib.R.drawable;
import galnotra.velronor.com.gimbal_lib.R.string;
import galnotra.velronor.com.gimbal_lib.bluetooth.BluetoothBridge;
import galnotra.velronor.com.gimbal_lib.protocol.CalibrationListener;
import galnotra.velronor.com.gimbal_lib.protocol.CommandSender;
import galnotra.velronor.com.gimbal_lib.protocol.PacketDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

public class CalibrateActivity extends Activity implements CalibrationListener, ViewPager.OnPageChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calibration_attitude);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Stored statically so other code in this class can reach a Context; it is handed to
		// BluetoothBridge.getInstance, which keeps only the first instance it creates.
		instance = this;

		bridge = BluetoothBridge.getInstance(instance);
		// BluetoothBridge holds a single static receive listener, so each onCreate replaces the
		// one registered by any earlier activity instance.
		bridge.setReceiveListener(new BluetoothBridge.ReceiveListener() {

			@Override
			public void onData(byte[] data) {
				PacketDispatcher.dispatch(data, messageHandler);
			}
		});
	}

	private static ViewPager viewPager;
	private int[] pageImages;
	private ImageView[] pageViews;
	private static int currentPage;
	static Dialog exitDialog, finishedDialog;
	static ImageView dlgImage;
	static Button yesButton, noButton;
	static TextView dlgMainText, dlgMinorText, calibMainText, saveInfoText;
	static Timer axisTimer, stillTimer;
	private ImageView[] stateIcons;
	/**
	 * Stage flags are set in this order during a run: dataReceived, stillDone, axisStepDone,
	 * finishRequested; the poll handler checks them to pick its command.
	 */
	static boolean dataReceived, stillDone, axisStepDone, finishRequested, pollRunning,
			calibDone = false;
	/**
	 * calibStep counts accepted axis poses from 0 to 5; like every static int here it starts at
	 * zero unless assigned.
	 */
	public static int stillX, stillY, stillZ, axisX, axisY, axisZ, calibStep = 0;
	static int stepCount = 5, stepPageBase = 2;
	/**
	 * Bumped whenever a new poll loop starts, so an older loop sees a mismatch and exits.
	 */
	static int pollGeneration;
	public static Context instance;
	static BluetoothBridge bridge;


	/**
	 * The no-argument Handler binds to the looper of the thread that initializes this class, so
	 * its cases may touch views.
	 */
	static Handler messageHandler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
				case 1:
					dataReceived = true;
					break;

				case 64:
					// Stillness is accepted only at calibStep 0 and only when all three values are
					// within 6 of zero: (3, -6, 0) passes, (7, 0, 0) does not.
					if (calibStep == 0 && Math.abs(stillX) <= 6 && Math.abs(stillY) <= 6 && Math.abs(stillZ) <= 6) {
						stillDone = true;
					}
					break;
				case -13:
					finishRequested = true;
					break;
				case 65:
					// Each step needs one axis at about +/-1000 while the other two stay near zero.
					if (calibStep == 0 && axisX >= -1002 && axisX <= -998 && (Math.abs(axisY) <= 200 && Math.abs(axisZ) <= 200)) {
						// Example: at calibStep 0, axisX -1000, axisY 150 and axisZ -20 meet the
						// first pose, so calibStep becomes 1 and the pager moves one page past
						// currentPage. The poses run -X, +X, -Y, +Y, -Z, +Z.
						calibStep = 1;
						viewPager.setCurrentItem(currentPage + 1);
					} else if (calibStep == 1 && axisX >= 998 && axisX <= 1002 && (Math.abs(axisY) <= 200 && Math.abs(axisZ) <= 200)) {
						calibStep = 2;
						viewPager.setCurrentItem(currentPage + 1);
					} else if (calibStep == 2 && axisY >= -1002 && axisY <= -998 && (Math.abs(axisX) <= 200 && Math.abs(axisZ) <= 200)) {
						calibStep = 3;
						viewPager.setCurrentItem(currentPage + 1);
					} else if (calibStep == 3 && axisY >= 998 && axisY <= 1002 && (Math.abs(axisX) <= 200 && Math.abs(axisZ) <= 200)) {
						calibStep = 4;
						viewPager.setCurrentItem(currentPage + 1);
					} else if (calibStep == 4 && axisZ >= -1002 && axisZ <= -998 && (Math.abs(axisX) <= 200 && Math.abs(axisY) <= 200)) {
						calibStep = 5;
						viewPager.setCurrentItem(currentPage + 1);
					} else if (calibStep == 5 && axisZ >= 998 && axisZ <= 1002 && (Math.abs(axisX) <= 200 && Math.abs(axisY) <= 200)) {
						// The last pose sets a flag instead of advancing further; the poll handler
						// then starts the axis timer on every tick until finishRequested is set.
						axisStepDone = true;
					}

					break;
				case 2:
					calibDone = true;
					break;
				case 100:
					// Clearing pollRunning stops the poll loop at its next check. saveInfoText
					// still points at the dialog view built in the last onResume, even after
					// onPause clears finishedDialog.
					pollRunning = false;
					if (finishedDialog != null)
						finishedDialog.show();
					saveInfoText.setText(string.calib_att_sucess);
					break;
				case 101:
					pollRunning = false;
					if (finishedDialog != null)
						finishedDialog.show();
					saveInfoText.setText(string.calib_att_failed);
					break;
				case 102:
					pollRunning = false;
					if (finishedDialog != null)
						finishedDialog.show();
					saveInfoText.setText(string.calib_att_sucess);
					break;
			}
		}
	};

	/**
	 * Each call throws away any pending check and schedules one CalibrateCheckTask to run once,
	 * 500 ms later.
	 */
	static void startAxisTimer() {
		// The check task may clear axisTimer on its own thread, so it is read once.
		Timer previous = axisTimer;
		if (previous != null)
			previous.cancel();
		axisTimer = new Timer();
		axisTimer.schedule(new CalibrateCheckTask(), 500);
	}

	/**
	 * Schedules one PowerOffCheckTask 500 ms later on a new Timer, without cancelling any earlier
	 * stillTimer.
	 */
	static void startStillTimer() {
		stillTimer = new Timer();
		stillTimer.schedule(new PowerOffCheckTask(), 500);
	}

	static class PollTask implements Runnable {
		/**
		 * Read when the task is built, which in onResume happens right after pollGeneration is
		 * incremented, so it matches the current generation.
		 */
		final int generation = pollGeneration;
		/**
		 * Created on the thread that builds the task, so handleMessage runs there, not on the poll
		 * thread; it ignores message.what.
		 */
		Handler pollHandler = new Handler() {
			public void handleMessage(Message message) {
				if (!dataReceived) {
					CommandSender.sendValue(1, (byte) 1, 1);
				}
				if (!stillDone) {
					CommandSender.request(1, (byte) 64);
				}
				if (stillDone && !axisStepDone) {
					// The cast applies only to calibStep, so the sum is an int: at calibStep 2 the
					// value sent is 3.
					CommandSender.sendValue(1, (byte) 65, (byte) calibStep + 1);
				}
				if (axisStepDone && !finishRequested) {
					startAxisTimer();
				}
				super.handleMessage(message);
			}
		};

		/**
		 * Loops until pollRunning is cleared or a newer poll loop is started. The flag is read before the sleep, so one more tick
		 * can still be posted after it is cleared.
		 */
		public void run() {
			while (true)
				try {
					// A newer generation ends this loop even when pollRunning is true again, so
					// two loops never keep posting together.
					if (!pollRunning || generation != pollGeneration)
						break;
					// Poll more slowly once the gimbal has answered.
					if (dataReceived)
						TimeUnit.MILLISECONDS.sleep(3000L);
					else
						TimeUnit.MILLISECONDS.sleep(100L);
					Message message = new Message();
					message.what = 1;
					pollHandler.sendMessage(message);
					continue;
				} catch (InterruptedException interruptedexception) {
					// An interrupt is only logged; the loop goes on and rechecks its exit
					// condition.
					System.out.println("handler");
				}
		}
	}

	@Override
	public void onBackPressed() {
		// exitDialog and its buttons come from onResume. The listeners are attached again on each
		// press, and confirming clears the poll flag and stage flags before finishing.
		exitDialog.show();
		noButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				exitDialog.dismiss();
			}
		});
		yesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				exitDialog.dismiss();
				pollRunning = false;
				finishRequested = false;
				axisStepDone = false;
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Both dialogs are rebuilt on every resume, replacing the static references the handler
		// uses.
		exitDialog = new Dialog(CalibrateActivity.this, R.style.calib_dialog);
		exitDialog.setContentView(R.layout.activity_dialog);
		exitDialog.setCanceledOnTouchOutside(false);
		Window window = exitDialog.getWindow();
		dlgImage = (ImageView) window.findViewById(R.id.dlgImg);
		yesButton = (Button) window.findViewById(R.id.btnDlgYes);
		noButton = (Button) window.findViewById(R.id.btnDlgNo);
		dlgMainText = (TextView) window.findViewById(R.id.dlgMainTxt);
		dlgMinorText = (TextView) window.findViewById(R.id.dlgMinorTxt);
		dlgMainText.setText(string.calib_att_exit);
		dlgMinorText.setText(string.calib_att_exit_txt);
		yesButton.setText(string.sure);
		noButton.setText(string.cancel);

		finishedDialog = new Dialog(CalibrateActivity.this, R.style.style_dialog);
		finishedDialog.setContentView(R.layout.dialog_finished);
		finishedDialog.setCancelable(false);
		Window finishedWindow = finishedDialog.getWindow();
		saveInfoText = (TextView) finishedWindow.findViewById(R.id.textinfo);
		saveInfoText.setText(string.calib_att_save);
		saveInfoText.setTextColor(Color.GREEN);
		((TextView) finishedWindow.findViewById(R.id.btnfinish)).setOnClickListener(new CalibrateDismissListener(this));

		calibMainText = (TextView) findViewById(R.id.txtCalibAttMain);
		ViewGroup group = (ViewGroup) findViewById(R.id.viewGroup);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		pageImages = new int[] {
				drawable.calibtate00_mgs_velronor,
				drawable.calibtate01_mgs_velronor,
				drawable.calibtate02_mgs_velronor,
				drawable.calibtate03_mgs_velronor,
				drawable.calibtate04_mgs_velronor,
				drawable.calibtate05_mgs_velronor
		};

		// Cleared first so repeated resumes do not stack extra indicators.
		group.removeAllViews();
		// One indicator per page image, with the first marked as the current page.
		stateIcons = new ImageView[5 + 1];
		for (int i = 0; i < stateIcons.length; i++) {
			ImageView imageView = new ImageView(this);
			// LayoutParams sizes are in pixels, not dp.
			imageView.setLayoutParams(new ViewGroup.LayoutParams(30, 30));
			stateIcons[i] = imageView;
			if (i == 0)
				stateIcons[i].setBackgroundResource(drawable.state_ok);
			else
				stateIcons[i].setBackgroundResource(drawable.state_fail);

			group.addView(imageView);
		}

		pageViews = new ImageView[pageImages.length];
		for (int i = 0; i < pageViews.length; i++) {
			ImageView imageView = new ImageView(this);
			pageViews[i] = imageView;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 uses 2 bytes per pixel, half of ARGB_8888, and drops alpha.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inInputShareable = true;
			InputStream stream = getResources().openRawResource(pageImages[i]);
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(stream,
						null, options);
			} finally {
				// The stream is closed even if decoding throws; a close failure is ignored.
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
			imageView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
		}

		viewPager.setAdapter(new MyAdapter());
		viewPager.setOnPageChangeListener(this);
		// Pages start at zero, matching the reset of currentPage below.
		viewPager.setCurrentItem(0);

		ImageButton buttonStart = (ImageButton) findViewById(R.id.imgLogo);
		buttonStart.setOnClickListener(new CalibrateStartListener(this));

		stillDone = false;
		axisStepDone = false;
		finishRequested = false;
		calibStep = 0;
		calibDone = false;
		currentPage = 0;
		stepCount = 5;
		stepPageBase = 2;

		// Sent on every resume, even when a poll loop is already running.
		CommandSender.sendValue(1, (byte) 1, 1);
		// If an old loop is still sleeping while pollRunning is false, bumping pollGeneration
		// makes it exit on wake instead of joining the new one.
		if (!pollRunning) {
			pollRunning = true;
			pollGeneration++;
			new Thread(new PollTask()).start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Nulling it makes the result cases skip show() while the activity is paused.
		if (finishedDialog != null) {
			finishedDialog.dismiss();
			finishedDialog = null;
		}
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		// Maps the unbounded pager position to a page: with 6 pages, position 8 gives index 2.
		// That index also selects the indicator, since there are as many indicators as pages.
		int i = position % pageViews.length;
		for (int j = 0; j < this.stateIcons.length; j++) {
			if (j == i)
				this.stateIcons[j].setBackgroundResource(drawable.state_ok);
			else
				this.stateIcons[j].setBackgroundResource(drawable.state_fail);
		}
	}

	/**
	 * Reports Integer.MAX_VALUE pages and reuses the same ImageViews by position modulo the page
	 * count.
	 */
	public class MyAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews[position % pageViews.length]);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews[position % pageViews.length], 0);
			return pageViews[position % pageViews.length];
		}

		@Override
		public int getCount() {
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == object);
		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

}
