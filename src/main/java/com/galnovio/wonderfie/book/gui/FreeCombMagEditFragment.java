/*
 * Drives editing of a sequence of magazine template pages. A child MakerFragment renders and edits
 * the current page, a horizontal strip offers templates, and previous and next buttons walk
 * through the details list. Arguments come either from a reader launch, carrying "temp_seq" and
 * one "fillInPic", or as a full bundle of details, index, fill-in pictures and image lists
 * unpacked by restoreState. Navigation and confirmation both go through saveThen. When the maker
 * has changes, saveThen captures the canvas on a worker thread and passes it with the editor data
 * to MagBookHandler before the follow-up step runs. Package-level static helpers take the fragment
 * as a parameter so that code without an instance can drive it.
 */
package com.galnovio.wonderfie.book.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.handler.MagBookHandler;
import com.galnovio.wonderfie.book.object.FillInPicture;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.gui.MenuEntry;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.source.mag.MagDetailDao;
import com.galnovio.wonderfie.source.mag.MagDetailItem;
import com.galnovio.wonderfie.source.mag.MagazineDataHandler;
import com.galnovio.wonderfie.adapter2.TemplateListAdapter;
import com.galnovio.wonderfie.view.MyImageView;
import com.galnovio.wonderfie.view.horizontallist.HListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FreeCombMagEditFragment extends BaseFragment
        implements View.OnClickListener {
    /**
     * The page being edited. In reader mode it is loaded by temp_seq through MagDetailDao;
     * otherwise it is details.get(index).
     */
    protected MagDetailItem currentDetail = null;
    /**
     * Set before each save started by next, previous or continueNext, and cleared only through
     * resetNavigating.
     */
    boolean navigating = false;
    ArrayList<MagDetailItem> details;
    ArrayList<FillInPicture> fillInPictures;
    /**
     * Template list from the "magDetailList" argument; it feeds the strip adapter and the loader,
     * and syncTempSelection casts its elements to MagDetailItem.
     */
    List<Object> tempItems;
    int index;
    List<String> images;

    private MyImageView closeTempButton;
    LinearLayout tempLayout;
    HListView tempListView;
    TemplateListAdapter tempAdapter;
    ArrayList<String> oldImages;
    boolean fromReader;
    /**
     * Height of the template panel, measured the first time it is hidden. A value of 0 means it
     * has never been hidden, so showTempPanel skips the slide-in animation.
     */
    private int tempSlideOffset = 0;
    private int titleIconRes = R.drawable.freemgz_ic_list;
    /**
     * Denominator of the title counter; it stays 0 until a non-null details list is known.
     */
    private int detailCount = 0;
    private MessagePairCallback onFinished;
    protected MakerFragment maker;

    /**
     * For example, index 2 with 5 details shows the edit string followed by "(3/5)".
     */
    private void updateTitle(int index) {
        getTitleView().setText(getString(R.string.wf_basic_edit) + "(" +
                (index + 1) + "/" + detailCount + ")");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        if (args!=null) {
            FillInPicture fillInPic;
            // The assignment inside the condition both stores fromReader and chooses the branch.
            if ((fromReader = getArguments().getBoolean("fromReader")) == true) {
                int temp_seq = getArguments().getInt("temp_seq");
                fillInPic = getArguments().getParcelable("fillInPic");
                Log.logDebug(FreeCombMagEditFragment.class, "" + temp_seq);
                // In reader mode, details is never filled, so hasNextDetail is false and the
                // navigation buttons stay hidden.
                currentDetail = MagDetailDao.loadMagDetailItem(temp_seq);
            } else {
                fillInPic = restoreState(getArguments());
            }
            tempItems = (List<Object>) getArguments().get("magDetailList");

            // The maker is created only on a fresh start and found by the tag "preview" after
            // recreation. Its save directory and callbacks are set on every pass because they are
            // held in fields, not arguments.
            if (null == savedInstanceState) {
                maker = new MakerFragment();
                Bundle makerBundle = new Bundle();
                makerBundle.putParcelable("fillInPic", fillInPic);
                makerBundle.putParcelable("template", currentDetail);
                maker.setArguments(makerBundle);
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.rl_fragment, maker, "preview")
                        .commit();
            } else {
                maker = (MakerFragment) getChildFragmentManager()
                        .findFragmentByTag("preview");
            }
            maker.setSaveDir(FileStorage.magTempDir());
            maker.setCallbacks(new FreeCombMagEditShowAreaCallback(this),
                    new FreeCombMagEditAreaHideCallback(this));

            View previousView = getView().findViewById(R.id.iv_previous);
            View nextView = getView().findViewById(R.id.iv_next);
            if (fromReader) {
                previousView.setVisibility(View.GONE);
                nextView.setVisibility(View.GONE);
            } else {
                previousView.setOnClickListener(this);
                nextView.setOnClickListener(this);

                if (details != null) {
                    detailCount = details.size();
                }
                updateTitle(index);
                updateNavButtons();
            }
        }
        // Runs even when there are no arguments, so the template panel is always opened on
        // creation.
        showTempPanel();
        getView().findViewById(R.id.btn_closetemp)
                .setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null!=maker) {
            maker.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_closetemp) {
            // Toggles the panel: a hidden panel slides back in, and a visible one slides down by
            // its own height, with FadeOutAnimationListener attached to the animation.
            if (tempLayout.getVisibility() == View.GONE) {
                showTempPanel();
            } else if (null != tempLayout &&
                    tempLayout.getVisibility() == View.VISIBLE) {
                if (tempSlideOffset == 0) {
                    // Measured once. For example, a 240 px panel moves from 0 to 240 px over 350
                    // ms, and later slide-ins start from 240 px.
                    tempSlideOffset = tempLayout.getHeight();
                }
                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, tempSlideOffset);
                anim.setDuration(350);
                anim.setAnimationListener(new FadeOutAnimationListener(this));
                getView().findViewById(R.id.ll_temp).startAnimation(anim);
            }
        } else if (id == R.id.iv_next) {
            showToastRes(R.string.ga_freecombmag_next);
            // Marked before the save starts so isNavigating reports true while saving is in
            // progress.
            navigating = true;
            saveThen(new FreeCombMagEditIncrementCallback(this));
        } else if (id == R.id.iv_previous) {
            showToastRes(R.string.ga_freecombmag_previous);
            navigating = true;
            saveThen(new FreeCombMagEditDecrementCallback(this));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        maker = null;
    }

    @Override
    protected void onInitData() {
        addTitleButton(new MenuEntry(1, "", R.drawable.basic_ic_tool_ok));
    }

    /**
     * Does nothing until the maker has loaded. With no changes, reader mode closes the activity
     * and any other mode runs afterSave at once. With changes, it shows a blocking progress dialog
     * and captures the canvas off the UI thread.
     */
    private void saveThen(final MessagePairCallback afterSave) {
        if (!maker.isLoaded()) return;
        if (!maker.hasChanges()) {
            if (fromReader) {
                getActivity().finish();
            } else {
                afterSave.handle(null, null);
            }
            return;
        } else {
            maker.clearAll();
            WFApp.getInstance().showBlockingProgress(getActivity(), "", "", false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the worker thread; an empty or null capture leads to
                    // SaveFailedDialogTask on the UI thread instead of an export.
                    String resultViewshot = maker.captureCanvas();
                    if (TextUtils.isEmpty(resultViewshot)) {
                        getActivity().runOnUiThread(new SaveFailedDialogTask(FreeCombMagEditFragment.this));
                    } else {
                        exportWithViewshot(FreeCombMagEditFragment.this, resultViewshot, afterSave);
                    }
                }
            }).start();
        }
    }

    /**
     * Highlights and scrolls to the first template whose page number equals the current page, or
     * -1 if there is none. For example, current page 7 with templates for pages 3, 7, 9 gives 1.
     * This only happens while the panel is visible.
     */
    protected void syncTempSelection() {
        if (null != tempLayout && tempLayout.getVisibility() == View.VISIBLE) {
            int index = -1;
            if (null != tempItems && tempItems.size() != 0) {
                MagDetailItem item;
                for (int i = 0, size = tempItems.size();
                     i < size; i++) {
                    item = (MagDetailItem) tempItems.get(i);
                    if (currentDetail.getPageNumber() == item.getPageNumber()) {
                        index = i;
                        break;
                    }
                }
            }
            tempAdapter.setSelectedPosition(index);
            tempAdapter.notifyDataSetChanged();
            tempListView.setSelection(index);
        }
    }

    /**
     * View and adapter lookups happen only on the first call, but every call starts a new
     * MagazineDataHandler load with the template list and the current page, and its result goes to
     * IntResultCallback.
     */
    private void showTempPanel() {
        if (null == tempLayout) {
            tempLayout = (LinearLayout) getView()
                    .findViewById(R.id.ll_changetemp);
            closeTempButton = (MyImageView) getView()
                    .findViewById(R.id.btn_closetemp);
            closeTempButton.setOnClickListener(this);
        }
        tempLayout.setVisibility(View.VISIBLE);

        // Slides in from the stored offset only when the panel was hidden earlier.
        if (0 != tempSlideOffset)  {
            TranslateAnimation anim =
                    new TranslateAnimation(0, 0, tempSlideOffset, 0);
            anim.setDuration(350);
            getView().findViewById(R.id.ll_temp).startAnimation(anim);
        }
        if (null == tempListView) {
            tempListView = (HListView) getView()
                    .findViewById(R.id.gv_temp);
            tempListView.setSelector(R.color.transparent);
            tempListView.setOnItemClickListener(new FreeCombMagTemplateSelectListener(this));
        }
        if (null == tempAdapter) {
            tempAdapter = new TemplateListAdapter(getActivity(), tempItems,
                    new ImageLoader(FileStorage.magTempDir(), true),
                    new ItemIdProvider(this));
        }
        tempListView.setAdapter(tempAdapter);
        HashMap<String, Object> params = new HashMap<>();
        params.put("magTempList", tempItems);
        params.put("magDetail", currentDetail);
        LoadOptions options = new LoadOptions(params);
        (new MagazineDataHandler(getActivity())).load(
                2015031201,
                options,
                new IntResultCallback(this));
    }

    @Override
    protected View.OnClickListener getTitleClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title behaves like the back key.
                getActivity().onBackPressed();
            }
        };
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_basic_edit);
    }

    @Override
    protected boolean hasTitleBar() {
        return true;
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    protected int getContentLayoutRes() {
        return R.layout.freecombmag_edit;
    }

    @Override
    protected void onActivityResultCode(final int resultCode) {
        // Confirmation saves first, then resets the maker's picture state. If onFinished is set,
        // it runs; otherwise the flow moves on to the next detail if one exists, or returns
        // buildResultBundle with RESULT_OK and finishes.
        saveThen(new MessagePairCallback() {
            @Override
            public void handle(Message msg, Message msg2) {
                if (null!=maker) {
                    maker.resetPicState();
                }
                if (null!=onFinished) {
                    onFinished.handle(null, null);
                } else if (hasNextDetail()) {
                    continueNext(FreeCombMagEditFragment.this);
                } else {
                    Intent i = new Intent();
                    i.putExtras(FreeCombMagEditFragment.this.buildResultBundle());
                    FreeCombMagEditFragment.this.getActivity().setResult(Activity.RESULT_OK, i);
                    FreeCombMagEditFragment.this.getActivity().finish();
                }
            }
        });
    }

    /**
     * The details list is written under "tempList", while restoreState reads it from "details";
     * "index", "images" and "fillInList" use the same keys on both sides.
     */
    public Bundle buildResultBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        bundle.putStringArrayList("images", (ArrayList) images);
        bundle.putParcelableArrayList("fillInList", fillInPictures);
        bundle.putParcelableArrayList("tempList", details);
        return bundle;
    }

    /**
     * Requires "details" to be present with "index" inside its range, since currentDetail is taken
     * from it. The fill-in list is optional and yields a null picture when absent.
     */
    private FillInPicture restoreState(Bundle bundle) {
        details = bundle.getParcelableArrayList("details");
        index = bundle.getInt("index");
        currentDetail = details.get(index);
        fillInPictures = bundle.getParcelableArrayList("fillInList");
        FillInPicture fillInPic = (fillInPictures == null ? null :
                fillInPictures.get(index));
        images = bundle.getStringArrayList("images");
        oldImages = bundle.getStringArrayList("oldImages");
        return fillInPic; // NOTE: fillInPic maybe null
    }

    /**
     * The turn direction compares the old and new index. For example, going from 3 to 2 gives 1,
     * and going from 2 to 3, or staying at 2, gives 2.
     */
    public void onDetailRestored(Bundle bundle) {
        int lastIndex = index;
        FillInPicture fillInPic = restoreState(bundle);

        if (null != maker) {
            // 1: moved back to an earlier page, 2: otherwise
            int turnAction = lastIndex > index ? 1 : 2;
            maker.loadTemplate(currentDetail, fillInPic, turnAction);
        }
        if (details != null) {
            detailCount = details.size();
        }
        updateTitle(index);
        updateNavButtons();
        syncTempSelection();
    }

    /**
     * Unlike syncTempSelection, this does not check whether the panel is visible, so tempAdapter
     * and tempListView must already exist.
     */
    static void refreshTempList(FreeCombMagEditFragment fragment,
                                int position) {
        fragment.tempAdapter.setSelectedPosition(position);
        fragment.tempAdapter.notifyDataSetChanged();
        fragment.tempListView.setSelection(position);
    }

    /**
     * The page and picture come from detailIndex, but the title and buttons use fragment.index, so
     * both must hold the same value for the counter to match the page shown.
     */
    static void applyDetail(FreeCombMagEditFragment fragment,
                            int detailIndex, int action) {
        fragment.currentDetail = fragment.details.get(detailIndex);
        FillInPicture fillInPic = null;
        if (fragment.fillInPictures != null) {
            fillInPic = fragment.fillInPictures.get(detailIndex);
        }
        fragment.maker.loadTemplate(fragment.currentDetail, fillInPic, action);
        fragment.updateTitle(fragment.index);
        fragment.updateNavButtons();
        fragment.syncTempSelection();
    }

    /**
     * Moves the loader result back onto the UI thread, where FreeCombMagEditSaveTask handles it
     * together with afterSave.
     */
    static void postResultOnUi(FreeCombMagEditFragment fragment,
                               LoadResult result,
                               MessagePairCallback afterSave) {
        fragment.getActivity().runOnUiThread(
                new FreeCombMagEditSaveTask(fragment, result, afterSave));
    }

    /**
     * Same as tapping next, but without the toast; used by the confirm flow when more details
     * remain.
     */
    static void continueNext (FreeCombMagEditFragment fragment) {
        fragment.navigating = true;
        fragment.saveThen(new FreeCombMagEditIncrementCallback(fragment));
    }

    /**
     * Called from the worker thread in saveThen. The capture string and the fromReader flag are
     * added to the maker's editor data, and in reader mode the host activity's extras are included
     * as well. The loader's own spinner is turned off because saveThen already shows a blocking
     * progress dialog.
     */
    static void exportWithViewshot(FreeCombMagEditFragment fragment,
            String resultViewshot, MessagePairCallback afterSave) {
        Map<String, Object> params = fragment.maker.getEditorData();
        params.put("viewshot", resultViewshot);
        params.put("fromReader", fragment.fromReader);
        if (fragment.fromReader) {
            params.put("bundle", fragment.getActivity().getIntent().getExtras());
        }
        LoadOptions loadOptions = new LoadOptions(params);
        loadOptions.setForceRefresh(false);
        loadOptions.setShowLoading(false);
        (new MagBookHandler(fragment.getActivity())).load(20141193, loadOptions,
                new FreeCombMagEditResultCallback(fragment, afterSave));
    }

    private boolean hasNextDetail() {
        // For example, with 4 details, index 2 gives 4 > 3, which is true, and index 3 gives
        // false.
        return details != null && details.size() > index + 1;
    }

    public boolean isNavigating() {
        return navigating;
    }

    private void updateNavButtons() {
        View previousView = getView().findViewById(R.id.iv_previous);
        View nextView = getView().findViewById(R.id.iv_next);

        if (!hasNextDetail()) {
            nextView.setVisibility(View.GONE);
        } else {
            nextView.setVisibility(View.VISIBLE);
        }

        // Previous is shown only when a details list exists and the current index is above 0.
        boolean hasPrevious = (details != null && index > 0);
        if (!hasPrevious) {
            previousView.setVisibility(View.GONE);
        } else {
            previousView.setVisibility(View.VISIBLE);
        }
    }

    public void resetNavigating() {
        this.navigating = false;
    }

    @Override
    protected int getBackIconRes() {
        return titleIconRes;
    }

    /**
     * Read by getBackIconRes; the host activity sets it to the close icon, replacing the default
     * list icon.
     */
    public void setTitleIconRes(int iconRes) {
        titleIconRes = iconRes;
    }

    /**
     * When set, this callback replaces the move to the next detail or the return of results after
     * confirmation.
     */
    public void setOnFinished(MessagePairCallback onFinished) {
        this.onFinished = onFinished;
    }
}
