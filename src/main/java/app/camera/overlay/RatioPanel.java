/*
 * Adds an aspect-ratio picker to the parent and reports each tap to a RatioAnimator as one of
 * "default", "1:1", "3:2", "4:3" or "16:9". Exactly one ratio label is marked selected, and it
 * starts on default. The whole panel starts hidden: toggleVisibility shows or hides it, and the
 * open button collapses or expands just the strip. inflate must run before any other method,
 * because every view field is set there.
 */
package app.camera.overlay;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrodor.camare.RatioAnimator;
import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.view.MyImageView;

public class RatioPanel implements View.OnClickListener {
    private TextView defaultText;
    private TextView ratio1Text;
    private TextView ratio3Text;
    private TextView ratio4Text;
    private TextView ratio16Text;
    private RatioAnimator callback;
    private Context context;
    private RelativeLayout mainLayout;
    private ViewGroup parent;
    private HorizontalScrollView scrollView;
    private TextView selectedText;
    private MyImageView toggleButton;

    public RatioPanel(Context context, ViewGroup parent) {
        this.context = context;
        this.parent = parent;
    }

    public void hide() {
        mainLayout.setVisibility(View.GONE);
    }

    public void inflate() {
        // With attachToRoot true the returned view is parent itself, so the lookups below search
        // the parent's whole subtree.
        View view = LayoutInflater.from(context).inflate(R.layout.gw_ratio, parent, true);
        scrollView = (HorizontalScrollView) view.findViewById(R.id.hslvItemGroup);
        toggleButton = (MyImageView) view.findViewById(R.id.iv_ratio_open);
        defaultText = (TextView) view.findViewById(R.id.tvRatioDefault);
        ratio1Text = (TextView) view.findViewById(R.id.tvRatio1);
        ratio3Text = (TextView) view.findViewById(R.id.tvRatio3);
        ratio4Text = (TextView) view.findViewById(R.id.tvRatio4);
        ratio16Text = (TextView) view.findViewById(R.id.tvRatio16);
        mainLayout = (RelativeLayout) view.findViewById(R.id.ratio_main);
        mainLayout.setVisibility(View.GONE);
        defaultText.setOnClickListener(this);
        ratio1Text.setOnClickListener(this);
        ratio3Text.setOnClickListener(this);
        ratio4Text.setOnClickListener(this);
        ratio16Text.setOnClickListener(this);
        toggleButton.setOnClickListener(this);
        defaultText.setSelected(true);
        // Starts non-null, so onClick can always clear the previous selection.
        selectedText = defaultText;
    }

    public void setCallback(RatioAnimator callback) {
        this.callback = callback;
    }

    /**
     * Showing always restores the expanded look, with the strip visible and the background on the
     * main layout, whatever state the open button left.
     */
    public void toggleVisibility() {
        if (mainLayout.getVisibility() == View.VISIBLE) {
            mainLayout.setVisibility(View.GONE);
        } else {
            toggleButton.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.VISIBLE);
            // "#00000000" has alpha 0, so the button's background becomes fully transparent.
            toggleButton.setBackgroundColor(Color.parseColor("#00000000"));
            mainLayout.setBackgroundResource(R.drawable.gw_manual_bg);
        }
    }

    @Override
    public void onClick(View view) {
        // With no callback every tap is ignored, including the open button's collapse and expand.
        if (callback == null) {
            return;
        }
        int id = view.getId();
        // The callback runs before the highlight moves, and tapping the selected ratio again
        // re-sends it while keeping it selected.
        if (id == R.id.tvRatioDefault) {
            callback.applyRatio("default");
            selectedText.setSelected(false);
            selectedText = (TextView) view;
            selectedText.setSelected(true);
        } else if (id == R.id.tvRatio1) {
            callback.applyRatio("1:1");
            selectedText.setSelected(false);
            selectedText = (TextView) view;
            selectedText.setSelected(true);
        } else if (id == R.id.tvRatio3) {
            callback.applyRatio("3:2");
            selectedText.setSelected(false);
            selectedText = (TextView) view;
            selectedText.setSelected(true);
        } else if (id == R.id.tvRatio4) {
            callback.applyRatio("4:3");
            selectedText.setSelected(false);
            selectedText = (TextView) view;
            selectedText.setSelected(true);
        } else if (id == R.id.tvRatio16) {
            callback.applyRatio("16:9");
            selectedText.setSelected(false);
            selectedText = (TextView) view;
            selectedText.setSelected(true);
        } else if (id == R.id.iv_ratio_open) {
            // Collapsing hides the strip and moves the drawn background onto the button while the
            // main layout goes transparent; expanding reverses both.
            if (scrollView.getVisibility() == View.VISIBLE) {
                scrollView.setVisibility(View.GONE);
                toggleButton.setBackgroundResource(R.drawable.gw_manual_btn);
                mainLayout.setBackgroundColor(Color.parseColor("#00000000"));
            } else {
                scrollView.setVisibility(View.VISIBLE);
                toggleButton.setBackgroundColor(Color.parseColor("#00000000"));
                mainLayout.setBackgroundResource(R.drawable.gw_manual_bg);
            }
        }
    }
}
