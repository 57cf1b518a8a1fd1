package com.lordavia.djmixer.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.lordavia.djmixer.R;

import java.io.File;

/**
 * Asks whether a file is deleted. Type 1 is the offer made right after a recording was saved
 * ("Saved as ... Delete it again?"); any other type asks plainly. "Delete" hands the path to
 * onConfirm, "Keep" calls onCancel; the caller deletes.
 */
public class ConfirmDeleteDialog extends AlertDialog {

    public ConfirmDeleteDialog(Context context, int type, final String path, final ConfirmDeleteListener listener) {
        super(context);
        String name = new File(path).getName();
        if (type == 1) {
            setTitle(R.string.play_saved_title);
            setMessage(context.getString(R.string.play_saved_message, name));
        } else {
            setMessage(context.getString(R.string.play_delete_message, name));
        }
        setButton(BUTTON_POSITIVE, context.getString(R.string.play_delete), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onConfirm(path);
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(R.string.play_keep), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onCancel();
            }
        });
    }

    public interface ConfirmDeleteListener {
        void onConfirm(String path);

        void onCancel();
    }
}
