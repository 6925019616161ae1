/*
 * Builds a row or column of clickable indicator dots and tracks which one is selected. setCount
 * creates the dots and tags each with its index. The selected dot is marked by being disabled
 * while the others stay enabled. A click on a dot goes through setSelectedIndex and then notifies
 * dotSelectListener.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfiebasic.R;

public class DotView extends LinearLayout implements View.OnClickListener {
    private Context context;
    private ImageView[] dots;
    private int count = 0, selectedIndex, dotResId;
    public MessagePairCallback dotSelectListener;

    public DotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Does nothing for counts of 0 or 1, leaving dots null and count 0. setDotResId must be called
     * before this for a custom dot image to take effect.
     */
    public void setCount(int count) {
        if (count > 1) {
            this.count = count;
            for (int i = 0; i < count; i++) {
                ImageView imageView = new ImageView(context);
                if (dotResId > 0) {
                    imageView.setImageResource(dotResId);
                } else {
                    imageView.setImageResource(R.drawable.basic_dot_guide);
                }
                imageView.setClickable(true);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                if (getOrientation() == LinearLayout.VERTICAL) {
                    // Padding is in pixels. Each dot gets leading space along the axis, and only
                    // the last one also gets trailing space. For example, with three horizontal
                    // dots each has left padding 25 and only the third has right padding 25.
                    imageView.setPadding(8, 25, 8, 0);
                    if (i == this.count - 1) {
                        imageView.setPadding(8, 25, 8, 25);
                    }
                    lp.gravity = Gravity.CENTER_HORIZONTAL;
                } else {
                    imageView.setPadding(25, 8, 0, 8);
                    if (i == this.count - 1) {
                        imageView.setPadding(25, 8, 25, 8);
                    }
                    lp.gravity = Gravity.CENTER_VERTICAL;
                }
                addView(imageView, lp);
            }

            dots = new ImageView[this.count];
            for (int i = 0; i < this.count; i++) {
                // Dots are read back from child positions 0 to count-1, so they match the views
                // just added only when the layout had no children before.
                dots[i] = (ImageView) getChildAt(i);
                dots[i].setEnabled(true);
                dots[i].setOnClickListener(this);
                dots[i].setTag(i);
            }

            selectedIndex = 0;
            // The first dot starts out selected.
            dots[0].setEnabled(false);
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int location) {
        // Out-of-range and unchanged positions are ignored. With count 0, every location fails
        // this check, so the null dots array is never read.
        if (location < 0 || location > count - 1 || selectedIndex == location) {
            return;
        }

        dots[selectedIndex].setEnabled(true);
        dots[location].setEnabled(false);
        selectedIndex = location;
    }

    public void setDotResId(int dotResId) {
        this.dotResId = dotResId;
    }

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        if (selectedIndex == position) {
            return;
        }

        setSelectedIndex(position);
        if (dotSelectListener != null) {
            // The listener receives no arguments; it can read the new position from
            // getSelectedIndex.
            dotSelectListener.handle(null, null);
        }
    }
}
