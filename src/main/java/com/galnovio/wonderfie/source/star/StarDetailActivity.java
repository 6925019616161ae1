/*
 * Shows the details of one star entry from a JSON string passed in the "stardetail" extra.
 * readArguments fills the title, keeps the original-image and PNG URLs, and starts loading the
 * large image into the view. The view link opens the original URL. The portrait menu action
 * downloads the PNG into the portrait folder, then opens the photo preview screen and refreshes
 * the media and history listeners. One ImageLoader does both the display and the download, and
 * onDestroy cancels its downloads. Every loader callback checks isFinishing before it touches the
 * UI.
 */
package com.galnovio.wonderfie.source.star;

import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.manager.ActivityStack;
import com.galnovio.wonderfie.photo.PhotoMediaUtils;
import com.galnovio.wonderfie.source.font.FontHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class StarDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created in readArguments, so it stays null until arguments are read; the menu handler and
     * onDestroy both check for null before using it.
     */
    private ImageLoader imageLoader;
    /**
     * Both URLs come from the detail JSON and default to "" when their keys are absent.
     */
    private String imageOriginUrl;
    private String pngUrl;

    @Override
    protected int getContentViewRes() {
        return R.layout.star_detail;
    }

    @Override
    protected String getPageName() {
        return getString(com.galnovio.wonderfiesource.R.string.ga_star_detail);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_view) {
            // The toast is shown before the browser is opened, so it appears over this screen.
            showToastResWith(com.galnovio.wonderfiesource.R.string.ga_star_view_orig, imageOriginUrl);
            FontHelper.openUrl(this, imageOriginUrl);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.star_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (imageLoader != null) {
            // Cancelling stops a pending display or portrait download from finishing after the
            // screen is gone.
            imageLoader.cancelDownload();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_portrait) {
            // This progress dialog is dismissed only inside the success or failure callback below.
            WFApp.getInstance().showBlockingProgress(this, "", "", true);
            // The file name is the MD5 hex of the PNG URL. The same URL always maps to the same
            // file, for example the portrait folder plus 32 hex characters plus ".png".
            final String portraitPath = FileStorage.portraitDir() + JsonUtils.md5Hex(pngUrl.getBytes()) + ".png";
            if (imageLoader != null) {
                imageLoader.downloadTo(pngUrl, portraitPath, new MessagePairCallback() {
                    @Override
                    public void handle(Message msg, Message err) {
                        // The download may finish after the user has left; returning here avoids
                        // touching a finishing activity.
                        if (isFinishing()) {
                            return;
                        }
                        WFApp.getInstance().dismissProgress();
                        Bundle args = new Bundle();
                        args.putString("filepath", portraitPath);
                        args.putBoolean("ChooseUse", true);
                        args.putBoolean("history", true);
                        ActivityLaunch launch = new ActivityLaunch();
                        launch.setExtras(args);
                        startActivityByName(launch, "com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity");
                        // Called after the preview is started, so the star list and the screens
                        // above it are closed while the preview stays on top.
                        ActivityStack.getInstance().finishThrough(StarListActivity.class.getName());
                        // Scanning the new file, notifying photo listeners and broadcasting the
                        // history refresh let other screens show the saved portrait.
                        JsonUtils.scanMedia(WFApp.getInstance(), new String[]{portraitPath}, true);
                        PhotoMediaUtils.notifyPhotoChanged();
                        WFApp.getInstance().broadcastAction("com.galnovio.wonderfie.action.history.refresh", null);
                        showToastResWith(com.galnovio.wonderfiesource.R.string.ga_star_portrait, pngUrl);
                    }
                }, new MessagePairCallback() {
                    @Override
                    public void handle(Message msg, Message err) {
                        if (isFinishing()) {
                            return;
                        }
                        WFApp.getInstance().dismissProgress();
                        Toast.makeText(getApplicationContext(), com.galnovio.wonderfiesource.R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // The item is consumed even when no loader exists.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void readArguments(Bundle sis) {
        // The extra holds the raw JSON text that StarJs.gotoDetail forwards from the web page.
        String detail = getIntent().getExtras().getString("stardetail");
        try {
            Log.logDebug(getClass(), detail);
            JSONObject starJson = new JSONObject(detail);
            String title = JsonUtils.getString(starJson, "star_name", "");
            getTitleView().setText(title);
            imageOriginUrl = JsonUtils.getString(starJson, "img-origin", "");
            View viewLink = findViewById(R.id.tv_view);
            viewLink.setOnClickListener(this);

            final ImageView imageView = (ImageView) findViewById(R.id.iv_image);
            String imageUrl = JsonUtils.getString(starJson, "img-l", "");
            String imageDir = FileStorage.starTempDir();
            // Downloaded images for this screen are kept in the star temp folder.
            imageLoader = new ImageLoader(imageDir);
            imageLoader.displayImageWithListeners(imageUrl, imageView, new MessagePairCallback() {
                @Override
                public void handle(Message msg, Message err) {
                    if (isFinishing()) {
                        return;
                    }
                    // The loading spinner is hidden on both success and failure, so it never stays
                    // visible after a result.
                    findViewById(R.id.pb_loading).setVisibility(View.GONE);
                }
            }, new MessagePairCallback() {
                @Override
                public void handle(Message msg, Message err) {
                    if (isFinishing()) {
                        return;
                    }
                    findViewById(R.id.pb_loading).setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), com.galnovio.wonderfiesource.R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
                }
            });
            pngUrl = JsonUtils.getString(starJson, "png", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
