/*
 * Builds a paged emoji keyboard inside a FrameLayout. populate sizes a grid from the parent's
 * width and the container's height, splits the fixed emoji list into pages that each end with a
 * delete slot, and installs a ViewPager whose adapter builds and caches one grid per page. A row
 * of small bars at the bottom center marks the selected page. Clicks and long clicks on an emoji,
 * and clicks on the delete slot, go to the caller's EmojiActionListener, while dpToPx supplies
 * every pixel size in the layout.
 */
package com.galnovio.emoji;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torrodor.ui.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

public class EmojiPicker {

	/**
	 * Each entry is one emoji as a Java string: surrogate pairs encode characters outside the
	 * Basic Multilingual Plane, and single escapes encode those inside it. Array order is the
	 * order in which emoji fill the pages.
	 */
	private final static String[] emojiCodes = {
		"\uD83D\uDE04", "\uD83D\uDE0A", "\uD83D\uDE03", "\u263A", "\uD83D\uDE09", "\uD83D\uDE0D",
        "\uD83D\uDE18", "\uD83D\uDE1A", "\uD83D\uDE33", "\uD83D\uDE06", "\uD83D\uDE01", "\uD83D\uDE1C",
	    "\uD83D\uDE1D", "\uD83D\uDE12", "\uD83D\uDE0F", "\uD83D\uDE13", "\uD83D\uDE14", "\uD83D\uDE1E",
	    "\uD83D\uDE16", "\uD83D\uDE25", "\uD83D\uDE30", "\uD83D\uDE28", "\uD83D\uDE23", "\uD83D\uDE22",
	    "\uD83D\uDE2D", "\uD83D\uDE02", "\uD83D\uDE32", "\uD83D\uDE31", "\uD83D\uDE20", "\uD83D\uDE21",
	    "\uD83D\uDE2A", "\uD83D\uDE37", "\uD83D\uDC7F", "\uD83D\uDC7D", "\uD83D\uDC94", "\uD83D\uDC93",
	    "\uD83D\uDC98", "\u2728", "\u2B50", "\uD83D\uDCA2", "\u2753", "\u2757",
        "\uD83D\uDCA4", "\uD83D\uDCA8", "\uD83D\uDCA6", "\uD83C\uDFB6", "\uD83C\uDFB5", "\uD83D\uDD25",
	    "\uD83D\uDCA9", "\uD83D\uDC4D", "\uD83D\uDC4E", "\uD83D\uDC4C", "\uD83D\uDC4A", "\u270A",
	    "\uD83D\uDC4B", "\uD83D\uDE4B", "\uD83D\uDC50", "\uD83D\uDC46", "\uD83D\uDC47", "\uD83D\uDC49",
	    "\uD83D\uDC48", "\uD83D\uDE4C", "\uD83D\uDE4F", "\u261D", "\uD83D\uDC4F", "\uD83D\uDCAA",
	    "\uD83D\uDC6B", "\uD83D\uDC83", "\uD83D\uDE46", "\uD83D\uDE45", "\uD83D\uDC81", "\uD83D\uDC86",
	    "\uD83D\uDC87", "\uD83D\uDC85", "\uD83D\uDC91", "\uD83D\uDC8F", "\uD83D\uDC8B", "\uD83D\uDE47",
		"\uD83D\uDC80", "\uD83D\uDC7C", "\uD83D\uDC78", "\uD83D\uDC75", "\uD83D\uDC74",
    };

    /**
     * Convert dp to px.
     *
     * @param c  any context of the activity.
     * @param dp dp to be converted.
     * @return px converted.
     */
    public static int dpToPx(Context c, float dp) {
        Resources resources = c.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Adding 0.5 before the cast rounds to the nearest pixel, for example 5dp at density 2.625
        // gives 13.125 + 0.5, which becomes 13.
        return (int) (dp * metrics.density + 0.5f);
    }

