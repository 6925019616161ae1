/*
 * Groups small helpers over SharedPreferences: readers for the flash mode and the selected dock
 * and remote addresses, a generic typed writer, and a text styling routine chosen by device
 * manufacturer. The address checks treat an unset or empty stored value as matching nothing.
 * savePreference can write any supported type under any key in any file. Writing a key that
 * AppSettings also reads with a different type makes that getter throw ClassCastException.
 */
package com.torrodor.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import app.device.DeviceReport;

/**
 * Reads and writes the same "TorroDor" file as AppSettings, so key names must match exactly
 * across both classes.
 */
public class PrefUtils {

    /**
     * Only uses the Context side of the Activity; returns 1 when no flash mode has been stored.
     */
    public static int getFlashMode(Activity activity) {
        SharedPreferences pref = activity.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
        return pref.getInt("Flash_Mode", 1);
    }

    public static String getSelectDockAddress(Context context) {
        // get selected dockAddress
        SharedPreferences sf = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
        // Returns null when nothing is stored, so callers must check; isSelectedDockAddress does.
        return sf.getString("Select_Dock_Address", null);
    }

    /**
     * The manufacturer is matched case-insensitively: "Lenovo" gets alpha 0.9 and 250 dip, "OPPO"
     * gets alpha 0.7 and 150 dip, and any other maker gets alpha 0.7 and 200 dip.
     */
    public static void styleTextView(TextView textView) {
        if (DeviceReport.manufacturer.equalsIgnoreCase("Lenovo")) {
            textView.setAlpha(0.9f);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 250);

        } else if (DeviceReport.manufacturer.equalsIgnoreCase("OPPO")) {
            textView.setAlpha(0.7f);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 150);

            // Switches only this view to software rendering on the OPPO branch; the other branches
            // keep the default layer type.
            textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        } else {
            textView.setAlpha(0.7f);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 200);
        }


        // Runs after every branch, so all manufacturers get the synthetic bold.
        textView.getPaint().setFakeBoldText(true);

    }

    public static boolean isSelectedDockAddress(Context context, String address) {
        String selectDockAddress = getSelectDockAddress(context);
        // An unset or empty stored address never matches, so passing an empty address also returns
        // false; a null address returns false because equals(null) is false.
        if (TextUtils.isEmpty(selectDockAddress) == false && selectDockAddress.equals(address)) {
            return true;
        }
        return false;
    }

    public static boolean isSelectedRemoteAddress(Context context, String address) {
        // get selected remoteAddress
        SharedPreferences sf = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
        // Reads the key directly instead of through a getter, following the same
        // unset-means-no-match rule as the dock check.
        String selectRemoteAddress = sf.getString("Select_Remote_Address", null);

        if (TextUtils.isEmpty(selectRemoteAddress) == false && selectRemoteAddress.equals(address)) {
            return true;
        }
        return false;
    }

    public static void savePreference(Context context, String PREFS_NAME, String strSaveTag, Object objSaveValue, boolean bIsRemoveKey) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();

        // If removal is requested but the key is absent, control falls to the else branch and
        // writes objSaveValue instead; with a null value nothing is written.
        if (bIsRemoveKey && settings.contains(strSaveTag)) {
            // Remove
            edit.remove(strSaveTag);
        } else {
            // Each value goes through toString and back through the matching parse, giving the
            // same value; Double, null and other types match no branch and store nothing.
            if (objSaveValue instanceof Boolean) {
                edit.putBoolean(strSaveTag, Boolean.parseBoolean(objSaveValue.toString()));
            } else if (objSaveValue instanceof Integer) {
                edit.putInt(strSaveTag, Integer.parseInt(objSaveValue.toString()));
            } else if (objSaveValue instanceof Long) {
                edit.putLong(strSaveTag, Long.parseLong(objSaveValue.toString()));
            } else if (objSaveValue instanceof Float) {
                edit.putFloat(strSaveTag, Float.parseFloat(objSaveValue.toString()));
            } else if (objSaveValue instanceof String) {
                edit.putString(strSaveTag, objSaveValue.toString());
            }
        }
        // commit() runs even when the editor holds no change, and its success result is ignored.
        edit.commit();
    }
}
