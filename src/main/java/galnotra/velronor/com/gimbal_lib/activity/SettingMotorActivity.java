/*
 * Shows and edits three gimbal motor settings, pitch, roll and yaw, each an angle held as seekbar
 * progress plus 20 and a level of 0, 1 or 2. On create it opens a loading dialog, asks the device
 * for motor data with CommandSender.request and starts PollRunnable, which once a second, on the
 * main thread, calls checkMotorDataLoaded to re-request until messageHandler has marked all three
 * axes read. Incoming bytes reach messageHandler through PacketDispatcher; it copies the static
 * angle and level fields into the bars and radios and sets a state icon per axis. User changes go
 * out through sendCommand, but a released bar is sent only once motorDataReady is set. Back or the
 * logo button ends polling and returns, in the result extra "change", whether any setting was sent
 * or confirmed.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;

import galnotra.velronor.com.gimbal_lib.R.drawable;
import galnotra.velronor.com.gimbal_lib.R.string;
import galnotra.velronor.com.gimbal_lib.bluetooth.BluetoothBridge;
import galnotra.velronor.com.gimbal_lib.protocol.CalibrationListener;
import galnotra.velronor.com.gimbal_lib.protocol.CommandSender;
import galnotra.velronor.com.gimbal_lib.protocol.PacketDispatcher;
import galnotra.velronor.com.gimbal_lib.viewUtils.ClickFilter;
import galnotra.velronor.com.gimbal_lib.viewUtils.LoadingDialog;
import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;

import java.util.concurrent.TimeUnit;

public class SettingMotorActivity extends Activity implements	 CalibrationListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	/**
	 * Static switch read in onCreate: true shows motorLayout, false hides it with GONE, so it must
	 * be set before the activity is created.
	 */
	public static boolean showMotorLayout;
	/**
	 * When true, onCreate makes helpIcon visible; when false the icon keeps the visibility its
	 * layout gives it.
	 */
	public static boolean showHelpButton = false;
	private static RelativeLayout motorLayout;
	private static LinearLayout instructionsLayout;

	private ImageButton logoButton;
	public static SeekBar pitchSeekBar;
	public static SeekBar rollSeekBar;
	public static SeekBar yawSeekBar;

	private TextView 	pitchValueText;
	private TextView 	rollValueText;
	private TextView 	yawValueText;
	
	public static ImageView pitchStateIcon;
	public static ImageView rollStateIcon;
	public static ImageView yawStateIcon;
	public static ImageView helpIcon;
	static LoadingDialog loadingDialog;
	static Dialog confirmDialog;

	private static MyAddSubBtn pitchAddBtn;
	private static MyAddSubBtn rollAddBtn;
	private static MyAddSubBtn yawAddBtn;
	private static MyAddSubBtn pitchSubBtn;
	private static MyAddSubBtn rollSubBtn;
    private static MyAddSubBtn yawSubBtn;

    /**
     * Level codes compared with pitchLevel, rollLevel and yawLevel; the radio listeners send the
     * same 0, 1 and 2 as the coefficient.
     */
    static byte levelWeak = 0;
    static byte levelMiddle = 1;
    static byte levelStrong = 2;

	/**
	 * Angles in degrees, shown on the bars as progress = angle - 20, and levels 0 to 2;
	 * messageHandler uses them as they stand when an 831, 832 or 833 message arrives, and the
	 * radio listeners update the levels.
	 */
	public static int pitchAngle;
	public static int rollAngle;
	public static int yawAngle;
	public static int pitchLevel;
	public static int rollLevel;
	public static int yawLevel;

	/**
	 * Per-axis flags set by messageHandler on a read-back; checkMotorDataLoaded needs all three
	 * before it sets motorDataReady, then clears them, and onResume clears them as well.
	 */
	private static boolean pitchRead;
	private static boolean rollRead;
	private static boolean yawRead;

	/**
	 * Gates the sends in onStopTrackingTouch, so a bar moved before the device's values have
	 * arrived is not sent; cleared by onPause, onResume and the logo button.
	 */
	private static boolean motorDataReady;

	Button dialogYesButton;
	Button dialogNoButton;
	TextView dialogMainText;
	TextView dialogMinorText;

	public static RadioButton pitchWeakRadio;
	public static RadioButton pitchMiddleRadio;
	public static RadioButton pitchStrongRadio;
	public static RadioButton rollWeakRadio;
	public static RadioButton rollMiddleRadio;
	public static RadioButton rollStrongRadio;
	public static RadioButton yawWeakRadio;
	public static RadioButton yawMiddleRadio;
	public static RadioButton yawStrongRadio;

	private RadioGroup pitchCoefficientGroup;
	private RadioGroup rollCoefficientGroup;
	private RadioGroup yawCoefficientGroup;

	private boolean helpExpanded = false;


	/**
	 * Set by onCreate and onResume, cleared by onPause, onBackPressed and the logo button; it
	 * keeps the poll loop alive and lets checkMotorDataLoaded re-request.
	 */
	private static boolean running;

	/**
	 * Set and cleared around each programmatic radio check within a single messageHandler call, so
	 * only user picks reach the device.
	 */
	private static boolean applyingReadback;

	private Thread pollThread;

	/**
	 * Most recently created screen; a PollRunnable belonging to an older instance sees the
	 * mismatch and stops.
	 */
	public static SettingMotorActivity instance;

    private static BluetoothBridge connectionManager;

	/**
	 * Returned as the "change" extra; it turns true on any sendCommand call or an 811, 812 or 813
	 * reply, and onCreate resets it only on a fresh start, not when recreated from saved state.
	 */
	private static boolean settingChanged = false;
	/**
	 * Acts on two message kinds: what -125 carries a per-axis read-back in arg1 (831 to 833),
	 * while what -127 goes straight to the second switch; any other what returns at once. Both
	 * kinds then check arg1 for 811 to 813, which mark that axis icon as succeeded and set
	 * settingChanged.
	 */
	static Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			System.out.println("msg.what = "+ msg.what);
			switch (msg.what) {
				case -127:
					break;
				case -125: {
					switch (msg.arg1) {
						case 831: {
							// Example: pitchAngle 50 puts the bar at progress 30, which
							// onProgressChanged then shows as 50 again.
							pitchSeekBar.setProgress(pitchAngle-20);
							pitchStateIcon.setBackgroundResource(drawable.state_ok);
							// Checking a radio here also fires its group's listener; applyingReadback
							// makes it skip the -69 command.
							applyingReadback = true;
							if (pitchLevel == levelWeak) {
								pitchWeakRadio.setChecked(true);
							}else if (pitchLevel == levelMiddle) {
								pitchMiddleRadio.setChecked(true);
							}else if (pitchLevel == levelStrong) {
								pitchStrongRadio.setChecked(true);
							}
							applyingReadback = false;
							// One of the three flags checkMotorDataLoaded waits for before
							// allowing sends.
							pitchRead = true;
							break;
						}
						case 832: {
							rollSeekBar.setProgress(rollAngle-20);
							rollStateIcon.setBackgroundResource(drawable.state_ok);
							applyingReadback = true;
							if (rollLevel == levelWeak) {
								rollWeakRadio.setChecked(true);
							}else if (rollLevel == levelMiddle) {
								rollMiddleRadio.setChecked(true);
							}else if (rollLevel == levelStrong) {
								rollStrongRadio.setChecked(true);
							}
							applyingReadback = false;
							rollRead = true;
							break;
						}
						case 833: {
							yawSeekBar.setProgress(yawAngle-20);
							yawStateIcon.setBackgroundResource(drawable.state_ok);
							applyingReadback = true;
							if (yawLevel == levelWeak) {
								yawWeakRadio.setChecked(true);
							}else if (yawLevel == levelMiddle) {
								yawMiddleRadio.setChecked(true);
							}else if (yawLevel == levelStrong) {
								yawStrongRadio.setChecked(true);
							}
							applyingReadback = false;
							yawRead = true;
							break;
						}
					}
					break;
				}
				default:
					return;
			}

			switch (msg.arg1) {
				case 811: {
					settingChanged = true;
					pitchStateIcon.setBackgroundResource(drawable.state_succse);
					break;
				}
				case 812: {
					settingChanged = true;
					rollStateIcon.setBackgroundResource(drawable.state_succse);
					break;
				}
				case 813: {
					settingChanged = true;
					yawStateIcon.setBackgroundResource(drawable.state_succse);
					break;
				}
			}
		}
	};

	static {
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) settingChanged = false;
		setContentView(R.layout.activity_setting_motor);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		connectionManager = BluetoothBridge.getInstance(this);
		// Received bytes go to PacketDispatcher together with messageHandler, so device replies
		// come back to this screen as messages.
		BluetoothBridge.setReceiveListener(new BluetoothBridge.ReceiveListener() {
			@Override
			public void onData(byte[] data) {
				PacketDispatcher.dispatch(data,messageHandler);
			}
		});

		// Assigned before the poll thread starts, so the thread's instance check passes.
		instance = this;
		pitchStateIcon = (ImageView) findViewById(R.id.imgTosionPitch);
		rollStateIcon = (ImageView) findViewById(R.id.imgTosionRoll);
		yawStateIcon = (ImageView) findViewById(R.id.imgTosionYaw);
		logoButton = (ImageButton) findViewById(R.id.imgLogo);
		helpIcon = (ImageView) findViewById(R.id.motor_help);
		if (showHelpButton) {
			helpIcon.setVisibility(View.VISIBLE);
		}

		pitchValueText = (TextView) findViewById(R.id.txtTosionPitch);
		rollValueText = (TextView) findViewById(R.id.txtTosionRoll);
		yawValueText = (TextView) findViewById(R.id.txtTosionYaw);
		pitchSeekBar = (SeekBar) findViewById(R.id.sbarTosionPitch);
		rollSeekBar = (SeekBar) findViewById(R.id.sbarTosionRoll);
		yawSeekBar = (SeekBar) findViewById(R.id.sbarTosionYaw);

		pitchAddBtn=(MyAddSubBtn) findViewById(R.id.imgTosionPitchAdd);
		rollAddBtn=(MyAddSubBtn) findViewById(R.id.imgTosionRollAdd);
		yawAddBtn=(MyAddSubBtn) findViewById(R.id.imgTosionYawAdd);
		pitchSubBtn=(MyAddSubBtn) findViewById(R.id.imgTosionPitchSub);
		rollSubBtn=(MyAddSubBtn) findViewById(R.id.imgTosionRollSub);
		yawSubBtn=(MyAddSubBtn) findViewById(R.id.imgTosionYawSub);



		pitchCoefficientGroup = (RadioGroup) findViewById(R.id.coefficient_Pitch);
		rollCoefficientGroup = (RadioGroup) findViewById(R.id.coefficient_Roll);
		yawCoefficientGroup = (RadioGroup) findViewById(R.id.coefficient_Yaw);
		pitchWeakRadio = (RadioButton) findViewById(R.id.pitchWeak);
		pitchMiddleRadio = (RadioButton) findViewById(R.id.pitchMiddle);
		pitchStrongRadio = (RadioButton) findViewById(R.id.pitchStrong);
		rollWeakRadio = (RadioButton) findViewById(R.id.rollWeak);
		rollMiddleRadio = (RadioButton) findViewById(R.id.rollMiddle);
		rollStrongRadio = (RadioButton) findViewById(R.id.rollStrong);
		yawWeakRadio = (RadioButton) findViewById(R.id.YawWeak);
		yawMiddleRadio = (RadioButton) findViewById(R.id.YawMiddle);
		yawStrongRadio = (RadioButton) findViewById(R.id.YawStrong);

		instructionsLayout = (LinearLayout) findViewById(R.id.motor_instructions);

		pitchSeekBar.setOnSeekBarChangeListener(this);
		rollSeekBar.setOnSeekBarChangeListener(this);
		yawSeekBar.setOnSeekBarChangeListener(this);

		logoButton.setOnClickListener(this);
		helpIcon.setOnClickListener(this);

		pitchSubBtn.setOnClickListener(this);
		rollSubBtn.setOnClickListener(this);
		yawSubBtn.setOnClickListener(this);
		pitchAddBtn.setOnClickListener(this);
		rollAddBtn.setOnClickListener(this);
		yawAddBtn.setOnClickListener(this);

		motorLayout = (RelativeLayout) findViewById(R.id.rLayout2_motor);

		if (showMotorLayout) {
			motorLayout.setVisibility(View.VISIBLE);
		}else{
			motorLayout.setVisibility(View.GONE);
		}
		// Each button steps its bar by one and sends it. SeekBar clamps progress to its own range,
		// so repeated presses stop at the ends.
		pitchSubBtn.configure(new MotorOffsetMinusListener(this), 150);
		pitchAddBtn.configure(new MotorOffsetPlusListener(this), 150);
		rollSubBtn.configure(new MotorPitchMinusListener(this), 150);
		rollAddBtn.configure(new MotorPitchPlusListener(this), 150);
		yawSubBtn.configure(new MotorRollMinusListener(this), 150);
		yawAddBtn.configure(new MotorRollPlusListener(this), 150);
		confirmDialog = new Dialog(this, R.style.calib_dialog);
		confirmDialog.setContentView(R.layout.activity_dialog);
		confirmDialog.setCanceledOnTouchOutside(false);
		Window dialogWindow = confirmDialog.getWindow();
		dialogYesButton = (Button) dialogWindow.findViewById(R.id.btnDlgYes);
		dialogNoButton = (Button) dialogWindow.findViewById(R.id.btnDlgNo);
		dialogMainText = (TextView) dialogWindow.findViewById(R.id.dlgMainTxt);
		dialogMinorText = (TextView) dialogWindow.findViewById(R.id.dlgMinorTxt);

		// A user pick sends command -69 for pitch (id -127) with the bar's current angle and the
		// new level 0, 1 or 2, then stores the level for later bar sends. Read-back checks and
		// picks that ClickFilter.isFastClick flags return first.
		pitchCoefficientGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (applyingReadback || ClickFilter.isFastClick(checkedId)) return;
				switch (checkedId) {
					case R.id.pitchWeak: {
						sendCommand(-127, (byte)-69, pitchSeekBar.getProgress()+20, 0);
						pitchLevel = levelWeak;
						break;
					}
					case R.id.pitchMiddle: {
						sendCommand(-127, (byte)-69, pitchSeekBar.getProgress()+20, 1);
						pitchLevel = levelMiddle;
						break;
					}
					case R.id.pitchStrong: {
						sendCommand(-127, (byte)-69, pitchSeekBar.getProgress()+20, 2);
						pitchLevel = levelStrong;
						break;
					}
				}
			}
		});

		// Same as pitch, with id -126 and the roll bar.
		rollCoefficientGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (applyingReadback || ClickFilter.isFastClick(checkedId)) return;
				switch (checkedId) {
					case R.id.rollWeak: {
						sendCommand(-126, (byte)-69, rollSeekBar.getProgress()+20, 0);
						rollLevel = levelWeak;
						break;
					}
					case R.id.rollMiddle: {
						sendCommand(-126, (byte)-69, rollSeekBar.getProgress()+20, 1);
						rollLevel = levelMiddle;
						break;
					}
					case R.id.rollStrong: {
						sendCommand(-126, (byte)-69, rollSeekBar.getProgress()+20, 2);
						rollLevel = levelStrong;
						break;
					}
				}
			}
		});
		// Same again for yaw, with id -125 and the yaw bar.
		yawCoefficientGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (applyingReadback || ClickFilter.isFastClick(checkedId)) return;
				switch (checkedId) {
					case R.id.YawWeak: {
						sendCommand(-125, (byte)-69, yawSeekBar.getProgress()+20, 0);
						yawLevel = levelWeak;
						break;
					}
					case R.id.YawMiddle: {
						sendCommand(-125, (byte)-69, yawSeekBar.getProgress()+20, 1);
						yawLevel = levelMiddle;
						break;
					}
					case R.id.YawStrong: {
						sendCommand(-125, (byte)-69, yawSeekBar.getProgress()+20, 2);
						yawLevel = levelStrong;
						break;
					}
				}
			}
		});

		// The dialog stays up until checkMotorDataLoaded sees all three axes read.
		loadingDialog = new LoadingDialog(this, getResources().getString(string.loading), drawable.frame);
		loadingDialog.show();
		running = true;
		System.out.println("SettingMotorActivity  onCreate");
		// First data request; the poll loop repeats it every second until the read is complete.
		CommandSender.request(0,(byte)-125);
		pollThread = new Thread(new PollRunnable());
		pollThread.start();
	}

	@Override
	protected void onPause() {
		// Stops the poll loop at its next check and makes bar releases wait for a fresh read
		// before sending.
		running = false;
		motorDataReady = false;
		System.out.println("onPause");
		super.onPause();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	    // Every progress event updates the degree label so it stays in step with the bar.
		int id = seekBar.getId();
		// Example: progress 30 on any bar shows 50 degrees.
		if (id == R.id.sbarTosionPitch) showDegree(pitchValueText, progress+20);
		if (id == R.id.sbarTosionRoll)	showDegree(rollValueText, progress+20);
		if (id == R.id.sbarTosionYaw) showDegree(yawValueText, progress + 20);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected void onResume() {
		// Forces a full re-read on return: flags cleared, running set again, and a new poll thread
		// started only if the old one has ended, so two loops never run at once; the re-request
		// comes from the poll within a second.
		motorDataReady = false;
		pitchRead=false;
		rollRead=false;
		yawRead=false;
		running = true;
		if (pollThread == null || !pollThread.isAlive()) {
			pollThread = new Thread(new PollRunnable());
			pollThread.start();
		}
		System.out.println("onResume");
		super.onResume();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Releasing a bar marks its axis as waiting; an 811 to 813 reply later shows success.
		int id = seekBar.getId();
		if (id == R.id.sbarTosionPitch) {
            pitchStateIcon.setBackgroundResource(drawable.state_wait);
            if (motorDataReady) {
                sendPitch();
            }
        }
		if (id == R.id.sbarTosionRoll) {
            rollStateIcon.setBackgroundResource(drawable.state_wait);
            if (motorDataReady) {
                sendRoll();
            }
        }
		if (id == R.id.sbarTosionYaw) {
            yawStateIcon.setBackgroundResource(drawable.state_wait);
            if (motorDataReady) {
                sendYaw();
            }
        }
	}

	/**
	 * Rescales realAngle between levels: with mode above level, (realAngle + 20) is doubled per
	 * step up; with mode below, halved per step down; then clamped. Cases fall through: level 0
	 * with mode 0 reaches case 1, and level 1 with mode 1 reaches case 2, both returning
	 * (realAngle + 20) / 2; level 2 with mode 2, and any other level, return 0. Example: level 0,
	 * mode 2, realAngle 10 gives 30 * 4 = 120, clamped to 100.
	 */
	static int computeAngle(SettingMotorActivity sa, int mode, int level, int realAngle) {
        switch (level) {
            case 0: {
                if (mode == 1) {
                    return sa.clampProgress((realAngle + 20) * 2);
                }
                if (mode == 2) {
                    return sa.clampProgress((realAngle + 20) * 4);
                }
                // falls through
            }
            case 1: {
                if (mode == 0) {
                    return sa.clampProgress((realAngle + 20) / 2);
                }
                if (mode == 2) {
                    return sa.clampProgress((realAngle + 20) * 2);
                }
                // falls through
            }
            case 2: {
                if (mode == 0) {
                    return sa.clampProgress((realAngle + 20) / 4);
                }
                if (mode == 1) {
                    return sa.clampProgress((realAngle + 20) / 2);
                }
                return 0;
            }
            default: {
                return 0;
            }
        }
	}
	/**
	 * Keeps a value within 20..100: 120 becomes 100, 8 becomes 20, 55 passes unchanged.
	 */
	private int clampProgress(int progress) {
		if (progress > 100) {
			progress = 100;
		}
		if (progress < 0x0014) {
			progress = 0x0014;
		}
		return progress;
	}

	/**
	 * Constructed on the main thread in onCreate or onResume, so pollHandler binds to the main
	 * looper and checkMotorDataLoaded runs there rather than on the background thread.
	 */
	class PollRunnable implements Runnable {
		Handler pollHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				checkMotorDataLoaded();
				super.handleMessage(msg);
			}
		};

		@Override
		public void run() {
			while (true) {
				try {
					System.out.println("theadFlag:"+running);
					// The loop ends the first time running is found false or a newer screen has
					// replaced this one. onPause, onBackPressed and the logo button clear running.
					if (!running || instance != SettingMotorActivity.this) return;
					// Sleeping before each message gives one check per second; an interrupt is
					// only logged and the loop goes on.
					TimeUnit.MILLISECONDS.sleep(1000);// 睡眠单位是毫秒。
					Message msg = new Message();
					msg.what = 0x0001;
					pollHandler.sendMessage(msg);
				} catch (InterruptedException e) {
					System.out.println("handler");
				}
			}
		}
	}

	/**
	 * Marks the session changed before any reply, so the result reports a change even if the
	 * device never confirms.
	 */
	public void sendCommand(int id, byte cmd, int angle, int coefficient) {
        settingChanged = true;
		System.out.println("id = "+id+"---cmd = "+cmd+"---progress ="+angle+ "----coeffients ="+coefficient);
        CommandSender.send(id,cmd,angle,coefficient);
	}

	public void showDegree(TextView show, int degree) {
		show.setText(degree + getResources().getString(string.degree_for_s_str));
	}

	public void sendPitch() {
		// Uses command 0x81, not the -69 the radio listeners send, with the bar angle and the
		// stored level; roll and yaw below differ only in id and bar.
		sendCommand(-127, (byte) 0x81, pitchSeekBar.getProgress()+20, pitchLevel);
	}

	public void sendRoll() {
		sendCommand(-126, (byte) 0x81, rollSeekBar.getProgress()+20, rollLevel);
	}

	public void sendYaw() {
		sendCommand(-125, (byte) 0x81, yawSeekBar.getProgress()+20, yawLevel);
	}

	public void checkMotorDataLoaded() {
		// Treats the three flags as one complete read: they are consumed, the dialog is dismissed
		// and bar sends are allowed from then on.
		if (pitchRead && rollRead && yawRead) {
			pitchRead=false;
			rollRead=false;
			yawRead=false;
			motorDataReady = true;
			System.out.println("read all the motor data");
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				System.out.println(" set dlg dismiss ");
			}
		}
		// Re-requests while the read is incomplete and the screen is active; once motorDataReady
		// is set, polling continues but requests nothing.
		if (!motorDataReady && running) {
			System.out.println("need to read  data");
            CommandSender.request(0,(byte)-125);
		}
	}

	@Override
	public void onBackPressed() {
		// Clearing running ends the poll loop; settingChanged goes back to the caller as "change"
		// with RESULT_OK.
		running = false;
		Intent intent = new Intent();
		intent.putExtra("change", settingChanged);
        System.out.println("isSettingChance " +settingChanged);
        SettingMotorActivity.this.setResult(RESULT_OK, intent);
		SettingMotorActivity.this.finish();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
	    int id = v.getId();
			// The logo leaves the screen the same way as back, and also clears motorDataReady.
			if(id == R.id.imgLogo){
				running = false;
				motorDataReady = false;
                Intent intent = new Intent();
                intent.putExtra("change", settingChanged);
                System.out.println("isSettingChance " +settingChanged);
                SettingMotorActivity.this.setResult(RESULT_OK, intent);
				SettingMotorActivity.this.finish();
			}
			if (id == R.id.motor_help) {
				// helpExpanded starts false, so the first click hides the instructions and the
				// next click shows them again.
				if (helpExpanded) {
					helpExpanded = false;
					instructionsLayout.setVisibility(View.VISIBLE);
				}else{
					helpExpanded = true;
					instructionsLayout.setVisibility(View.GONE);
				}
			}
	}
}
