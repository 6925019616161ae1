/*
 * Builds a picture-book viewer that shows a JSON array of page images either as a curling book or
 * as a flip view, chosen by the album_view_type setting, with a bottom bar of first and last
 * buttons around a "page/total" label. The owner calls setData, then optional setters such as
 * setStartPage and setPreloadCallback, then bindView, which installs a page provider or adapter
 * and the listener classes of this package. Those listeners read the package-private fields
 * activity, pages, curlView, pageListener and currentPage. Page changes from either view, from
 * goToPage and from the buttons all pass through updatePageIndicator and the PageListener.
 */
package com.galnovio.wonderfie.view.bookview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrodor.hohemstudiox.R;
import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.view.MyImageView;
import com.galnovio.wonderfie.view.TouchEventListener;
import com.galnovio.wonderfie.view.curl.CurlView;
import com.galnovio.wonderfie.view.filpview.FlipView;

import org.json.JSONArray;

public class BookView extends RelativeLayout{

    /**
     * Page image entries; each entry's toString() is used as the image URL or path. Null until
     * setData, and updatePageIndicator does nothing while it is null.
     */
    JSONArray pages;
    /**
     * Set by setData; the listeners use it for toasts and runOnUiThread, and skip their work when
     * it is null or finishing.
     */
    Activity activity;
    MyImageView firstButton;
    MyImageView lastButton;
    /**
     * Zero-based page last passed to updatePageIndicator; PageClickListener compares it with the
     * first and last index to skip jumps to the page already shown.
     */
    int currentPage = 0;
    private ImageLoader loader;
    PageListener pageListener;
    CurlView curlView;
    private TextView pageIndicator;
    /**
     * Index shown first by bindView, so it must be set before bindView to take effect.
     */
    private int startPage = 0;
    private ImageView corner;
    private FlipPageAdapter flipAdapter;
    private FlipView flipView;
    private LinearLayout cornerLayout;
    private Context context;
    private MessagePairCallback preloadCallback;
    private TouchEventListener shadowProvider;

    /**
     * -1 means no size was requested; the constructor's layout maths treats -1 as "use the screen
     * width" or "keep MATCH_PARENT".
     */
    private int pageWidth = -1;
    private int pageHeight = -1;