    /**
     * Populate a {@link FrameLayout}
     * with emoji TextViews and actions.
     *
     * @param container the container to  hold emoji generated.
     * @param listener  {@link EmojiActionListener}
     *                  to respond users' action after send emoji.
     */
    @SuppressLint("WrongConstant")
	public static void populate(
            final FrameLayout container,
            final EmojiActionListener listener) {

        // Clearing first lets populate run again on the same container without stacking a second
        // pager and indicator.
        container.removeAllViews();

        final Context c = container.getContext();
        // The grid width comes from the parent, so the parent must already be laid out; a width of
        // 0 gives zero columns, and the guard below then returns with the container left empty.
        final int screenW = ((ViewGroup) container.getParent()).getWidth();
        final int emojiContainerH = container.getLayoutParams().height;

        final int topPadding = dpToPx(c, 5);
        final int bottomPadding = dpToPx(c, 25);
        final int defaultPadding = dpToPx(c, 5);
        final int itemW = dpToPx(c, 48);
        final int itemH = dpToPx(c, 48);

        // At density 3 with a 1080px parent and a 600px container: (1080 - 30) / 144 = 7 columns
        // and (600 - 15 - 75) / 144 = 3 rows, which gives 21 slots per page.
        final int columns = (screenW - defaultPadding - defaultPadding) / itemW;
        final int rows = (emojiContainerH - topPadding - bottomPadding) / itemH;

        final int itemsInEmojiView = columns * rows;

        // Each page needs at least one emoji slot before the delete slot. With a single slot,
        // index 0 would be the delete slot while page is still null, so the split loop below
        // depends on this guard.
        if (itemsInEmojiView <= 2) return;

        final int emojiSize = dpToPx(c, 28);
        // This inset centers the 28dp glyph area in a 48dp cell, for example (144 - 84) / 2 = 30px
        // at density 3; the delete icon uses it as horizontal padding.
        final int padding = (itemW - emojiSize) / 2;
        // Leftover width is split evenly to center the grid, for example (1080 - 7 * 144) / 2 =
        // 36px, and it becomes the left padding of each page.
        final int pagerPadding = (screenW - itemW * columns) / 2;

        // Shrinks the container to whole rows plus the paddings, 15 + 75 + 3 * 144 = 522px in the
        // example, so no partial row is left blank.
        container.getLayoutParams().height = topPadding + bottomPadding + rows * itemH;

        ViewPager emojiPager = new ViewPager(c);
        container.addView(
                emojiPager, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.TOP));


