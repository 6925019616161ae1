package app.dialog;

import android.app.Activity;

/**
 * Holds one shared loading dialog (com.galnovio.wonderfie.dialog.LoadingDialog) for the camera
 * and live screens, which show short messages in it and turn it with the device.
 */
public final class LoadingDialog {

    private static com.galnovio.wonderfie.dialog.LoadingDialog dialog;
    private static Activity owner;

    private LoadingDialog() {
    }

    /**
     * Makes the dialog for this activity; one made for another activity is released first.
     */
    public static void init(Activity activity) {
        if (dialog != null && owner == activity) {
            return;
        }
        release();
        dialog = new com.galnovio.wonderfie.dialog.LoadingDialog(activity);
        owner = activity;
    }

    /**
     * The held dialog shows no title and no kind of message, so title and type change nothing.
     */
    public static void showMessage(Activity activity, String title, String message, int type) {
        init(activity);
        dialog.setMessage(message);
        if (!dialog.isShowing() && !activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Turns the dialog content clockwise, like View.setRotation.
     */
    public static void setRotation(int rotation) {
        if (dialog != null) {
            dialog.rotate(rotation);
        }
    }

    public static boolean isCreated() {
        return dialog != null;
    }

    public static com.galnovio.wonderfie.dialog.LoadingDialog getDialog() {
        return dialog;
    }

    public static void release() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        owner = null;
    }
}
