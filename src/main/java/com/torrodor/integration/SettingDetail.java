/*
 * Shows the choices for one camera setting, picked by the "Type" extra, and stores the one the
 * user taps. onCreate sets the title, reads the stored value, builds the SettingItem rows and
 * chooses the ItemFilter for that type. The adapter is handed the stored value so it can mark it.
 * A tap on an enabled row goes to the filter, and the mark moves only when the filter returns
 * false. An unknown type returns before any adapter is attached, so the list stays empty and only
 * the done button works.
 */
package com.torrodor.integration;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Size;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.analytics.AppConfig;
import app.camera.overlay.SettingItem;
import app.ui.adapter.SettingItemAdapter;

import com.torrodor.camera.CameraParams;
import com.torrodor.camera.CameraView;
import com.torrodor.hohemstudiox.R;
import com.torrodor.lib.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The choices of one camera setting (extra "Type", see Setting.openSettingDetail) as a list with
 * the stored one checked. A pick goes to the type's ItemFilter, which stores it.
 */
public class SettingDetail extends Activity {
    /**
     * The camera the settings are for; isEnabled() is the front camera.
     */
    CameraParams cameraParams;

    /**
     * Stores a picked value. Returning true keeps the previous check mark.
     */
    interface ItemFilter {
        /**
         * Called from the list's click handler with the tapped item's id, and only for enabled
         * items.
         */
        boolean accept(int value);
    }

