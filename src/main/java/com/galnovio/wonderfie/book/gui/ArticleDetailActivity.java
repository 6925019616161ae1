/*
 * Shows an article layer's text in a scrolling full-screen view, styled from the layer passed in
 * the launch extras. createContentView builds the views, and readArguments then sizes, colours and
 * aligns the text. readArguments writes into textView and scrollView, so it depends on
 * createContentView having run first. Any tap on the screen finishes the activity.
 */
package com.galnovio.wonderfie.book.gui;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.source.mag.LayerExtraArticle;

/**
 * Shows the text of a tapped article layer full screen, in the layer's size, colours and
 * alignment. A tap closes it.
 */
public class ArticleDetailActivity extends BaseActivity implements View.OnClickListener {
	private static final String EXTRA_ARTICLE = "article";

	private ScrollView scrollView;
	private TextView textView;

	/**
	 * Launch extras carrying the article layer.
	 */
	public static Bundle createExtras(LayerExtraArticle article) {
		Bundle bundle = new Bundle();
		bundle.putParcelable(EXTRA_ARTICLE, article);
		return bundle;
	}

	@Override
	protected String getPageName() {
		return getString(R.string.ga_bookbasic_article_detail);
	}

	@Override
	protected View createContentView() {
		scrollView = new ScrollView(this);
		// Fill-viewport stretches the text view to at least the screen height, so a tap below
		// short text still lands on a view that closes the screen.
		scrollView.setFillViewport(true);
		textView = new TextView(this);
		// 16 dp is converted to pixels here, so the padding looks the same on every screen
		// density.
		int pad = JsonUtils.dpToPx(this, 16.0f);
		textView.setPadding(pad, pad, pad, pad);
		scrollView.addView(textView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		scrollView.setOnClickListener(this);
		textView.setOnClickListener(this);
		return scrollView;
	}

	@Override
	protected void readArguments(Bundle savedInstanceState) {
		LayerExtraArticle article = getIntent().getParcelableExtra(EXTRA_ARTICLE);
		// Without an article, the views stay empty and unstyled, but a tap still closes the
		// screen.
		if (article == null) {
			return;
		}
		textView.setText(article.getText());
		// Sizes are in the 640-unit wide page design space, scaled here to the screen width.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				article.getSize() * ScreenUtils.getScreenWidth(this) / 640.0f);
		// A colour string that Color.parseColor rejects falls back to the default: black text on a
		// white background.
		textView.setTextColor(parseColor(article.getColor(), Color.BLACK));
		scrollView.setBackgroundColor(parseColor(article.getBgcolor(), Color.WHITE));
		String align = article.getAlign();
		// The match ignores case, so "Right" also aligns right. Any other value, null included,
		// centres the text.
		if ("right".equalsIgnoreCase(align)) {
			textView.setGravity(Gravity.TOP | Gravity.RIGHT);
		} else if ("left".equalsIgnoreCase(align)) {
			textView.setGravity(Gravity.TOP | Gravity.LEFT);
		} else {
			textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		}
	}

	private static int parseColor(String color, int defaultColor) {
		try {
			return Color.parseColor(color);
		} catch (RuntimeException e) {
			return defaultColor;
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
