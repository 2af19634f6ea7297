package com.prironex.Timer4TM;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Application-wide constants and functions
 */
public class Globals {
    // The range for minutes and seconds pickers
    public static final int TIME_RANGE_MIN = 0;
    public static final int TIME_MINS_RANGE_MAX = 99;
    public static final int TIME_SECS_RANGE_MAX = 59;

    // --- Basic delimiters
    // The character used to separate minutes and seconds: "mm<delim>ss"
    public static final String MMSS_DELIMITER = ":";

    // The character used to divide a time range
    public static final String MMSS_RANGE_DIVIDER = "-";

    /** The universal single delimiter used between fields of a timer entry */
    public static final String TIMER_FIELD_DELIMITER = "|";
    /**
     * String.split takes a regex, and a bare "|" would split between every character, so it is
     * escaped here.
     */
    public static final String TIMER_FIELD_DELIMITER_SPLIT = "\\|";
    /**
     * Strips backslash, slash, pipe and tab from timer names, so a name cannot add fields to a
     * "|"-joined entry.
     */
    public static final String TIMER_NAME_DELIMITER_REPLACE = "[\\\\/\\|\\t]";
    public static final String TIMER_NAME_SUBSTITUTE = " ";

    // The bitwise-OR flags specifying the capabilities of ExtendedTimePickerDialog
    public static final int CHECK_FLAG_DISABLE = 0x0000;
    public static final int CHECK_FLAG_ENABLE_LIGHT = 0x0001;
    public static final int CHECK_FLAG_LIGHT = 0x0004;
    public static final int CHECK_FLAG_ENABLE_PLUS_MINUS = 0x0002;
    public static final int CHECK_FLAG_PLUS_MINUS = 0x0018;
    public static final int CHECK_FLAG_PLUS = 0x0008;
    public static final int CHECK_FLAG_MINUS = 0x0010;

    /**
     * Results of the picker dialog, written only by its OK button.
     */
    public static int viewId = 0;
    public static String pickedTime;
    public static int checkFlags = 0;
    public static boolean isTimeUpdated = false;
    public static boolean timerListChanged;

    public static final long EXPIRE_DAYS_IN_YEAR = 366;
    /** Convert the time in milliseconds (0 - now) into a comparable day number */
    public static long toDay(long millis) {
        Calendar cal = Calendar.getInstance();
        long timeInMillis = millis;
        if (timeInMillis == 0)
            timeInMillis = System.currentTimeMillis();
        cal.setTimeInMillis(timeInMillis);
        // 366 is a maximum day number in a leap year
        return (cal.get(Calendar.YEAR) * EXPIRE_DAYS_IN_YEAR) + cal.get(Calendar.DAY_OF_YEAR);
    }

    // Individual elements of the current timer list
    public static ArrayList<TimeInfo> timerList;

    // The constants for reporting timing results
    public static final int REPORT_RESULT_UNKNOWN = 0;
    public static final int REPORT_RESULT_CLIP_SUCCESS = 1;
    public static final int REPORT_RESULT_CLIP_FAIL = 2;
    public static final int REPORT_RESULT_SAVE_SUCCESS = 3;
    public static final int REPORT_RESULT_SAVE_FAIL = 4;
    public static final int REPORT_RESULT_SAVE_DISALLOWED = 5;
    public static int reportShareResult = REPORT_RESULT_UNKNOWN;

    // The reporting details
    public static String reportFileName;
    public static String reportFolderPath;
    public static boolean reportAvail = false;
    public static StringBuffer formattedReport;
    public static StringBuffer plainReport;
    public static String[] reportRows = null;

    // The permission to save file on a device
    public static boolean isSavePermitted = false;


    /** Format grace string with a prefix ('-', '+' or both). */
    public static String formatGrace(Resources res, boolean showMin, boolean showMax, String value)
    {
        String timeString, prefix;

        if ((showMin | showMax) == false) {
            // Neither side shown gives ":00" (mode 0).
            timeString = formatTime(0, 0, 0);
        }
        else {
            // Length 0 strips every leading zero, e.g. "0:30" becomes ":30".
            timeString = fixLeadingZeros(value, 0);
        }

        if (showMin & showMax) {
            prefix = res.getString(R.string.grace_prefix_plus_minus);
        }
        else if (showMin) {
            prefix = res.getString(R.string.grace_prefix_minus);
        }
        else if (showMax) {
            prefix = res.getString(R.string.grace_prefix_plus);
        }
        else {  // if (!showMin && !showMax)
            return timeString;
        }

        return prefix + " " + timeString;
    }


    /** Format for minutes display, mode: 0 - ":ss", 1 - "m:ss", 2 - "mm:ss" */
    public static String formatTime(int minutes, int seconds, int mode) {
        String[] mmssFormats = new String[] {
            ":%02d",
            "%d:%02d",
            "%02d:%02d"};

        // Any mode outside 0..2 gives an empty string.
        if ((mode < 0) || (mode > 2))
            return "";

        return (mode == 0)  // format with single argument
                ? String.format(mmssFormats[mode], seconds)
                : String.format(mmssFormats[mode], minutes, seconds);
    }

