package com.prironex.Timer4TM;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * Timer settings or active timing info record
 */
public class TimeInfo implements Cloneable
{
    /**
     * Settings entries have 11 "|"-separated fields at indices 0..10; state entries append 3 more
     * (11..13), for 14.
     */
    private static final short TIMERS_DEFAULT_NUM_FIELDS = 11;

    private static final short
        TIMERS_DEFAULT_SHOW_MIN = 1,
        TIMERS_DEFAULT_TIME_MIN = 2,

        TIMERS_DEFAULT_SHOW_MID = 3,
        TIMERS_DEFAULT_TIME_MID = 4,

        TIMERS_DEFAULT_SHOW_MAX = 5,
        TIMERS_DEFAULT_TIME_MAX = 6,

        TIMERS_DEFAULT_SHOW_GRACE_MIN = 7,
        TIMERS_DEFAULT_SHOW_GRACE_MAX = 8,
        TIMERS_DEFAULT_TIME_GRACE = 9,

        TIMERS_DEFAULT_ON_REPORT = 10,

        TIMERS_DEFAULT_NAME = 0;

    /**
     * Any stored flag other than "1" reads as false.
     */
    private static final String TIMERS_DEFAULT_FALSE_VALUE = "0",
        TIMERS_DEFAULT_TRUE_VALUE = "1";

    // Extra timer instance data stored when the actual timer loaded
    private static final short
        TIMER_STATE_NUM_FIELDS = 14,

        TIMER_STATE_START_TIME = 11,
        TIMER_STATE_START_DATE = 12,
        TIMER_STATE_TIME_USED = 13;

    /** Entity fields */
    public String name;

    public String timeMin;      // The first time to display
    public String timeMid;      // The middle time to display
    public String timeMax;      // The next time phase
    public String timeGrace;    // The time interval around the timeMax
    public boolean showMin;     // The flag specifying whether timeMin available
    public boolean showMid;     // The flag specifying whether timeMid available
    public boolean showMax;     // The flag specifying whether timeMax available
    public boolean showGraceMin;  // The flag specifying whether grace before timeMax available
    public boolean showGraceMax;  // The flag specifying whether grace after timeMax available

    // The flag specifying whether countdown details are to be reported
    public boolean onReport;


    // Optional fields to persist the timer state:

    /** The timer start time */
    public long startTime = 0;

    /** The date to relate with */
    public long startDate = 0;

    /** The active timer time used */
    public long timeUsed = 0;

    @Override
    public TimeInfo clone() throws CloneNotSupportedException {
        // Shallow copy: clones share the same String instances, which are immutable.
        return (TimeInfo) super.clone();
    }

    @Override
    public String toString() {
        return name;
    }

    /** Fill from a serialized timer entry */
    public TimeInfo(String timerSetup) {
        deserialize(timerSetup);
    }

