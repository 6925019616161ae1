/*
 * Lets the user pick photos from a PhotoSelectFragment, shows each pick as a 65dp square thumbnail
 * in a horizontal strip, and passes the chosen paths on to FreeCombMagMainActivity. Picks arrive
 * through photoSelectListener into addImage, which keeps selectedCount, selectedPaths and the
 * strip's child views in step; tapping a thumbnail undoes all three together. readArguments has to
 * run before any pick, because it creates selectedPaths and looks up the views that addImage and
 * updateSelectedCount write to. openNext is the static exit point: it needs at least two picks,
 * forwards the incoming extras plus the paths, and then asks ActivityStack to finish through a
 * named activity.
 */
package com.galnovio.wonderfie.book.gui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.photo.gui.PhotoSelectFragment;
import com.galnovio.wonderfie.source.mag.MagazineTemplateActivity;
import com.galnovio.wonderfie.manager.ActivityStack;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class FreeCombMagSelectImageActivity extends BaseActivity {
    private PhotoSelectFragment photoFragment;
    LinearLayout selectionContainer;
    List<String> selectedPaths;
    /**
     * Moves by exactly one per add or remove, so it matches selectedPaths.size() and the number of
     * thumbnails.
     */
    int selectedCount=0;
    private int maxCount = 50;
    private TextView selectedCountView;
    private Button nextButton;
    private HorizontalScrollView selectionScroll;
    /**
     * Used only to defer the strip scroll until after the new thumbnail has been laid out.
     */
    private Handler handler = new Handler();

    /**
     * The tapped view is ignored; only the bitmap and the path go on to addImage.
     */
    private PhotoSelectFragment.OnImageSelectedListener photoSelectListener = new PhotoSelectFragment.OnImageSelectedListener() {
        @Override
        public void onImageSelected(View v, Bitmap bitmap, String path) {
            addImage(bitmap, path);
        }
    };

    private void addImage(final Bitmap bitmap, final String path) {
        // Because the count only steps by one, equality is the stop point: with 50 picks, a 51st
        // shows the limit toast and changes nothing.
        if (selectedCount==maxCount) {
            Toast.makeText(this, getString(com.galnovio.wonderfiebook.R.string.wf_book_make_pick_max, maxCount), Toast.LENGTH_SHORT).show();
            return;
        }

        selectedCount++;
        updateSelectedCount();
        selectedPaths.add(path);
        // Inflated with no parent, so the thumbnail's size comes only from the width and height
        // passed to addView below.
        final View preview = LayoutInflater.from(FreeCombMagSelectImageActivity.this).inflate(R.layout.selectimage_preview_item, null);
        preview.setTag(path);

        // 65dp converted to pixels gives one value that serves as both width and height.
        int itemHeight = JsonUtils.dpToPx(this, 65f);
        selectionContainer.addView(preview, itemHeight, itemHeight);

        // Posted so the container's width already includes the new child; scrolling to that width
        // is clamped by HorizontalScrollView, so the strip ends at its right edge.
        handler.post(new Runnable() {
            @Override
            public void run() {
                selectionScroll.scrollTo(0+selectionContainer.getWidth(), 0);
            }
        });

        final ImageView iv = (ImageView)preview.findViewById(R.id.iv_preview);
        iv.setImageBitmap(bitmap);

        ImageView deleteBtn = (ImageView)preview.findViewById(R.id.iv_delete);
        deleteBtn.setVisibility(View.VISIBLE);
        // The whole thumbnail is the tap target; the delete icon is only made visible.
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedCount--;
                updateSelectedCount();
                selectionContainer.removeView(preview);
                // The same path can be picked twice, and remove drops only the first equal entry,
                // so one copy stays for each remaining thumbnail.
                selectedPaths.remove(path);
            }
        });
    }

    static void openNext(FreeCombMagSelectImageActivity activity) {
        // With 0 or 1 picks the user gets a toast and stays on this screen.
        if (activity.selectedCount<2) {
            Toast.makeText(activity, com.galnovio.wonderfiebook.R.string.wf_book_make_atleast, Toast.LENGTH_SHORT).show();
            return;
        }

        // The caller's extras, such as actForClose, travel on to the next screen; an empty bundle
        // is used when the intent has none.
        Bundle extras = activity.getIntent().getExtras();
        if (extras==null) {
            extras = new Bundle();
        }
        // The cast holds because readArguments always creates selectedPaths as an ArrayList.
        extras.putStringArrayList("selectedPaths", (ArrayList<String>)activity.selectedPaths);
        ActivityLaunch launch = new ActivityLaunch();
        launch.setExtras(extras);
        activity.startActivityByClass(launch, FreeCombMagMainActivity.class);
        // ActivityStack receives either the class name passed as actForClose or
        // MagazineTemplateActivity's name.
        if(extras.containsKey("actForClose")) {
            ActivityStack.getInstance().finishThrough(extras.getString("actForClose"));
        } else {
            ActivityStack.getInstance().finishThrough(MagazineTemplateActivity.class.getName());
        }
    }

    final void updateSelectedCount() {
        selectedCountView.setText(getString(com.galnovio.wonderfiebook.R.string.wf_basic_selected, selectedCount));
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.freecombmag_select_image;
    }

    @Override
    protected String getPageName() {
        return getString(com.galnovio.wonderfiebook.R.string.ga_photo_select);
    }

    @Override
    public void onBackPressed() {
        // While the fragment is in edit mode, back only leaves that mode.
        if (photoFragment!=null&&photoFragment.isEditing()) {
            photoFragment.exitEditMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // References are dropped only when the activity is really finishing, not when it is
        // destroyed for recreation.
        if (this.isFinishing()) {
            photoFragment = null;
            nextButton = null;
            selectionScroll = null;
            selectionContainer = null;
            selectedPaths = null;
            handler = null;
            photoSelectListener = null;
        }
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        FragmentTransaction transaction;
        // After recreation the fragment manager has already restored the fragment under this tag,
        // so it is looked up rather than built again.
        if (savedInstanceState==null) {
            photoFragment = new PhotoSelectFragment();
            photoFragment.setHasVideo(false);
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.ll_images, photoFragment, "freecombmagselectimage");
            transaction.commit();
        } else {
            photoFragment = (PhotoSelectFragment)getSupportFragmentManager().findFragmentByTag("freecombmagselectimage");
        }
        Bundle extras = getIntent().getExtras();
        String defPath = "";
        if (extras!=null) {
            defPath = extras.getString("defPath");
        }

        LinearLayout llSeleted = (LinearLayout)findViewById(R.id.ll_selection);
        // The selection starts empty on every call, including after recreation, so earlier picks
        // are not kept.
        selectedPaths = new ArrayList<String>();
        selectedCountView = (TextView) findViewById(R.id.tv_num);
        nextButton = (Button)findViewById(R.id.btn_next);
        selectionScroll = (HorizontalScrollView)findViewById(R.id.hs_selection);
        selectionContainer = (LinearLayout)findViewById(R.id.ll_scontent);

        updateSelectedCount();
        nextButton.setOnClickListener(new FreeCombMagSelectImageClickListener(this));
        photoFragment.setImageCallback(photoSelectListener);
        photoFragment.setEditListeners(new FreeCombMagHideLayoutCallback(this, llSeleted), new FreeCombMagShowLayoutCallback(this, llSeleted));
        photoFragment.setToolbarCallback(new FreeCombMagRemoveImagesCallback(this));

        // A defPath extra is preselected as the first pick; if loading it throws, the trace is
        // printed and the picker opens with nothing selected.
        if (TextUtils.isEmpty(defPath)==false) {
            try {
                int size = JsonUtils.dpToPx(this, 65f);
                com.nostra13.universalimageloader.core.assist.ImageSize imageSize = new com.nostra13.universalimageloader.core.assist.ImageSize(size, size);
                Bitmap bitmap = new ImageLoader().loadBitmapFromSource(defPath, imageSize);
                addImage(bitmap, defPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected String getTitleText() {
        return "";
    }

}
