/*
 * Full-screen dimmed overlay showing a tip image with a second image under it, laid straight onto
 * the Activity's decor view. The constructor builds the views once; show sets both images and
 * attaches the overlay, and a tap on the lower image calls dismiss, which detaches it and clears
 * both images. The context must be an Activity, since the constructor and both methods cast it.
 */
package com.galnovio.wonderfie.tip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.torrodor.hohemstudiox.R;
import com.galnovio.graphlibray.view.MyImageView;
import com.galnovio.wonderfie.image.ScreenUtils;

public class TipOverlay {
	
	private Context context;
	private RelativeLayout overlayLayout;
	private ImageView tipImage;
	private MyImageView photoImage;

	public TipOverlay(Context context) {
		this.context = context;
		
		overlayLayout = new RelativeLayout(this.context);
		overlayLayout.setGravity(Gravity.CENTER);
		overlayLayout.setBackgroundColor(Color.parseColor("#cc000000"));
		// The no-op listener makes the dark background take taps so they do not reach views under
		// the overlay.
		overlayLayout.setOnClickListener(new EmptyClickListener());
		
		LayoutParams tipParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tipParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		// Widths follow the screen: the tip image is capped at 90% and the lower image at 40%, so
		// a 1080 px screen gives 972 and 432.
		int width = ScreenUtils.getScreenWidth((Activity) this.context);
		
		tipImage = new ImageView(this.context);
		tipImage.setMaxWidth((int) (0.9 * width));
		tipImage.setAdjustViewBounds(true);
		// A fixed id is needed so the lower image's BELOW rule can refer to the tip image.
		tipImage.setId(R.id.wf_graph_iv_tip);
		overlayLayout.addView(tipImage, tipParam);
		
		LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.CENTER_IN_PARENT);
		param.addRule(RelativeLayout.BELOW, tipImage.getId());
		
		photoImage = new MyImageView(this.context);
		photoImage.setMaxWidth((int) (0.4 * width));
		photoImage.setAdjustViewBounds(true);
		photoImage.setOnClickListener(new TipImageClickListener(this));
		overlayLayout.addView(photoImage, param);
	}
	
	/**
	 * 显示弹出提示框
	 * @param tipResId	提示图片的资源ID
	 */
	public void show(int tipResId) {
		int photoResId = R.drawable.graph_tip_known;
		tipImage.setImageResource(tipResId);
		photoImage.setImageResource(photoResId);
		// The overlay must not already be attached, so dismiss has to run before the next show.
		FrameLayout layout = (FrameLayout) ((Activity) context).getWindow().getDecorView();
		layout.addView(overlayLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	}
	
	/**
	 * 弹出框消失
	 */
	public void dismiss() {
		FrameLayout layout = (FrameLayout) ((Activity) context).getWindow().getDecorView();
		layout.removeView(overlayLayout);
		// Images are cleared after removal so the hidden overlay no longer holds their drawables.
		if (null != tipImage) {
            tipImage.setImageBitmap(null);
        }
		if (null != photoImage) {
            photoImage.setImageBitmap(null);
        }
	}
}
