package app.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.bluetooth.AssetTransfer;
import app.bluetooth.BluetoothController;
import app.bluetooth.CommandCodes;
import app.bluetooth.DockController;

import com.torrodor.ui.R;

/**
 * The dock's firmware (ISP) update that Connect runs through PluginHost (config
 * Gw/deviceUpgradeClassName) once the dock has acknowledged the link: the dock controller's
 * parser takes the link, the dock is asked its version, and when the dock asks for an update
 * (event 230) the update is offered and run before Connect opens the camera screen.
 */
public class DeviceUpgrade implements Plugin, DockController.PacketListener, AssetTransfer.TransferCallback {
    private Activity activity;
    private DockController dock;
    private PluginHost.CompletionCallback callback;
    private ProgressDialog progressDialog;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    public void attach(Context context) {
        activity = (Activity) context;
    }

    /**
     * The link's state changed (Connect passes the GATT status): the session ends.
     */
    @Override
    public void setIndex(int index) {
        handler.post(finishTask);
    }

    /**
     * While a session runs the dock controller reads the link itself.
     */
    @Override
    public void sendData(byte[] data) {
    }

    @Override
    public void process(BluetoothController controller, PluginHost.CompletionCallback callback) {
        this.callback = callback;
        dock = new DockController(activity);
        dock.setDockPacketListener(this);
        controller.sendVersionQuery();
    }

    @Override
    public boolean isPacketHandled(byte[] data) {
        return false;
    }

    @Override
    public void onPacket(int event, byte[] data) {
        if (event == 260) {
            // The version is read; a dock that wants an update asks right after it.
            handler.postDelayed(finishTask, 1000);
        } else if (event == 230) {
            handler.removeCallbacks(finishTask);
            new AlertDialog.Builder(activity).setTitle(R.string.ispAlertTitle).setMessage(R.string.ispRestartMsg)
                    .setPositiveButton(R.string.ispUpdate, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dock.getDockConnection().writeCommand(CommandCodes.commandCode10);
                        }
                    }).setCancelable(false).show();
        } else if (event == 240) {
            dock.startDockIsp(this);
        }
    }

    @Override
    public void onStart(int totalSize) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(R.string.ispDockTitleBarDialog);
        progressDialog.setMessage(activity.getString(R.string.ispMsgBarDialog));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(totalSize);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void onProgress(int progress) {
        progressDialog.incrementProgressBy(progress);
    }

    @Override
    public void onCancel() {
        progressDialog.dismiss();
        Toast.makeText(activity, R.string.ispErrorMsg, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * The dock has taken the whole image and the closing command went out.
     */
    @Override
    public void onFinish() {
        progressDialog.dismiss();
        Toast.makeText(activity, R.string.ispUpdateSuccess, Toast.LENGTH_LONG).show();
        finish();
    }

    private void finish() {
        handler.removeCallbacks(finishTask);
        if (callback != null) {
            PluginHost.CompletionCallback done = callback;
            callback = null;
            done.onFinished();
        }
    }
}
