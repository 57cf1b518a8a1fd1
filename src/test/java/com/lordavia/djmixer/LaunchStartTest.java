/*
 * Follows the real start path: it resolves the manifest's launch intent, builds the splash
 * activity it names, and agrees to the consent dialog. It then waits for the splash to start its
 * next activity and checks that PlayActivity opens with the drum pad and settings button visible.
 * The app's loading runs on real threads, so the wait sleeps in real time while advancing the main
 * looper in matching 50 ms steps.
 */
package com.lordavia.djmixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.lordavia.djmixer.activity.PlayActivity;
import com.lordavia.djmixer.activity.SplashActivity;
import com.lordavia.djmixer.application.MyApp;
import com.lordavia.djmixer.encode.SoundPadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The app as Android starts it: the manifest's launcher leads through the splash to the mixer. */
@RunWith(RobolectricTestRunner.class)
public class LaunchStartTest {

    @Test
    public void launcherIntentStartsSplashThenPlayActivityWithItsControls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApp);
        // Clears the engine singleton so the splash creates and loads a new one.
        ReflectionHelpers.setStaticField(SoundPadManager.class, "instance", null);
        // Gives every media source a 5000 ms duration and no preparation delay, so the shadow
        // player can prepare it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Both permissions are granted up front, so the flow does not stop at a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = null;
        // Polls for at most 200 steps of 50 ms, about 10 s of real and looper time, and stops as
        // soon as an activity start is recorded.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(PlayActivity.class.getName(), next.getComponent().getClassName());
        // Starting PlayActivity must come with the splash finishing, so the splash does not stay
        // in the back stack.
        assertTrue(splash.isFinishing());

        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, next).setup().get();
        assertFalse(play.isFinishing());
        Button drum = play.findViewById(R.id.drum0);
        assertTrue(drum.isShown());
        assertEquals("Drum", drum.getText().toString());
        assertTrue(play.findViewById(R.id.ivSetting).isShown());
    }
}
