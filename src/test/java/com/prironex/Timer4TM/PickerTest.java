/*
 * Tests the time picker dialog that the main screen's min, mid, max and grace buttons open. open
 * taps a button and returns the picker shown. pick sets the minutes wheel and the seconds wheel,
 * which takes an index, and then confirms. times() reads the three buttons as "min mid max", so
 * one assertion shows how a change moved the other times. Picked times change only the current
 * session, while the stored timer in Globals.timerList keeps its own values. Each case starts from
 * launch() to get the default timer again.
 */
package com.prironex.Timer4TM;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class PickerTest extends AppTest {

    /** Taps a time button, and returns the picker that it opens. */
    private ExtendedTimePickerDialog open(int buttonId) {
        click(main, buttonId);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails here if the button did not open the picker.
        assertTrue(dialog.isShowing());
        return (ExtendedTimePickerDialog) dialog;
    }

    private void pick(int buttonId, int minutes, int secondsIndex) {
        ExtendedTimePickerDialog picker = open(buttonId);
        ((NumberPicker) picker.findViewById(R.id.np_minutes)).setValue(minutes);
        ((NumberPicker) picker.findViewById(R.id.np_seconds)).setValue(secondsIndex);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private String times() {
        return text(main, R.id.btn_min) + " " + text(main, R.id.btn_mid) + " " + text(main, R.id.btn_max);
    }

    @Test
    public void pickerOverridesTheCurrentTimerAndCancelChangesNothing() {
        launch();
        ExtendedTimePickerDialog picker = open(R.id.btn_min);
        // The minutes wheel opens on the button's current minutes, 5.
        assertEquals(5, ((NumberPicker) picker.findViewById(R.id.np_minutes)).getValue());
        CheckBox light = picker.findViewById(R.id.cb_light);
        assertTrue(light.isChecked());
        assertEquals(View.GONE, picker.findViewById(R.id.cb_plus).getVisibility());
        // Turning the light off for min means no green signal at the new min time.
        light.setChecked(false);
        ((NumberPicker) picker.findViewById(R.id.np_minutes)).setValue(4);
        press(DialogInterface.BUTTON_POSITIVE);
        // Mid is placed halfway between the new min and the max: (4:00 + 7:00) / 2 = 5:30.
        assertEquals("4:00 5:30 7:00", times());
        // The stored timer still has 5:00; the pick changed only the session.
        assertEquals("5:00", Globals.timerList.get(0).timeMin);

        picker = open(R.id.btn_grace);
        // The grace picker shows plus and minus boxes instead of the light box.
        assertEquals(View.GONE, picker.findViewById(R.id.cb_light).getVisibility());
        assertTrue(((CheckBox) picker.findViewById(R.id.cb_plus)).isChecked());
        ((CheckBox) picker.findViewById(R.id.cb_minus)).setChecked(false);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("+ :30", text(main, R.id.btn_grace));

        click(main, R.id.btn_startStop);                // no green light: the first signal is yellow
        // 301 s is past 4:00 and 5:00 but before the 5:30 mid, and with no green light the run
        // light stays.
        idle(301);
        assertEquals(R.drawable.run_l_v, light());
        click(main, R.id.btn_startStop);
        int paused = progress();
        picker = open(R.id.btn_min);                    // opened again after its OK
        ((NumberPicker) picker.findViewById(R.id.np_minutes)).setValue(9);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("4:00 5:30 7:00", times());
        // Cancel leaves both the times and the paused elapsed time as they were.
        assertEquals(paused, progress());
    }

    @Test
    public void settingMinOrMaxPushesTheOtherTimes() {
        launch();
        pick(R.id.btn_min, 8, 0);                       // min past max pushes mid and max up
        // Min 8:00 keeps the default one-minute steps above it: mid 9:00, max 10:00.
        assertEquals("8:00 9:00 10:00", times());

        launch();
        pick(R.id.btn_max, 4, 0);                       // max below min, above 120 s, pulls them down
        // Max 4:00 puts min two minutes below it and mid one minute below it.
        assertEquals("2:00 3:00 4:00", times());

        launch();
        pick(R.id.btn_max, 2, 0);                       // at 120 s or less nothing moves
        assertEquals("5:00 6:00 2:00", times());

        launch();
        // Seconds index 2 is 30, so mid becomes 6:30.
        pick(R.id.btn_mid, 6, 2);                       // a mid set by hand stays
        pick(R.id.btn_min, 4, 0);
        assertEquals("4:00 6:30 7:00", times());
        pick(R.id.btn_min, 3, 0);                       // until the next min or max edit
        // A new min works out mid again as the midpoint: (3:00 + 7:00) / 2 = 5:00.
        assertEquals("3:00 5:00 7:00", times());
    }

    @Test
    public void secondsWheelKeepsAnOffGridValue() {
        // A timer whose min, 1:20, falls between the wheel's steps.
        prefs().edit().putString("timers_count", "1")
                .putString("timer_0", "Short|1|1:20|1|1:40|1|2:00|0|0|0:00|1").commit();
        launch();
        ExtendedTimePickerDialog picker = open(R.id.btn_min);
        NumberPicker seconds = picker.findViewById(R.id.np_seconds);
        assertEquals("[00, 15, 20, 30, 45]", Arrays.toString(seconds.getDisplayedValues()));
        // The 20 is put into the wheel at index 2, which becomes the selected value, so OK keeps
        // 1:20 instead of snapping to 15 or 30.
        assertEquals(2, seconds.getValue());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1:20", text(main, R.id.btn_min));
    }
}
