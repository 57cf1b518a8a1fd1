/*
 * Layout and views are loaded in setup, not the constructor. requestWindowFeature must come before
 * setContentView, and setTitle and both button setters write to fields that setup fills; called
 * earlier they throw NullPointerException. bindButton wraps each listener so that the dialog is
 * dismissed after it runs.
 */
package com.lordavia.djmixer.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lordavia.djmixer.R;

/**
 * Asks the user to rate the app. setup() builds the content, so it comes before the setters. Either
 * button runs its listener (may be null) and closes the dialog.
 */
public class RateDialog extends Dialog {
    private TextView titleView;
    private Button positiveButton;
    private Button negativeButton;

    public RateDialog(Context context) {
        super(context);
    }

    public void setup() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rate);
        titleView = findViewById(R.id.tv_rate_title);
        positiveButton = findViewById(R.id.btn_rate_positive);
        negativeButton = findViewById(R.id.btn_rate_negative);
    }

    /**
     * Writes into the layout's own title view, since the window title bar is removed in setup.
     */
    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    public void setPositiveButton(int textId, View.OnClickListener listener) {
        bindButton(positiveButton, textId, listener);
    }

    public void setNegativeButton(int textId, View.OnClickListener listener) {
        bindButton(negativeButton, textId, listener);
    }

    /**
     * The caller's listener runs first and dismiss second, so the dialog closes even when no
     * listener was given.
     */
    private void bindButton(Button button, int textId, final View.OnClickListener listener) {
        button.setText(textId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
    }
}
