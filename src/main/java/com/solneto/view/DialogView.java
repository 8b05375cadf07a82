/*
 * Shows a dialog without a title bar, built from view_dialog with a title, a message and a close
 * button. setMyTitle and setMyMessage work before or after the dialog is shown. Before onCreate
 * they only store the text, which onCreate then puts into the views. Afterwards they also update
 * the views directly.
 */
package com.solneto.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.solneto.enke.R;

/**
 * Notice dialog over view_dialog: a title, a message and a button that closes it.
 */
public class DialogView extends Dialog {

    private String title;
    private String message;
    private TextView tvTitle;
    private TextView tvMessage;

    public DialogView(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android rejects a window feature requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_dialog);
        tvTitle = (TextView) findViewById(R.id.tv_dialog_title);
        tvMessage = (TextView) findViewById(R.id.tv_dialog_message);
        // These lines apply any text that was set before the dialog was first shown.
        tvTitle.setText(title);
        tvMessage.setText(message);
        findViewById(R.id.btn_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setMyTitle(String title) {
        this.title = title;
        // tvTitle stays null until onCreate runs, so before that the text is only stored.
        if (tvTitle != null) tvTitle.setText(title);
    }

    public void setMyMessage(String message) {
        this.message = message;
        if (tvMessage != null) tvMessage.setText(message);
    }
}
