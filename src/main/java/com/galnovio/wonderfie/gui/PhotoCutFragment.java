/*
 * Screen with three ways to pick a photo for a background change (camera, gallery and network
 * pictures), above a sliding panel that holds a grid of past portrait files. onActivityCreated
 * wires the buttons, sizes the panel and loads the history, and a history-refresh broadcast
 * reloads the files. A long press puts the grid adapter into edit mode with a
 * HistoryActionCallback bar, where items are selected and deleted. handleBackPress first leaves
 * edit mode, then returns an anchored panel to COLLAPSED, and only after that lets back proceed.
 */
package com.galnovio.wonderfie.gui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.torrodor.hohemstudiox.R;
import com.torrodor.ui.PermissionUtils;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.gallery.PhotoGridAdapter;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.photo.PhotoMediaUtils;
import com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity;
import com.galnovio.wonderfie.source.star.StarListActivity;
import com.galnovio.wonderfie.touch.TouchFeedback;
import com.galnovio.wonderfie.view.BgImageView;
import com.galnovio.wonderfie.view.GraphGridView;
import com.galnovio.wonderfie.view.SlideView;

public class PhotoCutFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SlideView.SlideListener {

	private GraphGridView historyGrid;
    PhotoGridAdapter historyAdapter;
    private LinearLayout dragLayout;
    private SlideView slidePanel;
    private RelativeLayout mainLayout;

    /**
     * Swaps the back image in the title bar; a resource id of zero or below is ignored.
     */
    private void setTitleIcon(int resId) {
        if (resId > 0) {
            ((ImageView) getView().findViewById(R.id.title_iv_back)).setImageResource(resId);
        }
    }

    @Override
    protected void registerFilters(IntentFilter intentFilter) {
        addFilterAction("com.galnovio.wonderfie.action.history.refresh", intentFilter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each entry button gives its first child a pressed effect and casts that child to
        // ImageView, so the layout must put an ImageView first.
        LinearLayout btnCamera = (LinearLayout) getView().findViewById(R.id.btn_camera);
        btnCamera.setOnClickListener(this);
        TouchFeedback.bindTouchEffect(btnCamera, (ImageView)btnCamera.getChildAt(0));

        LinearLayout btnGallery = (LinearLayout) getView().findViewById(R.id.btn_gallery);
        btnGallery.setOnClickListener(this);
        TouchFeedback.bindTouchEffect(btnGallery, (ImageView) btnGallery.getChildAt(0));

        LinearLayout btnNetwork = (LinearLayout) getView().findViewById(R.id.btn_networkpic);
        btnNetwork.setOnClickListener(this);
        TouchFeedback.bindTouchEffect(btnNetwork, (ImageView) btnNetwork.getChildAt(0));

        // 设置背景图片
        ImageLoader imageLoader = new ImageLoader();
        Bitmap bitmap = imageLoader.getCachedBitmap(R.drawable.graph_chgbg_bg);
        BgImageView bgImageView = (BgImageView) getView().findViewById(R.id.biv_bg);
        bgImageView.setBitmap(bitmap);

        slidePanel = ((SlideView) getView().findViewById(R.id.sv_panel));
        slidePanel.setSlideListener(this);

        mainLayout = (RelativeLayout) getView().findViewById(R.id.rl_main);
        dragLayout = (LinearLayout) getView().findViewById(R.id.ll_drag);

        historyAdapter = new PhotoGridAdapter(getActivity());
        historyGrid = (GraphGridView) getView().findViewById(R.id.gv_history);
        historyGrid.setAdapter(historyAdapter);
        // Transparent selector, so tapping a cell shows no default highlight.
        historyGrid.setSelector(new ColorDrawable(0));
        historyGrid.setOnItemClickListener(this);
        historyGrid.setOnItemLongClickListener(this);
        // Long presses stay off until onCloseSelection or exitSelectionMode turns them on, so
        // onItemLongClick cannot fire right after setup.
        historyGrid.setLongClickable(false);
        historyGrid.setGridMode(2015041301);
        reloadHistory();

        // Sizes are in pixels and btnHeight is a quarter of the screen width. On a 1080 by 1920
        // screen where 16 and 45 come out as 48 and 135 px, btnHeight is 270, bottomBtnHeight 1785
        // and mainLayoutHeight 1833.
        int btnHeight = ScreenUtils.getScreenWidth(getActivity()) / 4;
        int actionBarHeight = JsonUtils.dpToPx(getActivity(), 16.0F);
        int bottomBtnHeight = PermissionUtils.getScreenHeight(getActivity()) - JsonUtils.dpToPx(getActivity(), 45.0F);
        int mainLayoutHeight = actionBarHeight + bottomBtnHeight;
        FrameLayout.LayoutParams dragLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mainLayoutHeight);
        dragLayout.setLayoutParams(dragLayoutParams);
        LinearLayout.LayoutParams gridLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bottomBtnHeight);
        historyGrid.setLayoutParams(gridLayoutParams);
        historyGrid.setPadding(0, 0, 0, 0);

