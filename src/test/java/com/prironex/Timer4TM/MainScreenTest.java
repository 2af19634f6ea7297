/*
 * Drives the main timer screen through Start/Stop, Reset, the signal light, the timer spinner, the
 * menu, the back key and the settings screen. Time passes only when idle advances the main looper,
 * which lets the Chronometer tick. With the first default timer, Speech, the light goes from ready
 * to run, then green past 5:00, yellow past 6:00 and red past 7:00, each change with a 400 ms
 * vibration; Start/Stop itself gives 30 ms. Preferences written before launch() change how the
 * screen behaves. Saved sessions are checked through Globals.reportRows after the report menu item
 * is clicked.
 */
package com.prironex.Timer4TM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainScreenTest extends AppTest {

    @Test
    public void launchShowsFirstDefaultTimerReady() {
        launch();
        Spinner spinner = main.findViewById(R.id.sp_timer);
        assertEquals(4, spinner.getCount());
        assertEquals("Speech", spinner.getSelectedItem().toString());
        assertEquals("5:00", text(main, R.id.btn_min));
        assertEquals("6:00", text(main, R.id.btn_mid));
        assertEquals("7:00", text(main, R.id.btn_max));
        assertEquals("± :30", text(main, R.id.btn_grace));
        assertEquals(R.drawable.ready_l_v, light());
    }

    @Test
    public void timingRunsLightsPausesAndResets() {
        launch();
        click(main, R.id.btn_startStop);
        // vibration() also clears the record, so each later reading shows only what happened since
        // this one.
        assertEquals(30, vibration());
        assertEquals(main.getString(R.string.main_stop_button), text(main, R.id.btn_startStop));
        // 298 s is still short of the 5:00 min, so only the run light shows and there is no
        // signal.
        idle(298);
        assertEquals(R.drawable.run_l_v, light());
        assertNear(298, progress());
        assertEquals(0, vibration());
        // 301 s is past 5:00: green with a 400 ms signal. After 60 s more, 361 s is past the 6:00
        // mid: yellow.
        idle(3);
        assertEquals(R.drawable.green_l_v, light());
        assertEquals(400, vibration());
        idle(60);
        assertEquals(R.drawable.yellow_l_v, light());
        assertEquals(400, vibration());

        click(main, R.id.btn_startStop);               // pause: the pause does not count
        assertEquals(30, vibration());
        int paused = progress();
        assertNear(361, paused);
        // While paused, 100 s pass and the elapsed time stays fixed.
        idle(100);
        click(main, R.id.btn_startStop);
        assertEquals(paused, progress());
        // About 361 + 60 = 421 s is past the 7:00 max, so the light turns red.
        idle(60);
        assertEquals(R.drawable.red_l_v, light());
        assertNear(paused + 60, progress());
        assertEquals(400, vibration());

        click(main, R.id.btn_reset);
        assertEquals(R.drawable.ready_l_v, light());
        assertEquals(0, progress());
        shadowOf(main).clickMenuItem(R.id.mi_report);
        // An elapsed time of about 421 s reads 7:01, and \d allows for tick drift. The final 1
        // marks it as inside 5:00–7:00 widened by the 30 s grace.
        assertTrue(Globals.reportRows[0], Globals.reportRows[0].matches("Speech\\|\\|.+\\|5:00-7:00\\|7:0\\d\\|1"));
    }

    @Test
    public void countedPauseAddsToTheTime() {
        setPref(R.string.pref_count_pause_key, true);
        launch();
        click(main, R.id.btn_startStop);
        idle(10);
        click(main, R.id.btn_startStop);
        assertEquals(10, progress());
        // With paused time counted, 10 s running and 50 s paused give 60 s once the timer starts
        // again.
        idle(50);
        click(main, R.id.btn_startStop);
        assertEquals(60, progress());
    }

    @Test
    public void pickingAnotherTimerResetsToIt() {
        launch();
        click(main, R.id.btn_startStop);
        idle(5);
        click(main, R.id.btn_startStop);
        ((Spinner) main.findViewById(R.id.sp_timer)).setSelection(1);
        idle(0);
        assertEquals("1:00", text(main, R.id.btn_min));
        assertEquals("2:00", text(main, R.id.btn_max));
        assertEquals(R.drawable.ready_l_v, light());
        assertEquals(main.getString(R.string.main_start_button), text(main, R.id.btn_startStop));
        shadowOf(main).clickMenuItem(R.id.mi_report);
        // The 5 s session on Speech was still recorded when the timer changed.
        assertTrue(Globals.reportRows[0].startsWith("Speech|"));
    }

    @Test
    public void longPressOnTheLightStopsOnlyWithAltStop() {
        launch();
        click(main, R.id.btn_startStop);
        // With the default preferences, a long press on the light stops a running timer.
        main.findViewById(R.id.iv_light).performLongClick();
        assertEquals(main.getString(R.string.main_start_button), text(main, R.id.btn_startStop));

        // With alt stop turned off, the same long press leaves the timer running.
        setPref(R.string.pref_alt_stop_key, false);
        launch();
        click(main, R.id.btn_startStop);
        main.findViewById(R.id.iv_light).performLongClick();
        assertEquals(main.getString(R.string.main_stop_button), text(main, R.id.btn_startStop));
    }

    @Test
    public void backAsksBeforeLeavingAndWarnsWhileRunning() {
        launch();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(main.getString(R.string.main_exit_title), dialog.getTitle());
        // While nothing is running, the exit dialog has a title but an empty message; a running
        // timer adds the warning message.
        assertEquals("", dialog.getMessage().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());

        click(main, R.id.btn_startStop);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.main_exit_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());

        setPref(R.string.pref_catch_exit_key, false);
        launch();
        // Clears the alerts from earlier launches, so the null check sees only dialogs from this
        // launch.
        ShadowAlertDialog.reset();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void settingsShowTheVersionAndApplyOnReturn() {
        launch();
        shadowOf(main).clickMenuItem(R.id.mi_settings);
        ShadowActivity.IntentForResult started = nextStarted(main);
        assertEquals(TimerPrefs.class.getName(), started.intent.getComponent().getClassName());
        TimerPrefs settings = Robolectric.buildActivity(TimerPrefs.class, started.intent).setup().get();
        // The about entry's summary shows the app's version name.
        assertEquals("1.0", find(settings, R.string.pref_about_app_key).getSummary());
        ((CheckBoxPreference) find(settings, R.string.pref_show_progress_key)).setChecked(false);
        ((CheckBoxPreference) find(settings, R.string.pref_show_swatch_key)).setChecked(true);
        settings.finish();

        // Even a cancelled result makes the main screen read the preferences again: the progress
        // bar is hidden and the light uses the small drawable.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, main.findViewById(R.id.lo_progress).getVisibility());
        assertEquals(R.drawable.ready_s, light());
    }

    /**
     * findPreference on the settings screen is deprecated; each key comes from its string
     * resource.
     */
    @SuppressWarnings("deprecation")
    private static Preference find(TimerPrefs settings, int keyId) {
        return settings.findPreference(settings.getString(keyId));
    }

    @Test
    public void timersAndReportAreSavedOnPauseAndReadAtTheNextStart() {
        launch();
        // The change is made directly in the shared list and flagged as changed, so pausing the
        // screen has something to save.
        Globals.timerList.get(0).name = "Keynote";
        Globals.timerListChanged = true;
        timeSession(10);

        // launch() first pauses and destroys the running screen, and then starts a new one.
        launch();
        assertEquals("Keynote", ((Spinner) main.findViewById(R.id.sp_timer)).getSelectedItem().toString());
        shadowOf(main).clickMenuItem(R.id.mi_report);
        assertTrue(Globals.reportRows[0].startsWith("Speech|"));
    }

    @Test
    public void reportEntriesOlderThanTheExpiryAreDropped() {
        // The two rows differ only in their name and timestamp field: one is 30 days old, the
        // other 1 day old.
        long day = 24 * 60 * 60 * 1000L, now = System.currentTimeMillis();
        prefs().edit().putString("report_count", "2")
                .putString("report_0", "Old|1|5:00|1|6:00|1|7:00|1|1|0:30|1|0|" + (now - 30 * day) + "|330000")
                .putString("report_1", "Recent|1|5:00|1|6:00|1|7:00|1|1|0:30|1|0|" + (now - day) + "|330000")
                .commit();
        launch();
        shadowOf(main).clickMenuItem(R.id.mi_report);
        assertEquals(1, Globals.reportRows.length);
        assertTrue(Globals.reportRows[0].startsWith("Recent|"));
    }

    @Test
    public void aRecreatedScreenKeepsTheRunningSession() {
        launch();
        click(main, R.id.btn_startStop);
        idle(100);
        // Recreating destroys and rebuilds the activity. 100 s before and 5 s after give about 105
        // s, so the session keeps running through it.
        controller.recreate();
        main = shown(controller.get());
        idle(5);
        assertNear(105, progress());
        assertEquals(main.getString(R.string.main_stop_button), text(main, R.id.btn_startStop));
        assertEquals(R.drawable.run_l_v, light());
    }

    private int grace() {
        ImageView grace = main.findViewById(R.id.iv_grace);
        // Returns 0 for a hidden grace image, so the signal tests can tell hidden apart from each
        // drawable.
        return grace.getVisibility() != View.VISIBLE ? 0
                : shadowOf(grace.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void signalTableWithGraceAndPreSignals() {
        // Vibration level "2" adds a patterned pre-signal 4 s before each signal; vibration()
        // reports it as -1.
        setPref(R.string.pref_vib_level_key, "2");
        setPref(R.string.pref_show_grace_key, true);
        launch();
        // The bar's max is the 7:00 max plus the 30 s grace: 420 + 30 = 450 s.
        assertEquals(450, ((ProgressBar) main.findViewById(R.id.pb_elapsed)).getMax());
        click(main, R.id.btn_startStop);
        // Drops the 30 ms Start vibration, so that 0 at 262 s means no signal yet.
        vibration();
        idle(262);
        assertEquals(0, vibration());
        idle(6);                                        // pre-signal of grace minus at 266 s
        assertEquals(-1, vibration());
        assertEquals(0, grace());
        idle(4);                                        // grace minus at 270 s
        assertEquals(400, vibration());
        assertEquals(R.drawable.run_l_v, light());
        assertEquals(R.drawable.black_minus, grace());
        idle(26);                                       // pre-signal of green at 296 s
        assertEquals(-1, vibration());
        assertEquals(R.drawable.run_l_v, light());
        idle(4);
        assertEquals(400, vibration());
        assertEquals(R.drawable.green_l_v, light());
        // The grace minus mark goes away once the green light shows.
        assertEquals(0, grace());
        idle(146);                                      // pre-signal of grace plus at 446 s
        assertEquals(-1, vibration());
        assertEquals(R.drawable.red_l_v, light());
        // At 446 s the red light from 420 s is still shown, and there is no grace mark until 450
        // s.
        assertEquals(0, grace());
        idle(4);
        assertEquals(400, vibration());
        assertEquals(R.drawable.red_l_v, light());
        // At 450 s the grace plus time is reached: a 400 ms signal, the red light stays, and the
        // plus mark shows.
        assertEquals(R.drawable.black_plus, grace());
    }

    @Test
    public void signalTableWithoutPreSignalsOrVibration() {
        setPref(R.string.pref_show_grace_key, true);
        launch();
        click(main, R.id.btn_startStop);
        vibration();
        // Without the level preference there is no pre-signal, so nothing vibrates before 270 s.
        idle(268);
        assertEquals(0, vibration());
        idle(4);                                        // grace minus at 270 s, no pre-signal
        assertEquals(400, vibration());
        assertEquals(R.drawable.black_minus, grace());
        idle(30);
        assertEquals(400, vibration());
        assertEquals(R.drawable.green_l_v, light());

        // Level "0" turns vibration off, but the lights still change on time.
        setPref(R.string.pref_vib_level_key, "0");
        launch();
        click(main, R.id.btn_startStop);
        vibration();
        idle(302);
        assertEquals(R.drawable.green_l_v, light());
        assertEquals(0, vibration());
    }

    @Test
    public void aTimerWithoutTimesShowsGreenWhileRunningAndRedWhilePaused() {
        prefs().edit().putString("timers_count", "1")
                .putString("timer_0", "Free|0|0:00|0|0:00|0|0:00|0|0|0:00|1").commit();
        launch();
        // A timer with all times at 0:00 hides the range buttons; the light only shows whether it
        // is running.
        assertEquals(View.GONE, main.findViewById(R.id.lo_range).getVisibility());
        click(main, R.id.btn_startStop);
        assertEquals(R.drawable.green_l_v, light());
        click(main, R.id.btn_startStop);
        assertEquals(R.drawable.red_l_v, light());
        click(main, R.id.btn_reset);
        assertEquals(R.drawable.ready_l_v, light());
    }

    @Test
    public void reportFlagsTimesWithinTheRangeWidenedByGrace() {
        launch();
        // With 5:00–7:00 widened by the 30 s grace to 270–450 s, 268 and 452 fall outside, and 272
        // and 448 fall inside.
        for (int seconds : new int[] { 268, 272, 448, 452 }) {
            timeSession(seconds);
        }
        shadowOf(main).clickMenuItem(R.id.mi_report);
        String flags = "";
        for (String row : Globals.reportRows) {
            // Each row's last character is its in-range flag.
            flags += row.substring(row.length() - 1);
        }
        assertEquals("0110", flags);
    }
}
