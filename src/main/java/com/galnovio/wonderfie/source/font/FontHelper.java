/*
 * Static helpers that launch a URL, gallery pick or crop activity through intents, build a
 * TemplateObject subclass from its numeric type code, and load a Typeface from a file path or the
 * bundled fonts assets. Each helper catches its own exceptions and signals failure through its
 * return value (false, null or Typeface.DEFAULT) instead of throwing.
 */
package com.galnovio.wonderfie.source.font;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.template.object.TemplateObject;

import java.io.File;

public class FontHelper {

    public static boolean openUrl(Activity activity, String link) {
        boolean succ;
        try {
            if (!URLUtil.isNetworkUrl(link)) {
                link = "http://" + link;
            }
            Uri uri = Uri.parse(link);
            Intent urlIntent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(urlIntent);
            // Reached only if startActivity did not throw; with no activity able to view the URI
            // it throws ActivityNotFoundException, and false is returned.
            succ = true;
        }
        catch (Exception e) {
            e.printStackTrace();
            succ = false;
        }
        return succ;
    }

    public static boolean pickImage(Activity activity) {
        boolean succ;
        try {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            // 500 is the request code the calling activity's onActivityResult must check for the
            // picked image.
            activity.startActivityForResult(intent, 500);
            succ = true;
        }
        catch (Exception e) {
            e.printStackTrace();
            succ = false;
        }
        return succ;
    }

    public static TemplateObject createTemplateObject(int type) {
        TemplateObject object = null;
        try {
            String className = "";
            // Codes match getTempType: 1 Scene, 4 Magazine, 5 Font. Any other code leaves the
            // class name empty, Class.forName throws, and null is returned.
            switch (type) {
                case 1:
                    className = "com.galnovio.wonderfie.source.scene.Scene";
                    break;
                case 4:
                    className = "com.galnovio.wonderfie.source.mag.Magazine";
                    break;
                case 5:
                    className = "com.galnovio.wonderfie.source.font.Font";
                    break;
                default:
                    break;
            }
            // newInstance needs a public no-argument constructor, which Font has.
            object = (TemplateObject) Class.forName(className).newInstance();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    public static boolean cropImage(Activity activity, Uri in, Uri out,
                                    int outputX, int outputY, int displayWidth, int displayHeight) {
        boolean succ = true;
        try {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setData(in);
            intent.putExtra("crop", "true");
            // outputX and outputY set only the crop aspect ratio; the output pixel size comes from
            // displayWidth and displayHeight, and with return-data false the image is written to
            // out rather than returned.
            intent.putExtra("aspectX", outputX);
            intent.putExtra("aspectY", outputY);
            intent.putExtra("outputX", displayWidth);
            intent.putExtra("outputY", displayHeight);
            intent.putExtra("noFaceDetection", true);
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, out);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.setDataAndType(in, "image/*");
            // 503 is the request code the caller must match; if no activity handles the crop
            // action, the throw is caught and false is returned.
            activity.startActivityForResult(intent, 503);
        } catch (Exception e) {
            e.printStackTrace();
            succ = false;
        }
        return succ;
    }

    public static Typeface loadTypeface(String file) {
        // Accepts either a path to an existing file or an asset font name; an empty name or any
        // load failure yields Typeface.DEFAULT.
        Typeface typeface = Typeface.DEFAULT;
        try {
            if (!TextUtils.isEmpty(file)) {
                File f = new File(file);
                if (f.exists()) {
                    typeface = Typeface.createFromFile(file);
                }
                else {
                    typeface = loadAssetTypeface(file);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return typeface;
    }

    public static Typeface loadAssetTypeface(String file) {
        Typeface typeface = Typeface.DEFAULT;
        if (!TextUtils.isEmpty(file)) {
            AssetManager assetManager = WFApp.getInstance().getAssets();
            try {
                // Names from FontDataProvider have ".ttf" stripped, so it is added back, e.g.
                // "Bold" loads "fonts/Bold.ttf".
                if (!file.endsWith(".ttf")) {
                    file += ".ttf";
                }
                typeface = Typeface.createFromAsset(assetManager, "fonts/" + file);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return typeface;
    }
}
