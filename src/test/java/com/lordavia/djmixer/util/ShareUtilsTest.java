/*
 * Opens the share dialog on a set-up SettingActivity, clicks a row and inspects the intent the
 * activity started. The third row must start a chooser over a plain-text send, with an optional
 * prefix from the static extraContent. Row 0 must start the target app directly when the package
 * manager resolves it, and otherwise warn with a toast and fall back to the chooser.
 */
package com.lordavia.djmixer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.lordavia.djmixer.activity.SettingActivity;
import com.lordavia.djmixer.share.ShareDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sharing the app: the share dialog hands the picked target to ShareUtils.shareAppContent. */
@RunWith(RobolectricTestRunner.class)
public class ShareUtilsTest {
    /**
     * The text every send carries; it starts with a newline, so an extraContent prefix sits on its
     * own line.
     */
    private static final String TEXT = "\nCheck this out: DJ Mixer\n"
            + "https://play.google.com/store/apps/details?id=com.lordavia.djmixer";

    private final SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

    @After
    public void tearDown() {
        // extraContent is static and would otherwise prefix the texts in later tests.
        ShareUtils.extraContent = null;
    }

    /** Shows the share dialog and picks row {@code which} (Facebook, Instagram, More). */
    private Intent pick(int which) {
        ShareDialogFragment.newInstance().show(activity.getSupportFragmentManager(), "ShareDialogFragment");
        // Runs the fragment transaction, so the dialog exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
        // The click starts an activity; the shadow hands back the latest one not yet taken.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void shareAppContentBuildsTextWithStoreLinkAndStartsChooser() {
        Intent chooser = pick(2);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share to", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(TEXT, send.getStringExtra(Intent.EXTRA_TEXT));
        // The third row shows no warning.
        assertNull(ShadowToast.getLatestToast());

        ShareUtils.extraContent = " mixes: ";
        ShareUtils.shareAppContent(activity, ShareUtils.ShareTarget.OTHER);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The app name comes first, then extraContent, then a newline and the usual text.
        assertEquals("DJ Mixer mixes: \n" + TEXT, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void namedTargetLaunchesItsAppOrWarnsAndFallsBackToChooser() {
        Intent chooser = pick(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // No app answers the send yet, so row 0 warns and falls back.
        assertEquals("This way of sharing is not available here", ShadowToast.getTextOfLatestToast());

        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        facebook.activityInfo.name = "com.facebook.katana.ShareActivity";
        // Registers an activity of the target's package for plain-text sends, so row 0 can now
        // resolve it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), facebook);
        Intent direct = pick(0);
        assertEquals(Intent.ACTION_SEND, direct.getAction());
        // The send goes straight to that activity, with the same text.
        assertEquals("com.facebook.katana.ShareActivity", direct.getComponent().getClassName());
        assertEquals(TEXT, direct.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void storageDirsScanStaysInTheMatrix() {
        // There are no assertions: the test passes as long as the scan throws nothing.
        new StorageDirs().scanIntMatrix();
    }
}
