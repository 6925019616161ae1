/*
 * Makes a centred Toast whose view is a RotateLayout wrapping a white-on-translucent-black
 * TextView. show builds it, sets the angle and displays it, and the returned object can be turned
 * again while it is on screen.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.torrodor.rotate.ui.RotateLayout;

/**
 * A toast whose text is turned by the screen's ui rotation (clockwise, like View.setRotation), for
 * screens that keep one orientation while the device turns.
 */
public class RotationToast {

    private final Toast toast;
    private final RotateLayout layout;

    private RotationToast(Context context, String text, int duration) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(0xCC000000);
        // The padding is 12 dp in pixels: at density 2.0 that is 24 px on the sides and 12 px on
        // the top and bottom.
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding / 2, padding, padding / 2);
        layout = new RotateLayout(context);
        layout.addView(textView);
        toast = new Toast(context);
        toast.setDuration(duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(layout);
    }

    public static RotationToast show(Context context, String text, int duration, int rotation) {
        RotationToast rotationToast = new RotationToast(context, text, duration);
        rotationToast.setRotation(rotation);
        rotationToast.toast.show();
        return rotationToast;
    }

    public void setRotation(int rotation) {
        // RotateLayout turns counter-clockwise, so a clockwise rotation r becomes 360 - r: 90
        // becomes 270. A rotation of 0 gives 360, which is a full turn and looks the same as 0.
        layout.setAngle(360 - rotation);
    }
}
