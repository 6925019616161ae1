/*
 * A full-screen tip overlay that steps through a list of items. Each item is a map holding an
 * image key, a description string resource and an optional text color and gravity. A tap anywhere
 * on the container shows the next item, and a tap on the last item dismisses the dialog. The
 * constructor shows the first item, so the list must not be empty.
 */
package com.galnovio.wonderfie.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.ScreenUtils;

import java.util.List;
import java.util.Map;

public class ImageTipDialog extends Dialog {

	/**
	 * showCurrent() reads the literal strings that match these keys. Each "desc" value is passed
	 * to setText(int), so it must be a string resource id.
	 */
	public static String IMAGE_KEY="image";
	public static String DESC_KEY="desc";
	public static String DESC_COLOR_KEY="desc_color";
	public static String DESC_GRAVITY_KEY="desc_gravity";
	
	private ImageView imageView;
	private TextView indexText;
	private TextView descText;
	
	private int currentIndex = 0;
	private List<Map<String, Integer>> items;
	private View container;
	private ImageLoader imageLoader=new ImageLoader();
	
	public ImageTipDialog(Context context, List<Map<String, Integer>> items) {
		super(context, R.style.PreviewDialog);
		setContentView(R.layout.base_tip_dialog);


		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.9f;//背景变暗程度
		getWindow().setAttributes(lp);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		container = findViewById(R.id.ll_main);
		// Casts the context to Activity, so the dialog must be created with an Activity.
		container.getLayoutParams().width = ScreenUtils.getScreenWidth((Activity) context);
		container.getLayoutParams().height = ScreenUtils.getScreenHeight((Activity) context);
		imageView = (ImageView) findViewById(R.id.iv_image);
		indexText = (TextView) findViewById(R.id.tv_index);
		descText = (TextView) findViewById(R.id.tv_desc);

		this.items = items;
		final int count = items.size();
		// With a single tip, the "1." index label is hidden.
		if (count == 1) {
			indexText.setVisibility(View.GONE);
		}

		showCurrent();
		
		container.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With 3 items, taps move the index 0→1→2, and the next tap dismisses.
				if(currentIndex==count-1){
					dismiss();
				}else{
					currentIndex++;
					showCurrent();
				}
			}
		});
	}

	private void showCurrent() {
		Map<String, Integer> item = items.get(currentIndex);
		imageView.setImageBitmap(imageLoader.getCachedBitmap(item.get("image")));
		// The label is 1-based, so index 0 shows "1.".
		indexText.setText((currentIndex + 1) + ".");
		descText.setText(item.get("desc"));
		// Color and gravity are reset for each item so that one item's style never carries over to
		// the next.
		if (item.containsKey("desc_color")) {
			descText.setTextColor(item.get("desc_color"));
		} else {
			descText.setTextColor(Color.WHITE);
		}
		if (item.containsKey("desc_gravity")) {
			descText.setGravity(item.get("desc_gravity"));
		} else {
			descText.setGravity(Gravity.LEFT);
		}
		
		
	}
}