    public BookView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Value 1 selects the flip view and any other value the curl view; bindView reads the same
        // key and relies on it still matching, because only the view created here is non-null.
        int type = NetworkClient.getSettingsPrefs().getInt("album_view_type", 0);
        RelativeLayout.LayoutParams params;
        if (type != 1) {
            params = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            int margin = JsonUtils.dpToPx(this.context, 6);
            // With no requested width the page is as wide as the screen; this cast needs the view
            // to be inflated with an Activity context.
            int _x = pageWidth == -1 ? ScreenUtils.getScreenWidth((Activity) this.context) : pageWidth - margin;
            // Height keeps a 640:960 page ratio plus the margin, e.g. a 1080 px wide screen with
            // an 18 px margin gives 1080 * 960 / 640 + 18 = 1638 px.
            float height = _x * 960 / 640.0F + margin;
            params.height = (int) height;
            params.width = this.pageWidth;
            // A requested height wins: the width is derived back from it at the same ratio, so
            // 1638 px high with an 18 px margin gives (1638 - 18) * 640 / 960 + 18 = 1098 px.
            if(pageHeight != -1){
                params.height = this.pageHeight;
                params.width = (int) ((params.height - margin) * 640 / 960.0F + margin);
            }
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            this.curlView = new CurlView(this.context);
            // The id lets the corner layout below align its top and right edges to the curl view.
            curlView.setId(R.id.wf_basic_curl_view);
            curlView.setAllowLastPageCurl(false);
            // Index 0 keeps the page view beneath the corner and the bottom controller that are
            // added later.
            this.addView(this.curlView, 0, params);

            // A 48 dp square pinned to the curl view's top-right corner, padded 3 dp in from that
            // edge, which holds the animated corner hint.
            cornerLayout = new LinearLayout(this.context);
            int cornerHeight = JsonUtils.dpToPx(this.context, 48);
            RelativeLayout.LayoutParams lp = new LayoutParams(cornerHeight, cornerHeight);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.ALIGN_TOP, R.id.wf_basic_curl_view);
            lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.wf_basic_curl_view);
            int cornerPadding = JsonUtils.dpToPx(this.context, 3);
            cornerLayout.setPadding(0, cornerPadding, cornerPadding, 0);
            this.addView(this.cornerLayout, lp);

            this.corner = new ImageView(this.context);
            // Starts GONE so that showCorner's visibility check lets the first call play the entry
            // animation.
            this.corner.setVisibility(View.GONE);
            this.corner.setImageResource(com.galnovio.wonderfiebasic.R.drawable.book_corner);
            this.cornerLayout.addView(this.corner, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            showCorner();
        } else {
            params = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            // Flip mode sizes by width first and falls back to height, both at 640:960, and
            // centres only when one of them was given; otherwise the view fills the parent.
            if (pageWidth != -1) {
                params.width = pageWidth;
                params.height = (int) (pageWidth * 960 / 640.0F);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
            } else if (pageHeight != -1) {
                params.width = (int) (pageHeight * 640 / 960.0F);
                params.height = pageHeight;
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
            }

            this.flipView = new FlipView(this.context, null);
            this.flipView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            this.addView(this.flipView, 0, params);
        }
        //	底部联动

        LinearLayout pageController =new LinearLayout(this.context);
        // Horizontal bar centred 10 dp above the bottom holding the first button, the page label
        // and the last button.
        pageController.setOrientation(LinearLayout.HORIZONTAL);
        pageController.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams controllerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        controllerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        controllerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        controllerParams.bottomMargin = JsonUtils.dpToPx(this.context, 10);
        this.addView(pageController, controllerParams);

        // One listener serves both buttons and tells them apart by identity.
        PageClickListener clickListener = new PageClickListener(this);

        int pageButtonSize = JsonUtils.dpToPx(this.context, 16);
        this.firstButton = new MyImageView(this.context);
        this.firstButton.setImageResource(com.galnovio.wonderfiebasic.R.drawable.book_page_first);
        this.firstButton.setOnClickListener(clickListener);
        pageController.addView(this.firstButton, pageButtonSize, pageButtonSize);
        this.pageIndicator = new TextView(this.context);
        this.pageIndicator.setBackgroundResource(com.galnovio.wonderfiebasic.R.drawable.book_page_bg);
        this.pageIndicator.setTextColor(Color.WHITE);

        int padding = JsonUtils.dpToPx(this.context, 5);
        int ctext = JsonUtils.dpToPx(this.context, 15);
        this.pageIndicator.setPadding(ctext, padding, ctext, padding);
        LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // 35 dp on each side keeps the buttons apart from the label.
        indicatorParams.leftMargin = indicatorParams.rightMargin = JsonUtils.dpToPx(this.context, 35);
        pageController.addView(this.pageIndicator, indicatorParams);
        this.lastButton = new MyImageView(this.context);
        this.lastButton.setImageResource(com.galnovio.wonderfiebasic.R.drawable.book_page_last);
        this.lastButton.setOnClickListener(clickListener);
        pageController.addView(this.lastButton, pageButtonSize, pageButtonSize);
    }

    /**
     * Shows the corner hint if it is not already visible by playing the entry animation. When that
     * ends with the corner still visible, it is replaced by the endless motion from
     * createCornerAnimation. In flip mode corner is null and nothing happens.
     */
    final void showCorner() {
        if(corner != null){
            if(corner.getVisibility() == View.VISIBLE){
                return;
            }
            corner.setVisibility(View.VISIBLE);
            Animation in = AnimationUtils.loadAnimation(context, R.anim.book_corner_in);
            in.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // hideCorner may have run during the entry animation; this check keeps a
                    // hidden corner from starting the loop.
                    if(BookView.this.corner.getVisibility() == View.VISIBLE){
                        BookView.this.corner.clearAnimation();
                        BookView.this.corner.startAnimation(createCornerAnimation(BookView.this));
                    }
                }
            });
            this.corner.startAnimation(in);
        }
    }

    /**
     * Stops the loop, hides the corner and then plays the exit animation; it returns at once if
     * the corner is already GONE, so repeated calls do not replay the exit.
     */
    final void hideCorner(){
        if(corner != null){
            if(corner.getVisibility() == View.GONE){
                return;
            }
            corner.clearAnimation();
            corner.setVisibility(View.GONE);
            Animation out = AnimationUtils.loadAnimation(context, R.anim.book_corner);
            this.corner.startAnimation(out);
        }
    }

    /**
     * Reads view.activity, so it must not run before setData; both edge listeners check for a null
     * or finishing activity first.
     */
    static void showEdgeToast(BookView view, boolean isFirstPage) {
        if (isFirstPage) {
            Toast.makeText(view.activity, com.galnovio.wonderfiebasic.R.string.wf_book_shelf_first_page, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(view.activity, com.galnovio.wonderfiebasic.R.string.wf_book_shelf_last_page, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A translation of 4 dp right and 4 dp up lasting one second and reversing forever, which
     * gives the corner its back-and-forth motion.
     */
    static Animation createCornerAnimation(BookView view) {
        int padding = JsonUtils.dpToPx(view.context, 4);
        TranslateAnimation ta = new TranslateAnimation(0, padding, 0, -padding);
        ta.setDuration(1000);
        ta.setRepeatCount(Animation.INFINITE);
        ta.setRepeatMode(Animation.REVERSE);
        return ta;
    }

    /**
     * Must run before bindView, which hands activity, pages and this loader to the provider or
     * adapter. The loader caches under cachePath and uses the loading drawable as its placeholder.
     */
    public void setData(Activity activity, JSONArray pageImage, String cachePath) {
        this.activity = activity;
        this.pages = pageImage;
        this.loader = new ImageLoader(cachePath, WFApp.getInstance().getResources().getDrawable(com.galnovio.wonderfiebasic.R.drawable.book_loading));
    }

    public void setPreloadCallback(MessagePairCallback preloadCallback) {
        this.preloadCallback = preloadCallback;
    }

    /**
     * Does nothing before setData, since the loader is null until then.
     */
    public void releaseLoader(){
        if(loader != null){
            loader.cancelDownload();
        }
    }

    /**
     * Returns the height of whichever page view exists; like getHeight on any view, this is 0
     * before layout.
     */
    public int getPageHeight(){
        if(flipView != null){
            return flipView.getHeight();
        } else if (curlView != null) {
            return curlView.getHeight();
        }
        return 0;
    }

    public int getPageWidth(){
        if(flipView != null){
            return flipView.getWidth();
        } else if (curlView != null) {
            return curlView.getWidth();
        }
        return 0;
    }

    /**
     * In curl mode this cancels any curl in progress, jumps, shows the corner only on page 0, and
     * updates the label and listener itself. In flip mode only flipTo is called, and this method
     * leaves the label and listener alone.
     */
    public void goToPage(int page){
        if(curlView != null){
            curlView.cancelCurl();
            curlView.setCurrentIndex(page);
            if(page == 0){
                showCorner();
            } else {
                hideCorner();
            }
            updatePageIndicator(page);
            if(pageListener != null){
                pageListener.onPageChanged(page);
            }
        } else if(flipView != null){
            flipView.flipTo(page);
        }
    }

    /**
     * Wires the chosen view to the data from setData; startPage, preloadCallback and
     * shadowProvider are read here, so set them first. The first updatePageIndicator(0) marks page
     * 0, and the later call records the real start page.
     */
    public void bindView() {
        updatePageIndicator(0);
        int type = NetworkClient.getSettingsPrefs().getInt("album_view_type", 0);
        if (type != 1) {
            CurlPageProvider provider = new CurlPageProvider(this.activity, this.pages, this.loader);
            // PreloadCallback refreshes the curl pages when an image for the current or a
            // neighbouring page finishes loading; the display callback is the caller's own.
            provider.setLoadCallback(new PreloadCallback(this));
            provider.setDisplayCallback(preloadCallback);
            curlView.setPageProvider(provider);
            curlView.setCurrentIndex(startPage);
            updatePageIndicator(startPage);
            curlView.setSizeChangedObserver(new CurlSizeListener(this));
            curlView.setPageChangeListener(new CurlPageChangeListener(this));
            curlView.setEdgeListener(new CurlFlipListener(this));
            curlView.setShadowProvider(shadowProvider);
        } else {
            // An existing adapter means bindView ran before, so the new adapter is told to redraw
            // after it is set.
            ListAdapter origAdapter= flipView.getAdapter();
            this.flipAdapter = new FlipPageAdapter(this.activity, this.pages, loader);
            flipAdapter.setCallback(preloadCallback);
            flipView.setAdapter(flipAdapter);
            flipView.flipTo(startPage);
            updatePageIndicator(startPage);
            if(origAdapter!=null){
                flipAdapter.notifyDataSetChanged();
            }
            flipView.setOnOverFlipListener(new FlipEdgeListener(this));
            flipView.setOnFlipListener(new FlipPageListener(this));
            flipView.setShadowProvider(shadowProvider);
        }
    }

    /**
     * Forwards the owner's lifecycle to the curl view; in flip mode it redraws the adapter so that
     * the pages render again.
     */
    public void resume(){
        if(curlView != null){
            curlView.onResume();
        }
        if(this.flipAdapter != null){
            this.flipAdapter.notifyDataSetChanged();
        }
    }

    public void pause(){
        if(curlView != null){
            curlView.onPause();
        }
    }

    /**
     * Stores the page, writes a 1-based label and sets button visibility; e.g. with 10 pages, page
     * 9 shows "10/10", hides the last button and shows the first. Page 0 hides both buttons, and a
     * one-page book counts as page 0. The flip adapter is told the page because its refresh-once
     * bookkeeping is keyed to it.
     */
    public void updatePageIndicator(int page) {
        if(pages == null){
            return;
        }
        this.currentPage = page;
        if(pages == null){
            this.pageIndicator.setText("0/0");
        }
        this.pageIndicator.setText((page + 1) + "/" + this.pages.length());
        if (page == 0 || page == pages.length() - 1) {
            if (page == 0) {
                this.firstButton.setVisibility(View.INVISIBLE);
                this.lastButton.setVisibility(View.INVISIBLE);
            } else if (page == pages.length() - 1) {
                this.lastButton.setVisibility(View.INVISIBLE);
                this.firstButton.setVisibility(View.VISIBLE);
            }
        } else {
            this.firstButton.setVisibility(View.VISIBLE);
            this.lastButton.setVisibility(View.VISIBLE);
        }
        if(flipAdapter != null){
            flipAdapter.setCurrentPage(page);
        }
    }

    /**
     * Stored for bindView and also pushed straight to whichever view exists, so it works whether
     * it is called before or after bindView.
     */
    public void setShadowProvider(TouchEventListener provider) {
        this.shadowProvider = provider;
        if(curlView != null){
            curlView.setShadowProvider(provider);
        } else if (flipView != null) {
            flipView.setShadowProvider(provider);
        }
    }

    public void setStartPage(int pageIndex) {
        this.startPage = pageIndex;
    }

    public void setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
    }

    public void setPageListener(PageListener listener) {
        this.pageListener = listener;
    }

    /**
     * Receives page changes from goToPage and from both views' listeners, and edge hits after the
     * edge toast has been shown.
     */
    public interface PageListener {
        void onPageChanged(int page);
        void onEdgeReached(boolean isFirstPage);
    }
}
