/*
 * Supplies page bitmaps to CurlView. For each requested index it loads the page image through
 * ImageLoader, falls back to the loading drawable, and draws the image aspect-fitted and centred
 * on a black bitmap of the requested size. Remote pages also trigger preloading of their
 * neighbours. The load and display callbacks set by BookView are passed through to the loader.
 */
package com.galnovio.wonderfie.view.bookview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.webkit.URLUtil;

import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.view.curl.CurlPage;
import com.galnovio.wonderfie.view.curl.CurlView;
import com.galnovio.wonderfiebasic.R;

import org.json.JSONArray;
import org.json.JSONException;

public class CurlPageProvider implements CurlView.PageProvider{
	private JSONArray pages;
	private int backgroundColor = Color.BLACK;
	private Context context;
	private ImageLoader imageLoader;
	private MessagePairCallback displayCallback;
	private MessagePairCallback loadCallback;

	public CurlPageProvider(Context context, JSONArray pages,
			ImageLoader imageLoader) {
		this.context = context;
		this.pages = pages;
		this.imageLoader = imageLoader;
	}

	public int getPageCount() {
		if(this.pages != null){
			return this.pages.length();
		}
		return 0;
	}
	
	public void setLoadCallback(MessagePairCallback loadCallback){
		this.loadCallback = loadCallback;
	}
	
	public void setDisplayCallback(MessagePairCallback callback){
		this.displayCallback = callback;
	}

	@Override
	public void drawPage(CurlPage page, int width, int height, int pageIndex) {
		// A fresh bitmap is made on every call; if the page entry can't be read it stays plain
		// black but is still set as the texture.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(this.backgroundColor);
		try {
			Object _url = this.pages.get(pageIndex);
			String url = _url.toString();
			
			Canvas canvas = new Canvas(bitmap);
			Drawable background;
			com.nostra13.universalimageloader.core.assist.ImageSize imageSize = new com.nostra13.universalimageloader.core.assist.ImageSize(width, height);
			Bitmap img = imageLoader.loadBitmap(url, imageSize,
					this.displayCallback, this.loadCallback, null);
			// A null result falls back to the loading drawable so the page shows a placeholder;
			// PreloadCallback asks the curl view to redraw when a matching load completes.
			if (img == null) {
				img = imageLoader.loadBitmapFromSource(
						R.drawable.book_loading, imageSize);
			}
			// preload the neighbouring pages of remote images
			if(URLUtil.isValidUrl(url)){
				// Skips the next page on the last index and the previous page on index 0.
				if (pageIndex + 1 != this.getPageCount()) {
					this.imageLoader.preloadImage(this.pages.get(pageIndex + 1).toString());
				}
				if (pageIndex - 1 != -1) {
					this.imageLoader.preloadImage(this.pages.get(pageIndex - 1).toString());
				}
			}
			background = new BitmapDrawable(img);
			
			int margin = JsonUtils.dpToPx(context, 3);
			int paddingLeft = 0;
			int paddingTop = 0;
			int paddingRight = 0;
			int paddingBottom = 0;

			Rect photoRect = new Rect(margin,
					margin, width - margin,
					height - margin);
			// Fits the image inside the 3 dp inset using integer maths: it fits to the width first
			// and refits to the height if the image is too tall, keeping its ratio. E.g. for a
			// 600×900 page, a 9 px margin and a 640×960 image, the box is 582×882 and h = 582 *
			// 960 / 640 = 873 fits. The image then spans x 9..591 and y 13..886.
			int w =  photoRect.width() + paddingLeft;
			int h = w * background.getIntrinsicHeight() / background.getIntrinsicWidth();
			if (h > photoRect.height() + paddingTop) {
				h = photoRect.height() + paddingTop;
				w = h * background.getIntrinsicWidth() / background.getIntrinsicHeight();
			}
			
			photoRect.left += (photoRect.width() - w) / 2 + paddingLeft;
			photoRect.right = photoRect.left + w + paddingLeft + paddingRight;
			photoRect.top += (photoRect.height() - h) / 2 + paddingTop;
			photoRect.bottom = photoRect.top + h + paddingTop + paddingBottom;
			background.setBounds(photoRect);
			background.draw(canvas);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		page.setTexture(bitmap, 3);
		page.setColor(Color.argb(127, 255, 255, 255), 2);
	}

}
