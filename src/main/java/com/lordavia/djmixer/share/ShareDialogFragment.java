/*
 * Builds a titled list dialog from the share_targets string array. Tapping row N passes TARGETS[N]
 * to ShareUtils, which carries out the sharing.
 */
package com.lordavia.djmixer.share;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.lordavia.djmixer.R;
import com.lordavia.djmixer.util.ShareUtils;

/**
 * Lets the user pick where to share the app; the pick is handed to ShareUtils.shareAppContent.
 * The targets are in the order of R.array.share_targets.
 */
public class ShareDialogFragment extends DialogFragment {
    /**
     * Indexed by the row position the list reports, so it must have as many entries as the string
     * array has rows. For example, the second row gives which = 1 and the second target. A row
     * beyond the last entry would throw ArrayIndexOutOfBoundsException when tapped.
     */
    private static final ShareUtils.ShareTarget[] TARGETS = {
            ShareUtils.ShareTarget.FACEBOOK, ShareUtils.ShareTarget.INSTAGRAM, ShareUtils.ShareTarget.OTHER};

    public static ShareDialogFragment newInstance() {
        return new ShareDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.share_app)
                .setItems(R.array.share_targets, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getActivity() is read at tap time, while the dialog is attached to its
                        // activity.
                        ShareUtils.shareAppContent(getActivity(), TARGETS[which]);
                    }
                })
                .create();
    }
}
