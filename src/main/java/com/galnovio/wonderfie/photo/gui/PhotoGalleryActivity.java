/*
 * Shows an album's photos and videos in a swipeable pager of zoomable views, with a title bar and
 * a bottom bar. readArguments binds the bars and buttons, then asks AlbumHandler to load the
 * album. Its callback stores the start index and item list and calls initPager, which creates or
 * refreshes ImagePagerAdapter and moves to that index. Page changes and taps drive refreshControls
 * and the show/hide methods, which slide the bars in or out and keep the bottom bar hidden for
 * videos. onClick sends toolbar buttons to delete, edit, make-book and share actions, and
 * getPhotoPath gives those actions the current item's path.
 */
package com.galnovio.wonderfie.photo.gui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torrodor.hohemstudiox.R;
import com.galnovio.graphlibray.view.CutSessionFiles;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.photo.bridge.AlbumHandler;
import com.galnovio.wonderfie.photo.object.ImageItem;
import com.galnovio.wonderfie.dialog.ListMenu;
import com.galnovio.wonderfie.view.BubbleLinearLayout;
import com.galnovio.wonderfie.view.MyImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoGalleryActivity extends PhotoPreviewActivity implements View.OnClickListener {

    /**
     * Read once when the class loads. The value "PicBot" hides the title menu and sets up the
     * share menu in readArguments, while the default "ui" leaves the layout as it is.
     */
    private static final String uiMode = ConfigManager.getInstance()
            .getString("GalleryUi", "ui");

    /**
     * Null until the album load callback fills it; getCount and getPhotoPath fall back when it is
     * null.
     */
    List<ImageItem> imageList;

    private View titleBar;
    private View bottomBar;
    private ViewPager viewPager;
    private ImagePagerAdapter pagerAdapter;

    /**
     * Page to show: set from the loaded album's "index", then updated on each onPageSelected, and
     * -1 until then.
     */
    int currentIndex = -1;
    /**
     * True only until the first refreshControls call, so the initial state can be applied without
     * slide-out animations.
     */
    private boolean firstLoad = true;

    /**
     * Bars are forced on at the first and last page and off for an empty list; elsewhere they
     * follow firstLoad. With 5 items starting at index 2, the first call shows them, a later swipe
     * to 3 hides them, and a swipe to 4 shows them again. A video item keeps the bottom bar
     * hidden.
     */
    private void refreshControls() {
        int count = imageList != null ? imageList.size() : 0;
        boolean hasTitle = firstLoad;
        if (count == 0) {
            hasTitle = false;
        } else if (currentIndex == 0 || currentIndex == count - 1) {
            hasTitle = true;
        }
        if (hasTitle) {
            showTopBar();
            if (imageList.get(currentIndex).isVideo()) {
                hideBottomBar(firstLoad);
            } else {
                showBottomBar();
            }
        } else {
            hideTopBar(firstLoad);
            hideBottomBar(firstLoad);
        }
        firstLoad = false;
    }

    /**
     * Returns early when the bar is already gone, so no animation replays. On first load the bar
     * is hidden at once and any running animation is cleared instead of sliding out.
     */
    private void hideTopBar(boolean isFirstTime) {
        // Every show and hide method locks titleBar, including those for the bottom bar, so their
        // check-then-change steps run one at a time.
        synchronized (titleBar) {
            if (titleBar.getVisibility() == View.GONE) {
                return;
            }
            titleBar.setVisibility(View.GONE);
            if (!isFirstTime) {
                Animation out = AnimationUtils.loadAnimation(this,
                        R.anim.slide_top_out);
                titleBar.startAnimation(out);
            } else {
                titleBar.clearAnimation();
            }
        }
    }

    /**
     * The portrait button starts hidden. It is shown only when FileStorage.isImagePath rejects the
     * current path and that path is either outside the portrait directory or already cached by
     * CutSessionFiles.
     */
    private void updatePortraitButton() {
        // 人像按钮
        View portrait = findViewById(R.id.ll_portrait);
        portrait.setVisibility(View.GONE);
        if (!FileStorage.isImagePath(getPhotoPath())) {
            if (!getPhotoPath().startsWith(FileStorage.portraitDir())
                    || CutSessionFiles.isCached(this, getPhotoPath())) {
                portrait.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideBottomBar(boolean isFirstTime) {
        synchronized (titleBar) {
            if (bottomBar.getVisibility() == View.GONE) {
                return;
            }
            bottomBar.setVisibility(View.GONE);
            if (!isFirstTime) {
                Animation out = AnimationUtils.loadAnimation(this,
                        R.anim.slide_bottom_out);
                bottomBar.startAnimation(out);
            } else {
                bottomBar.clearAnimation();
            }
        }
        // Hiding the bottom bar also closes the share menu.
        hideShareMenu();
    }

    private void showTopBar() {
        synchronized (titleBar) {
            if (titleBar.getVisibility() == View.VISIBLE) {
                return;
            }
            titleBar.setVisibility(View.VISIBLE);
            Animation in = AnimationUtils.loadAnimation(this, R.anim.slide_top_in);
            titleBar.startAnimation(in);
        }
    }

    /**
     * The portrait button is re-evaluated even when the bar is already visible, because the
     * current page, and so its path, may have changed.
     */
    private void showBottomBar() {
        synchronized (titleBar) {
            if (bottomBar.getVisibility() == View.VISIBLE) {
                updatePortraitButton();
                return;
            }
            bottomBar.setVisibility(View.VISIBLE);
            Animation in = AnimationUtils.loadAnimation(this,
                    R.anim.slide_bottom_in);
            bottomBar.startAnimation(in);
            updatePortraitButton();
        }
    }

    @Override
    protected String getPageName() {
        return getString(com.galnovio.pictureselector.R.string.ga_photo_gallery);
    }

    @Override
    protected String getPhotoPath() {
        // After loading, the path comes from the pager's current item, so share and portrait
        // actions follow the visible page. Before that, the parent's path is used.
        if (imageList != null) {
            return imageList.get(viewPager.getCurrentItem()).getPath();
        } else {
            return super.getPhotoPath();
        }
    }


    @Override
    protected String getShareActionName() {
        return getString(com.galnovio.pictureselector.R.string.ga_photo_gallery);
    }

    /**
     * Builds each page from imageList on demand. The view added to the container is also the
     * returned key object, which is why isViewFromObject compares by identity and destroyItem
     * removes that object.
     */
    class ImagePagerAdapter extends PagerAdapter {

        private ImageLoader imageLoader = new ImageLoader();

        @Override
        public int getCount() {
            if (imageList != null) {
                return imageList.size();
            } else {
                return 0;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ImageItem item = imageList.get(position);
            int width = ScreenUtils.getScreenWidth(PhotoGalleryActivity.this);
            // The pager reports height 0 before its first layout, so the screen height is used in
            // that case.
            int height = viewPager.getHeight();
            if (height <= 0) {
                height = ScreenUtils.getScreenHeight(PhotoGalleryActivity.this);
            }
            PhotoView photoView;
            View layout;
            // A video page stacks its PhotoView under a centered 120dp play icon inside a
            // FrameLayout; an image page is the PhotoView alone.
            if (item.isVideo()) {
                FrameLayout view = new FrameLayout(PhotoGalleryActivity.this);
                layout = view;
                photoView = new PhotoView(PhotoGalleryActivity.this, null);

                ImageView icon = new MyImageView(PhotoGalleryActivity.this);
                icon.setImageResource(com.galnovio.pictureselector.R.drawable.photo_ic_play);
                icon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String filepath = item.getPath();
                        Activity context = (Activity) PhotoGalleryActivity.this;
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("oneshot", 0);
                            intent.putExtra("configchange", 0);
                            intent.setDataAndType(Uri.fromFile(new File(filepath)),
                                    "video/*");
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                int iconWidth = JsonUtils.dpToPx(PhotoGalleryActivity.this, 120.0F);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        iconWidth, iconWidth, Gravity.CENTER);

                view.addView(photoView, width, height);
                view.addView(icon, layoutParams);
            } else {
                layout = photoView = new PhotoView(PhotoGalleryActivity.this, null);
            }
            container.addView(layout, width, height);
            // Every page shares tapListener, so a tap on any page toggles the bars; the tag
            // records the page position.
            photoView.setOnViewTapListener(tapListener);
            photoView.setTag(position);

            // Images and videos alike load their picture from the item path through this adapter's
            // single ImageLoader.
            imageLoader.displayImage(item.getPath(), photoView, null);
            return layout;
        }

        // Forces all pages to be recreated on notifyDataSetChanged()
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }

    /**
     * Uses the title bar's visibility as the current state and always animates. When the bars are
     * shown for a video, the bottom bar stays hidden.
     */
    private PhotoViewAttacher.OnViewTapListener tapListener = new PhotoViewAttacher.OnViewTapListener() {
        @Override
        public void onViewTap(View view, float x, float y) {
            if (titleBar.getVisibility() == View.VISIBLE) {
                hideTopBar(false);
                hideBottomBar(false);
            } else {
                showTopBar();
                if (imageList.get(viewPager.getCurrentItem()).isVideo()) {
                    hideBottomBar(false);
                } else {
                    showBottomBar();
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Any click other than the share button closes the share menu first, so it does not stay
        // open over another action.
        if (id != R.id.btn_share) {
            hideShareMenu();
        }
        if (id == R.id.title_iv_back) {
            finish();
        } else if (id == R.id.title_iv_menu) { // 刪除
            // Builds a one-entry popup whose map keys "img" and "name" are bound to iv_image and
            // tv_name; PhotoDeleteClickListener handles the chosen entry.
            ListMenu pop = new ListMenu(this, v);

            ArrayList<Map<String, Object>> menuList = new ArrayList<Map<String, Object>>();

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("img", com.galnovio.pictureselector.R.drawable.photo_ic_delete);
            map.put("name", getString(com.galnovio.pictureselector.R.string.wf_basic_delete));
            menuList.add(map);

            pop.setOnItemClickListener(new PhotoDeleteClickListener(this, menuList, pop));
            pop.setAdapter(new SimpleAdapter(WFApp.getInstance(), menuList, R.layout.basic_pop_item,
                    new String[]{"img", "name"}, new int[]{R.id.iv_image, R.id.tv_name}));
            pop.show();
        } else if (id == R.id.btn_portriat) { // 头像
            openPortraitEditor();
        } else if (id == R.id.btn_filter) { // 滤镜
            openFilterEditor();
        } else if (id == R.id.btn_makebook) { // 做书
            openMakeBook();
        } else if (id == R.id.btn_share) {
            shareImage(getPhotoPath());
        } else if (id == R.id.picbot_rlyt_share_more) {
            // Shares through the system chooser only when the inherited shareIntent has been
            // prepared; otherwise the click does nothing.
            if (shareIntent != null) {
                startActivity(Intent.createChooser(shareIntent,
                        getString(com.galnovio.pictureselector.R.string.wf_member_share)));
                hideShareMenu();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // References are dropped only when the activity is really finishing, not when it is
        // recreated for a configuration change.
        if (isFinishing()) {
            viewPager = null;
            imageList = null;
            titleBar = null;
        }
    }

    @Override
    protected void readArguments(Bundle args) {
        // Views and listeners are bound before the load starts, because initPager in the load
        // callback uses viewPager and the page listener reaches the bars.
        titleBar = findViewById(R.id.ll_title);
        bottomBar = findViewById(R.id.ll_bottom);

        findViewById(R.id.title_iv_back).setOnClickListener(this);
        findViewById(R.id.title_iv_menu).setOnClickListener(this);
        shareMenu = (BubbleLinearLayout) findViewById(R.id.picbot_bllyt_preview_menu_share);
        shareButton = (ImageView) findViewById(R.id.btn_share);
        shareButton.setOnClickListener(this);

        findViewById(R.id.btn_portriat).setOnClickListener(this);
        findViewById(R.id.btn_filter).setOnClickListener(this);
        findViewById(R.id.btn_makebook).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.vp_photo);
        // Each page change records the new index and recomputes the bars; only onPageSelected does
        // any work.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                refreshControls();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        Bundle extras = getIntent().getExtras();
        // The intent extras become the load options, with a forced refresh and a loading
        // indicator.
        LoadOptions options = new LoadOptions(extras);
        options.setForceRefresh(true);
        options.setShowLoading(true);

        AlbumHandler handler = new AlbumHandler(this);
        handler.setIncludeAll(true);
        handler.load(2014120501, options, new LoadCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void onLoaded(LoadResult result) {
                Map<String, Object> map = (Map<String, Object>) result.getData();
                // The result map must hold the start position under "index" and the items under
                // "imagelist"; a missing index fails when the Integer is unboxed.
                currentIndex = (Integer) map.get("index");
                imageList = (List<ImageItem>) map.get("imagelist");
                initPager(PhotoGalleryActivity.this);
            }
        });

        // In "PicBot" mode the delete menu button is hidden and the share menu is set up instead.
        if (uiMode.equals("PicBot")) {
            findViewById(R.id.title_iv_menu).setVisibility(View.GONE);
            setupShareMenu();
        }
    }

    /**
     * Static, but works on the given activity's fields. The adapter is created once; later calls
     * only refresh it, which with POSITION_NONE rebuilds every page.
     */
    static void initPager(PhotoGalleryActivity activity) {
        if (activity.pagerAdapter == null) {
            activity.pagerAdapter = activity.new ImagePagerAdapter();
            activity.viewPager.setAdapter(activity.pagerAdapter);
        } else {
            activity.pagerAdapter.notifyDataSetChanged();
        }

        // setCurrentItem does not fire onPageSelected when the index is unchanged, such as 0.
        // refreshControls is therefore called directly in that case.
        boolean unchanged = activity.viewPager.getCurrentItem() == activity.currentIndex;
        // unchanged has to be computed before this call, since afterwards the two values always
        // match. For example, with the pager at 0 and currentIndex 0, refreshControls runs
        // directly; with currentIndex 3, the page listener runs it instead.
        activity.viewPager.setCurrentItem(activity.currentIndex);
        if (unchanged) {
            activity.refreshControls();
        }
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.photo_gallery;
    }

}
