/*
 * The positive button is added with a null listener and rebound after super.show(), because
 * AlertDialog's own button handler dismisses on every tap. The replacement checks the name,
 * appends the extension, looks the name up in DirectoryHelper's save folder, dismisses, and then
 * reports to SaveNameListener. The negative button keeps the default dismiss and only forwards
 * onCancel.
 */
package com.lordavia.djmixer.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.lordavia.djmixer.R;
import com.lordavia.djmixer.encode.DirectoryHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Asks the file name a recording is saved under, offering "Mix_<date>_<time>". An empty name is
 * refused and the dialog stays open; any other name is handed on ending in ".mp3", with whether a
 * file of that name is already in the save folder.
 */
public class AudioPickerDialog extends AlertDialog {
    private final Resources resources;
    private final EditText nameEdit;
    private SaveNameListener saveNameListener;

    public AudioPickerDialog(Context context, Resources resources) {
        super(context);
        this.resources = resources;
        nameEdit = new EditText(context);
        nameEdit.setSingleLine(true);
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        nameEdit.setHint(resources.getString(R.string.play_save_hint));
        // Locale.US keeps the digits ASCII whatever the device language. The pattern gives eight
        // date digits, an underscore, then six time digits.
        nameEdit.setText("Mix_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()));
        setTitle(resources.getString(R.string.play_save_title));
        setView(nameEdit);
        // Null here so that show() can install a listener able to leave the dialog open.
        setButton(BUTTON_POSITIVE, resources.getString(R.string.play_save), (OnClickListener) null);
        setButton(BUTTON_NEGATIVE, resources.getString(R.string.play_cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (saveNameListener != null) {
                    saveNameListener.onCancel();
                }
            }
        });
    }

    public void setSaveNameListener(SaveNameListener saveNameListener) {
        this.saveNameListener = saveNameListener;
    }

    @Override
    public void show() {
        super.show();
        // getButton returns the button only once the dialog exists, hence after super.show(). Each
        // show installs a fresh listener.
        getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a name made only of spaces counts as empty and gets the error.
                String name = nameEdit.getText().toString().trim();
                if (name.isEmpty()) {
                    nameEdit.setError(resources.getString(R.string.play_save_name_empty));
                    return;
                }
                // Case-insensitive test: "set.MP3" is kept as it is, while "set" becomes
                // "set.mp3".
                if (!name.toLowerCase(Locale.US).endsWith(".mp3")) {
                    name = name + ".mp3";
                }
                // Checked before dismissing. Nothing is overwritten here; the listener decides
                // what an existing file means.
                boolean isExists = new File(DirectoryHelper.getSaveAudiosPath(getContext()), name).exists();
                dismiss();
                if (saveNameListener != null) {
                    saveNameListener.onSave(name, isExists);
                }
            }
        });
    }

    public interface SaveNameListener {
        void onSave(String fileName, boolean isExists);

        void onCancel();
    }
}
