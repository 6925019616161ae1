/*
 * Builds one Dialog around a layout whose root is a RotateLayout and holds the title, message and
 * two buttons. The constructor finds the four views once, and every show call refills them,
 * rebinds both buttons and opens the dialog. setRotation can turn the content before or while the
 * dialog shows. Each button closes the dialog through dismiss before its action runs.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.torrodor.rotate.ui.RotateLayout;

/**
 * A title, message and two-button dialog whose content turns with the device, so it reads upright
 * on screens that keep one orientation. The angle follows RotateLayout: counter-clockwise.
 */
public class RotationController {

    private final Activity activity;
    private final Dialog dialog;
    private final RotateLayout rotateLayout;
    private final TextView titleView;
    private final TextView messageView;
    private final Button positiveButton;
    private final Button negativeButton;

    public RotationController(Activity activity, int layoutRes) {
        this.activity = activity;
        dialog = new Dialog(activity);
        // Android requires window features to be requested before content is set, so this line has
        // to come before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout is inflated without a parent and its root is cast, so layoutRes must have a
        // RotateLayout as its root or this throws ClassCastException.
        rotateLayout = (RotateLayout) LayoutInflater.from(activity).inflate(layoutRes, null);
        dialog.setContentView(rotateLayout);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the layout's own drawing visible, with
            // no default dialog frame behind the turned content.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // The layout must contain all four of these ids; a missing one gives a null field and a
        // failure at the first show.
        titleView = (TextView) rotateLayout.findViewById(R.id.rotate_dialog_title);
        messageView = (TextView) rotateLayout.findViewById(R.id.rotate_dialog_message);
        positiveButton = (Button) rotateLayout.findViewById(R.id.rotate_dialog_positive);
        negativeButton = (Button) rotateLayout.findViewById(R.id.rotate_dialog_negative);
    }

    public void setRotation(int angle) {
        rotateLayout.setAngle(angle);
    }

    /**
     * An empty title hides the title line and a null button text hides that button. A button
     * closes the dialog, then runs its action when there is one.
     */
    public void show(String title, String message, String positiveText, Runnable positiveAction,
                     String negativeText, Runnable negativeAction) {
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        messageView.setText(message);
        bindButton(positiveButton, positiveText, positiveAction);
        bindButton(negativeButton, negativeText, negativeAction);
        // A finishing activity's window is going away, so the dialog is filled but not shown.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * A new listener is set on every show, so an action passed to an earlier show never runs from
     * a later one.
     */
    private void bindButton(Button button, String text, final Runnable action) {
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing first lets an action open this same dialog again without that show being
                // closed by the click.
                dismiss();
                if (action != null) {
                    action.run();
                }
            }
        });
    }

    public void dismiss() {
        // With this check dismiss does nothing when the dialog is hidden, so it is safe to call
        // more than once.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