        final LinearLayout indicator = new LinearLayout(c);
        indicator.setOrientation(LinearLayout.HORIZONTAL);
        // The indicator is added after the pager, so it draws on top of it at the bottom center,
        // 33dp tall.
        container.addView(indicator,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dpToPx(c, 33), Gravity.BOTTOM | Gravity.CENTER));

        // The last slot of every page holds the delete button (null).
        final List<List<String>> pages = new ArrayList<List<String>>();
        List<String> page = null;
        int nullCount = 0;
        // Slot itemsInEmojiView - 1 of every page is filled with null for the delete button, and
        // count grows by one each time so that j - nullCount still reaches every emoji. With 21
        // slots, each full page takes 20 emoji: j = 20 is the delete slot, and j = 21 starts page
        // two with emojiCodes[20].
        for (int j = 0, count = emojiCodes.length; j < count; j++) {
            if (j % itemsInEmojiView == itemsInEmojiView - 1) {
                page.add(null);
                nullCount++;
                count++;
                continue;
            }

            if (j % itemsInEmojiView == 0) {
                page = new ArrayList<String>();
                pages.add(page);
            }
            page.add(emojiCodes[j - nullCount]);
        }
        // The last page is padded with "" blanks and ends with the null delete slot, so every page
        // has the same slot count and keeps the delete button in the same corner. If the loop
        // ended just before a delete slot, only the null is added.
        if (pages.size() > 0) {
            page = pages.get(pages.size() - 1);
            while (page.size() < itemsInEmojiView) {
                if (page.size() == itemsInEmojiView - 1) {
                    page.add(null);
                } else {
                    page.add("");
                }
            }
        }

        emojiPager.setAdapter(new PagerAdapter() {

            // Built pages are cached by position and reused, so swiping back does not rebuild the
            // views or their listeners.
            SparseArray<FrameLayout> views = new SparseArray<FrameLayout>();

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Only detaches the page from the pager; its FrameLayout stays in views and is
                // reattached by instantiateItem.
                container.removeView(views.get(position));
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @SuppressWarnings("deprecation")
			@Override
            public Object instantiateItem(ViewGroup container, int position) {
                FrameLayout view = views.get(position);
                if (view == null) {
                    view = new FrameLayout(c);
                    // Only the left and top are padded, because children are placed by margins and
                    // need only the grid's origin.
                    view.setPadding(pagerPadding, topPadding, 0, 0);

                    List<String> page = pages.get(position);
                    for (int k = 0, jCount = page.size(); k < jCount; k++) {
                        final String item = page.get(k);

                        View childView;
                        if (item != null) {
                            // An empty string becomes a blank View that keeps the grid cell empty
                            // on the padded last page.
                            if ("".equals(item)) {
                                childView = new View(c);
                            } else {
                                TextView tv = new TextView(c);
                                childView = tv;
                                tv.setText(item);

                                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, emojiSize);
                                tv.setGravity(Gravity.CENTER);

                                tv.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // item is captured per cell, so each listener reports the
                                        // emoji shown in its own TextView.
                                        listener.onEmojiClick(v, item);
                                    }
                                });
                                tv.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        return listener.onEmojiLongClick(v, item);
                                    }
                                });
                                PermissionUtils.configureView(tv);
                            }
                        } else {
                            // A null entry marks the delete slot, drawn as an image whose clicks
                            // go to onDeleteClick.
                            ImageView del = new ImageView(c);
                            childView = del;
                            del.setImageResource(R$drawable.emoji_del);
                            del.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    listener.onDeleteClick(v);
                                }
                            });
                            del.setPadding(padding, 0, padding, 0);
                        }

                        FrameLayout.LayoutParams childLp = new FrameLayout.LayoutParams(itemW, itemH);
                        // The slot index maps to row-major cell offsets: with 7 columns and 144px
                        // cells, k = 9 lands in column 2, row 1, at margins 288 and 144.
                        childLp.setMargins(k % columns * itemW, k / columns * itemH, 0, 0);
                        view.addView(childView, childLp);
                    }
                    views.put(position, view);
                }
                container.addView(view, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                return view;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are returned as the views themselves, so identity comparison is enough.
                return view == object;
            }
        });

        // Init the emoji indicator.
        final int divCor = Color.parseColor("#eeeeee");
        final int divCorSec = Color.parseColor("#cccccc");
        final int len = dpToPx(c, 2);
        final int wid = dpToPx(c, 7);
        final LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(wid, len);
        layoutParams.setMargins(len, 0, len, 0);
        layoutParams.gravity = Gravity.CENTER;

        for (int i = 0, count = pages.size(); i < count; i++) {
            View v = new View(c);
            // The first bar starts darker because the pager opens on page 0.
            v.setBackgroundColor(i == 0 ? divCorSec : divCor);
            indicator.addView(v, layoutParams);
        }

        // Bind the listener.

        emojiPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Recolors every bar so that only the selected page's bar uses the darker color.
                for (int i = 0, count = indicator.getChildCount(); i < count; i++) {
                    indicator.getChildAt(i).setBackgroundColor(i == position ? divCorSec : divCor);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Listener for emoji actions.
     */
    public interface EmojiActionListener {
        void onEmojiClick(View view, CharSequence emoji);

        boolean onEmojiLongClick(View view, CharSequence emoji);

        void onDeleteClick(View view);
    }
}
