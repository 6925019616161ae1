/*
 * Collects static helpers used across the image package. They convert nested Maps and Lists to
 * org.json types and read typed values from maps or JSONObjects with a fallback default. Other
 * helpers convert dp, sp and px, hex-encode MD5 digests for cache keys, join and parse strings,
 * and work with the media scanner, system UI and image tint. Each method stands alone with no
 * shared state, and most swallow failures and return a default instead of throwing.
 */
package com.galnovio.wonderfie.image;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.galnovio.wonderfie.log2.Log;

import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	public static void scanMedia(Context context, String[] photoArr, boolean recordInSystemGallery) {

		// All paths are passed to the media scanner.
		MediaScannerConnection.scanFile(context, photoArr, null,
				JsonUtils::onScanCompleted);

		// Only photoArr[0] is inserted, as a JPEG. An empty array makes the index fail inside the
		// try, and the error is only printed.
		if (recordInSystemGallery) {
			try {
				ContentValues values = new ContentValues();  
				values.put(MediaStore.Images.Media.DATA, photoArr[0]);
				ContentResolver resolver = context.getContentResolver();
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
				resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

    /**
     * 判断className是否存在
     * @param className
     * @return 如果存在，返回true
     */
    public static boolean classExists(String className) {
        boolean classExisted = false;
        try {
            // Class.forName also initializes the class when it is found.
            Class.forName(className);
            classExisted = true;
        }
        catch (Exception e) {
            // Do nothing.
        }
        return classExisted;
    }
    /**
     * 隐藏系统导航栏，并在其重新显示时再次隐藏
     * 
     * @param dialog
     */
    public static void hideSystemUi(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            window.getDecorView().setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // The system clears the hide-navigation flag when the user touches the
                            // screen, so the listener sets it again after every visibility change.
                            window.getDecorView().setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        }
                    });
        }
    }

    /**
     * 转换成JSONArray
     * 
     * @param list 原始数据
     * @return
     */
    @SuppressWarnings("unchecked")
    public static JSONArray listToJsonArray(List<Object> list) {
        // A null list gives an empty array. Nested Maps and Lists are converted recursively, and
        // every other element, null included, is put as it is.
        JSONArray array = new JSONArray();
        if (list != null) {
            for (Object object : list) {
                if (object != null && object instanceof Map<?, ?>) {
                    array.put(mapToJsonObject((Map<String, Object>) object));
                }
                else if (object != null && object instanceof List<?>) {
                    array.put(listToJsonArray((List<Object>) object));
                }
                else {
                    array.put(object);
                }
            }
        }
        return array;
    }

    /**
     * 转换成JSONObject
     * 
     * @param map 原始数据
     * @return
     */
    @SuppressWarnings("unchecked")
    public static JSONObject mapToJsonObject(Map<String, Object> map) {
        // A null map gives an empty object. An entry whose put throws a JSONException is printed
        // and skipped, so the other entries still go in.
        JSONObject json = new JSONObject();
        if (map != null) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (entry.getValue() != null
                        && entry.getValue() instanceof Map<?, ?>) {
                    try {
                        json.put(
                                entry.getKey(),
                                mapToJsonObject((Map<String, Object>) entry
                                        .getValue()));
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else if (entry.getValue() != null
                        && entry.getValue() instanceof List<?>) {
                    try {
                        json.put(
                                entry.getKey(),
                                listToJsonArray((List<Object>) entry.getValue()));
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    try {
                        json.put(entry.getKey(), entry.getValue());
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return json;
    }
    /* 
     * 将dp值转换为px值
     * getResources().getDisplayMetrics()可以取到屏幕密度
     */  
  
    public static int dpToPx(Context ctx, float dpValue) {  
         float scale = ctx.getResources().getDisplayMetrics().density;  
         // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5 +
         // 0.5 = 5 px.
         return (int) (dpValue * scale + 0.5f);  
    } 
    // dp值先取整换算为px，再换算回dp
    public static float pxToDp(Context ctx, float dpValue) {  
    	float scale = ctx.getResources().getDisplayMetrics().density;  
    	  
    	// Despite its name, the method takes dp. It shows the dp that survives pixel rounding, as
    	// a whole number: 3 dp at density 1.5 is 5 px, and 5 / 1.5 + 0.5 = 3.83, which truncates
    	// to 3.0.
    	return (int) (dpToPx(ctx, dpValue) / scale + 0.5f);  
   } 
    /** sp to pixels at the display's font scale, rounded. */
    public static int spToPx(Context ctx, float spValue) {
        // scaledDensity includes the user's font-size setting, so results change with that
        // setting, unlike dpToPx.
        return (int) (spValue * ctx.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    public static void tintWhite(ImageView image){
    	// MULTIPLY with white leaves each channel as it is. Its visible effect is to replace any
    	// filter set earlier.
    	image.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
    }
    public static void tintGray(ImageView image){
    	// Gray scales each color channel to about half, which darkens the image.
    	image.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
    }
	public static float getFloat(Map<String, Object> pt, String key,
			float defaultValue) {
		try {
			// The value's toString() is parsed, so a Double 3.0 stored under key gives "3.0". A
			// null value fails here and is caught, leaving the default.
			if (pt.containsKey(key)) {
				String valueStr = pt.get(key).toString();
				if (!TextUtils.isEmpty(valueStr)) {
					return Float.valueOf(valueStr);
				}
			}
		} catch (Exception e) {

			Log.logInfo(JsonUtils.class, "get value error:" + key);
		}
		return defaultValue;
	}
	public static int getInt(Map<String, Object> pt, String key,
			int defaultValue) {
		try {
			if (pt.containsKey(key)) {
				String valueStr = pt.get(key).toString();
				if (!TextUtils.isEmpty(valueStr)) {
					// Integer.valueOf rejects decimals: "12.5" throws and the default is returned
					// after logging.
					return Integer.valueOf(valueStr);
				}
			}
		} catch (Exception e) {

			Log.logInfo(JsonUtils.class, "get value error:" + key);
		}
		return defaultValue;
	}
	/**
	 * 取json int
	 * 
	 * @param content
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static int getInt(JSONObject content, String key, int defaultValue) {
		try {
			if (content.has(key)) {

				// A value of the wrong type, for example a non-numeric string, throws inside
				// getInt; the error is printed and the default returned.
				return content.getInt(key);

			}
		} catch (Exception e) {

			e.printStackTrace();

		}

		return defaultValue;

	}
	/**
	 * 取json array
	 * 
	 * @param po
	 * @param key
	 * @return
	 */

	public static JSONArray getJsonArray(JSONObject po, String key) {
		try {
			if (po.has(key)) {
				// Never returns null: a missing key or a value that is not an array gives a new
				// empty array.
				return po.getJSONArray(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new JSONArray();
	}
	/**
	 * 取long
	 * 
	 * @param content
	 * @param key
	 *            键
	 * @param defaultValue
	 *            默认值
	 * @return 获取的或默认值
	 */

	public static long getLong(Map<String, Object> content, String key,
			long defaultValue) {

		try {

			if (content.containsKey(key)) {

				String valueStr = content.get(key).toString();

				if (!TextUtils.isEmpty(valueStr)) {

					// As in getInt, a decimal string such as "1.5" fails to parse and yields the
					// default.
					return Long.valueOf(valueStr);

				}

			}

		} catch (Exception e) {

			Log.logInfo(JsonUtils.class, "get value error:" + key);

		}

		return defaultValue;

	}
	/**
	 * 取json long
	 * 
	 * @param content
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static long getLong(JSONObject content, String key, long defaultValue) {
		try {
			if (content.has(key)) {

				return content.getLong(key);

			}
		} catch (Exception e) {

			e.printStackTrace();

		}

		return defaultValue;

	}

	/**
	 * 取md5
	 * 
	 * @param bytes
	 * @return
	 */
	public static String md5Hex(byte[] bytes) {
		char[] hex = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
				'b', 'c', 'd', 'e', 'f' };
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(bytes);
			byte[] digest = md.digest();
			char chars[] = new char[32];
			int n = 0;
			for (int i = 0; i < 16; i++) {
				byte val = digest[i];
				// The byte is widened with sign extension, and & 0xf keeps only the wanted nibble:
				// byte -1 gives index 15 for both digits, "ff".
				chars[n++] = hex[(val >>> 4) & 0xf];
				chars[n++] = hex[val & 0xf];
			}
			return new String(chars);
		} catch (Exception e) {
			e.printStackTrace();
			// null comes back only when the digest cannot be obtained; callers that concatenate
			// the result then get the text "null".
			return null;
		}
	}
	/**
	 * 隨機选取array的一項
	 * 
	 * @param array
	 * @return
	 */
	public static String pickRandomItem(String array) {
		String second = null;
		try {
			JSONArray jsonArr = new JSONArray(array);
			int count = jsonArr.length();
			// Returns null for unparsable text or an empty array. Otherwise it returns one
			// element, picked uniformly, as a string.
			if (count > 0) {
				Random random = new Random();
				int i = random.nextInt(count);
				try {
					second = jsonArr.getString(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return second;
	}

	/**
	 * 取map中字符串
	 * 
	 * @param pt
	 * @return
	 */
	public static String getString(Map<String, Object> pt, String key,
			String defaultValue) {
		try {
			if (pt.containsKey(key)) {
				String valueStr = pt.get(key).toString();
				// An empty string value counts as missing and yields the default.
				if (!TextUtils.isEmpty(valueStr)) {
					return valueStr;
				}
			}
		} catch (Exception e) {

			Log.logInfo(JsonUtils.class, "get value error:" + key);
		}
		return defaultValue;
	}
	/**
	 * 取json中string
	 * 
	 * @param jsonObject
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static String getString(JSONObject jsonObject, String key, String defaultValue) {
		try {
			if (jsonObject.has(key)) {
				// getString turns non-string values into their text form, so a number comes back
				// as its digits.
				return jsonObject.getString(key) ;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return defaultValue;
	}
	/**
	 * 测量字符串长度（像素）
	 * 
	 * @param paint
	 * @param text
	 * @return 字符串长度
	 */
	public static float measureTextWidth(Paint paint, String text) {

		int iRet = 0;

		if (text != null && text.length() > 0) {
			int len = text.length();
			float[] widths = new float[len];
			paint.getTextWidths(text, widths);
			for (int j = 0; j < len; j++) {
				// Each character's width is rounded up before summing, so 3.2 and 4.0 give 8. The
				// total can exceed the unrounded width and is always a whole number.
				iRet += (int) Math.ceil(widths[j]);
			}
		}
		return iRet;

	}
	/**
	 * 连接list为文本
	 * 
	 * @param arr
	 *            list
	 * @param delimiter
	 *            分隔符
	 * @return 文本
	 */
	public static <T> String joinList(List<T> arr, String delimiter) {
		StringBuffer myStr = new StringBuffer();
		if (arr != null) {
			int len = arr.size();
			// A null list gives "". Elements are joined with their toString(), so [1, 2, 3] with
			// "," gives "1,2,3", and a null element appears as "null".
			for (int i = 0; i < len; i++)
				myStr.append((i > 0 ? delimiter : "") + arr.get(i));
		}
		return myStr.toString();
	}
	/**
	 * 字母码生成数字码
	 * 
	 * @param s
	 *            字母码
	 * @return 数字码
	 */
	public static long letterCodeToNumber(String s) {

		StringBuffer sb = new StringBuffer();
        String sLw = s.toLowerCase();
		if (sLw == null || "".equals(sLw))
			return 0;

		char[] ch = sLw.toCharArray();
		int start = 96;

		for (int i = 0, l = ch.length; i < l; i++) {
			// Each ASCII letter becomes its alphabet position as decimal digits (a = 1 to z = 26),
			// and other characters are copied: "b2c" becomes "223" and "ab" becomes "12".
			if (String.valueOf(ch[i]).matches("[a-zA-Z]")) {
				sb.append(ch[i] - start);
			} else {
				sb.append(ch[i]);
			}
		}

		// Any character left that is not a digit, or a result too long for a long, makes parseLong
		// throw NumberFormatException.
		return Long.parseLong(sb.toString());

	}

	/**
	 * 解析Integer，为空时返回默认值
	 * 
	 * @param integer
	 * @param def
	 * @return 解析成功的数字或默认值
	 */
	public static Integer parseInt(String integer, Integer def) {

		// null or empty text, and text that does not parse, both return def unchanged; def itself
		// may be null.
		if (!TextUtils.isEmpty(integer)) {

			try {
				def = Integer.valueOf(integer);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

		}

		return def;
	}
	private static void onScanCompleted(String path, Uri uri) {
	}

	private static void logScanResult(String path, Uri uri) {
	}

	public static void handleScanResult(String path, Uri uri) {
		logScanResult(path, uri);
	}
}
