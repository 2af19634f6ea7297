/*
 * Holds the app's preferences in static fields and persists the timer and report lists. init fills
 * the fields from SharedPreferences and resources. Each list is saved as a count key plus one
 * string entry per index, under keys built from a format resource, and loaded by reading that
 * count and walking the indexed keys. Report loading also drops old entries using reportExpire, so
 * init should run before loadReportList or the cutoff is computed with zero days.
 */
package com.prironex.Timer4TM;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.util.ArrayList;

/**
 * Application preferences
 */
public class PrefInfo {
    public static int versionCode;                      // pref_version_code_key
    public static String versionName;                   // pref_about_app_default
    public static boolean showTime;                     // pref_show_time_key
    public static boolean screenTimeout;                // pref_screen_timeout_key
    public static boolean altStop;                      // pref_alt_stop_key
    public static boolean catchExit;                    // pref_catch_exit_key
    public static boolean countPause;                   // pref_count_pause_key
    public static short vibLevel;                       // pref_vib_level_key
    public static int reportExpire;                     // pref_report_expire_key
    public static boolean showProgress;                 // pref_show_progress_key
    public static boolean showSwatch;                   // pref_show_swatch_key
    public static boolean showGrace;                    // pref_show_grace_key

    public static final short VIBRATE_LEVEL_NONE = 0;
    public static final short VIBRATE_LEVEL_SIGNAL = 1;
    public static final short VIBRATE_LEVEL_PRE = 2;

    public static void init(SharedPreferences pref, Resources res) {
        // Is -1 when no version was ever stored; saveVersion writes this field back under the same
        // key.
        versionCode = pref.getInt(res.getString(R.string.pref_version_code_key), -1);
        versionName = res.getString(R.string.pref_about_app_default);
        showProgress = pref.getBoolean(res.getString(R.string.pref_show_progress_key), true);
        showGrace = pref.getBoolean(res.getString(R.string.pref_show_grace_key), false);
        showSwatch = pref.getBoolean(res.getString(R.string.pref_show_swatch_key), false);
        showTime = pref.getBoolean(res.getString(R.string.pref_show_time_key), true);
        screenTimeout = pref.getBoolean(res.getString(R.string.pref_screen_timeout_key), false);
        altStop = pref.getBoolean(res.getString(R.string.pref_alt_stop_key), true);
        catchExit = pref.getBoolean(res.getString(R.string.pref_catch_exit_key), true);
        countPause = pref.getBoolean(res.getString(R.string.pref_count_pause_key), false);
        // Stored as a string, so a non-numeric value here throws NumberFormatException.
        vibLevel = (short) Integer.parseInt(pref.getString(
                res.getString(R.string.pref_vib_level_key),
                 res.getString(R.string.pref_vib_level_default)));
        // A number of days; loadReportList subtracts it from today's day number to get the oldest
        // day kept.
        reportExpire = Integer.parseInt(pref.getString(
                res.getString(R.string.pref_report_expire_key),
                res.getString(R.string.pref_report_expire_default)));
    }

    public static int getAppVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static String getAppVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void saveVersion(SharedPreferences pref, Resources res) {
        SharedPreferences.Editor prefs = pref.edit();
        prefs.putInt(res.getString(R.string.pref_version_code_key), PrefInfo.versionCode);
        // commit writes synchronously; its success result is not passed back to the caller.
        prefs.commit();
    }

    public static int loadTimerList(
            ArrayList<TimeInfo> timerList, SharedPreferences pref, Resources res)
    {
        String timerEntry;
        // The count is stored as a string; a missing key gives "0", so nothing is loaded.
        int timersCount = Integer.parseInt(
                pref.getString(res.getString(R.string.pref_timers_count_key), "0"));

        String timerKeyFormatter = res.getString(R.string.pref_timers_key_format);
        // The returned count includes skipped empty slots, so it can exceed the number of entries
        // added to the list.
        for (int t=0; t<timersCount; t++) {
            timerEntry = pref.getString(String.format(timerKeyFormatter, t), "");
            if (timerEntry.equals("")) {
                // an empty entry is skipped
            }
            else {
                // An entry with the wrong number of fields still yields a TimeInfo, with a null
                // name, and is appended.
                timerList.add(new TimeInfo(timerEntry));
            }
        }

        return timersCount;
    }

    public static boolean saveTimerList(
            ArrayList<TimeInfo> timerList, SharedPreferences pref, Resources res)
    {
        SharedPreferences.Editor prefs = pref.edit();

        // Keys beyond the new count are not removed; they stay in storage but are never read,
        // since loading stops at the stored count.
        int timersCount = timerList.size();
        prefs.putString(res.getString(R.string.pref_timers_count_key),
                String.valueOf(timersCount));

        // Save the new list of timing parameters
        String timerKeyFormatter = res.getString(R.string.pref_timers_key_format);
        for (int t=0; t<timersCount; t++) {
            // serialize(false) writes only the 11 setup fields and leaves out start time, start
            // date and time used.
            prefs.putString(String.format(timerKeyFormatter, t),
                    timerList.get(t).serialize(false));
        }
        return prefs.commit();
    }


    public static int loadReportList(
            ArrayList<TimeInfo> reportList, SharedPreferences pref, Resources res)
    {
        String reportEntry;
        TimeInfo currentTimer;
        // The default of "-1" skips the loop when nothing was ever saved, and returns -1 so the
        // caller can tell that apart from an empty saved list.
        int reportsCount = Integer.parseInt(
                pref.getString(res.getString(R.string.pref_report_count_key), "-1"));

        String reportKeyFormatter = res.getString(R.string.pref_report_key_format);
        // Day numbers are year*366 + day of year. If today is N and reportExpire is 7, entries
        // with day number above N-7 are kept: N-6 through N, a week including today.
        long minDayToLoad = Globals.toDay(0) - reportExpire;
        for (int t=0; t<reportsCount; t++) {
            reportEntry = pref.getString(String.format(reportKeyFormatter, t), "");
            if (reportEntry.equals("")) {
                // an empty entry is skipped
            }
            else {  // need to check its expired status by the date recorded
                currentTimer = new TimeInfo(reportEntry);
                // A startDate of 0 makes toDay use the current time, so such an entry counts as
                // today and is always kept.
                if (Globals.toDay(currentTimer.startDate) > minDayToLoad)
                    reportList.add(currentTimer);
            }
        }

        return reportsCount;
    }

    public static boolean saveReportList(
            ArrayList<TimeInfo> reportList, SharedPreferences pref, Resources res)
    {
        SharedPreferences.Editor prefs = pref.edit();

        int reportsCount = reportList.size();
        prefs.putString(res.getString(R.string.pref_report_count_key),
                String.valueOf(reportsCount));

        // Save the new list of timing parameters
        String reportKeyFormatter = res.getString(R.string.pref_report_key_format);
        for (int t=0; t<reportsCount; t++) {
            // serialize(true) adds the start date that loadReportList needs for its expiry check.
            prefs.putString(String.format(reportKeyFormatter, t),
                    reportList.get(t).serialize(true));
        }
        return prefs.commit();
    }

}
