/*
 * Progress dialog with its own layout that shows a message and a frame animation; the constructor
 * stores the text and drawable, and onCreate builds the views and hands the animation start to
 * AnimationStarter.
 */
package galnotra.velronor.com.gimbal_lib.viewUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;

public class LoadingDialog extends ProgressDialog {

    private TextView messageView;
    private ImageView imageView;
    AnimationDrawable frameAnimation;

    private String message;
    private int imageResId;

    public LoadingDialog(Context ctx, String message, int imageResId) {
        super(ctx);
        this.message = message;
        this.imageResId = imageResId;
        // Touches outside the dialog do not close it, but the back key still cancels it.
        setCanceledOnTouchOutside(false);
        setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_dialog);
        messageView = (TextView) findViewById(R.id.loadingTv);
        imageView = (ImageView) findViewById(R.id.loadingIv);

        imageView.setBackgroundResource(imageResId);

        // The cast requires imageResId to name an animation drawable, otherwise it throws
        // ClassCastException.
        frameAnimation = (AnimationDrawable) imageView.getBackground();

        // The start is posted to the view's queue rather than done here, so it runs after onCreate
        // returns.
        imageView.post(new AnimationStarter(LoadingDialog.this));

        messageView.setText(message);
    }
}
