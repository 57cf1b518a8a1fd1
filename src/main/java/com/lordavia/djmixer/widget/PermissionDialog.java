/*
 * The positive button gets a null listener in the constructor and a real one after super.show(),
 * replacing AlertDialog's auto-dismissing handler. Tapping it starts the app-details settings
 * screen and then calls onConfirm, and the dialog stays up. The negative button keeps the default
 * dismiss and forwards onCancel when a listener is set.
 */
package com.lordavia.djmixer.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.lordavia.djmixer.R;

/**
 * Tells the user a permission is missing. "Open settings" opens the app's system settings page and
 * leaves the hint showing (the screen dismisses it when it comes back with the permission granted);
 * "Cancel" closes it.
 */
public class PermissionDialog extends AlertDialog {
    /**
     * May stay null; both buttons check it before calling.
     */
    private PermissionHintListener listener;

    public PermissionDialog(Context context) {
        super(context);
        setTitle(R.string.play_permission_title);
        setButton(BUTTON_POSITIVE, context.getString(R.string.play_open_settings), (OnClickListener) null);
        setButton(BUTTON_NEGATIVE, context.getString(R.string.play_cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    public void setListener(PermissionHintListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        super.show();
        // Bound only after show, because getButton returns the view once the dialog exists.
        // Showing again rebinds it.
        getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "package:" Uri opens the settings page for this app rather than the list of
                // all apps.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getContext().getPackageName()));
                getContext().startActivity(intent);
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
    }

    public interface PermissionHintListener {
        void onConfirm();

        void onCancel();
    }
}
