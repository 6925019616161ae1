/*
 * Loads a handheld gimbal's tuning values over Bluetooth, shows them on seek bars and toggle
 * buttons, and sends each edit back as a short command. onCreate binds the views, routes incoming
 * bytes through PacketDispatcher into messageHandler, and starts a PollingTask. That task calls
 * checkLoadState once per second: it first requests the per-axis follow, joystick and dead-zone
 * values (0x85), then the trim values (0x91), and once both have arrived it sets settingsReady and
 * stops. settingsReady decides whether releasing a bar sends its value, and each reply turns the
 * matching status icon from waiting to confirmed. Nearly all state is static, so it outlives the
 * activity; onPause clears most flags but leaves settingsReady and restoreRequested as they are.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TableRow;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;

import galnotra.velronor.com.gimbal_lib.bluetooth.BluetoothBridge;
import galnotra.velronor.com.gimbal_lib.protocol.CalibrationListener;
import galnotra.velronor.com.gimbal_lib.protocol.CommandSender;
import galnotra.velronor.com.gimbal_lib.protocol.PacketDispatcher;
import galnotra.velronor.com.gimbal_lib.viewUtils.LoadingDialog;
import galnotra.velronor.com.gimbal_lib.viewUtils.MyAddSubBtn;
import galnotra.velronor.com.gimbal_lib.viewUtils.TimedDialog;

import java.util.concurrent.TimeUnit;

/**
 * 设置
 */
public class SettingActivity extends Activity implements OnSeekBarChangeListener, OnClickListener, CalibrationListener {


    /**
     * Set to the newest activity in onCreate, so other code can reach the screen without a
     * reference of its own.
     */
    public static SettingActivity instance;

    /**
     * Shared by the back-exit prompt and the restore prompt; each caller sets its texts and
     * replaces both button listeners before use.
     */
    static Dialog confirmDialog;
    /**
     * Shown from onCreate while settings load, and dismissed by checkLoadState once the trim
     * values have arrived.
     */
    static LoadingDialog loadingDialog;

    /**
     * Taken from BluetoothBridge.getInstance in onCreate; outgoing commands go through
     * CommandSender rather than this field.
     */
    private static BluetoothBridge connection;

    private Button restoreButton;//恢复出厂设置button

    /**
     * Status icons: state_wait after the user releases a bar, state_ok once the value is loaded
     * from the gimbal, and state_succse once the gimbal acknowledges a change.
     */
    public static ImageView followPitchImage;//跟随p检测
    public static ImageView followRollImage;//跟随r检测
    public static ImageView followYawImage;//跟随y检测

    public static ImageView rockerPitchImage;//摇杆p检测
    public static ImageView rockerRollImage;//摇杆r检测
    public static ImageView rockerYawImage;//摇杆y检测

    public static ImageView deadPitchImage;//死区p检测
    public static ImageView deadRollImage;//死区r检测
    public static ImageView deadYawImage;//死区y检测

    public static ImageView trimPitchImage;//微调p检测
    public static ImageView trimRollImage;//微调r检测
    private static ImageView rockerPitchButton;
    private static ImageView rockerYawButton;
    private static TableRow monitorRow;

    private static TextView followPitchLabel;//跟随p滚动条显示
    private static TextView followRollLabel;//跟随r滚动条显示
    private static TextView followYawLabel;//跟随y滚动条显示

    private static TextView rockerPitchLabel;//摇杆p滚动条显示
    private static TextView rockerRollLabel;//摇杆r滚动条显示
    private static TextView rockerYawLabel;//摇杆y滚动条显示

    private static TextView deadPitchLabel;//死区p滚动条显示
    private static TextView deadRollLabel;//死区r滚动条显示
    private static TextView deadYawLabel;//死区y滚动条显示

    private static TextView trimPitchLabel;//微调p滚动条显示
    private static TextView trimRollLabel;//微调r滚动条显示


    /**
     * Follow and joystick bars show progress plus 10, dead-zone bars show progress divided by 10,
     * and trim bars show progress minus 40, divided by 10.
     */
    public static SeekBar followPitchSeekBar;//跟随p滚动条控件
    public static SeekBar followRollSeekBar;//跟随r滚动条控件
    public static SeekBar followYawSeekBar;//跟随y滚动条控件

    public static SeekBar rockerPitchSeekBar;//摇杆p滚动条控件
    public static SeekBar rockerRollSeekBar;//摇杆r滚动条控件
    public static SeekBar rockerYawSeekBar;//摇杆y滚动条控件

    public static SeekBar deadPitchSeekBar;//死区p滚动条控件
    public static SeekBar deadRollSeekBar;//死区r滚动条控件
    public static SeekBar deadYawSeekBar;//死区y滚动条控件

    public static SeekBar trimPitchSeekBar;//微调p滚动条控件
    public static SeekBar trimRollSeekBar;//微调r滚动条控件

    /**
     * Each add and subtract button gets its own listener and the argument 150 in onCreate; onClick
     * has no branch for their ids.
     */
    private static MyAddSubBtn followPitchAddBtn;
    private static MyAddSubBtn followRollAddBtn;
    private static MyAddSubBtn followYawAddBtn;
    private static MyAddSubBtn rockerPitchAddBtn;
    private static MyAddSubBtn rockerRollAddBtn;
    private static MyAddSubBtn rockerYawAddBtn;
    private static MyAddSubBtn deadPitchAddBtn;
    private static MyAddSubBtn deadRollAddBtn;
    private static MyAddSubBtn deadYawAddBtn;
    private static MyAddSubBtn trimPitchAddBtn;
    private static MyAddSubBtn trimRollAddBtn;

    private static MyAddSubBtn followPitchSubBtn;
    private static MyAddSubBtn followRollSubBtn;
    private static MyAddSubBtn followYawSubBtn;
    private static MyAddSubBtn rockerPitchSubBtn;
    private static MyAddSubBtn rockerRollSubBtn;
    private static MyAddSubBtn rockerYawSubBtn;
    private static MyAddSubBtn deadPitchSubBtn;
    private static MyAddSubBtn deadRollSubBtn;
    private static MyAddSubBtn deadYawSubBtn;
    private static MyAddSubBtn trimPitchSubBtn;
    private static MyAddSubBtn trimRollSubBtn;
    /**
     * This class only reads these values. Handler cases 0x85 and 0x91 turn them into bar positions
     * by undoing the offsets that the send methods add.
     */
    public static int followPitchValue;//跟随p的值
    public static int followRollValue;//跟随r的值
    public static int followYawValue;//跟随y的值