        slidePanel.setTopView(mainLayout);
        slidePanel.setBottomView(dragLayout);
        // With those numbers the collapsed offset becomes 318 and the anchored offset 1833.
        slidePanel.setCollapsedOffset(btnHeight + actionBarHeight + 0);
        slidePanel.setAnchoredOffset(mainLayoutHeight);

        // With no history the panel starts hidden; the refresh broadcast shows it again once files
        // exist.
        if (historyAdapter == null || historyAdapter.getCount() == 0) {
            slidePanel.setState(SlideView.SlideState.HIDDEN);
        }

        getView().findViewById(R.id.title_iv_back).setOnClickListener(this);

        String titleText = getString(R.string.wf_graph_portriat);
        ((TextView) getView().findViewById(R.id.title_tv_title)).setText(titleText);
    }

    @Override
    public void onClick(View view) {
        // The tapped view ignores clicks while its launch code runs and accepts them again after
        // the switch.
        view.setClickable(false);

        switch (view.getId()) {
            case R.id.title_iv_back:
                getActivity().onBackPressed();
                break;
            case R.id.btn_camera:
                showToastRes(R.string.ga_graph_portrit_camera);
                // The camera only gets the background-change purpose. The gallery launch also
                // passes GrabCutActivity under TargetActivity and turns off the picker's history.
                Bundle bundle = new Bundle();
                bundle.putString("UseFor", "ChangeBackground");
                ActivityLaunch cameraLaunch = new ActivityLaunch();
                cameraLaunch.setExtras(bundle);
                startActivityByClass(cameraLaunch, CameraActivity.class);
                break;
            case R.id.btn_gallery:
                showToastRes(R.string.ga_graph_portrit_gallery);
                bundle = new Bundle();
                bundle.putString("TargetActivity", "com.galnovio.wonderfie.gui.GrabCutActivity");
                bundle.putString("UseFor", "ChangeBackground");
                bundle.putBoolean("camera", true);
                bundle.putBoolean("ShowHistory", false);
                ActivityLaunch photoLaunch = new ActivityLaunch();
                photoLaunch.setExtras(bundle);
                startActivityByName(photoLaunch, "com.galnovio.wonderfie.photo.gui.PhotoSelectActivity");
                break;
            case R.id.btn_networkpic:
                startActivityByClass(null, StarListActivity.class);
                break;
        }

        view.setClickable(true);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // In edit mode a tap toggles that item's selection and refreshes the count in the edit
        // bar. Otherwise it opens the file in PhotoPreviewActivity, flagged as a history pick.
        if (historyAdapter.isEditMode()) {
            historyAdapter.toggleSelection(i);
            updateSelectedCount();
        } else {
            showToastRes(R.string.ga_graph_portrit_history);
            Bundle bundle = new Bundle();
            bundle.putString("filepath", historyAdapter.getPath2(i));
            bundle.putBoolean("ChooseUse", true);
            bundle.putBoolean("history", true);
            bundle.putString("Title", getString(R.string.wf_graph_portriat));
            ActivityLaunch launch = new ActivityLaunch();
            launch.setExtras(bundle);
            startActivityByClass(launch, PhotoPreviewActivity.class);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The first long press clears any old selection, selects the pressed item, switches the
        // adapter mode and installs the edit bar. Returning true consumes the press; once in edit
        // mode, long presses are not consumed.
        if (!historyAdapter.isEditMode()) {
            historyAdapter.clearSelection();
            historyAdapter.addSelection(i);
            historyAdapter.setMode(2015012201);
            enterEditMode(new HistoryActionCallback(this));
            updateSelectedCount();
            return true;
        }
        return false;
    }

    @Override
    protected void onBroadcastReceived(Context context, Intent intent) {
        String action = intent.getAction();
        // Only the history-refresh action is handled. An empty list hides the panel, and any files
        // show it in its collapsed state.
        if ("com.galnovio.wonderfie.action.history.refresh".equals(action)) {
            reloadHistory();

            if (historyAdapter.getCount() == 0) {
                collapsePanel();
            } else {
                expandPanel();
            }
        }
    }

    /**
     * Lists the portrait directory newest first and pushes that list into the grid adapter.
     */
    final void reloadHistory() {
        historyAdapter.setFiles(PhotoMediaUtils.listFilesNewestFirst(FileStorage.portraitDir()));
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * Static so the edit bar can call it. Nothing is shown when no item is selected, and only the
     * OK button acts, through CropClickListener.
     */
    static void confirmDelete(PhotoCutFragment fragment) {
        if (fragment.historyAdapter.getSelectedCount() == 0) {
            return;
        }

        CommonDialog dialog = new CommonDialog(fragment.getActivity());
        dialog.setMessage(R.string.wf_basic_delete_confirm);
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.setPositiveButton(android.R.string.ok, new CropClickListener(fragment));
        dialog.show();
    }

    /**
     * expandPanel ends in the COLLAPSED state and collapsePanel in HIDDEN. Both re-enable sliding,
     * turn off long press, restore the grid mode and scroll to the top, undoing onCloseSelection.
     */
    private void expandPanel() {
        slidePanel.setSlideEnabled(true);
        historyGrid.setLongClickable(false);
        historyGrid.setGridMode(2015041301);
        historyGrid.smoothScrollToPositionFromTop(0, 0);
        slidePanel.setState(SlideView.SlideState.COLLAPSED);

        setTitleIcon(R.drawable.basic_ic_title_back);
    }

    final void collapsePanel() {
        slidePanel.setSlideEnabled(true);
        historyGrid.setLongClickable(false);
        historyGrid.setGridMode(2015041301);
        historyGrid.smoothScrollToPositionFromTop(0, 0);
        slidePanel.setState(SlideView.SlideState.HIDDEN);

        setTitleIcon(R.drawable.basic_ic_title_back);
    }

    final void updateSelectedCount() {
        // Writes the selected count into the edit bar title; when there is no edit bar, nothing
        // happens.
        EditActionBar bar = getEditActionBar();
        if (bar != null) {
            bar.setEditTitle(getString(R.string.wf_basic_selected, historyAdapter.getSelectedCount()));
        }
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    protected int getContentLayoutRes() {
        return R.layout.graph_photocut;
    }

    /**
     * Called when the edit bar is cancelled: long press comes back on and the adapter leaves the
     * mode set in onItemLongClick.
     */
    static void exitSelectionMode(PhotoCutFragment fragment) {
        fragment.historyGrid.setLongClickable(true);
        fragment.historyAdapter.setMode(2015012200);
    }

    /**
     * Returns false when the press is handled here (leaving edit mode, or pulling an anchored
     * panel back to COLLAPSED) and true when back should proceed.
     */
    public boolean handleBackPress() {
        if (historyAdapter.isEditMode()) {
            exitEditMode();
            return false;
        } else if (slidePanel.getState() == SlideView.SlideState.ANCHORED) {
            expandPanel();
            return false;
        }

        return true;
    }

    /**
     * Locks the panel in place, enables long press for selection, switches the grid mode and shows
     * a close icon instead of back. The view argument is not read.
     */
    public void onCloseSelection(View v) {
        slidePanel.setSlideEnabled(false);
        historyGrid.setLongClickable(true);
        historyGrid.setGridMode(2015041300);

        setTitleIcon(R.drawable.basic_ic_title_close);
    }

    @Override
    protected boolean hasTitleBar() {
        return true;
    }
}