    /**
     * The resolution when the config shows resolutions and the camera has one, else the quality
     * name (-1 Highest, 0 High, 1 Medium, 2 Low).
     */
    private String qualityLabel(Size size, int value) {
        // A null size always falls back to the quality name, so a camera without a size still gets
        // a label.
        if (size != null && AppConfig.getInstance().isShowResolution()) {
            return size.getWidth() + "×" + size.getHeight();
        }
        int[] names = {R.string.setting_quality_highest, R.string.setting_quality_high, R.string.setting_quality_medium, R.string.setting_quality_low};
        // Adding 1 moves the values -1..2 onto indexes 0..3: for example, 1 (Medium) reads
        // names[2]. Any value outside -1..2 goes past the array.
        return getString(names[value + 1]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.allproj_setting_detail);
        cameraParams = getIntent().getParcelableExtra(CameraParams.class.getCanonicalName());
        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView titleTxt = (TextView) findViewById(R.id.titleTxt);
        List<SettingItem> items = new ArrayList<>();
        final ItemFilter filter;
        int selected;
        // A missing extra reads as -1, which falls through to the default branch.
        switch (getIntent().getIntExtra("Type", -1)) {
            case 0: {
                titleTxt.setText(R.string.setting_picture_quality);
                // The front camera keeps its own stored picture quality, apart from the back
                // camera's.
                selected = cameraParams.isEnabled() ? AppSettings.getPictureQualityFront(this) : AppSettings.getPictureQuality(this);
                List<Size> sizes = cameraParams.getMainSizes();
                for (int i = 0; i < sizes.size(); i++) {
                    // Values stop growing at 2. With five sizes the ids are 0, 1, 2, 2, 2, so
                    // every row from the third on shares the Low value, and also its label unless
                    // resolutions are shown.
                    items.add(new SettingItem(Math.min(i, 2), qualityLabel(sizes.get(i), Math.min(i, 2))));
                }
                filter = new SettingDetailCallback(this);
                break;
            }
            case 1: {
                // Encoder tiers (four, from Highest) unless the media recorder records; face
                // tracking records at its own size. A tier the camera lacks can't be picked.
                titleTxt.setText(R.string.setting_video_quality);
                // Which stored value is read depends on the same front-camera test as in picture
                // quality.
                selected = cameraParams.isEnabled() ? AppSettings.getVideoQualityFront(this) : AppSettings.getVideoQuality(this);
                // The first argument is true when the config offers no face-tracking choice for
                // video, or when the stored face-tracking flag is on.
                List<Size> sizes = cameraParams.getSizes(!AppConfig.getInstance().isVideoFaceTrackingChoice() || AppSettings.isVideoFaceTracking(this),
                        CameraView.isFaceTrackingEnabled(this));
                // Exactly four sizes start at -1, giving -1, 0, 1, 2 (Highest to Low). Any other
                // count starts at 0: three sizes give 0, 1, 2, and five give 0, 1, 2, 2, 2.
                int first = sizes.size() == 4 ? -1 : 0;
                for (int i = 0; i < sizes.size(); i++) {
                    int value = Math.min(first + i, 2);
                    // A null size makes the row disabled, and its label falls back to the quality
                    // name.
                    items.add(new SettingItem(value, qualityLabel(sizes.get(i), value), sizes.get(i) != null));
                }
                filter = new VideoQualitySelectListener(this);
                break;
            }
            case 2:
                titleTxt.setText(R.string.setting_exposure);
                selected = AppSettings.getExposureValue(this);
                // Five rows run from EV 2 down to EV -2. Positive values get no plus sign.
                for (int ev = 2; ev >= -2; ev--) {
                    items.add(new SettingItem(ev, "EV " + ev));
                }
                filter = new ExposureSelectListener(this);
                break;
            case 3:
                // Values are the delay in seconds, 0 meaning at once.
                titleTxt.setText(R.string.setting_remote_countdown);
                selected = AppSettings.getCountDownSecRemote(this);
                items.add(new SettingItem(0, getString(R.string.setting_immediately)));
                // The ids 1..5 are also passed as the format argument of the seconds string.
                for (int s = 1; s <= 5; s++) {
                    items.add(new SettingItem(s, getString(R.string.setting_seconds, s)));
                }
                filter = new RemoteSpeedSelectListener(this);
                break;
            case 6:
                titleTxt.setText(R.string.setting_face_countdown);
                selected = AppSettings.getCountDownSecFace(this);
                // These ids are the values compared with the stored face countdown.
                items.add(new SettingItem(2, getString(R.string.setting_fast)));
                items.add(new SettingItem(3, getString(R.string.setting_normal)));
                items.add(new SettingItem(5, getString(R.string.setting_slow)));
                filter = new SpeedSelectListener(this);
                break;
            case 7:
                titleTxt.setText(R.string.setting_face_mode);
                // The mark comes from the camera's face-tracking state, 1 when it is on, not from
                // a stored list value.
                selected = CameraView.isFaceTrackingEnabled(this) ? 1 : 0;
                items.add(new SettingItem(0, getString(R.string.setting_face_mode_hardware)));
                items.add(new SettingItem(1, getString(R.string.setting_face_mode_software)));
                filter = new FaceModeSelectListener(this);
                break;
            case 8:
                titleTxt.setText(R.string.setting_tracking_speed);
                selected = AppSettings.getTrackingSpeed(this);
                for (int speed = 0; speed <= 2; speed++) {
                    // The speeds 0..2 reuse the quality names, so they read as High, Medium and
                    // Low.
                    items.add(new SettingItem(speed, qualityLabel(null, speed)));
                }
                filter = new TrackingSpeedSelectListener(this);
                break;
            case 9:
                // Percent of the frame; stored as a ratio.
                titleTxt.setText(R.string.setting_frame_size);
                // A ratio of 0.3 becomes 30. Rounding absorbs float error such as 30.000002. A
                // stored ratio that is not a multiple of 0.1 matches none of the five rows.
                selected = Math.round(AppSettings.getFaceTrackingFrameSizeRatio(this) * 100);
                for (int percent = 10; percent <= 50; percent += 10) {
                    items.add(new SettingItem(percent, percent + "%"));
                }
                filter = new FrameSizeSelectListener(this);
                break;
            default:
                return;
        }

        final SettingItemAdapter adapter = new SettingItemAdapter(this, items);
        // The selected value is given before the adapter goes to the list, so the first draw
        // already shows the mark.
        adapter.setSelectedValue(selected);
        ListView listV = (ListView) findViewById(R.id.listV);
        listV.setAdapter(adapter);
        listV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SettingItem item = (SettingItem) parent.getAdapter().getItem(position);
                // Disabled items are ignored and leave the selection as it is.
                if (item.isEnabled() && !filter.accept(item.getId())) {
                    adapter.setSelectedValue(item.getId());
                    // A redraw is needed for the moved check mark to appear.
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setContentView(new View(this));
    }
}
