/*
 * Loading screen that gets storage permission before starting up. Once granted, either at launch,
 * after the refusal dialog, or when returning from app settings, startLoading writes settings and
 * starts the init and cache cleanup threads. A worker may then load the background image. Handler
 * messages step the screen: message 2 shows the bitmap and queues message 1 after 500 ms, and
 * message 1 opens the dock list and closes this screen.
 */
package com.galnovio.gwhome;

import android.Manifest;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.torrodor.hohemstudiox.R;
import com.torrodor.ui.PermissionUtils;
import com.galnovio.common.nativeloader.Callback;
import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfiedock.model.DockManager;
import app.analytics.AppConfig;

public class MainActivity extends BaseActivity implements Handler.Callback
{

    static final int REQUEST_STORAGE_PERMISSION = 1000;

    private Handler handler;
    /**
     * Used by the permission dialog's retry button: it starts loading if permission is already
     * held, or asks for it again.
     */
    static void checkStoragePermission(MainActivity activity) {
        if (PermissionUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            activity.startLoading();
        } else {
            PermissionUtils.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_STORAGE_PERMISSION);
        }
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what) {
            case 1:
                // Skipped when the activity is already finishing, so the dock list is not opened
                // twice.
                if (!isFinishing()) {
                    DockManager.getInstance().openDockList(this);
                    finish();
                }
                break;
            case 2:
                // The bitmap may be null when loading fails, and then only the advance to message
                // 1 happens.
                if (!isFinishing() && msg.obj != null && msg.obj instanceof Bitmap) {
                    ((ImageView)findViewById(R.id.iv_bg)).setImageBitmap((Bitmap)msg.obj);
                }
                handler.sendEmptyMessageDelayed(1, 500);
                break;
        }
        // Returning false tells the Handler the message was not fully consumed.
        return false;
    }

    @Override
    protected void onDestroy() {
        // Swaps in an empty view before teardown so the layout, along with the background bitmap
        // it shows, is dropped.
        setContentView(new View(this));
        super.onDestroy();
    }


    @Override
    protected String getPageName()
    {
        return null;
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == REQUEST_STORAGE_PERMISSION) {
			if (PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				startLoading();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// The dialog cannot be cancelled, so the user must pick settings or exit.
				builder.setTitle(R.string.wf_perm_storage_title).setMessage(R.string.wf_perm_storage_message).setPositiveButton(R.string.wf_setting, new PermissionDialogListener(this)).setNegativeButton(R.string.wf_basic_cancel, new ExitDialogListener(this)).setCancelable(false).show();

			}
		}
	}

    @Override
    protected int getContentViewRes()
    {
        return R.layout.loading;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Set by the dialog's settings path; the flag is cleared first so later resumes do not ask
        // again.
        if (waitingForSettings) {
            waitingForSettings = false;
            if (PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                startLoading();
            }
            else {
                PermissionUtils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_STORAGE_PERMISSION);
            }
        }
    }

    boolean waitingForSettings = false;


	@Override
	protected void readArguments(Bundle args) {
		// Asks for storage and fine location together; the callback starts loading once the helper
		// runs it.
		String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};

		PermissionUtils.requestPermissions(this, permissions, REQUEST_STORAGE_PERMISSION, new Callback() {
			@Override
			public void execute() {
				MainActivity.this.startLoading();
			}
		});
	}

	protected void startLoading()
    {
        AppConfig.getInstance().applyConfig(this);

        SharedPreferences.Editor editor = NetworkClient.getSettingsPrefs().edit();
        editor.putBoolean("graph_late_beauty", false);
        // commit writes the change synchronously before the worker threads start.
        editor.commit();

		Thread initTask = new Thread(new AppInitTask(this));
		initTask.start();

		Thread cacheCleanupTask = new Thread(new CacheCleanupTask());
		cacheCleanupTask.start();

		// Created before bgWorker starts, because that thread sends its message through this
		// handler.
		handler = new Handler(this);
        final int resId = PermissionUtils.getResourceId(this, "drawable", "home_loading_bg");
        // With a positive resource id the image is decoded off the main thread; otherwise the
        // screen moves straight to the dock list.
        if (resId > 0) {
            Thread bgWorker = new Thread(new Runnable() {
                @Override
                public void run() {
                    ImageLoader loader = new ImageLoader();
                    Bitmap bm = loader.getCachedBitmap(resId);
                    Message msg = Message.obtain();
                    msg.what = 2;
                    msg.obj = bm;
                    // Sends message 2 carrying the bitmap, which the handler receives in
                    // handleMessage, off this worker thread.
                    handler.sendMessage(msg);
                }
            });
            bgWorker.start();
        } else {
            handler.sendEmptyMessage(1);
        }

    }


}
