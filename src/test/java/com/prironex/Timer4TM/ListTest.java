/*
 * Tests the timer list and editor screens as a person would use them. openList starts TimerList
 * from the main screen's menu, and a tap or a context-menu copy makes the list ask for TimerEdit,
 * which openEditor builds from the captured intent. Results are passed back by hand: closeEditor
 * gives the editor's result to the list, and leaveList gives the list's result to the main screen.
 * Each test must call them in that order before checking the screen that receives the result.
 * listRequest and editRequest keep the captured requests, and receiveResult needs them to match
 * each result to its request.
 */
package com.prironex.Timer4TM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

public class ListTest extends AppTest {
    /**
     * The request the main screen made for the list; leaveList replays it so the main screen's
     * result handling sees the matching request.
     */
    private ShadowActivity.IntentForResult listRequest;
    private TimerList list;
    /**
     * The last editor request the list made; openEditor replaces it, and closeEditor answers it.
     */
    private ShadowActivity.IntentForResult editRequest;
    private TimerEdit edit;

    private void openList() {
        shadowOf(main).clickMenuItem(R.id.mi_list);
        listRequest = nextStarted(main);
        list = shown(Robolectric.buildActivity(TimerList.class, listRequest.intent).setup().get());
    }

    /**
     * Joins the adapter items' strings with commas, giving "" for an empty list, so one assertion
     * checks both the names and their order.
     */
    private String names() {
        StringBuilder names = new StringBuilder();
        ListView view = list.getListView();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            names.append(names.length() > 0 ? "," : "").append(view.getAdapter().getItem(i));
        }
        return names.toString();
    }

    /** Long-presses a row and picks an entry of its context menu: 0 copy, 1 delete. */
    private void contextMenu(int row, int entry) {
        // getChildAt counts the rows laid out on screen, so the row has to be visible; the long
        // press opens the list's context menu as an alert dialog.
        list.getListView().getChildAt(row).performLongClick();
        idle(0);
        // The menu's entries are picked by position in the dialog's item list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        idle(0);
    }

    private void tapRow(int row) {
        ListView view = list.getListView();
        // Goes through the list's item click listener, with the row number as both position and
        // id, the same way a tap on that row would.
        view.performItemClick(view.getChildAt(row), row, row);
        idle(0);
    }

    /** Starts the editor that the list asked for. */
    private void openEditor() {
        editRequest = nextStarted(list);
        // Fails here if the list did not ask for the editor, rather than later when the editor's
        // fields are read.
        assertEquals(TimerEdit.class.getName(), editRequest.intent.getComponent().getClassName());
        edit = shown(Robolectric.buildActivity(TimerEdit.class, editRequest.intent).setup().get());
    }

    /** Hands the editor's result back to the list. */
    private void closeEditor() {
        // Only a finished editor has a final result code and intent to hand back.
        assertTrue(edit.isFinishing());
        shadowOf(list).receiveResult(editRequest.intent, shadowOf(edit).getResultCode(),
                shadowOf(edit).getResultIntent());
        idle(0);
    }

    /** Leaves the list, handing its result back to the main screen. */
    private void leaveList() {
        // The list is finished first, so its result code and intent are read in the state they are
        // in when the list leaves.
        list.finish();
        shadowOf(main).receiveResult(listRequest.intent, shadowOf(list).getResultCode(),
                shadowOf(list).getResultIntent());
        idle(0);
    }

    private void type(int id, String value) {
        ((EditText) edit.findViewById(id)).setText(value);
    }

    @Test
    public void listReordersCopiesAndDeletesTimers() throws Exception {
        launch();
        openList();
        assertEquals("Speech,Impromptu,Evaluation,Short speech", names());

        // The drop listener is a private field of DragSortListView; reading it by reflection lets
        // the test finish a drag without touch events.
        Field drop = DragSortListView.class.getDeclaredField("mDropListener");
        drop.setAccessible(true);
        ((DragSortListView.DropListener) drop.get(list.getListView())).drop(0, 2);
        // drop(0, 2) moves Speech from row 0 to row 2, and the rows between shift up by one.
        assertEquals("Impromptu,Evaluation,Speech,Short speech", names());

        // Copying row 1 (Evaluation) adds the copy at the end, and the list at once asks to edit
        // it, which openEditor checks.
        contextMenu(1, 0);
        assertEquals("Impromptu,Evaluation,Speech,Short speech,Evaluation copy", names());
        openEditor();
        assertEquals("Evaluation copy", ((EditText) edit.findViewById(R.id.et_te_name)).getText().toString());

        // Row 3 is Short speech; the delete is only carried out after the confirm dialog's
        // positive button.
        contextMenu(3, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Impromptu,Evaluation,Speech,Evaluation copy", names());
        leaveList();
        // The main screen selects the copy, and its min button shows that timer's time.
        assertEquals("Evaluation copy", ((Spinner) main.findViewById(R.id.sp_timer))
                .getSelectedItem().toString());
        assertEquals("2:00", text(main, R.id.btn_min));
    }

    @Test
    public void aListEmptiedOfAllTimersIsRefilledFromTheDefaults() {
        // One timer is written straight into the preferences under the keys the app reads when it
        // starts, so the list opens with a single row.
        prefs().edit().putString("timers_count", "1")
                .putString("timer_0", "Only|1|1:00|1|1:30|1|2:00|0|0|0:00|1").commit();
        launch();
        openList();
        contextMenu(0, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        // An emptied list really shows no rows while the list screen is open; the refill happens
        // only when the main screen gets the list back.
        assertEquals("", names());
        leaveList();
        assertEquals(4, Globals.timerList.size());
        // 5:00 is the min time of the first default timer, Speech.
        assertEquals("5:00", text(main, R.id.btn_min));
    }

    @Test
    public void editorChangesDeletesCopiesAndPicksTimes() {
        launch();
        openList();
        tapRow(1);
        openEditor();
        assertEquals("Impromptu", ((EditText) edit.findViewById(R.id.et_te_name)).getText().toString());
        assertEquals("1", ((EditText) edit.findViewById(R.id.et_te_min_min)).getText().toString());
        type(R.id.et_te_name, "Debate");
        type(R.id.et_te_max_min, "3");
        // Done closes the editor with the changes, and the list then renames row 1.
        click(edit, R.id.btn_te_done);
        closeEditor();
        assertEquals("Speech,Debate,Evaluation,Short speech", names());
        leaveList();
        assertEquals("3:00", text(main, R.id.btn_max));

        openList();
        tapRow(2);
        openEditor();
        click(edit, R.id.btn_te_max_pick);              // the picker fills the fields
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker opens on the minutes already in the max field of row 2's timer.
        assertEquals(3, ((NumberPicker) picker.findViewById(R.id.np_minutes)).getValue());
        ((NumberPicker) picker.findViewById(R.id.np_minutes)).setValue(4);
        ((NumberPicker) picker.findViewById(R.id.np_seconds)).setValue(1);
        // The seconds wheel takes an index; index 1 becomes 15 in the seconds field.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("4", ((EditText) edit.findViewById(R.id.et_te_max_min)).getText().toString());
        assertEquals("15", ((EditText) edit.findViewById(R.id.et_te_max_sec)).getText().toString());
        click(edit, R.id.btn_te_copy);                  // saves the edits, then edits a copy
        closeEditor();
        // The edits were stored in the list before the copy was made.
        assertEquals("4:15", Globals.timerList.get(2).timeMax);
        openEditor();
        assertEquals("Evaluation copy", ((EditText) edit.findViewById(R.id.et_te_name)).getText().toString());
        // The copy carries the edited max minutes, 4, not the older value.
        assertEquals("4", ((EditText) edit.findViewById(R.id.et_te_max_min)).getText().toString());

        // Deleting from inside the editor removes the copy just made, so the list is back to four
        // rows.
        click(edit, R.id.btn_te_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        closeEditor();
        assertEquals("Speech,Debate,Evaluation,Short speech", names());
    }

    @Test
    public void doneRefusesADuplicateNameBadTimesAndALongGrace() {
        launch();
        openList();
        tapRow(1);
        openEditor();
        String[][] cases = {   // name, mid, max seconds, grace minutes, grace shown, alert
                { "SPEECH", "1", "30", "00", "0", "0", "edit_alert_duplicate" },
                { "Debate", "0", "31", "00", "0", "0", "edit_alert_bad_time" },  // mid before min
                { "Debate", "1", "30", "75", "0", "0", "edit_alert_bad_time" },  // max 2:75
                { "Debate", "1", "30", "00", "1", "1", "edit_alert_bad_grace" }, // 1:30 past min 1:00
        };
        for (String[] c : cases) {
            // Clears the record of earlier alerts, so the message checked belongs to this press of
            // Done.
            ShadowAlertDialog.reset();
            type(R.id.et_te_name, c[0]);
            type(R.id.et_te_mid_min, c[1]);
            type(R.id.et_te_mid_sec, c[2]);
            type(R.id.et_te_max_sec, c[3]);
            type(R.id.et_te_grace_min, c[4]);
            ((CheckBox) edit.findViewById(R.id.cb_te_grace_plus)).setChecked(c[5].equals("1"));
            ((CheckBox) edit.findViewById(R.id.cb_te_grace_minus)).setChecked(false);
            click(edit, R.id.btn_te_done);
            // Turns the key name in c[6] into a string resource id at run time, so the table can
            // hold names instead of ids.
            int message = edit.getResources().getIdentifier(c[6], "string", edit.getPackageName());
            // c[0] is the assertion's message, so a failure names the case. "SPEECH" is refused
            // although the stored name is "Speech", so the duplicate check ignores case.
            assertEquals(c[0], edit.getString(message),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertFalse(edit.isFinishing());
        }
        // None of the refused edits reached the stored list.
        assertEquals("Impromptu", Globals.timerList.get(1).name);
    }

    @Test
    public void deletingTheLastRowKeepsTheIndexOnTheRowBefore() {
        launch();
        openList();
        contextMenu(3, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        leaveList();
        // Deleting row 3 leaves the selection on row 2, Evaluation, whose min time is 2:00.
        assertEquals(2, ((Spinner) main.findViewById(R.id.sp_timer)).getSelectedItemPosition());
        assertEquals("2:00", text(main, R.id.btn_min));
    }
}
