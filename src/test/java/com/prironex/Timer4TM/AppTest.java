package com.prironex.Timer4TM;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;

/** Starts the app as its launcher does and drives it the way a person would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ShowDialogAsAndroid.class)
public abstract class AppTest {
    /**
     * Robolectric's showDialog calls onPrepareDialog before the dialog's onCreate, and only the
     * first time; Android's own, run here, creates the dialog first and prepares it every time.
     */
    @Implements(Activity.class)
    public static class ShowDialogAsAndroid extends ShadowActivity {
        @RealObject private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ActivityShowDialog.class, activity).showDialog(id, args);
        }

        @ForType(Activity.class)
        interface ActivityShowDialog {
            @Direct
            boolean showDialog(int id, Bundle args);
        }
    }

    protected ActivityController<Timer4TM> controller;
    protected Timer4TM main;

    @Before
    public void clearGlobals() {
        Globals.timerList = null;
        Globals.isTimeUpdated = false;
        Globals.reportRows = null;
        ShadowVibrator.reset();
    }

    /** Closes the screen started before, then starts the activity that the manifest's MAIN/LAUNCHER entry names. */
    protected Timer4TM launch() {
        if (controller != null && !main.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.prironex.Timer4TM");
        controller = Robolectric.buildActivity(Timer4TM.class, intent).setup();
        main = shown(controller.get());
        return main;
    }

    /** The window manager's part: Robolectric leaves a new window hidden, and a hidden Chronometer never ticks. */
    protected static <T extends Activity> T shown(T activity) {
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        idle(0);
        return activity;
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected static void setPref(int keyId, Object value) {
        String key = RuntimeEnvironment.getApplication().getString(keyId);
        SharedPreferences.Editor editor = prefs().edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    protected static void idle(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void click(Activity activity, int id) {
        ((Button) activity.findViewById(id)).performClick();
        idle(0);
    }

    /** Times one session on the current timer: Start, the given seconds, Reset. */
    protected void timeSession(int seconds) {
        click(main, R.id.btn_startStop);
        idle(seconds);
        click(main, R.id.btn_reset);
    }

    protected int progress() {
        return ((ProgressBar) main.findViewById(R.id.pb_elapsed)).getProgress();
    }

    /** Presses a button of the dialog shown last. */
    protected static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle(0);
    }

    /** Chronometer ticks drift by a few ms a second, so a reading may lag by one second. */
    protected static void assertNear(int expected, int actual) {
        assertTrue("expected about " + expected + " but was " + actual,
                actual >= expected - 1 && actual <= expected);
    }

    protected int light() {
        return shadowOf(((ImageView) main.findViewById(R.id.iv_light)).getDrawable()).getCreatedFromResId();
    }

    /** The last vibration since the previous call: a duration in ms, -1 for a pattern, 0 for none. */
    protected static long vibration() {
        ShadowVibrator vibrator = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(Vibrator.class));
        long result = vibrator.getPattern() != null && vibrator.getPattern().length > 2 ? -1
                : vibrator.getMilliseconds();
        ShadowVibrator.reset();
        return result;
    }

    protected ShadowActivity.IntentForResult nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivityForResult();
    }
}
