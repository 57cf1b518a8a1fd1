package com.lordavia.djmixer.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;

import com.lordavia.djmixer.R;

/**
 * Asks at the bottom of the screen whether to leave; "Exit" closes the app (every activity of its
 * task), "Cancel" only closes the dialog.
 */
public class BottomExitDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.play_exit_message)
                .setPositiveButton(R.string.play_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finishAffinity();
                    }
                })
                .setNegativeButton(R.string.play_cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
    }
}
