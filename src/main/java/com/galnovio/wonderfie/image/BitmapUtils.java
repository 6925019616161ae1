/*
 * Decodes image files into bitmaps that fit a requested size, and also creates, scales, captures
 * and saves bitmaps and reads image bounds and EXIF rotation. decodeSampledBitmap reads only the
 * bounds first, picks a sample size, then calls decodeScaled, which decodes and hands the result
 * to scaleBitmap. Out-of-memory failures in decodeScaled become null so the caller can retry. The
 * save methods all go through saveBitmap, which uses sneakyThrow to pass IOException on.
 */
package com.galnovio.wonderfie.image;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.media.ExifInterface;
import android.view.View;

import com.galnovio.graphlibray.effect.FilterType;
import com.galnovio.wonderfie.log2.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class BitmapUtils {
	
	/**
	 * decode path to bitmap with scale
	 * <p> if the bitmap is too big in memory, than do sample
	 * @param file the image file
	 * @param reqWidth destination width
	 * @param reqHeight destination height
	 * @return
	 * @throws FileNotFoundException
	 */
	public static Bitmap decodeSampledBitmap(final File file, int reqWidth, int reqHeight) throws FileNotFoundException {
		
		Bitmap bitmap = null;
		Options options = new BitmapFactory.Options();
		// Bounds-only pass: the decoder fills outWidth and outHeight without allocating pixels, so
		// the sample size can be chosen before any memory is spent.
		options.inJustDecodeBounds = true;
		
		FileInputStream fileInputStream = new FileInputStream(file);
		BitmapFactory.decodeStream(fileInputStream, null, options);
		
		// When only one side is given, the other follows the image's aspect ratio; for a 3000x2000
		// image and reqHeight 400, reqWidth becomes 400*3000/2000 = 600.
		if (reqWidth<=0 && reqHeight>0) {
			reqWidth = reqHeight*options.outWidth/options.outHeight;
		} else if (reqWidth>0 && reqHeight<=0) {
			reqHeight = reqWidth*options.outHeight/options.outWidth;
		}
		
		int heightRatio = 1;
		int widthRatio = 1;
		int inSampleSize = 1;
		int height = options.outHeight;
		int width = options.outWidth;

		// The sample size is the larger of the two rounded ratios, so the side that must shrink
		// most decides it; 3000x2000 against 600x400 gives 5 for both. Images already within the
		// request keep 1.
		if (height > reqHeight || width > reqWidth) {
			heightRatio = Math.round((float) height / reqHeight);
			widthRatio = Math.round((float) width/reqWidth);
			inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;
		}
		options.inSampleSize = inSampleSize;// scale rate
		
		options.inJustDecodeBounds = false;
		
		for(int i=0; i<5; i++) {// try up to 5 times
			bitmap = decodeScaled(file, reqWidth, reqHeight, options);
			if (bitmap != null) break;
		}
		// Runs only if all earlier tries returned null; each failure raises inSampleSize by one,
		// so attempts use the computed size, then one more, up to four more.
		for (int i=0; bitmap==null && i<5; i++) { // retry with a larger sample size
			bitmap = decodeScaled(file, reqWidth, reqHeight, options);
			if (bitmap != null) break;
			options.inSampleSize += 1;
		}
		
		try {
			fileInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bitmap;
	}
	
	private static Bitmap decodeScaled(File file, int reqWidth, int reqHeight, Options options) throws FileNotFoundException {
		Bitmap bitmap = null;
		
		FileInputStream fileInputStream = new FileInputStream(file);
		
		try {
			// Disables density scaling so the decoded pixel size depends only on inSampleSize.
			options.inScaled = false;
			bitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
			bitmap = scaleBitmap(bitmap, reqWidth, reqHeight);
		} catch(OutOfMemoryError e) {
			Log.logInfo(BitmapUtils.class, "OutOfMemoryError");
			System.gc();
			System.runFinalization();
		} finally {
			try {
				fileInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return bitmap;
	}
	
	public static Bitmap scaleBitmap(Bitmap bitmap, final int width, final int height) {
		if (bitmap == null) return bitmap;
		
		// scale the image if decode is too large
		float scaleWidth = (float)width/bitmap.getWidth();
		float scaleHeight = (float)height/bitmap.getHeight();
		
		// A bitmap larger than the target on either side is resampled to fit inside it with its
		// aspect ratio kept; the smaller ratio decides which side reaches the target. For 1200x800
		// into 600x600, scaleWidth 0.5 is below scaleHeight 0.75, so the result is 600x400.
		if (bitmap.getWidth()>width || bitmap.getHeight()>height) {
			if (scaleWidth <= scaleHeight) {
				bitmap = Bitmap.createScaledBitmap(bitmap, 
						width, 
						bitmap.getHeight()*width/bitmap.getWidth(), 
						true);
			} else {
				bitmap = Bitmap.createScaledBitmap(bitmap, 
						bitmap.getWidth()*height/bitmap.getHeight(), 
						height, 
						true);
			}
			
		} else {
			// A bitmap that already fits keeps its pixels; its density is divided by the smaller
			// ratio instead, so it draws larger by that ratio. For 300x200 into 600x600 the ratios
			// are 2 and 3, density 160 becomes 80, and on a 160-density canvas it draws at
			// 600x400.
			int density = bitmap.getDensity();
			if (density == 0) density = 160;// default
			if (scaleWidth >= scaleHeight) {
				bitmap.setDensity((int)(density/scaleHeight));
			} else {
				bitmap.setDensity((int)(density/scaleWidth));
			}
		}
		
		return bitmap;
	}
	
	public static Bitmap createBlankBitmap(int w, int h) {
		Bitmap bitmap = null;
		
		try {
			bitmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		} catch(OutOfMemoryError e) {
			// Each retry runs a collection first and then allocates again. If every try fails,
			// null is returned.
			for (int i=0; bitmap == null && i<5; i++) {// try up to 5 times
				System.gc();
				System.runFinalization();
				try {
					bitmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);
				} catch(OutOfMemoryError retryError) {
					Log.logInfo(BitmapUtils.class, "OutOfMemoryError");
				}
			}
		}
		
		return bitmap;
	}
	
	/**
	 *
	 * @param file the image file to calculate
	 */
	public static Options readImageBounds(File file) throws FileNotFoundException {
		final Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		
		FileInputStream fileInputStream = new FileInputStream(file);
		// Only the bounds fields of the returned options are filled, such as outWidth and
		// outHeight; no pixels are decoded.
		BitmapFactory.decodeStream(fileInputStream, null, options);
		try {
			fileInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return options;
	}
	
	public static int readExifRotation(String path) {
		int degree = 0;		
		try {
	        ExifInterface exif = new ExifInterface(path);
	        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
	        // Only the three pure rotations map to degrees; normal, flipped or transposed
	        // orientations, a missing tag (read as 0) and any exception all give 0.
	        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: 
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
	        }	 
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
		return degree;
	}
	
	/** The filter effects the edit screen offers, in FilterType order (Original first). */
	public static List<FilterType> getEffects() {
		return Arrays.asList(FilterType.values());
	}

	public static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
    		bitmap.recycle();
        }
    }
	
	// jpg savePercent 70
	public static void saveJpeg(Bitmap bitmap, String path) throws IOException {
		saveBitmap("jpeg", bitmap, path, 70);
	}
	
	public static void saveJpegWithQuality(Bitmap bitmap, String path, int quality) throws IOException {
		saveBitmap("jpeg", bitmap, path, quality);
	}
	
	// png savePercent 100
	public static void savePng(Bitmap bitmap, String path) throws IOException {
		saveBitmap("png", bitmap, path, 100);
	}
	
	/**
	 * save image to path as (png/jpeg); IO errors are rethrown as they are (the public save methods declare them)
	 * @param type
	 * @param bitmap
	 * @param path
	 * @param savePercent 0-100
	 */
	private static void saveBitmap(String type, Bitmap bitmap, String path, int savePercent) {
		try {
			if (bitmap == null) {				
				return;
			}			
			final File file = new File(path);	
			file.createNewFile();
			final FileOutputStream out = new FileOutputStream(file);
			// Any type other than png, compared without case, is written as JPEG; PNG is lossless,
			// so savePercent has no effect on its output.
			if (type.equalsIgnoreCase("png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, savePercent, out);
			} else {
				bitmap.compress(Bitmap.CompressFormat.JPEG, savePercent, out);
			}
			out.flush();
			out.close();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * 截屏
	 * @param v
	 * @return
	 */
	public static Bitmap captureView(View v) {
		// Clearing focus and pressed state keeps focus or press highlights out of the capture.
		v.clearFocus();
		v.setPressed(false);
		
		boolean willNotCache = v.willNotCacheDrawing();
		v.setWillNotCacheDrawing(false);
		int color = v.getDrawingCacheBackgroundColor();
		v.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
		if (color!=Color.TRANSPARENT) {
			v.destroyDrawingCache();
		}
		v.buildDrawingCache(true);
		Bitmap bitmap = v.getDrawingCache(true);
		if (bitmap != null) {
			// The cache bitmap belongs to the view and is recycled when the cache is destroyed, so
			// it is passed through Bitmap.createBitmap first; both exits restore the view's
			// caching flag and background color.
			Bitmap ret = Bitmap.createBitmap(bitmap);
			v.destroyDrawingCache();
			v.setWillNotCacheDrawing(willNotCache);
			v.setDrawingCacheBackgroundColor(color);
			return ret;
		}
		v.destroyDrawingCache();
		v.setWillNotCacheDrawing(willNotCache);
		v.setDrawingCacheBackgroundColor(color);
		return null;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original checked exception is thrown
		// unchanged; the RuntimeException return type only lets callers write throw sneakyThrow(e)
		// for the compiler.
		throw (T) thrown;
	}
}
