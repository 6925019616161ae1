/*
 * Lets the user browse every known dock model and open one. readArguments fills dockNames from
 * DockManager's model map and drives three views from that one list: a ViewPager of large icons,
 * an optional dot indicator and an optional horizontal strip of tappable tiles. The pager's
 * current item is the shared selection: page changes update dots and tiles, while dot and tile
 * taps move the pager. Tiles are sized from the strip's width, so rebuildTabs builds them from a
 * layout listener once that width is known and again whenever it changes. Confirm saves the
 * current dock, logs an analytics event and opens it.
 */
package com.galnovio.wonderfiedock.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.adapter.RecyclingPagerAdapter;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.manager.Analytics;
import com.galnovio.wonderfie.view.DotView;
import com.galnovio.wonderfiedock.model.DockManager;
import com.galnovio.wonderfiedock.model.DockModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DockSwitchActivity extends BaseActivity {

    /**
     * Caches the icon view of a pager page in that page's tag.
     */
    private static class PageHolder {
        ImageView icon;
    }

    /**
     * Pages read dockNames directly, so the page count follows that list; a recycled view is
     * reused through its PageHolder tag instead of being inflated again.
     */
    private class DockPagerAdapter extends RecyclingPagerAdapter {

        private Context context;

        DockPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return dockNames.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            DockModel dm = DockManager.getInstance()
                    .getModel(dockNames.get(position));
            PageHolder holder;
            if (convertView == null) {
                holder = new PageHolder();
                convertView = LayoutInflater.from(this.context)
                        .inflate(R.layout.wf_dock_switch_vp_dock_item, container,
                                false);
                holder.icon = (ImageView) convertView.findViewById(
                        android.R.id.icon);
                convertView.setTag(holder);
            } else {
                holder = (PageHolder) convertView.getTag();
            }
            // The page layout may lack an icon; when getDrawableId finds no drawable for the
            // model's icon name (0 or less), the flat placeholder colour is shown.
            if (holder.icon != null) {
                int id = WFApp.getInstance()
                        .getDrawableId(dm.getIcon());
                if (id > 0) {
                    holder.icon.setImageResource(id);
                } else {
                    holder.icon.setImageDrawable(placeholderDrawable);
                }
            }
            return convertView;
        }
    }

    ViewPager viewPager;
    HorizontalScrollView scrollView;

    private LinearLayout tabContainer;

    private DotView dotView;

    /**
     * Ordered model names; an index here is both a pager position and a tile position.
     */
    private List<String> dockNames = new ArrayList<>();

    private Drawable placeholderDrawable;

    /**
     * A TabScrollHandler, created only when the strip exists, together with tabContainer.
     */
    private Handler scrollHandler;

    // Rebuilds the tabs whenever the scroll view's width changes
    private View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {

        private int lastWidth;

        @Override
        public void onLayoutChange(View v, int left, int top, int right,
                int bottom, int oldLeft, int oldTop, int oldRight,
                int oldBottom) {
            // Width is 0 before the first layout; the lastWidth check also keeps the layout pass
            // caused by rebuildTabs adding views from rebuilding again at the same width.
            int h = scrollView.getWidth();
            if (h > 0 && lastWidth != h) {
                lastWidth = h;
                rebuildTabs(DockSwitchActivity.this);
            }
        }
    };

    /**
     * Marks the tile whose index equals the pager's current item as selected, then, only when the
     * tiles' natural width exceeds the strip, scrolls the strip toward the selected tile.
     */
    private void updateTabs() {
        if (tabContainer != null) {
            int tabCount = tabContainer.getChildCount();
            for (int ti = 0; ti < tabCount; ti++) {
                View tab = tabContainer.getChildAt(ti);
                tab.setSelected(ti == viewPager.getCurrentItem());
            }
            if (tabContainer != null) {
                // measure(0, 0) passes UNSPECIFIED specs, so the measured width is the full row of
                // tiles rather than what the scroll view allows.
                tabContainer.measure(0, 0);
                if (tabContainer.getMeasuredWidth() > scrollView.getWidth()) {
                    int btx = 0;
                    for (int ti = 0; ti < tabCount; ti++) {
                        View tab = tabContainer.getChildAt(ti);
                        LinearLayout.LayoutParams lp =
                                (LinearLayout.LayoutParams)
                                        tab.getLayoutParams();
                        // etx becomes this tile's centre x and btx its right edge including
                        // margins; with a 1080 px strip, 280 px tiles, 72 px outer padding and 48
                        // px gaps, the fourth tile gives etx 1196 and btx 1336.
                        int etx = btx + lp.leftMargin;
                        etx += tab.getMeasuredWidth() / 2;
                        btx += tab.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                        if (tab.isSelected()) {
                            // Centre the selected tab if it lies past the visible width
                            int overflow = btx - scrollView.getWidth();
                            // If the tile ends past the strip's width, scroll so its centre sits
                            // mid-strip: overflow is 1336-1080 = 256, so x = 1196-540 = 656.
                            // Otherwise overflow is zero or negative and smoothScrollTo clamps it
                            // to 0, back to the start.
                            int toWidth = overflow > 0 ? etx - (scrollView.getWidth() / 2) : overflow;
                            // The scroll goes to TabScrollHandler as message 0 with x in arg1
                            // instead of being applied directly here.
                            Message msg = Message.obtain(scrollHandler);
                            msg.what = 0;
                            msg.arg1 = toWidth;
                            scrollHandler.sendMessageDelayed(msg, 1);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces every tile in the strip, sizing them from the scroll view's current width, then
     * reapplies selection and scroll through updateTabs. Relies on scrollView being set whenever
     * tabContainer is, which readArguments ensures by assigning both together.
     */
    static void rebuildTabs(DockSwitchActivity activity) {
        if (activity.tabContainer != null) {
            activity.tabContainer.removeAllViews();
            int count = activity.dockNames.size();
            int padding = JsonUtils.dpToPx(activity, 24.0F);
            int margin = JsonUtils.dpToPx(activity, 16.0F);
            int w = activity.scrollView.getWidth();
            // Three tiles fit across the visible width
            int iw = (w - padding * 2 - margin * 2) / 3;
            // Height keeps a 348:455 width-to-height ratio; for w 1080, padding 72 and margin 48,
            // iw = (1080-144-96)/3 = 280 and ih = 280*455/348 = 366.
            int ih = iw * 455 / 348;
            // et is the space left when all tiles fit; two tiles leave 1080-(560+144+48) = 328, so
            // 164 is added to the outer padding to centre them. When more tiles exist than fit, et
            // is negative and the padding stays.
            int et = w - (iw * count + padding * 2 + margin * (count - 1));
            if (et > 0) {
                padding += et / 2;
            }
            for (int i = 0; i < count; i++) {
                DockModel dm = DockManager.getInstance()
                        .getModel(activity.dockNames.get(i));
                View v = LayoutInflater.from(activity)
                        .inflate(R.layout.wf_dock_switch_list_dock_item, activity.tabContainer,
                                false);
                LinearLayout.LayoutParams lp =
                        (LinearLayout.LayoutParams) v.getLayoutParams();
                lp.width = iw;
                // Outer padding goes left of the first tile and right of the last; every tile
                // after the first gets the gap as its left margin.
                if (i == 0) {
                    lp.leftMargin = padding;
                } else if (i == count - 1) {
                    lp.leftMargin = margin;
                    lp.rightMargin = padding;
                } else {
                    lp.leftMargin = margin;
                }
                ImageView v2 = (ImageView) v.findViewById(R.id.wf_dock_image);
                if (v2 != null) {
                    int id = WFApp.getInstance().getDrawableId(dm.getIcon());
                    if (id > 0) {
                        v2.setImageResource(id);
                    } else {
                        v2.setImageDrawable(activity.placeholderDrawable);
                    }
                    v2.getLayoutParams().width = iw;
                    v2.getLayoutParams().height = ih;
                }
                View titleBar = v.findViewById(R.id.wf_dock_title_bar);
                if (titleBar != null) {
                    titleBar.getLayoutParams().width = iw;
                }
                TextView txt = (TextView) v.findViewById(R.id.wf_dock_name);
                if (txt != null) {
                    // getStringOrDefault resolves the model's name; an empty result hides the
                    // label.
                    String value = WFApp.getInstance()
                            .getStringOrDefault(dm.getName());
                    if (!TextUtils.isEmpty(value)) {
                        txt.setVisibility(View.VISIBLE);
                        txt.setText(value);
                    } else {
                        txt.setVisibility(View.GONE);
                    }
                }
                // Each tile carries its own index, so a tap moves the pager there.
                v.setOnClickListener(new TabClickListener(activity, i));
                activity.tabContainer.addView(v);
            }
            // Reapply selection and scroll to the newly built tile views.
            activity.updateTabs();
        }
    }

    @Override
    protected String getPageName() {
        return this.getString(R.string.wf_dock_select_model);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.scrollView != null) {
            // Attached here and detached in onStop; the strip's tiles are first built by this
            // listener once the scroll view has a width.
            this.scrollView.addOnLayoutChangeListener(this.layoutListener);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.scrollView != null) {
            this.scrollView.removeOnLayoutChangeListener(this.layoutListener);
        }
    }

    @Override
    protected void readArguments(Bundle arguments) {
        // The model map's iteration order fixes the order of pages, dots and tiles.
        this.dockNames.clear();
        Map<String, DockModel> dockModelMap = DockManager.getInstance()
                .getModelMap();
        for(Map.Entry<String, DockModel> dm: dockModelMap.entrySet()) {
            this.dockNames.add(dm.getKey());
        }
        this.placeholderDrawable = new ColorDrawable(
                Color.parseColor("#e7e7e7"));
        this.viewPager = (ViewPager) this.findViewById(
                R.id.vp_dock);
        // The adapter is set after dockNames is filled, because getCount and getView read that
        // list.
        this.viewPager.setAdapter(new DockPagerAdapter(this));
        this.dotView = (DotView) this.findViewById(R.id.dv_dock);
        if(this.dotView != null) {
            this.dotView.setDotResId(R.drawable.wf_dock_switch_dot);
            this.dotView.setCount(this.dockNames.size());
        }
        this.viewPager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position,
                            float positionOffset,
                            int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Every pager change, whatever caused it, reaches the dots and tiles
                        // through this callback.
                        if(dotView != null) {
                            dotView.setSelectedIndex(position);
                        }
                        updateTabs();
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
        if(this.dotView != null) {
            // Tapping a dot moves the pager to that dot's index, which then fires onPageSelected.
            this.dotView.dotSelectListener = new MessagePairCallback() {
                @Override
                public void handle(Message msg1, Message msg2) {
                    viewPager.setCurrentItem(dotView.getSelectedIndex(), true);
                }
            };
        }
        this.scrollView = (HorizontalScrollView) this.findViewById(
                R.id.wf_dock_hsv_dock);
        // The tile strip is optional; without it tabContainer and scrollHandler stay null, and
        // updateTabs and rebuildTabs do nothing.
        if (this.scrollView != null) {
            this.tabContainer = (LinearLayout) this.scrollView
                    .findViewById(R.id.wf_dock_ll_dock);
            this.scrollHandler = new TabScrollHandler(this);
        }
        this.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm acts on the pager's current page.
                DockSwitchActivity.this.selectDock(
                        dockNames.get(viewPager.getCurrentItem())
                );
            }
        });

        // Start on the first dock that is already among the user's models
        List<String> lastSelectDockNames = DockManager.getInstance().loadMyModels();
        // Saved names absent from the model map are skipped; if none match, the pager stays on
        // page 0, and a match is shown without animation.
        for(String ldn: lastSelectDockNames) {
            int pos = this.dockNames.indexOf(ldn);
            if(pos > -1) {
                this.viewPager.setCurrentItem(pos, false);
                break;
            }
        }
    }

    /**
     * Adds the dock to the saved models, sends a select event labelled with the model's label,
     * then lets DockManager open it.
     */
    private void selectDock(String name) {
        DockModel dm = DockManager.getInstance().getModel(name);
        DockManager.getInstance().addToMyModels(name);
        Analytics.getInstance().sendEventByResId(
                R.string.ga_dock_category_select,
                R.string.ga_dock_action_click,
                dm.getLabel()
        );
        DockManager.getInstance().openModel(this, dm);
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.wf_dock_activity_dock_switch;
    }
}
