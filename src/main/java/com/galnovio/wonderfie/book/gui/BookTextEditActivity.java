/*
 * Edits a single string. The "text" extra prefills the input field. The confirm button returns the
 * edited text under "result" with RESULT_OK, while the cancel button finishes without setting a
 * result. createArguments builds the matching extras bundle for a caller.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.gui.BaseActivity;

public class BookTextEditActivity extends BaseActivity implements View.OnClickListener {
    private EditText inputView;

    /**
     * Produces the extras this activity reads in readArguments; the key must stay "text" on both
     * sides.
     */
    public static Bundle createArguments(String text) {
        Bundle b = new Bundle();
        b.putString("text", text);
        return b;
    }

    @Override
    protected String getPageName() {
        return getString(R.string.wf_book_text_edit);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_no) {
            finish();
        } else if (id == R.id.iv_yes) {
            Intent intent = new Intent();
            // The result is the current field content, which may be empty but not null.
            intent.putExtra("result", inputView.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        // The layout's input field uses the framework id android.R.id.input rather than an app id.
        inputView = ((EditText) findViewById(android.R.id.input));
        inputView.setText(getIntent().getStringExtra("text"));
        findViewById(R.id.iv_no).setOnClickListener(this);
        findViewById(R.id.iv_yes).setOnClickListener(this);
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.book_text_edit;
    }
}