    public static int rockerPitchValue;//摇杆p的值
    public static int rockerRollValue;//摇杆r的值
    public static int rockerYawValue;//摇杆y的值

    public static int deadPitchValue;//死区p的值
    public static int deadRollValue;//死区r的值
    public static int deadYawValue;//死区y的值

    public static int trimPitchValue;//微调p的值
    public static int trimRollValue;//微调r的值
    /**
     * Each axis flag is set by its own 0x85 reply. When all three are set, checkLoadState clears
     * them and latches dataReady.
     */
    private static boolean pitchLoaded;//p轴已加载
    private static boolean rollLoaded;//r轴已加载

    private static boolean yawLoaded;//y轴已加载
    /**
     * Set by any 0x91 reply, even one whose arg1 is not the trim code, so the trim request is not
     * sent again.
     */
    private static boolean trimLoaded;//微调轴值已加载
    /**
     * Stays true across onPause, so onResume only reloads when it is false or the loading dialog
     * is still showing; a 0x4c reply clears it.
     */
    private static boolean settingsReady;//数据加载成功
    /**
     * Local mirror of the joystick mode, which is split into a pitch flag and a yaw flag and sent
     * as one combined code by sendRockerMode.
     */
    private static boolean rockerPitchEnabled;
    private static boolean rockerYawEnabled;


    /**
     * Set from the "change" extra when the motor screen returns RESULT_OK; it is one of the
     * triggers for the save prompt on back press.
     */
    boolean changed = false;
    /**
     * Set by any acknowledged follow, joystick, dead-zone or direction reply, and used by
     * handleBackExit to decide whether to ask about saving.
     */
    public static boolean hasResponse;     // 云台已确认修改
    private static boolean trimAcked;      // trim value 设置成功
    /**
     * Volatile because PollingTask reads it on its own thread while the UI thread sets and clears
     * it.
     */
    private static volatile boolean polling;        // polling for state
    /**
     * Set when a 0xF1 reply arrives. It makes checkLoadState finish the activity and makes
     * PollingTask wait an extra second per round.
     */
    private static boolean exitRequested;  // exit activity
    private static boolean restoreRequested;  // restore request

    /**
     * Short confirmation alerts, one per direction code that can arrive under message type 0x45.
     */
    static TimedDialog pitchForwardAlert;
    static TimedDialog pitchReverseAlert;
    static TimedDialog rollForwardAlert;
    static TimedDialog rollReverseAlert;
    static TimedDialog yawForwardAlert;
    static TimedDialog yawReverseAlert;
    static TimedDialog joystickDirectionAlert;

    /**
     * Compared in the 0x85 yaw case against the four codes that sendRockerMode produces.
     */
    public static int joystickMode;

    Button yesButton;
    Button noButton;
    TextView mainTextView;
    TextView minorTextView;
    /**
     * An instance field and not static, so once a load latches it, it lasts for this activity
     * object; only the restore path clears it.
     */
    private boolean dataReady;


