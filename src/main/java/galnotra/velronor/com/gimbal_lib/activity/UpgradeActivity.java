/*
 * Screen that sends a three-part gimbal firmware image over Bluetooth. loadFirmware extracts the
 * bundled file, reads its 32-byte trailer for the three image sizes and a serial code, and splits
 * the file into firmwareU, firmwareV and firmwareW. startHeaderTimer then repeats a header packet
 * every two seconds. Incoming packets go through PacketDispatcher to the static uiHandler, which
 * on each 0xE3 request slices the asked-for 1056-byte frame, sends it on a new FrameSender thread
 * and updates the progress dialog; a 0xE0 reply stops the header timer. Most state is static so
 * the handler and the listener classes can reach it.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;

import common.util.codec.bytes.hex.HexConverter;
import galnotra.velronor.com.gimbal_lib.bluetooth.BluetoothBridge;
import galnotra.velronor.com.gimbal_lib.protocol.CalibrationListener;
import galnotra.velronor.com.gimbal_lib.protocol.CommandSender;
import galnotra.velronor.com.gimbal_lib.protocol.PacketDispatcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Timer;
import java.util.TimerTask;

public class UpgradeActivity extends Activity implements CalibrationListener {

    /**
     * Last 32 bytes of the firmware file: marker text at offset 0, image sizes at offsets 8, 12
     * and 16 as little-endian ints, serial code from offset 0x1C.
     */
    public static byte[] headerBytes = new byte[32];
    public static File firmwareFile;
    /**
     * The three images, read back to back from the start of the file and cut into 1056-byte frames
     * on request.
     */
    public static byte[] firmwareU;
    public static byte[] firmwareV;
    public static byte[] firmwareW;
    public static byte[] serialCode;
    /**
     * Image sizes in bytes, taken from the trailer; they also size the image arrays and give the
     * read offsets.
     */
    public static int firmwareSizeU;
    public static int firmwareSizeV;
    public static int firmwareSizeW;
    /**
     * Frame counts per image, computed as size / 1056 + 1 and narrowed to a byte; data sits in
     * frames 0 to count - 1, and index count gets an empty frame.
     */
    public static byte frameCountU;
    public static byte frameCountV;
    public static byte frameCountW;
    private static BluetoothBridge connection;
    private static TextView codeView, versionView;
    private static ProgressBar progressBar;
    private static TextView progressPercentView;
    private static TextView successSureView, successCancelView;
    public static Context appContext;
    public static String filePath = "";
    public static Dialog progressDialog;
    public static Dialog warningDialog;
    public static Dialog successDialog;
    /**
     * Payload of the frame most recently sliced by the handler; FrameSender copies from it when
     * its thread runs.
     */
    public static byte[] frameData;
    /**
     * Counts frames rather than bytes: the position of the current frame across all three images,
     * used for the progress percentage.
     */
    public static long transferredBytes = 0;
    /**
     * Set when a 0xE0 reply arrives and cleared by the next 0xE3 request.
     */
    private static boolean updateCancelled;
    /**
     * Carries the repeating header packet; cancelled and set to null on 0xE0 or in onDestroy, and
     * recreated by startHeaderTimer.
     */
    public static Timer headerTimer = new Timer();
    static int lastFrameLength = 0; // 当前发送包长度
    /**
     * Receives the replies PacketDispatcher builds from Bluetooth data; what selects the reply
     * type and arg1, arg2 or the data bundle carry its values.
     */
    static Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0xEF: //miniGimbal 失败信息回复
                    System.out.println("update request error ");
                    break;
                // Byte-cast labels are negative: (byte) 0xE3 is -29, so this case matches only
                // that sign-extended value, while the 0xEF label above matches 239. Here arg1
                // names the image (1, 2 or 3) and arg2 the requested frame index.
                case (byte) 0xE3:
                    if (warningDialog.isShowing()) {
                        warningDialog.dismiss();
                    }

                    // The first request swaps the warning dialog for the progress dialog; later
                    // requests find them already in that state.
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }

                    if (updateCancelled) {

                        updateCancelled = false;
                    }

                    int msgId = msg.arg1;
                    int frame = msg.arg2;

                    System.out.println("ll- id= " + msgId + "frame= " + frame);

                    if (msgId == 1) {

                        // Image 1 goes out under id 129, image 2 under 130 and image 3 under 131.
                        msgId = 129;

                        // With a 3000-byte image the count is 3: frames 0 and 1 copy 1056 bytes
                        // from offsets 0 and 1056, frame 2 copies 3000 % 1056 = 888 bytes from
                        // 2112, and frame 3 sends an empty frame. Indexes past the count keep the
                        // previous lastFrameLength and frameData.
                        if (frame < (frameCountU - 1)) {
                            lastFrameLength = 1056;

                            frameData = new byte[lastFrameLength];
                            System.arraycopy(firmwareU,frame * 1056,frameData,0,lastFrameLength);
                        } else if (frame == (frameCountU - 1)) {
                            lastFrameLength = firmwareU.length % (1056);

                            frameData = new byte[lastFrameLength];
                            System.arraycopy(firmwareU,frame * 1056,frameData,0,lastFrameLength);
                        } else if (frame == frameCountU) {
                            lastFrameLength = 0;
                        }
                        // The progress position is the frame index offset by the counts of the
                        // images before it.
                        transferredBytes = frame;
                    }
                    if (msgId == 2) {
                        msgId = 130;

                        if (frame < (frameCountV - 1)) {
                            lastFrameLength = 1056;
                            frameData = new byte[lastFrameLength];
                            System.arraycopy(firmwareV,frame * 1056,frameData,0,lastFrameLength);
                        } else if (frame == (frameCountV - 1)) {
                            lastFrameLength = firmwareV.length % (1056);
                            frameData = new byte[lastFrameLength];
                            System.arraycopy(firmwareV,frame * 1056,frameData,0,lastFrameLength);
                        } else if (frame == frameCountV) {
                            lastFrameLength = 0;
                        }

                        // With counts 3, 3 and 3, frame 1 of image 2 gives position 4 of 9, shown
                        // as 44%.
                        transferredBytes = frameCountU + frame;
                    }
                    if (msgId == 3) {
                        msgId = 131;
                        if (frame < (frameCountW - 1)) {
                            lastFrameLength = 1056;

                            frameData = new byte[lastFrameLength];
                            System.arraycopy(firmwareW,frame * 1056,frameData,0,lastFrameLength);
                        } else if (frame == (frameCountW - 1)) {
                            lastFrameLength = firmwareW.length % (1056);
                            frameData = new byte[lastFrameLength];
                            System.arraycopy(firmwareW,frame * 1056,frameData,0,lastFrameLength);
                        } else if (frame == frameCountW) {
                            lastFrameLength = 0;
                        }

                        transferredBytes = frameCountU + frameCountV + frame;
                    }

                    // msgId now holds the id sent on the wire, or the raw arg1 if it was not 1 to
                    // 3.
                    System.out.println("ll/miniGimbal----ID = " + msgId + " frame = " + (byte) frame);

                    // The send runs on a new thread while the handler goes straight on to update
                    // the progress views.
                    FrameSender task = new FrameSender(msgId, frame, lastFrameLength);
                    new Thread(task).start();

                    // The bar is updated only while the position is below the total; the empty
                    // last frame of image 3 sits exactly at the total and skips this block.
                    if (transferredBytes < frameCountU+frameCountV+frameCountW) {
                        float curProgress = ((float) transferredBytes / (frameCountU+frameCountV+frameCountW)) * 100;
                        System.out.println("ll--get data " + (int)curProgress);

                        progressBar.setProgress((int) curProgress);
                        progressPercentView.setText(((int) curProgress) + "%");

                        if (((int) curProgress) > 99 && (frame == frameCountW)) {
                            progressDialog.setTitle(galnotra.velronor.com.gimbal_lib.R.string.update_sucess);
                            progressBar.setProgress(100);
                            progressPercentView.setText(((int) curProgress) + "%");
                        }
                    }

                    // 最后一个电机的最后一包发送后显示升级成功
                    if ((msg.arg1 == 3) && (frame == frameCountW)) {
                        // Waits one second on the handler's thread before replacing the progress
                        // dialog with the success dialog; other messages queue meanwhile.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        progressDialog.dismiss();
                        successDialog.show();

                    }
                    break;
                case (byte) 0xE0:
                    // Marks the upgrade as cancelled and stops the repeating header packet.
                    updateCancelled = true;
                    if (headerTimer != null)
                        headerTimer.cancel();
                    headerTimer = null; // a cancelled Timer takes no task: the next upgrade makes a new one
                    if (warningDialog.isShowing()) {
                        warningDialog.dismiss();
                    }
                    break;
                case (byte) 0x34:
                    // arg1 is the minor part in thousandths: arg1 11 with arg2 1 shows 1.011.
                    double version = (msg.arg1 / 1000.00) + msg.arg2;
                    versionView.setText("" + version);
                    break;
                case (byte) 0x9C:
                    // The new Bundle is replaced at once by the message's data; the serial text is
                    // read under the key "sn".
                    Bundle bundle = new Bundle();
                    bundle = msg.getData();
                    String sn = bundle.getString("sn");
                    codeView.setText(sn);
            }

        }
    };
    private ImageButton logoButton;
    private ImageView barImage;
    /**
     * Asset name of the bundled firmware, also used as the file name in the app's files folder.
     */
    private String firmwareName = "MGS_V1.011_t6_20190110.3vast";
    private String latestVersion = "1.011";
    private TextView latestVersionView;
    private Button updateButton;
    /**
     * Ten-byte header packet: id, command, 0x93, four serial bytes, then the three frame counts.
     */
    byte[] sendPacket = new byte[10];
    private TextView cancelButton;
    private TextView sureButton;
    RelativeLayout offlineLayout;
    boolean offlineFlag;

    //导出assets文件夹
    public static void copyAssets(Context context, String oldPath, String newPath) {
        // Any exception, including a missing asset, is printed and swallowed, which can leave the
        // target absent or partly written.
        try {
            // A path that lists entries is treated as a folder and copied recursively; a path that
            // lists none is copied as a file.
            String fileNames[] = context.getAssets().list(oldPath);
            if (fileNames.length > 0) {// directory
                System.out.println("ll/miniGimbal---- file 1  = " + oldPath);
                File file = new File(newPath);
                file.mkdirs();
                for (String fileName : fileNames) {
                    copyAssets(context, oldPath + "/" + fileName, newPath + "/" + fileName);
                }
            } else {// file
                System.out.println("ll/miniGimbal---- file 2  = " + oldPath);
                InputStream is = context.getAssets().open(oldPath);
                try {
                    FileOutputStream fos = new FileOutputStream(new File(newPath));
                    try {
                        byte[] buffer = new byte[1024];
                        int byteCount = 0;
                        // Copies in 1 KB chunks until read returns -1.
                        while ((byteCount = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, byteCount);
                        }
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                } finally {
                    is.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an int from four bytes, least significant first, each parsed from its hex text: bytes
     * 10 27 00 00 give 16 + 256 × 39 = 10000.
     */
    public static int readLittleEndianInt(int start, byte[] data) {
        return Integer.parseInt(HexConverter.byteToHex(data[start]), 16)
                + 256 * Integer.parseInt(HexConverter.byteToHex(data[start + 1]), 16)
                + 256 * 256 * Integer.parseInt(HexConverter.byteToHex(data[start + 2]), 16)
                + 16777216 * Integer.parseInt(HexConverter.byteToHex(data[start + 3]), 16);
    }

    /**
     * Starts the repeating header packet. If the serial code has not been read yet, it loads the
     * firmware and returns without scheduling, so the caller must call it again.
     */
    void startHeaderTimer() {
        if (serialCode == null) {
            loadFirmware(firmwareName);
            return;
        }

        //miniGimbal
        byte rc_id = (byte) 0x80; //U
        byte rc_cmd = (byte) 0xe0;
        sendPacket[0] = rc_id;
        sendPacket[1] = rc_cmd;
        sendPacket[2] = (byte) 0x93;
        // serialCode fills indexes 3 upward and must be at most four bytes to end before the
        // counts at index 7.
        System.arraycopy(serialCode, 0, sendPacket, 3, serialCode.length);
        sendPacket[7] = frameCountU;
        sendPacket[8] = frameCountV;
        sendPacket[9] = frameCountW;

        System.out.println("ll/miniGimbal----" + HexConverter.bytesToHex(sendPacket));

        // Only a null timer is replaced; calling this again on a live timer adds a second
        // two-second task to it.
        if (headerTimer == null) {
            headerTimer = new Timer();
        }
        // Sends at once, then every 2000 ms until the timer is cancelled.
        headerTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        CommandSender.send(sendPacket);
                    }
                },
                0, 2000);
    }

    /**
     * Extracts the named asset to the app's files folder if it is absent there, reads the trailer,
     * then loads the three images when the trailer's marker matches. File errors are only printed.
     */
    public void loadFirmware(String uName) {

        // filePath first points into the app's files folder; if no file is there yet, the asset of
        // the same name is copied in.
        filePath = new File(getFilesDir(), uName).getPath();
        firmwareFile = new File(filePath);
        if (!firmwareFile.exists()) {
            copyAssets(getApplicationContext(), uName, filePath);
        }

        filePath = firmwareFile.getAbsolutePath();

        String fileName = firmwareFile.getName();
        String fileSize = String.valueOf(firmwareFile.length());

        try {
            System.out.println("ll/miniGimbal---- file = " + filePath);

            RandomAccessFile accessFile = new RandomAccessFile(filePath, "r");
            try {
            System.out.println("ll/miniGimbal---- filesize = " + accessFile.length());

            // The trailer is the last 32 bytes; a file shorter than that makes the seek offset
            // negative, and the IOException is only printed.
            accessFile.seek(accessFile.length() - 32);
            for (int i = 0; i < headerBytes.length; i++) {
                headerBytes[i] = accessFile.readByte();
            }


            System.out.println("ll/miniGimbal----" + "bytesLen:" + headerBytes.length
                    + "  " + "bytes:" + HexConverter.bytesToHex(headerBytes));

            firmwareSizeU = readLittleEndianInt(8, headerBytes);
            firmwareSizeV = readLittleEndianInt(12, headerBytes);
            firmwareSizeW = readLittleEndianInt(16, headerBytes);

            // The division is integer before Math.ceil, so this is size / 1056 + 1: 2112 bytes
            // give 3, and 3000 bytes also give 3.
            frameCountU = (byte) (Math.ceil(firmwareSizeU / 1056) + 1);
            frameCountV = (byte) (Math.ceil(firmwareSizeV / 1056) + 1);
            frameCountW = (byte) (Math.ceil(firmwareSizeW / 1056) + 1);

            // The serial code is taken as hex text from trailer offset 0x1C and turned back into
            // bytes two digits at a time.
            String serialCodeStr = HexConverter.rangeToHex(headerBytes, 0x1C, 4);
            int hexBytesLength = serialCodeStr.length() / 2;
            byte[] hexBuffer = new byte[hexBytesLength];
            for (int i = 0; i < hexBytesLength; i++) {
                int position = i * 2;
                hexBuffer[i] = Integer.valueOf(serialCodeStr.substring(position, position + 2), 0x10).byteValue();
            }
            serialCode = hexBuffer;

            // The images are read, and the update button enabled, only when the first five
            // trailer bytes match this marker.
            if (HexConverter.rangeToHex(headerBytes, 0, 5).equals("686F68656D")) {
                updateButton.setEnabled(true);

                // The arrays are sized from the trailer, so the file must hold that many bytes at
                // each read offset or readByte fails.
                firmwareU = new byte[firmwareSizeU];
                firmwareV = new byte[firmwareSizeV];
                firmwareW = new byte[firmwareSizeW];

            System.out.println("ll/miniGimbal----" + "==" + HexConverter.rangeToHex(headerBytes, 0, 5));

            // The images lie back to back: U from offset 0, V from sizeU, W from sizeU + sizeV.
            accessFile.seek(0);
            for (int i = 0; i < firmwareU.length; i++) {
                firmwareU[i] = accessFile.readByte();
            }

            System.out.println("ll/miniGimbal----" + "bytesLen:" + firmwareU.length
                    + "  " + "bytes:" + HexConverter.bytesToHex(firmwareU));

            accessFile.seek(firmwareSizeU);
            for (int i = 0; i < firmwareV.length; i++) {
                firmwareV[i] = accessFile.readByte();
            }

            System.out.println("ll/miniGimbal----" + "bytesLen:" + firmwareV.length
                    + "  " + "bytes:" + HexConverter.bytesToHex(firmwareV));

            accessFile.seek(firmwareSizeU+firmwareSizeV);
            for (int i = 0; i < firmwareW.length; i++) {
                firmwareW[i] = accessFile.readByte();
            }

            System.out.println("ll/miniGimbal----" + "bytesLen:" + firmwareW.length
                    + "  " + "bytes:" + HexConverter.bytesToHex(firmwareW));
            }

            } finally {
                accessFile.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the layout and three dialogs and stores views and dialogs in the static fields the
     * handler uses, so this must run before any reply reaches uiHandler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//设置屏幕常亮
        // The dialogs below are created against this activity.
        appContext = this;

        codeView = findViewById(R.id.img_code);
        versionView = findViewById(R.id.img_version);

        latestVersionView = findViewById(R.id.lastest_version);
        latestVersionView.setText(latestVersion);

        updateButton = findViewById(R.id.update);
        updateButton.setOnClickListener(new UpgradeShowDialogListener(this));

        offlineLayout = findViewById(R.id.offlineLayout);

        logoButton = (ImageButton) findViewById(R.id.imgLogo);
        logoButton.setOnClickListener(new UpgradeBackListener(this));

        barImage = (ImageView) findViewById(R.id.bar_image);
        barImage.setOnClickListener(new UpgradeShowPanelListener(this));

        // Warning dialog shown before an upgrade; its cancel and sure buttons get the dismiss and
        // start listeners.
        warningDialog = new Dialog(appContext, R.style.calib_dialog);
        warningDialog.setContentView(R.layout.dialog_choose);
        warningDialog.setCanceledOnTouchOutside(false);

        Window warningWindow = warningDialog.getWindow();
        TextView titleView = (TextView) warningWindow.findViewById(R.id.title);
        titleView.setText(galnotra.velronor.com.gimbal_lib.R.string.update_warming);
        TextView txtView = (TextView) warningWindow.findViewById(R.id.txtInfo);
        txtView.setText(galnotra.velronor.com.gimbal_lib.R.string.update_warming_str);

        cancelButton = (TextView) warningWindow.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new UpgradeDismissDialogListener(this));

        sureButton = (TextView) warningWindow.findViewById(R.id.btnSure);
        sureButton.setOnClickListener(new UpgradeStartListener(this));

        progressDialog = new Dialog(appContext, R.style.style_progressbar);
        progressDialog.setContentView(R.layout.dialog_update_progress);
        // Back cannot close it; the handler dismisses it once the last frame of image 3 is
        // requested.
        progressDialog.setCancelable(false);
        progressDialog.setTitle(galnotra.velronor.com.gimbal_lib.R.string.update_now);

        Window progressWindow = progressDialog.getWindow();
        progressBar = (ProgressBar) progressWindow.findViewById(R.id.progress);
        progressPercentView = (TextView) progressWindow.findViewById(R.id.progress_percent);

        progressBar.setMax(100);
        progressBar.setProgress(0);

        // The success dialog reuses the choose layout, with its cancel button relabelled.
        successDialog = new Dialog(appContext, R.style.style_dialog);
        successDialog.setContentView(R.layout.dialog_choose);
        successDialog.setCancelable(false);

        Window successWindow = successDialog.getWindow();
        TextView successTitleView = (TextView) successWindow.findViewById(R.id.title);
        successTitleView.setText(galnotra.velronor.com.gimbal_lib.R.string.update_sucess);
        TextView successInfoView = (TextView) successWindow.findViewById(R.id.txtInfo);
        successInfoView.setText(galnotra.velronor.com.gimbal_lib.R.string.update_sucess_info);

        successSureView = (TextView) successWindow.findViewById(R.id.btnSure);
        successSureView.setOnClickListener(new UpgradeDismissFinishListener(this));

        successCancelView = (TextView) successWindow.findViewById(R.id.btnCancel);
        successCancelView.setText(galnotra.velronor.com.gimbal_lib.R.string.offline_cali_guide);
        successCancelView.setOnClickListener(new UpgradeDismissShowListener(this));

        // Incoming Bluetooth bytes go straight to PacketDispatcher, with uiHandler as the target
        // for parsed replies.
        connection = BluetoothBridge.getInstance(this);
        BluetoothBridge.setReceiveListener(new BluetoothBridge.ReceiveListener() {
            @Override
            public void onData(byte[] bytes) {
                PacketDispatcher.dispatch(bytes, uiHandler);
            }
        });
    }

    /**
     * Stops the header packet and deletes the extracted file, so the next loadFirmware copies it
     * fresh from assets.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (headerTimer != null) {
            headerTimer.cancel();
            headerTimer = null;
        }
        if (firmwareFile.exists())
            firmwareFile.delete();
    }

    /**
     * Reloads the firmware on each resume, which also re-enables the update button when the marker
     * matches.
     */
    @Override
    protected void onResume() {
        super.onResume();

        loadFirmware(firmwareName);

        UpgradeSendBytesTask sendTask = new UpgradeSendBytesTask(this);
        new Thread(sendTask).start();
    }

    /**
     * Sends one frame packet for the handler. The header is id, 0xE3, frame index and a two-byte
     * length, low byte first; 1056 becomes 20 04.
     */
    static class FrameSender implements CalibrationListener, Runnable {
        int frameId;
        int frameIndex;
        int frameLength;

        FrameSender(int id, int index, int len) {
            this.frameId = id;
            this.frameIndex = index;
            this.frameLength = len;
        }

        @Override
        public void run() {
            try {
                // A positive length copies that many bytes from the static frameData as it stands
                // when this thread runs.
                if (this.frameLength > 0) {
                    byte[] data = new byte[this.frameLength + 5];
                    data[0] = (byte) this.frameId;
                    data[1] = (byte) 0xE3;
                    data[2] = (byte) this.frameIndex;
                    data[3] = (byte) (this.frameLength & 0xFF);
                    data[4] = (byte) (this.frameLength >> 8 & 0xFF);
                    System.arraycopy(frameData, 0, data, 5, this.frameLength);

                    CommandSender.send(data);
                } else {
                    byte[] data = new byte[]{(byte) this.frameId, (byte) 0xE3, (byte) this.frameIndex, 0, 0};
                    CommandSender.send(data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
