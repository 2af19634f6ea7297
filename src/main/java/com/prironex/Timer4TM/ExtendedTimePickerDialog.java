package com.prironex.Timer4TM;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;

import java.util.Formatter;

/**
 * Timer input dialog
 */
public class ExtendedTimePickerDialog extends AlertDialog
        implements NumberPicker.OnValueChangeListener,
        CheckBox.OnCheckedChangeListener {
    /** Keys for saving and restoring state */
    private static final String INSTANCE_MINUTE = "ETPDminute";
    private static final String INSTANCE_SECOND = "ETPDsecond";
    private static final String INSTANCE_VIEWID = "ETPDviewid";
    private static final String INSTANCE_FLAGS = "ETPDflags";

    /** The step for minutes: by the minute */
    private static final int TIME_STEP_MINUTES = 1;

    /** The step for seconds: by 15 seconds */
    private static final int TIME_STEP_SECONDS = 15;

    /** The picker component for minutes */
    private NumberPicker mMinutePicker;

    /** The picker component for seconds */
    private NumberPicker mSecondPicker;

    /** The checkbox to enable/disable "light" */
    private CheckBox mLight;

    /** The checkbox to enable/disable "+" */
    private CheckBox mPlus;

    /** The checkbox to enable/disable "-" */
    private CheckBox mMinus;

    /** The selected minutes */
    private int mMinute = 0;

    /** The selected seconds */
    private int mSecond = 0;

    /** The resulting component ID */
    private int mViewId;

    /** The resulting action flags */
    private int mFlags;

    /** The seconds step specific values */
    private String[] mStepValues;

    /** The Formatter for NumberPicker */
    private static final NumberPicker.Formatter TWO_DIGIT_FORMATTER =
            new NumberPicker.Formatter() {
                final StringBuilder mBuilder = new StringBuilder();
                final Formatter mFmt = new Formatter(mBuilder);
                final Object[] mArgs = new Object[1];
                public String format(int value) {
                    return toString(value);
                }
                String toString(int value) {
                    mArgs[0] = value;
                    // The shared builder is cleared before each call; otherwise each result would
                    // carry every earlier one, e.g. 5 then 7 would give "0507" instead of "07".
                    mBuilder.delete(0, mBuilder.length());
                    mFmt.format("%02d", mArgs);
                    return mFmt.toString();
                }
            };

    /**
     * @param context - the dialog context
     * @param callBack - the listener invoked when the dialog is dismissed;
     *  <code>Globals.isTimeUpdated = true</code> indicates new time was selected,
     *  <code>Globals.isTimeUpdated = false</code> - discarded.
     */
    public ExtendedTimePickerDialog(
            Context context,
            OnDismissListener callBack)
    {
        super(context);

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.time_picker, null);
        setView(view);

        mMinutePicker = (NumberPicker) view.findViewById(R.id.np_minutes);
        mMinutePicker.setOnValueChangedListener(this);
        // Blocks the picker's text field from taking focus, so values come only from the wheel and
        // stay inside the displayed range.
        mMinutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mMinutePicker.setMinValue(Globals.TIME_RANGE_MIN);
        mMinutePicker.setMaxValue(Globals.TIME_MINS_RANGE_MAX);
        mMinutePicker.setValue(mMinute);
        mMinutePicker.setWrapSelectorWheel(false);

        // The seconds range is set up in steps by setParams() / onRestoreInstanceState()
        mSecondPicker = (NumberPicker) view.findViewById(R.id.np_seconds);
        mSecondPicker.setOnValueChangedListener(this);
        mSecondPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mSecondPicker.setWrapSelectorWheel(false);

        // The dismiss listener runs for OK, Cancel and back alike; it tells them apart only
        // through Globals.isTimeUpdated.
        setOnDismissListener(callBack);
        // Reset on every construction, so a dismiss without OK reports no update.
        Globals.isTimeUpdated = false;

        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The dismiss listener reads these globals, so all of them are written
                        // here, before the dialog closes.
                        mMinute = mMinutePicker.getValue();

                        // The seconds picker value is an index into mStepValues, not seconds. With
                        // values 00,15,20,30,45, index 2 gives "20", i.e. 20 s. mStepValues must
                        // already be set by setParams() or onRestoreInstanceState().
                        mSecond = mSecondPicker.getValue();
                        mSecond = Integer.parseInt(mStepValues[mSecond]);

                        // Mode 1 gives "m:ss", e.g. 5 min 30 s gives "5:30".
                        Globals.viewId = mViewId;
                        Globals.pickedTime = Globals.formatTime(mMinute, mSecond, 1);
                        Globals.checkFlags = mFlags;
                        Globals.isTimeUpdated = true;
                    }
                });

        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // No value set
                    }
                });
    }

    /**
     * The saved minute and second are those from setParams() or the last OK, not the current wheel
     * position.
     */
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt(INSTANCE_MINUTE, mMinute);
        state.putInt(INSTANCE_SECOND, mSecond);
        state.putInt(INSTANCE_VIEWID, mViewId);
        state.putInt(INSTANCE_FLAGS, mFlags);
        return state;
    }

    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        mMinute = state.getInt(INSTANCE_MINUTE);
        mMinutePicker.setValue(mMinute);

        mSecond = state.getInt(INSTANCE_SECOND);
        // Rebuilding the step list re-inserts a restored off-grid second, such as 20, as its own
        // entry.
        mStepValues = setStepRangeValue(mSecondPicker, Globals.TIME_RANGE_MIN,
                Globals.TIME_SECS_RANGE_MAX, TIME_STEP_SECONDS, mSecond);

        mViewId = state.getInt(INSTANCE_VIEWID);
        mFlags = state.getInt(INSTANCE_FLAGS);
    }

    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
    }

    /**
     * Attached only to the checkboxes made visible in setParams(), so only the shown options
     * change mFlags.
     */
    public void onCheckedChanged(CompoundButton button, boolean isChecked)
    {
        switch (button.getId())
        {
            case R.id.cb_light:
                mFlags = isChecked ? (mFlags | Globals.CHECK_FLAG_LIGHT) :
                        (mFlags & ~Globals.CHECK_FLAG_LIGHT);
                break;
            case R.id.cb_minus:
                mFlags = isChecked ? (mFlags | Globals.CHECK_FLAG_MINUS) :
                        (mFlags & ~Globals.CHECK_FLAG_MINUS);
                break;
            case R.id.cb_plus:
                mFlags = isChecked ? (mFlags | Globals.CHECK_FLAG_PLUS) :
                        (mFlags & ~Globals.CHECK_FLAG_PLUS);
                break;
        }
    }


    /**
     * Set actual dialog contents
     * @param viewId - the ID of the time display component
     * @param timeString - the actual time to be set
     * @param checkFlags - flags controlling check boxes state
     * @param icon - resource id of an icon for a light check box
     */
    public void setParams(int viewId, String timeString, int checkFlags, int icon)
    {
        mViewId = viewId;

        // Minutes are clamped to 99 and extra seconds carried over, e.g. "1:75" gives 135 s, i.e.
        // 2 min 15 s.
        int totalSeconds = Globals.constrainSeconds(timeString);
        mMinute = totalSeconds / 60;
        mSecond = totalSeconds % 60;
        mMinutePicker.setValue(mMinute);

        mStepValues = setStepRangeValue(mSecondPicker, Globals.TIME_RANGE_MIN,
                Globals.TIME_SECS_RANGE_MAX, TIME_STEP_SECONDS, mSecond);

        mSecondPicker.setWrapSelectorWheel(false);

        mFlags = checkFlags;
        mLight = (CheckBox) findViewById(R.id.cb_light);
        mPlus = (CheckBox) findViewById(R.id.cb_plus);
        mMinus = (CheckBox) findViewById(R.id.cb_minus);

        // When both enable bits are set, plus/minus wins and the light checkbox stays hidden.
        if ((checkFlags & Globals.CHECK_FLAG_ENABLE_PLUS_MINUS) != 0)
        {
            mPlus.setVisibility(View.VISIBLE);
            // mFlags already holds checkFlags, so each checkbox is set before its listener is
            // attached, and the first setup fires no callback.
            mPlus.setChecked((checkFlags & Globals.CHECK_FLAG_PLUS) != 0);
            mPlus.setOnCheckedChangeListener(this);

            mMinus.setVisibility(View.VISIBLE);
            mMinus.setChecked((checkFlags & Globals.CHECK_FLAG_MINUS) != 0);
            mMinus.setOnCheckedChangeListener(this);

            mLight.setVisibility(View.GONE);
        }
        else if ((checkFlags & Globals.CHECK_FLAG_ENABLE_LIGHT) != 0)
        {
            mLight.setVisibility(View.VISIBLE);
            mLight.setChecked((checkFlags & Globals.CHECK_FLAG_LIGHT) != 0);
            mLight.setOnCheckedChangeListener(this);
            // The icon is drawn to the left of the light checkbox.
            mLight.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);

            mPlus.setVisibility(View.GONE);
            mMinus.setVisibility(View.GONE);
        }
        else
        {
            mLight.setVisibility(View.GONE);
            mPlus.setVisibility(View.GONE);
            mMinus.setVisibility(View.GONE);
        }
    }

    /**
     * Fill the picker with values from minValue to maxValue in the given step,
     * inserting <code>value</code> as an extra entry if it is off the step grid;
     * selects <code>value</code> and returns the displayed values.
     */
    private String[] setStepRangeValue(NumberPicker picker, int minValue, int maxValue, int step, int value) {
        // Example with 0..59 in steps of 15 gives 00,15,30,45. For value 20 the offset is 5, so 20
        // is inserted at index 2: 00,15,20,30,45. For value 30 the list stays 00,15,30,45, with
        // index 2. Value must lie within minValue..maxValue.
        int valueCount = (maxValue - minValue) / step + 1;
        int valueIndex = (value - minValue) / step;
        int valueOffset = (value - minValue) % step;
        if (valueOffset != 0) {
            valueIndex++;
            valueCount++;
        }
        String[] valString = new String[valueCount];
        int insertedCount = 0;
        for (int i = 0; i < valString.length; i++) {
            String valStr;
            if ((valueOffset != 0) && (i == valueIndex)) {
                valStr = Integer.toString(value);
                // Once the extra entry is inserted, the grid values after it shift one slot right.
                // insertedCount is only ever 0 or 1.
                insertedCount++;
            }
            else {
                valStr = Integer.toString((i - insertedCount) * step + minValue);
            }
            // Pads to two digits, e.g. "0" becomes "00", to match the "mm:ss" look.
            if (valStr.length() < 2) {
                valStr = "0" + valStr;
            }
            valString[i] = valStr;
        }
        picker.setValue(1);
        // The maximum is set before the displayed values, and the value last, so the selected
        // index is taken against the new range.
        picker.setMaxValue(valString.length - 1);
        picker.setMinValue(0);
        picker.setDisplayedValues(valString);
        picker.setValue(valueIndex);
        return valString;
    }
}
