/*
 * Screen for one magazine template passed in the "magTemp" extra: it loads the template's details
 * through MagazineDataHandler, offers a download button and, once downloaded, opens image
 * selection. The static helpers take the activity explicitly and work on its package-visible
 * fields.
 */
package com.galnovio.wonderfie.source.mag;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.download.TemplateDownloadButton;
import com.galnovio.wonderfie.storage.DownloadDao;
import com.galnovio.wonderfie.dialog.AppDownloadDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.loader.LoadOptions;

import java.util.List;

public class MagazineTemplateDetailActivity extends BaseActivity {

    Button downloadButton;
    TextView noDataText;
    GridView gridView;
    Magazine magazine;
    MagDetail detailInfo;
    List<MagDetailItem> detailItems;

    @Override
    protected String getPageName() {
        return getString(R.string.ga_template_magazine_detail);
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.template_magazine_detail;
    }

    /**
     * The intent must carry extras with a "magTemp" Magazine; an optional "title" extra overrides
     * the magazine name in the title.
     */
    @Override
    protected void readArguments(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        magazine = extras.getParcelable("magTemp");
        if (!extras.containsKey("title")) {
            setTitle3(magazine.getName());
        } else {
            setTitle3(extras.getString("title"));
        }

        downloadButton = (Button) findViewById(R.id.btn_dl);
        gridView = (GridView) findViewById(R.id.gv_temp);

        noDataText = (TextView) findViewById(R.id.tv_nodata);
        noDataText.setTextColor(0xffffffff);

        LoadOptions option = new LoadOptions(magazine);
        option.setForceRefresh(true);
        new MagazineDataHandler(this).load(2015052201, option, new MagazineDetailLoadCallback(this));
    }

    /**
     * Switches the button to the downloaded background and the "use" label.
     */
    static void applyDownloadedState(MagazineTemplateDetailActivity activity) {
        activity.downloadButton.setBackgroundResource(R.drawable.template_dl_bg);
        activity.downloadButton.setText(R.string.wf_source_magazine_use);
    }

    /**
     * When NetworkClient.isPaiDuoLaLoginDisabled() is true, an AppDownloadDialog is shown instead,
     * and nothing happens until detailInfo has been set. Otherwise a TemplateDownloadButton ties
     * the button and progress bar to the magazine's download state.
     */
    static void downloadTemplate(MagazineTemplateDetailActivity activity) {
        if (NetworkClient.isPaiDuoLaLoginDisabled()) {
            new AppDownloadDialog(activity).show();
            return;
        }

        if (activity.detailInfo == null) {
            return;
        }

        // 模板下載狀態
        final ProgressBar pb_download = (ProgressBar) activity.findViewById(R.id.pb_download);
        TemplateDownloadButton tdb = new TemplateDownloadButton(new DownloadDao(), activity.downloadButton, pb_download);
        tdb.setUsedText(activity.getString(R.string.wf_source_magazine_use));
        // The first two backgrounds use the not-downloaded drawable and the third the downloaded
        // one.
        tdb.setBackgrounds(
                R.drawable.template_undl_bg, R.drawable.template_undl_bg, R.drawable.template_dl_bg);

        tdb.bind(activity.magazine, new MagazineDetailSaveCallback(activity));
    }

    /**
     * Copies the original intent's extras, or starts a new bundle when there were none, and adds
     * the magazine before launching the image selector by class name.
     */
    static void openImageSelect(MagazineTemplateDetailActivity activity) {
        Bundle extras = activity.getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putParcelable("magTemp", activity.magazine);

        ActivityLaunch launch = new ActivityLaunch();
        launch.setExtras(extras);
        activity.startActivityByName(launch, "com.galnovio.wonderfie.book.gui.FreeCombMagSelectImageActivity");
    }
}
