/*
 * DialogFragment whose onCreateDialog returns an indeterminate ProgressDialog. The framework
 * recreates it along with the fragment, and it shows a spinner with no percentage.
 */
package com.lordavia.djmixer.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.lordavia.djmixer.R;

/**
 * The spinning progress dialog shown while a recording is mixed.
 */
public class CombineProgressDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.play_combining));
        return dialog;
    }
}