    public void deserialize(String timerSetup) {
        // Relies on replaceNameDelimiters() having kept "|" out of the name; an extra "|" changes
        // the field count, and the entry is rejected.
        String[] startParts = timerSetup.split(Globals.TIMER_FIELD_DELIMITER_SPLIT);
        int startParamsLen = startParts.length;

        // Recheck length depending on the format
        if (startParamsLen != TIMERS_DEFAULT_NUM_FIELDS
         && startParamsLen != TIMER_STATE_NUM_FIELDS) {
            // A null name marks a rejected entry; all other fields keep their previous values.
            name = null;
            return;   // an empty or unparseable entry was saved?
        }
        name = startParts[TIMERS_DEFAULT_NAME];

        // Interpret and save the timer start preferences
        showMin = startParts[TIMERS_DEFAULT_SHOW_MIN].equals(TIMERS_DEFAULT_TRUE_VALUE);
        showMid = startParts[TIMERS_DEFAULT_SHOW_MID].equals(TIMERS_DEFAULT_TRUE_VALUE);
        showMax = startParts[TIMERS_DEFAULT_SHOW_MAX].equals(TIMERS_DEFAULT_TRUE_VALUE);
        timeMin = startParts[TIMERS_DEFAULT_TIME_MIN];
        timeMid = startParts[TIMERS_DEFAULT_TIME_MID];
        timeMax = startParts[TIMERS_DEFAULT_TIME_MAX];
        showGraceMin = startParts[TIMERS_DEFAULT_SHOW_GRACE_MIN].equals(TIMERS_DEFAULT_TRUE_VALUE);
        showGraceMax = startParts[TIMERS_DEFAULT_SHOW_GRACE_MAX].equals(TIMERS_DEFAULT_TRUE_VALUE);
        timeGrace = startParts[TIMERS_DEFAULT_TIME_GRACE];
        onReport = startParts[TIMERS_DEFAULT_ON_REPORT].equals(TIMERS_DEFAULT_TRUE_VALUE);

        if (startParamsLen > TIMERS_DEFAULT_NUM_FIELDS) {
            startTime = Long.parseLong(startParts[TIMER_STATE_START_TIME]);
            startDate = Long.parseLong(startParts[TIMER_STATE_START_DATE]);
            timeUsed = Long.parseLong(startParts[TIMER_STATE_TIME_USED]);
        }
        else {
            // Cleared so a reused instance keeps no state from an earlier 14-field entry.
            startTime = startDate = timeUsed = 0;
        }
    }

    public String serialize(boolean toBacklog) {
        // toBacklog selects 14 fields with state or 11 without. A null String field is joined as
        // the text "null".
        String[] startParts = new String[ toBacklog ? TIMER_STATE_NUM_FIELDS : TIMERS_DEFAULT_NUM_FIELDS ];

        // Interpret and save the timer start preferences
        startParts[TIMERS_DEFAULT_NAME] = name;
        startParts[TIMERS_DEFAULT_SHOW_MIN] = (showMin) ? TIMERS_DEFAULT_TRUE_VALUE : TIMERS_DEFAULT_FALSE_VALUE;
        startParts[TIMERS_DEFAULT_SHOW_MID] = (showMid) ? TIMERS_DEFAULT_TRUE_VALUE : TIMERS_DEFAULT_FALSE_VALUE;
        startParts[TIMERS_DEFAULT_SHOW_MAX] = (showMax) ? TIMERS_DEFAULT_TRUE_VALUE : TIMERS_DEFAULT_FALSE_VALUE;
        startParts[TIMERS_DEFAULT_TIME_MIN] = timeMin;
        startParts[TIMERS_DEFAULT_TIME_MID] = timeMid;
        startParts[TIMERS_DEFAULT_TIME_MAX] = timeMax;
        startParts[TIMERS_DEFAULT_SHOW_GRACE_MIN] = (showGraceMin) ? TIMERS_DEFAULT_TRUE_VALUE : TIMERS_DEFAULT_FALSE_VALUE;
        startParts[TIMERS_DEFAULT_SHOW_GRACE_MAX] = (showGraceMax) ? TIMERS_DEFAULT_TRUE_VALUE : TIMERS_DEFAULT_FALSE_VALUE;
        startParts[TIMERS_DEFAULT_TIME_GRACE] = timeGrace;
        startParts[TIMERS_DEFAULT_ON_REPORT] = onReport ? TIMERS_DEFAULT_TRUE_VALUE : TIMERS_DEFAULT_FALSE_VALUE;

        if (toBacklog) {
            startParts[TIMER_STATE_START_TIME] = String.valueOf(startTime);
            startParts[TIMER_STATE_START_DATE] = String.valueOf(startDate);
            startParts[TIMER_STATE_TIME_USED] = String.valueOf(timeUsed);
        }

        return TextUtils.join(Globals.TIMER_FIELD_DELIMITER, startParts);
    }

    public void saveInstanceState(Bundle state) {
        // Always saved in the 14-field form, so the timer state survives the restore.
        state.putString(INSTANCE_TIMER_STATE, serialize(true));
    }

    public void restoreInstanceState(Bundle state) {
        deserialize(state.getString(INSTANCE_TIMER_STATE));
    }

    private static final String INSTANCE_TIMER_STATE = "TItimerstate";
}