    /**
     * Creates the PollingTask on the UI thread, so its inner Handler is bound to the main looper,
     * and it is started only after the loading dialog is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Keeps the screen on while this screen is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        instance = this;
        System.out.println("onCreate");
        connection = BluetoothBridge.getInstance(this);
        // Each incoming packet is parsed by PacketDispatcher and delivered to messageHandler,
        // which applies the values and updates the icons.
        BluetoothBridge.setReceiveListener(new BluetoothBridge.ReceiveListener() {
            @Override
            public void onData(byte[] bData) {
                PacketDispatcher.dispatch(bData, messageHandler);
            }
        });


        // The restore button has no listener set here; its clicks reach onBtnClick.
        restoreButton = (Button) findViewById(R.id.btnSettingRestore);//恢复出厂设置button

        followPitchImage = (ImageView) findViewById(R.id.imgFollowPitch);//跟随p检测
        followRollImage = (ImageView) findViewById(R.id.imgFollowRoll);//跟随r检测
        followYawImage = (ImageView) findViewById(R.id.imgFollowYaw);//跟随y检测

        rockerPitchImage = (ImageView) findViewById(R.id.imgRockerPitch);//摇杆p检测
        rockerRollImage = (ImageView) findViewById(R.id.imgRockerRoll);//摇杆r检测
        rockerYawImage = (ImageView) findViewById(R.id.imgRockerYaw);//摇杆y检测

        deadPitchImage = (ImageView) findViewById(R.id.imgDeadPitch);//死区p检测
        deadRollImage = (ImageView) findViewById(R.id.imgDeadRoll);//死区r检测
        deadYawImage = (ImageView) findViewById(R.id.imgDeadYaw);//死区y检测

        trimPitchImage = (ImageView) findViewById(R.id.imgTrimPitch);//微调p检测
        trimRollImage = (ImageView) findViewById(R.id.imgTrimRoll);//微调r检测

        rockerPitchButton = (ImageView) findViewById(R.id.btnRockerpitch);
        rockerYawButton = (ImageView) findViewById(R.id.btnRockerYaw);
        monitorRow = (TableRow) findViewById(R.id.tr_monitor);

        followPitchLabel = (TextView) findViewById(R.id.txtFollowPitch);
        followRollLabel = (TextView) findViewById(R.id.txtFollowRoll);
        followYawLabel = (TextView) findViewById(R.id.txtFollowYaw);

        rockerPitchLabel = (TextView) findViewById(R.id.txtRockerPitch);
        rockerRollLabel = (TextView) findViewById(R.id.txtRockerRoll);
        rockerYawLabel = (TextView) findViewById(R.id.txtRockerYaw);

        deadPitchLabel = (TextView) findViewById(R.id.txtDeadPitch);
        deadRollLabel = (TextView) findViewById(R.id.txtDeadRoll);
        deadYawLabel = (TextView) findViewById(R.id.txtDeadYaw);

        trimPitchLabel = (TextView) findViewById(R.id.txtTrimPitch);
        trimRollLabel = (TextView) findViewById(R.id.txtTrimRoll);

        followPitchSeekBar = (SeekBar) findViewById(R.id.sbarFollowPitch);//跟随p的滚动条控件
        followRollSeekBar = (SeekBar) findViewById(R.id.sbarFollowRoll);//跟随r的滚动条控件
        followYawSeekBar = (SeekBar) findViewById(R.id.sbarFollowYaw);//跟随y的滚动条控件

        rockerPitchSeekBar = (SeekBar) findViewById(R.id.sbarRockerPitch);//摇杆p的滚动条控件
        rockerRollSeekBar = (SeekBar) findViewById(R.id.sbarRockerRoll);//摇杆r的滚动条控件
        rockerYawSeekBar = (SeekBar) findViewById(R.id.sbarRockerYaw);//摇杆y的滚动条控件

        deadPitchSeekBar = (SeekBar) findViewById(R.id.sbarDeadPitch);//死区p的滚动条控件
        deadRollSeekBar = (SeekBar) findViewById(R.id.sbarDeadRoll);//死区r的滚动条控件
        deadYawSeekBar = (SeekBar) findViewById(R.id.sbarDeadYaw);//死区y的滚动条控件

        trimPitchSeekBar = (SeekBar) findViewById(R.id.sbarTrimPitch);//微调p的滚动条控件
        trimRollSeekBar = (SeekBar) findViewById(R.id.sbarTrimRoll);//微调r的滚动条控件

        followPitchAddBtn = (MyAddSubBtn) findViewById(R.id.imgFollowPitchAdd);
        followRollAddBtn = (MyAddSubBtn) findViewById(R.id.imgFollowRollAdd);
        followYawAddBtn = (MyAddSubBtn) findViewById(R.id.imgFollowYawAdd);
        rockerPitchAddBtn = (MyAddSubBtn) findViewById(R.id.imgRockerPitchAdd);
        rockerRollAddBtn = (MyAddSubBtn) findViewById(R.id.imgRockerRollAdd);
        rockerYawAddBtn = (MyAddSubBtn) findViewById(R.id.imgRockerYawAdd);
        deadPitchAddBtn = (MyAddSubBtn) findViewById(R.id.imgDeadPitchAdd);
        deadRollAddBtn = (MyAddSubBtn) findViewById(R.id.imgDeadRollAdd);
        deadYawAddBtn = (MyAddSubBtn) findViewById(R.id.imgDeadYawAdd);
        trimPitchAddBtn = (MyAddSubBtn) findViewById(R.id.imgTrimPitchAdd);
        trimRollAddBtn = (MyAddSubBtn) findViewById(R.id.imgTrimRollAdd);

        followPitchSubBtn = (MyAddSubBtn) findViewById(R.id.imgFollowPitchSub);
        followRollSubBtn = (MyAddSubBtn) findViewById(R.id.imgFollowRollSub);
        followYawSubBtn = (MyAddSubBtn) findViewById(R.id.imgFollowYawSub);
        rockerPitchSubBtn = (MyAddSubBtn) findViewById(R.id.imgRockerPitchSub);
        rockerRollSubBtn = (MyAddSubBtn) findViewById(R.id.imgRockerRollSub);
        rockerYawSubBtn = (MyAddSubBtn) findViewById(R.id.imgRockerYawSub);
        deadPitchSubBtn = (MyAddSubBtn) findViewById(R.id.imgDeadPitchSub);
        deadRollSubBtn = (MyAddSubBtn) findViewById(R.id.imgDeadRollSub);
        deadYawSubBtn = (MyAddSubBtn) findViewById(R.id.imgDeadYawSub);
        trimPitchSubBtn = (MyAddSubBtn) findViewById(R.id.imgTrimPitchSub);
        trimRollSubBtn = (MyAddSubBtn) findViewById(R.id.imgTrimRollSub);


        // All bars share this activity as listener: onProgressChanged updates the label and
        // onStopTrackingTouch sends the value.
        followPitchSeekBar.setOnSeekBarChangeListener(this);//跟随p的滚动条监听事件
        followRollSeekBar.setOnSeekBarChangeListener(this);//跟随r的滚动条监听事件
        followYawSeekBar.setOnSeekBarChangeListener(this);//跟随y的滚动条监听事件

        rockerPitchSeekBar.setOnSeekBarChangeListener(this);//摇杆p的滚动条监听事件
        rockerRollSeekBar.setOnSeekBarChangeListener(this);//摇杆r的滚动条监听事件
        rockerYawSeekBar.setOnSeekBarChangeListener(this);//摇杆y的滚动条监听事件

        deadPitchSeekBar.setOnSeekBarChangeListener(this);//死区p的滚动条监听事件
        deadRollSeekBar.setOnSeekBarChangeListener(this);//死区r的滚动条监听事件
        deadYawSeekBar.setOnSeekBarChangeListener(this);//死区y的滚动条监听事件

        trimPitchSeekBar.setOnSeekBarChangeListener(this);//微调p的滚动条监听事件
        trimRollSeekBar.setOnSeekBarChangeListener(this);//微调r的滚动条监听事件

        followPitchSubBtn.setOnClickListener(this);
        followRollSubBtn.setOnClickListener(this);
        followYawSubBtn.setOnClickListener(this);

        followPitchAddBtn.setOnClickListener(this);
        followRollAddBtn.setOnClickListener(this);
        followYawAddBtn.setOnClickListener(this);

        rockerPitchSubBtn.setOnClickListener(this);
        rockerRollSubBtn.setOnClickListener(this);
        rockerYawSubBtn.setOnClickListener(this);

        rockerPitchAddBtn.setOnClickListener(this);
        rockerRollAddBtn.setOnClickListener(this);
        rockerYawAddBtn.setOnClickListener(this);

        deadPitchSubBtn.setOnClickListener(this);
        deadRollSubBtn.setOnClickListener(this);
        deadYawSubBtn.setOnClickListener(this);

        deadPitchAddBtn.setOnClickListener(this);
        deadRollAddBtn.setOnClickListener(this);
        deadYawAddBtn.setOnClickListener(this);

        trimPitchSubBtn.setOnClickListener(this);
        trimRollSubBtn.setOnClickListener(this);

        trimPitchAddBtn.setOnClickListener(this);
        trimRollAddBtn.setOnClickListener(this);

        // onClick handles these two toggles and the monitor row; the add and subtract buttons also
        // register here but have no branch in onClick.
        rockerPitchButton.setOnClickListener(this);
        rockerYawButton.setOnClickListener(this);
        monitorRow.setOnClickListener(this);

        // One builder is reused for every alert, so each create() call produces a dialog with
        // whatever message was set just before it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog pitchFwdAlert = builder.setMessage(R.string.pitch_forward_ok).create();
        pitchForwardAlert = new TimedDialog(pitchFwdAlert);
        AlertDialog pitchRevAlert = builder.setMessage(R.string.pitch_reverse_ok).create();
        pitchReverseAlert = new TimedDialog(pitchRevAlert);
        AlertDialog rollFwdAlert = builder.setMessage(R.string.roll_forward_ok).create();
        rollForwardAlert = new TimedDialog(rollFwdAlert);
        AlertDialog rollRevAlert = builder.setMessage(R.string.roll_reverse_ok).create();
        rollReverseAlert = new TimedDialog(rollRevAlert);
        AlertDialog yawFwdAlert = builder.setMessage(R.string.yaw_forward_ok).create();
        yawForwardAlert = new TimedDialog(yawFwdAlert);
        AlertDialog yawRevAlert = builder.setMessage(R.string.yaw_reverse_ok).create();
        yawReverseAlert = new TimedDialog(yawRevAlert);
        AlertDialog joyDirAlert = builder.setMessage(R.string.joystick_direction_ok).create();
        joystickDirectionAlert = new TimedDialog(joyDirAlert);
        AlertDialog dialog_save_ok = builder.setMessage(R.string.save_success).create();
        TimedDialog saveOkAlert = new TimedDialog(dialog_save_ok);
        AlertDialog dialog_restore_ok = builder.setMessage(R.string.restore_ok).create();
        TimedDialog restoreOkAlert = new TimedDialog(dialog_restore_ok);
        AlertDialog dialog_charge_ok = builder.setMessage(R.string.charging_change_ok).create();
        TimedDialog chargingAlert = new TimedDialog(dialog_charge_ok);

        ImageButton btn = (ImageButton) findViewById(R.id.imgLogo);
        btn.setOnClickListener(new SettingClickListener(this));


        // Each bar has its own subtract listener and add listener, all given the same value of
        // 150.
        followPitchSubBtn.configure(new SettingVMinusListener(this), 150);
        followPitchAddBtn.configure(new SettingSeekListener(this), 150);

        followRollSubBtn.configure(new SettingWMinusListener(this), 150);
        followRollAddBtn.configure(new SettingWPlusListener(this), 150);

        followYawSubBtn.configure(new SettingXMinusListener(this), 150);
        followYawAddBtn.configure(new SettingXPlusListener(this), 150);

        rockerPitchSubBtn.configure(new SettingYMinusListener(this), 150);
        rockerPitchAddBtn.configure(new SettingYPlusListener(this), 150);

        rockerRollSubBtn.configure(new SettingZMinusListener(this), 150);
        rockerRollAddBtn.configure(new SettingZPlusListener(this), 150);

        rockerYawSubBtn.configure(new SettingAMinusListener(this), 150);
        rockerYawAddBtn.configure(new SettingAPlusListener(this), 150);

        deadPitchSubBtn.configure(new SettingBMinusListener(this), 150);
        deadPitchAddBtn.configure(new SettingBPlusListener(this), 150);

        deadRollSubBtn.configure(new SettingCMinusListener(this), 150);
        deadRollAddBtn.configure(new SettingCPlusListener(this), 150);

        deadYawSubBtn.configure(new SettingDMinusListener(this), 150);
        deadYawAddBtn.configure(new SettingDPlusListener(this), 150);

        trimPitchSubBtn.configure(new SettingEMinusListener(this), 150);
        trimPitchAddBtn.configure(new SettingEPlusListener(this), 150);

        trimRollSubBtn.configure(new SettingFMinusListener(this), 150);
        trimRollAddBtn.configure(new SettingFPlusListener(this), 150);

        // 创建确认对话框
        confirmDialog = new Dialog(this, R.style.calib_dialog);
        confirmDialog.setContentView(R.layout.activity_dialog);
        // The prompt can only be closed through its two buttons, never by tapping outside it.
        confirmDialog.setCanceledOnTouchOutside(false);
        Window calibDialogWindow = confirmDialog.getWindow();

        // These views belong to the dialog's window, so they are looked up there and not in the
        // activity layout.
        yesButton = (Button) calibDialogWindow.findViewById(R.id.btnDlgYes);
        noButton = (Button) calibDialogWindow.findViewById(R.id.btnDlgNo);
        mainTextView = (TextView) calibDialogWindow.findViewById(R.id.dlgMainTxt);
        minorTextView = (TextView) calibDialogWindow.findViewById(R.id.dlgMinorTxt);

        // 显示处理中对话框
        loadingDialog = new LoadingDialog(this,
                getResources().getString(R.string.loading),
                R.drawable.frame);
        loadingDialog.show();

        // Set before the thread starts so that the first round of the loop continues instead of
        // exiting at once.
        polling = true;
        Thread pollingThread = new Thread(new PollingTask());
        pollingThread.start();

    }

    @Override
    public void onBackPressed() {
        // handleBackExit finishes the activity itself, or after the user answers the dialog
        handleBackExit();
    }

    /**
     * Asks whether to save when this visit produced unsaved changes: a motor-screen change, an
     * acknowledged edit while no exit is pending, a restore, or an acknowledged trim. Otherwise it
     * closes at once.
     */
    void handleBackExit() {
        if (changed || (!exitRequested && hasResponse) || restoreRequested || trimAcked) {
            confirmDialog.show();
            mainTextView.setText(R.string.setting_no_save_exit);
            minorTextView.setText(R.string.setting_no_save_exit_txt);
            yesButton.setText(R.string.save);
            noButton.setText(R.string.exit);
            // The listeners are replaced on every call because onBtnClick reuses the same dialog
            // buttons for restore.
            noButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDialog.dismiss();
                    finish();
                }
            });
            yesButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDialog.dismiss();
                    // Sends request 0xF1 and finishes at once, without waiting for the 0xF1 reply
                    // that would set exitRequested.
                    CommandSender.request(0, (byte) 0xF1);
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Only read when the result is RESULT_OK, so a cancelled motor screen leaves the
            // previous value in place.
            changed = data.getBooleanExtra("change", false);
        }
    }


    /**
     * Clears the flags for this visit and stops polling; the thread exits after its current sleep,
     * and it may post one last check before it does.
     */
    @Override
    protected void onPause() {
        super.onPause();
        changed = false;
        polling = false;
        trimLoaded = false;
        trimAcked = false;
        hasResponse = false;
        exitRequested = false;
        pitchLoaded = false;
        rollLoaded = false;
        yawLoaded = false;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Fires for user drags and for setProgress from the handler, so the labels follow values
     * loaded from the gimbal as well.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        System.out.println("ll/miniGimbal----onProgressChanged progress =  " + progress);

        // Every progress event updates the label so it stays in step with the bar.
        int resId = seekBar.getId();
        // Separate if tests; the ids differ, so at most one branch runs per event.
        if (resId == R.id.sbarFollowPitch) {
            setFollowText(followPitchLabel, progress);
        }
        if (resId == R.id.sbarFollowRoll) {
            setFollowText(followRollLabel, progress);
        }
        if (resId == R.id.sbarFollowYaw) {
            setFollowText(followYawLabel, progress);
        }
        if (resId == R.id.sbarRockerPitch) {
            setFollowText(rockerPitchLabel, progress);
        }
        if (resId == R.id.sbarRockerRoll) {
            setFollowText(rockerRollLabel, progress);
        }
        if (resId == R.id.sbarRockerYaw) {
            setFollowText(rockerYawLabel, progress);
        }
        if (resId == R.id.sbarDeadPitch) {
            setValueText(deadPitchLabel, progress);
        }
        if (resId == R.id.sbarDeadRoll) {
            setValueText(deadRollLabel, progress);
        }
        if (resId == R.id.sbarDeadYaw) {
            setValueText(deadYawLabel, progress);
        }
        // Trim bars are offset by 40: progress 55 gives 15, shown as 1.5, and progress 0 gives
        // -4.0.
        if (resId == R.id.sbarTrimPitch) {
            setTrimText(trimPitchLabel, progress - 40);
        }
        if (resId == R.id.sbarTrimRoll) {
            setTrimText(trimRollLabel, progress - 40);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // settingsReady outlives the screen, so a load still shown on this visit counts too.
        if (!polling && (!settingsReady || loadingDialog.isShowing())) {
            startPolling();
        }
    }

    /**
     * Dead-zone label in tenths: progress 15 shows the value prefix, then 1.5, then the degree
     * suffix.
     */
    public void setValueText(TextView textView, int progress) {
        String degree_str = getResources().getString(R.string.degree_str);
        textView.setText(getResources().getString(R.string.value_str) + (progress / 10.0) + degree_str);
    }

    /**
     * Takes the offset value rather than raw progress; a value of -12 shows -1.2 followed by the
     * degree suffix.
     */
    public void setTrimText(TextView textView, int progress) {
        textView.setText((progress / 10.0) + getResources().getString(R.string.degree_str));
    }

    /**
     * Follow and joystick labels add 10 to progress, so progress 20 shows 30 followed by the speed
     * suffix.
     */
    public void setFollowText(TextView textView, int progress) {
        textView.setText((progress + 10) + getResources().getString(R.string.degree_for_s_str));
    }

    /**
     * Sends only on release, so dragging produces one command rather than one per step.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        int resId = seekBar.getId();
        System.out.println("ll/miniGimbal----onStopTrackingTouch progress =  " + progress);
        if (resId == R.id.sbarFollowPitch) {
            // The icon shows waiting even when nothing is sent. Before settingsReady is true, for
            // example during a reload after a restore, it stays in that state.
            followPitchImage.setBackgroundResource(R.drawable.state_wait);
            if (settingsReady) {
                this.sendFollowPitch();
            }
        } else if (resId == R.id.sbarFollowRoll) {
            followRollImage.setBackgroundResource(R.drawable.state_wait);
            if (settingsReady) {
                this.sendFollowRoll();
            }
        } else if (resId == R.id.sbarFollowYaw) {
            followYawImage.setBackgroundResource(R.drawable.state_wait);
            if (settingsReady) {
                this.sendFollowYaw();
            }
        } else if (resId == R.id.sbarRockerPitch) {
            rockerPitchImage.setBackgroundResource(R.drawable.state_wait);
            if (settingsReady) {
                this.sendRockerPitch();
            }
        } else if (resId == R.id.sbarRockerRoll) {
            rockerRollImage.setBackgroundResource(R.drawable.state_wait);
            if (settingsReady) {
                this.sendRockerRoll();
            }
        } else if (resId == R.id.sbarRockerYaw) {
            rockerYawImage.setBackgroundResource(R.drawable.state_wait);
            if (settingsReady) {
                this.sendRockerYaw();
            }
        } else if (resId == R.id.sbarDeadPitch) {
            deadPitchImage.setBackgroundResource(R.drawable.state_wait);
            if (settingsReady) {
                this.sendDeadPitch();
            }
        } else if (resId == R.id.sbarDeadRoll) {
            deadRollImage.setBackgroundResource(R.drawable.state_wait);
            if (settingsReady) {
                this.sendDeadRoll();
            }
        } else if (resId == R.id.sbarDeadYaw) {
            deadYawImage.setBackgroundResource(R.drawable.state_wait);
            if (settingsReady) {
                this.sendDeadYaw();
            }
        } else if (resId == R.id.sbarTrimPitch) {
            trimPitchImage.setBackgroundResource(R.drawable.state_wait);
            if (settingsReady) {
                this.sendTrimPitch();
            }
        } else if (resId == R.id.sbarTrimRoll) {
            trimRollImage.setBackgroundResource(R.drawable.state_wait);
            if (settingsReady) {
                this.sendTrimRoll();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();
        // Started for a result so that onActivityResult can read the "change" flag back from the
        // motor screen.
        if (resId == R.id.tr_monitor) {
            Intent monitor = new Intent(this, SettingMotorActivity.class);
            monitor.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(monitor, 0);
        } else if (resId == R.id.btnRockerpitch) {
            // Flips the local pitch flag and icon first, then sends the combined pitch and yaw
            // mode.
            if (!rockerPitchEnabled) {
                rockerPitchEnabled = true;
                rockerPitchButton.setImageResource(R.drawable.btn_on);
            } else {
                rockerPitchEnabled = false;
                rockerPitchButton.setImageResource(R.drawable.btn_off);
            }
            this.sendRockerMode(rockerPitchEnabled, rockerYawEnabled);
        } else if (resId == R.id.btnRockerYaw) {
            if (!rockerYawEnabled) {
                rockerYawEnabled = true;
                rockerYawButton.setImageResource(R.drawable.btn_on);
            } else {
                rockerYawEnabled = false;
                rockerYawButton.setImageResource(R.drawable.btn_off);
            }
            this.sendRockerMode(rockerPitchEnabled, rockerYawEnabled);
        }
    }

    // 发送摇杆模式 0x45 --> pitch,yaw
    private void sendRockerMode(boolean pitch, boolean yaw) {

        // Maps the two flags onto one mode byte: neither gives 0x15, pitch only 0x16, yaw only
        // 0x25, and both 0x26. Handler case 0x85 reverses this mapping for joystickMode.
        if (!pitch && !yaw) {
            CommandSender.sendValue(0x03, (byte) 0x45, 0x15);
        } else if (pitch && !yaw) {
            // pitch only
            CommandSender.sendValue(0x03, (byte) 0x45, 0x16);
        } else {

            if (!pitch && yaw) {
                CommandSender.sendValue(0x03, (byte) 0x45, 0x25);
            } else if (pitch && yaw) {
                // pitch yaw
                CommandSender.sendValue(0x03, (byte) 0x45, 0x26);

            }
        }
    }

    /**
     * Click handler for the restore button. The restore runs only after the user confirms in the
     * shared dialog.
     */
    public void onBtnClick(View v) {
        if (v.getId() == R.id.btnSettingRestore) {
            confirmDialog.show();
            mainTextView.setText(R.string.restore_main);
            minorTextView.setText(R.string.restore_txt);
            yesButton.setText(R.string.restore);
            noButton.setText(R.string.cancel);
            noButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDialog.dismiss();
                }
            });
            yesButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Marks the visit as changed, so handleBackExit will offer to save even if the
                    // user edits nothing else.
                    restoreRequested = true;
                    CommandSender.send(new byte[]{
                            0x00, (byte) 0x4c
                    });
                    confirmDialog.dismiss();
                    // Clearing every load flag, and dataReady as well, makes checkLoadState start
                    // the full load sequence again with the 0x85 request.
                    pitchLoaded = false;
                    rollLoaded = false;
                    yawLoaded = false;
                    trimLoaded = false;
                    dataReady = false;
                    checkLoadState();
                }
            });
        }
    }


    //挨个发送消息给云台

    //发送跟随p
    public synchronized void sendFollowPitch() {
        byte command = (byte) 0x30;//跟随命令：0x30
        // Follow and joystick values are sent as progress plus 10; progress 20 sends 30, which
        // matches the label.
        int value = followPitchSeekBar.getProgress() + 10;//跟随p的滑动值
        byte axis = (byte) 0x01;//轴：pitch
        sendCommand(axis, command, value);
    }

    //发送跟随r
    public synchronized void sendFollowRoll() {
        byte command = (byte) 0x30;//跟随命令：0x30
        int value = followRollSeekBar.getProgress() + 10;
        byte axis = (byte) 0x02;
        sendCommand(axis, command, value);
    }

    //发送跟随y
    public synchronized void sendFollowYaw() {
        byte command = (byte) 0x30;//跟随命令：0x30
        int value = followYawSeekBar.getProgress() + 10;
        byte axis = (byte) 0x03;
        sendCommand(axis, command, value);
    }

    //发送摇杆p
    public synchronized void sendRockerPitch() {
        byte command = (byte) 0x80; //摇杆 ：0x80
        int value = rockerPitchSeekBar.getProgress() + 10;
        byte axis = (byte) 0x01;
        sendCommand(axis, command, value);
    }

    //发送摇杆r
    public synchronized void sendRockerRoll() {
        byte command = (byte) 0x80; //摇杆 ：0x80
        int value = rockerRollSeekBar.getProgress() + 10;
        byte axis = (byte) 0x02;
        sendCommand(axis, command, value);
    }

    //发送摇杆y
    public synchronized void sendRockerYaw() {
        byte command = (byte) 0x80; //摇杆 ：0x80
        int value = rockerYawSeekBar.getProgress() + 10;
        byte axis = (byte) 0x03;
        sendCommand(axis, command, value);
    }


    //发送死区p
    public synchronized void sendDeadPitch() {
        // Dead-zone values are sent as raw progress, without an offset.
        byte command = (byte) 0x82;//死区 ：0x82
        int value = deadPitchSeekBar.getProgress();
        byte axis = (byte) 0x01;
        sendCommand(axis, command, value);
    }

    //发送死区r
    public synchronized void sendDeadRoll() {
        byte command = (byte) 0x82;//死区 ：0x82
        int value = deadRollSeekBar.getProgress();
        byte axis = (byte) 0x02;
        sendCommand(axis, command, value);
    }

    //发送死区y
    public synchronized void sendDeadYaw() {
        byte command = (byte) 0x82;//死区 ：0x82
        int value = deadYawSeekBar.getProgress();
        byte axis = (byte) 0x03;
        sendCommand(axis, command, value);
    }

    //发送微调p
    public synchronized void sendTrimPitch() {
        byte command = (byte) 0x92;//微调 ：0x92
        // Trim is sent as progress minus 40, so it can be negative; sendCommand's byte cast sends
        // -5 as 0xFB.
        int value = trimPitchSeekBar.getProgress() - 40;
        // Trim uses axis bytes 0x81 and 0x82 instead of the 0x01 and 0x02 used by the other
        // commands.
        byte axis = (byte) 0x81;
        sendCommand(axis, command, value);
    }

    //发送微调r
    public synchronized void sendTrimRoll() {
        byte command = (byte) 0x92;//微调 ：0x92
        int value = trimRollSeekBar.getProgress() - 40;
        byte axis = (byte) 0x82;
        sendCommand(axis, command, value);
    }

    /**
     * Packs axis, command and value into three bytes; a value outside -128 to 255 keeps only its
     * low 8 bits after the cast.
     */
    public void sendCommand(int axis, byte command, int value) {
        byte[] data = new byte[3];
        data[0] = (byte) axis;
        data[1] = command;
        data[2] = (byte) value;
        CommandSender.send(data);//发送控制命令给云台
    }

    /**
     * Callers check that polling is false before calling this, so only one polling loop runs at a
     * time.
     */
    private void startPolling() {
        polling = true;
        new Thread(new PollingTask()).start();
    }

    /**
     * Runs once per polling round and also directly after a restore. Each call sends at most one
     * request, moving from per-axis data to trim data to done.
     */
    public void checkLoadState() {
        // Once the 0xF1 reply has arrived, it waits one second and closes the screen, then
        // continues with the load checks below.
        if (exitRequested) {
            try {
                TimeUnit.MILLISECONDS.sleep(1000);
            } catch (InterruptedException e) {
            }
            finish();
            exitRequested = false;
        }
        System.out.println("ll/miniGimbal----" + "pitchBoo " + pitchLoaded + " rollBoo " + rollLoaded + " yawBoo =" + yawLoaded + " trimBoo = " + trimLoaded);
        // All three axis replies must arrive before dataReady latches. The axis flags are cleared
        // then, and the next restore sets them afresh.
        if (pitchLoaded && rollLoaded && yawLoaded) {
            pitchLoaded = false;
            rollLoaded = false;
            yawLoaded = false;
            dataReady = true;
            System.out.println("ll/miniGimbal----" + "get all setting data");
        }

        // Until every axis has replied, the 0x85 request is sent again on each round, so lost
        // replies are covered by the next one.
        if (!dataReady) {
            CommandSender.request(0x00, (byte) 0x85);
        } else {
            if (!trimLoaded) {
                CommandSender.request((byte) 0x81, (byte) 0x91);
                System.out.println("ll/miniGimbal----" + "get all trim data");
            } else {
                // End of the load sequence: this enables sending on bar release, makes PollingTask
                // leave its loop, and removes the loading dialog.
                settingsReady = true;
                polling = false;
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Receives parsed packets, with the message type in what and a code in arg1, and applies them
     * to the bars, icons and flags.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            //回调函数
            System.out.println("ll/miniGimbal----msg.what = " + message.what);
            // Types of 0x80 and above are written as (byte) casts, so they match the signed
            // values: (byte) 0x85 is -123, and what must carry that signed value.
            switch (message.what) {
                // Direction replies only set hasResponse and show a matching alert; unknown codes
                // are ignored.
                case 0x45:
                    switch (message.arg1) {
                        case 0x01c3:
                            hasResponse = true;
                            pitchForwardAlert.showFor(1000L);
                            break;
                        case 0x01c4:
                            hasResponse = true;
                            pitchReverseAlert.showFor(1000L);
                            break;
                        case 0x01c6:
                            hasResponse = true;
                            rollForwardAlert.showFor(1000L);
                            break;
                        case 0x01ca:
                            hasResponse = true;
                            rollReverseAlert.showFor(1000L);
                            break;
                        case 0x1194:
                            hasResponse = true;
                            joystickDirectionAlert.showFor(1000L);
                            break;
                        case 0x119e:
                            hasResponse = true;
                            yawForwardAlert.showFor(1000L);
                            break;
                        case 0x11a8:
                            hasResponse = true;
                            yawReverseAlert.showFor(1000L);
                            break;
                    }
                    break;
                // Reply to the restore command. It blocks sending until a fresh load completes and
                // restarts polling if the loop had already stopped.
                case 0x4c:
                    settingsReady = false;
                    CommandSender.request(0x00, (byte) 0x85);
                    if (!polling) {
                        startPolling();
                    }
                    break;
                // One reply per axis; it moves the three bars for that axis and marks them as
                // loaded from the gimbal.
                case (byte) 0x85://初始加载跟随、摇杆、死区的滑动条
                    switch (message.arg1) {
                        // Follow and joystick values are reduced by 10 to get bar progress; a
                        // value of 30 becomes progress 20.
                        case 0x0353:
                            pitchLoaded = true;
                            // This reads the public static values, which must already hold this
                            // axis's numbers when the message arrives. setProgress also fires
                            // onProgressChanged, which refreshes the label.
                            followPitchSeekBar.setProgress(followPitchValue - 10);
                            rockerPitchSeekBar.setProgress(rockerPitchValue - 10);
                            deadPitchSeekBar.setProgress(deadPitchValue);
                            followPitchImage.setBackgroundResource(R.drawable.state_ok);
                            rockerPitchImage.setBackgroundResource(R.drawable.state_ok);
                            deadPitchImage.setBackgroundResource(R.drawable.state_ok);
                            break;
                        case 0x0354:
                            rollLoaded = true;
                            followRollSeekBar.setProgress(followRollValue - 10);
                            rockerRollSeekBar.setProgress(rockerRollValue - 10);
                            deadRollSeekBar.setProgress(deadRollValue);
                            followRollImage.setBackgroundResource(R.drawable.state_ok);
                            rockerRollImage.setBackgroundResource(R.drawable.state_ok);
                            deadRollImage.setBackgroundResource(R.drawable.state_ok);
                            break;
                        case 0x0355:
                            yawLoaded = true;
                            followYawSeekBar.setProgress(followYawValue - 10);
                            rockerYawSeekBar.setProgress(rockerYawValue - 10);
                            deadYawSeekBar.setProgress(deadYawValue);
                            followYawImage.setBackgroundResource(R.drawable.state_ok);
                            rockerYawImage.setBackgroundResource(R.drawable.state_ok);
                            deadYawImage.setBackgroundResource(R.drawable.state_ok);
                            // Only the yaw reply applies the joystick mode, using the same four
                            // codes that sendRockerMode sends.
                            if (joystickMode == 0x15) {
                                rockerPitchEnabled = false;
                                rockerPitchButton.setImageResource(R.drawable.btn_off);
                                rockerYawEnabled = false;
                                rockerYawButton.setImageResource(R.drawable.btn_off);
                            } else if (joystickMode == 0x16) {
                                rockerPitchEnabled = true;
                                rockerPitchButton.setImageResource(R.drawable.btn_on);
                                rockerYawEnabled = false;
                                rockerYawButton.setImageResource(R.drawable.btn_off);
                            } else if (joystickMode == 0x25) {
                                rockerPitchEnabled = false;
                                rockerPitchButton.setImageResource(R.drawable.btn_off);
                                rockerYawEnabled = true;
                                rockerYawButton.setImageResource(R.drawable.btn_on);
                            } else if (joystickMode == 0x26) {
                                rockerPitchEnabled = true;
                                rockerPitchButton.setImageResource(R.drawable.btn_on);
                                rockerYawEnabled = true;
                                rockerYawButton.setImageResource(R.drawable.btn_on);
                            }
                            break;
                    }
                    break;
                // Acknowledgements of joystick, follow and dead-zone edits; arg1 selects the axis
                // icon, and unknown codes leave everything unchanged.
                case (byte) 0x80:
                    switch (message.arg1) {
                        case 0x0321://摇杆p检测
                            hasResponse = true;
                            rockerPitchImage.setBackgroundResource(R.drawable.state_succse);
                            break;
                        case 0x0322://摇杆r检测
                            hasResponse = true;
                            rockerRollImage.setBackgroundResource(R.drawable.state_succse);
                            break;
                        case 0x0323://摇杆y检测
                            hasResponse = true;
                            rockerYawImage.setBackgroundResource(R.drawable.state_succse);
                            break;
                    }
                    break;

                case 0x30:
                    switch (message.arg1) {
                        case 0x012d://跟随p检测
                            hasResponse = true;
                            followPitchImage.setBackgroundResource(R.drawable.state_succse);
                            break;
                        case 0x012e://跟随r检测
                            hasResponse = true;
                            followRollImage.setBackgroundResource(R.drawable.state_succse);
                            break;
                        case 0x012f://跟随y检测
                            hasResponse = true;
                            followYawImage.setBackgroundResource(R.drawable.state_succse);
                            break;
                    }
                    break;

                case (byte) 0x82:
                    switch (message.arg1) {
                        case 0x0335://死区p检测
                            hasResponse = true;
                            deadPitchImage.setBackgroundResource(R.drawable.state_succse);
                            break;
                        case 0x0336://死区r检测
                            hasResponse = true;
                            deadRollImage.setBackgroundResource(R.drawable.state_succse);
                            break;
                        case 0x0337://死区y检测
                            hasResponse = true;
                            deadYawImage.setBackgroundResource(R.drawable.state_succse);
                            break;
                    }
                    break;
                // Reply to the save request sent from the exit prompt; the next checkLoadState
                // call closes the screen.
                case (byte) 0xF1:
                    if (confirmDialog.isShowing()) {
                        confirmDialog.dismiss();
                    }
                    exitRequested = true;
                    break;
                case (byte) 0x91:
                    // Set before arg1 is checked, so any 0x91 reply ends the trim requests.
                    trimLoaded = true;
                    if (message.arg1 == 0x038f) {
                        // Stored trim values are raised by 40 to get bar progress; -12 becomes
                        // progress 28.
                        trimPitchSeekBar.setProgress(trimPitchValue + 40);
                        trimPitchImage.setBackgroundResource(R.drawable.state_ok);
                        trimRollSeekBar.setProgress(trimRollValue + 40);
                        trimRollImage.setBackgroundResource(R.drawable.state_ok);
                        // The labels are set directly too: setProgress fires no onProgressChanged
                        // when the bar already holds the value.
                        setTrimText(trimPitchLabel, trimPitchValue);
                        setTrimText(trimRollLabel, trimRollValue);
                    }
                    break;
                // Any 0x92 reply sets trimAcked, and arg1 selects which trim icon is shown as
                // acknowledged.
                case (byte) 0x92://check
                    trimAcked = true;
                    if (message.arg1 == 0x0399) {
                        trimPitchImage.setBackgroundResource(R.drawable.state_succse);
                    }
                    if (message.arg1 == 0x039a) {
                        trimRollImage.setBackgroundResource(R.drawable.state_succse);
                    }
                    break;
            }
        }
    };

    /**
     * The loop that drives checkLoadState. The first check runs directly on this thread, and later
     * checks are posted to the UI thread through h.
     */
    class PollingTask implements Runnable {
        /**
         * Created together with the task; each caller constructs the task on the UI thread, so
         * this Handler is bound to the main looper.
         */
        Handler h = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                checkLoadState();
                super.handleMessage(msg);
            }
        };

        @Override
        public void run() {
            checkLoadState(); // send immediately
            while (true) {
                try {
                    // The flag is read before the sleep, so a stop during the sleep still posts
                    // one more check before the loop exits.
                    if (polling) {
                        TimeUnit.MILLISECONDS.sleep(1000);
                        Message message = new Message();
                        message.what = 1;
                        h.sendMessage(message);

                        // While an exit is pending, each round takes two seconds instead of one.
                        if (exitRequested) {
                            TimeUnit.MILLISECONDS.sleep(1000);
                        }
                    } else {
                        break; // return if stopped
                    }
                } catch (InterruptedException e) {
                    System.out.println("handler");
                }
            }
        }
    }


}
