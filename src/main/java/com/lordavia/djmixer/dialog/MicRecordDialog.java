package com.lordavia.djmixer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.lordavia.djmixer.R;

/**
 * Asks whether a recording takes in the microphone too. The listener dismisses the dialog itself,
 * so it can stay open when the microphone cannot be used.
 */
public class MicRecordDialog extends Dialog implements View.OnClickListener {
    private MicRecordListener listener;

    public MicRecordDialog(Context context, MicRecordListener listener) {
        super(context);
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_mic_record);
        findViewById(R.id.btn_mic_record).setOnClickListener(this);
        findViewById(R.id.btn_no_mic_record).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_mic_record) {
            listener.onMicRecordSelected();
        } else {
            listener.onNoMicRecordSelected();
        }
    }

    public interface MicRecordListener {
        void onMicRecordSelected();

        void onNoMicRecordSelected();
    }
}