    /** Format minutes and seconds for use in the mid-time show/hide buttons */
    public static String formatHalfTime(int timeValue, int mode) {
        String[] halfFormats = new String[] {
            "%d",
            "%d",
            "%02d"};

        if ((mode < 0) || (mode > 2))
            return "";

        // In mode 0 a zero value shows nothing, while modes 1 and 2 show "0" and "00".
        return ((mode == 0) && (timeValue == 0))
                ? ""
                : String.format(halfFormats[mode], timeValue);
    }


    /** Parse the "mm:ss" string into a number of seconds */
    public static int parseSeconds(String timeString)
    {
        // The string must contain ':'. "5:30" gives 330 and ":45" gives 45.
        String[] tparts = timeString.split(MMSS_DELIMITER);
        return ((tparts[0].length() > 0)
                ? Integer.parseInt(tparts[0]) * 60 + Integer.parseInt(tparts[1])
                : Integer.parseInt(tparts[1]));
    }

    /** Parse the "mm:ss" string into a number of seconds constrained within the allowed time range */
    public static int constrainSeconds(String timeString) {
        // Seconds of 60 or more carry into minutes before the clamp, e.g. ":90" gives 90 and
        // "120:00" gives 99*60 = 5940. An empty string gives 0.
        String[] timeParts = timeString.split(MMSS_DELIMITER);
        int mins = ((timeParts[0].length() > 0)) ? Integer.parseInt(timeParts[0]) : 0;
        int secs = 0;
        if (timeParts.length > 1) {
            secs = Integer.parseInt(timeParts[1]);
            if (secs >= 60) {
                mins += secs / 60;
                secs = secs % 60;
            }
        }
        return ((mins > TIME_MINS_RANGE_MAX) ? TIME_MINS_RANGE_MAX : mins) * 60 + secs;
    }

    /** Parse <code>timeString</code> into the number of seconds after syntax validation, -1 if invalid */
    public static int validateSeconds(String timeString) {
        // Needs a non-empty seconds part: "5" and "5:" give -1, ":30" gives 30. Non-numeric parts
        // throw NumberFormatException rather than returning -1.
        String[] timeParts = timeString.split(MMSS_DELIMITER);
        int mins = 0;
        int secs = 0;
        if (timeParts.length == 0)
            return -1;
        if (timeParts[0].length() > 0) {
            mins = Integer.parseInt(timeParts[0]);
            if (mins < TIME_RANGE_MIN || mins > TIME_MINS_RANGE_MAX)
                return -1;
        }
        if (timeParts.length > 1) {
            if (timeParts[1].length() > 0) {
                secs = Integer.parseInt(timeParts[1]);
                if (secs < TIME_RANGE_MIN || secs > TIME_SECS_RANGE_MAX)
                    return -1;
                return mins * 60 + secs;
            }
        }
        return -1;
    }

    /** Split a time string into components according to the minutes/seconds delimiter */
    public static String[] splitTime(String timeString) {
            return timeString.split(MMSS_DELIMITER);
        }

    /** Join hours or minutes and seconds strings related to some time into a time string */
    public static String joinTime(String hhMm, String mmOrSs) {
        return hhMm + MMSS_DELIMITER + mmOrSs;
    }

    /** Fix the <code>minsOrSecs</code> string by setting it to the given length */
    public static String fixLeadingZeros(String minsOrSecs, int fixedLength)
    {
        // Pads with up to two zeros, e.g. ("5", 2) gives "05"; a gap above 2 throws. Otherwise
        // leading zeros are trimmed down to fixedLength, e.g. ("007", 2) gives "07" and ("000", 0)
        // gives "".
        if (fixedLength > minsOrSecs.length())
            return "00".substring(2 - (fixedLength - minsOrSecs.length())) + minsOrSecs;
        int i = 0;
        while ((i < minsOrSecs.length() - fixedLength) && (minsOrSecs.charAt(i) == '0'))
            i++;
        return minsOrSecs.substring(i);
    }

    /** Replace the field delimiters in a timer name with a substitute */
    public static String replaceNameDelimiters(String timerName) {
        return timerName.replaceAll(TIMER_NAME_DELIMITER_REPLACE, TIMER_NAME_SUBSTITUTE);
    }

    /** Form grace time flags value from existing checkboxes state */
    public static int getGraceFlags(boolean showMin, boolean showMax) {
        // showMin maps to the MINUS bit and showMax to the PLUS bit.
        return Globals.CHECK_FLAG_ENABLE_PLUS_MINUS
                | (showMax ? Globals.CHECK_FLAG_PLUS : 0)
                | (showMin ? Globals.CHECK_FLAG_MINUS : 0);
    }

    /** Form light flags value from existing checkbox state */
    public static int getLightFlags(boolean lightState) {
        return Globals.CHECK_FLAG_ENABLE_LIGHT
                | (lightState ? Globals.CHECK_FLAG_LIGHT : 0);
    }
}
