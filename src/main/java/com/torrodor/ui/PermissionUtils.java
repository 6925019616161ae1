package com.torrodor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galnovio.common.nativeloader.Callback;
import com.galnovio.emoji.EmojiSpan;
import com.galnovio.graphlibray.effect.FilterType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shared helpers of the screens: runtime permissions, app settings, files copied from assets and
 * raw resources, bitmaps, screen size, keyboard, emoji spans in text and resource ids by name.
 */
public class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks for one permission; the answer comes to the activity's onRequestPermissionsResult. */
    public static void requestPermission(Context context, String permission, int requestCode) {
        ActivityCompat.requestPermissions((Activity) context, new String[] {permission}, requestCode);
    }

    /**
     * Runs the callback at once when every permission is held; otherwise asks for the missing ones
     * and leaves the answer to the activity's onRequestPermissionsResult.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode, Callback callback) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (!hasPermission(activity, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.execute();
        } else {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        }
    }

    public static boolean shouldShowRationale(Context context, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission);
    }

    /** Opens this app's page in the system settings. */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** 0 when no resource of that type and name exists. */
    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** Copies assets/assetPath to targetDir/fileName, creating targetDir. */
    public static boolean copyAssetFile(Context context, String assetPath, String targetDir, String fileName) {
        new File(targetDir).mkdirs();
        try (InputStream in = context.getAssets().open(assetPath)) {
            return copy(in, new File(targetDir, fileName));
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean copyRawResource(Context context, int rawId, File target) {
        try (InputStream in = context.getResources().openRawResource(rawId)) {
            return copy(in, target);
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean copy(InputStream in, File target) throws IOException {
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return true;
    }

    /** Deletes everything under dir; with deleteSelf also dir itself. */
    public static void deleteFiles(File dir, boolean deleteSelf) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFiles(child, true);
            }
        }
        if (deleteSelf || !dir.isDirectory()) {
            dir.delete();
        }
    }

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /** The filters the filter strips offer, in the order the native code numbers them. */
    public static List<FilterType> getFilterTypes() {
        return new ArrayList<FilterType>(Arrays.asList(FilterType.values()));
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** A bottom panel as wide as the screen over a clear background. */
    public static void setupWindow(Window window) {
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Marks each emoji in text that has a drawable "emoji_&lt;code point hex&gt;[_&lt;next&gt;]" with an
     * {@link EmojiSpan} of size pixels centred in lineHeight. Spannable text gets the spans in place.
     */
    public static CharSequence formatText(Context context, CharSequence text, int size, int lineHeight) {
        Spannable spannable = text instanceof Spannable ? (Spannable) text : new SpannableString(text);
        for (EmojiSpan old : spannable.getSpans(0, spannable.length(), EmojiSpan.class)) {
            spannable.removeSpan(old);
        }
        String s = text.toString();
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            int len = Character.charCount(cp);
            int id = 0;
            if (i + len < s.length()) {
                int next = s.codePointAt(i + len);
                id = getResourceId(context, "drawable", String.format("emoji_%04x_%04x", cp, next));
                if (id != 0) {
                    len += Character.charCount(next);
                }
            }
            if (id == 0 && cp > 0x7f) {
                id = getResourceId(context, "drawable", String.format("emoji_%04x", cp));
            }
            if (id != 0) {
                spannable.setSpan(new EmojiSpan(context, id, size, lineHeight), i, i + len,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i += len;
        }
        return spannable;
    }

    /** Shows the emoji of the view's text as pictures. */
    public static void configureView(TextView view) {
        view.setText(formatText(view.getContext(), view.getText(), (int) view.getTextSize(), view.getLineHeight()));
    }

    /** Re-marks the emoji of the text being edited, keeping the text and cursor. */
    public static void refreshText(EditText editText) {
        formatText(editText.getContext(), editText.getText(), (int) editText.getTextSize(), editText.getLineHeight());
    }
}
