/*
 * A small fixed-size dialog that shows a preset icon and a text tip set through setTip().
 */
package com.galnovio.wonderfie.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.image.JsonUtils;

public class MessageDialog extends Dialog {

    private Context context;
    private ImageView icon;
    private TextView tipText;

    public MessageDialog(@NonNull Context context) {
        super(context, R.style.MessageDialogStyle);
        this.context = context;
        setContentView(R.layout.dialog_message);
        icon = (ImageView) findViewById(R.id.tipImage);
        tipText = (TextView) findViewById(R.id.tipText);


        icon.setImageResource(com.galnovio.wonderfiebasic.R.drawable.basic_ic_tool_ok);

        // The window is 150 dp square. Alpha 0.5 makes the whole dialog half transparent, and
        // dimAmount 0 leaves the content behind it undimmed.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.height = JsonUtils.dpToPx(this.context, 150);
        layoutParams.width = JsonUtils.dpToPx(this.context, 150);
        layoutParams.alpha = 0.5f;//设置透明度
        layoutParams.dimAmount = 0;//设背景透明度
        // Taps outside do not close it, but the dialog stays cancelable by other means, such as
        // the back key.
        setCanceledOnTouchOutside(false);
    }

    public void setTip(String message){
        this.tipText.setText(message);
    }

    @Override
    public void show() {
        super.show();
    }
}
