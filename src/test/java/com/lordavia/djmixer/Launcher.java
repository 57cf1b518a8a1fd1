package com.lordavia.djmixer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;

/**
 * The README's start command: starts the app in Robolectric as Android would and prints each
 * screen it reaches. It does the host's part only: launches the manifest's launcher activity,
 * gives the media player shadow media info, answers the consent dialog (agree) and the
 * permission request (grant) as a user would, lets the main looper's time pass in step with real
 * time (the app's loads run on real threads) and opens each activity the app starts.
 * Not a test (its name does not end in Test): run it with
 * mvn -B -o -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static final long STEP_MS = 50;
    private static final long QUIET_MS = 8000;
    private static final long MAX_MS = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> current;
    private Dialog answered;
    private ShadowActivity.PermissionsRequest granted;

    @Test
    public void start() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launch: " + launch);
        open(launch);
        long quiet = 0;
        for (long t = 0; t < MAX_MS && quiet < QUIET_MS; t += STEP_MS) {
            boolean acted = answerPrompts();
            Thread.sleep(STEP_MS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            Intent next = shadowOf(current.get()).getNextStartedActivity();
            if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                acted = true; // the system's permission prompt: answered by answerPrompts
            } else if (next != null) {
                if (!open(next)) {
                    return;
                }
                acted = true;
            } else if (current.get().isFinishing()) {
                current.pause().stop().destroy();
                System.out.println("== " + current.get().getClass().getName() + " finished; the app is closed");
                return;
            }
            quiet = acted ? 0 : quiet + STEP_MS;
        }
        System.out.println("== stays on " + current.get().getClass().getName());
    }

    /** Opens the activity the intent names, or reports that it leaves the app. */
    private boolean open(Intent intent) throws Exception {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : info != null ? info.activityInfo.name : null;
        if (name == null || !name.startsWith("com.lordavia")) {
            System.out.println("== leaves the app: " + intent);
            return false;
        }
        ActivityController<? extends Activity> previous = current;
        if (previous != null) {
            previous.pause();
        }
        current = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
        if (previous != null) {
            previous.stop();
            if (previous.get().isFinishing()) {
                previous.destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (current.get().isFinishing()) {
            System.out.println("== " + name + " opened and finished at once");
        } else {
            System.out.println("== screen: " + name);
            print(current.get().getWindow().getDecorView());
        }
        return true;
    }

    /** The consent dialog is agreed to and a permission request granted, as the user would. */
    private boolean answerPrompts() {
        boolean acted = false;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != answered && dialog.isShowing()) {
            answered = dialog;
            System.out.println("== dialog on " + current.get().getClass().getSimpleName());
            print(dialog.getWindow().getDecorView());
            Button positive = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                    : dialog instanceof android.support.v7.app.AlertDialog
                    ? ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE) : null;
            if (positive != null) {
                System.out.println("   user taps \"" + positive.getText() + "\"");
                positive.performClick();
                acted = true;
            }
        }
        ShadowActivity.PermissionsRequest request = shadowOf(current.get()).getLastRequestedPermission();
        if (request != null && request != granted) {
            granted = request;
            String[] permissions = request.requestedPermissions;
            System.out.println("== permission request: " + Arrays.toString(permissions) + "; user grants");
            shadowOf(app).grantPermissions(permissions);
            int[] results = new int[permissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            current.get().onRequestPermissionsResult(request.requestCode, permissions, results);
            acted = true;
        }
        return acted;
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
        }
        if (view.getContentDescription() != null && view.getContentDescription().length() > 0) {
            System.out.println("   " + view.getClass().getSimpleName() + " [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
