/*
 * Runs a countdown-style talk timer: the user picks a timer from a spinner, starts, pauses and
 * resets a chronometer, and a light image and progress bar change as elapsed seconds pass the
 * timer's thresholds. setTimeStones turns the current timer's min, mid, max and grace times into a
 * table of signal rows, and updateProgress, driven by chronometer ticks, walks that table forward
 * and vibrates when a new row is reached. Ended sessions are cloned into a report list, which
 * formatReport turns into pipe-separated rows for the report screen. Shared state lives in Globals
 * (timer list, report rows, picker results) and PrefInfo (preferences), and the timer and report
 * lists are saved in onPause when flagged as changed.
 */
package com.prironex.Timer4TM;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.prironex.Timer4TM.custom.DrawingView;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * The application main activity
 */

public class Timer4TM extends AppCompatActivity implements View.OnClickListener {

    /**
     * Kept from onCreateOptionsMenu so onActivityResult can reopen the report through
     * performIdentifierAction; it is null until the menu has been created.
     */
    private Menu mMainMenu;

    private Toolbar mToolbar;
    private Spinner mTimerSpinner;

    /**
     * Sessions added by addToReport; the changed flag tells onPause to save the list and stays
     * true while a save fails.
     */
    private ArrayList<TimeInfo> mReportList;
    private boolean mReportListChanged;

    /**
     * Holds the four override buttons; enableControls hides it when the timer has no stones, and
     * also while running when the swatch display is on.
     */
    private LinearLayout mRangeLayout;
    private Button mMinButton;
    private Button mMidButton;
    private Button mMaxButton;
    private Button mGraceButton;
    /**
     * Its base is set so the shown time equals elapsed time since start; its tick listener drives
     * updateProgress.
     */
    private Chronometer mElapsedChron;

    private RelativeLayout mProgressLayout;
    private ProgressBar mElapsedProgress;
    /**
     * Receives mark positions scaled to 0..1000 of the bar's maximum from setProgressMarks.
     */
    private DrawingView mProgressMarks;
    /**
     * Shows the plus or minus overlay named in the current row's grace field, and is hidden when
     * that field is 0.
     */
    private ImageView mGraceImage;
    private ImageView mLightImage;
    private Button mStartStopButton;

    /**
     * Used for start/stop clicks and for the signal and pre-signal vibrations.
     */
    private Vibrator mVibrator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main);

        // With readAgain false the XML defaults are written only if they have not been applied
        // before, so initAppPrefs reads a complete set.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Resources res = getResources();

        // Initialize application preferences
        initAppPrefs(prefs, res);

        // Initialize timer list
        if ((savedInstanceState != null && Globals.timerList != null)
                || initTimerList(prefs, res)) {
            // Reached when a recreated activity finds Globals.timerList still in memory, or when
            // initTimerList produced at least one entry; an empty list leads to the exit-only
            // dialog in the else branch.
            mToolbar = (Toolbar) findViewById(R.id.tb_main);
            setSupportActionBar(mToolbar);

            mTimerSpinner = (Spinner) findViewById(R.id.sp_timer);
            // The spinner adapter is bound to Globals.timerList itself, so list edits from other
            // screens appear after loadSpinner is called again.
            loadSpinner();

            initReportList(prefs, res);

            mRangeLayout = (LinearLayout) findViewById(R.id.lo_range);

            mMinButton = (Button) findViewById(R.id.btn_min);
            mMinButton.setOnClickListener(this);

            mMidButton = (Button) findViewById(R.id.btn_mid);
            mMidButton.setOnClickListener(this);

            mMaxButton = (Button) findViewById(R.id.btn_max);
            mMaxButton.setOnClickListener(this);

            mGraceButton = (Button) findViewById(R.id.btn_grace);
            mGraceButton.setOnClickListener(this);

            mElapsedChron = (Chronometer) findViewById(R.id.chr_elapsed);
            // The chronometer ticks about once a second, and each tick re-evaluates the light and
            // progress bar from the elapsed time.
            mElapsedChron.setOnChronometerTickListener(
                    new Chronometer.OnChronometerTickListener() {
                        @Override
                        public void onChronometerTick(Chronometer chronometer) {
                            updateProgress(false);
                        }
                    });

            mProgressLayout = (RelativeLayout) findViewById(R.id.lo_progress);

            mElapsedProgress = (ProgressBar) findViewById(R.id.pb_elapsed);

            mProgressMarks = (DrawingView) findViewById(R.id.dv_gyr);

            mGraceImage = (ImageView) findViewById(R.id.iv_grace);

            mLightImage = (ImageView) findViewById(R.id.iv_light);

            // Initialize vibrator (used for all signals and discrete clicks)
            mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

            mStartStopButton = (Button) findViewById(R.id.btn_startStop);
            mStartStopButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mIsStopped) {
                                if (mIsReset) {
                                    // Freshly start timer
                                    long startTime = SystemClock.elapsedRealtime();

                                    // startTime uses the elapsedRealtime clock for measuring,
                                    // while startDate takes wall-clock time for the report's date
                                    // and time columns.
                                    mCurTimer.startTime = startTime;
                                    mCurTimer.startDate = System.currentTimeMillis();

                                    // A base equal to the start time makes the chronometer read
                                    // zero at this moment.
                                    mElapsedChron.setBase(startTime);
                                } else {
                                    // Paused timer starts
                                    if (!PrefInfo.countPause) {
                                        // When pauses must not count, startTime is shifted forward
                                        // by the pause length. Example: started at 10,000 ms,
                                        // stopped with timeUsed 5,000, resumed at 20,000:
                                        // timeSinceStop = 20,000 − 15,000 = 5,000, new startTime
                                        // 15,000, so elapsed resumes at 5,000. With countPause
                                        // set, startTime stays put and the pause is included.
                                        long timeSinceStop = SystemClock.elapsedRealtime()
                                                - (mCurTimer.startTime + mCurTimer.timeUsed);
                                        mCurTimer.startTime = mCurTimer.startTime + timeSinceStop;
                                    }

                                    mElapsedChron.setBase(mCurTimer.startTime);
                                }

                                mElapsedChron.start();

                                mVibrator.vibrate(VIBRATE_START_STOP_DURATION);
                            } else {
                                // Timer stops
                                mCurTimer.timeUsed = getElapsedTime();

                                // timeUsed is captured from the clock before the chronometer
                                // stops, so a paused session keeps its exact used time.
                                mElapsedChron.stop();

                                mVibrator.vibrate(VIBRATE_START_STOP_DURATION);
                            }

                            // Any start or stop leaves the reset state; only resetTimer sets it
                            // again. The stopped flag is toggled before enableControls so the
                            // button label and setup controls match the new state.
                            mIsReset = false;
                            mIsStopped = !mIsStopped;
                            enableControls(mIsStopped);

                            // Refreshes the light at once rather than waiting for the next tick.
                            updateProgress(false);
                        }
                    });

            Button resetButton = (Button) findViewById(R.id.btn_reset);
            resetButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // An index of -1 keeps the current timer, but a session with used time
                            // is still reported and the display returns to ready.
                            resetTimer(-1);
                        }
                    });

            mTimerSpinner.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view,
                                                   int position, long id) {
                            // Selecting the current index again does nothing; onActivityResult
                            // sets mCurTimerIdx to -1 so that a selection after the list screen
                            // resets the timer even at the same position.
                            if (position != mCurTimerIdx) {
                                resetTimer(position);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                            // nothing
                        }
                    });

            mLightImage.setOnLongClickListener(
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // A long press on the light can stop a running timer when altStop is
                            // on; it never starts a stopped one. Returning true consumes the long
                            // press in every case.
                            if (PrefInfo.altStop && !mIsStopped) {
                                mStartStopButton.performClick();
                            }

                            return true;
                        }
                    });

            // Runs setTimeStones once after the first layout pass, then unregisters itself so
            // later layouts do not rebuild the table.
            mElapsedProgress.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            setTimeStones();

                            mElapsedProgress.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    });

            // Both flags must be set before resetTimer runs, since it stops and reports a session
            // based on them; with them unset it would read mCurTimer before any timer was chosen.
            mIsStopped = true;
            mIsReset = true;

            // A fresh start resets to the first timer; on recreation only a working copy of timer
            // 0 is made, and onRestoreInstanceState then overwrites the index, the timer state and
            // the flags.
            if (savedInstanceState == null) {
                resetTimer(0);
            } else {
                setCurTimer(0);
            }

            Globals.isSavePermitted = true;
        } else {
            // Shown when no timer entries could be loaded or created; the only button finishes the
            // activity.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.init_fail_title)
                    .setMessage(R.string.init_fail_list_message)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.main_exit_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // getThis is needed because inside the anonymous listener this
                                    // refers to the listener, not the activity.
                                    getThis().finish();
                                }
                            })
                    .create().show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The light index is a short but is stored as an int and cast back on restore.
        outState.putInt(INSTANCE_CURLIGHT, mCurLight);
        outState.putBoolean(INSTANCE_STOPPED, mIsStopped);
        outState.putBoolean(INSTANCE_RESET, mIsReset);

        outState.putInt(INSTANCE_TIMERIDX, mCurTimerIdx);
        // The current timer writes its own fields into the same bundle, so onRestoreInstanceState
        // must restore it after onCreate has created mCurTimer.
        mCurTimer.saveInstanceState(outState);

        outState.putBoolean(INSTANCE_EXPORTPERM, Globals.isSavePermitted);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);

        Globals.isSavePermitted = savedState.getBoolean(INSTANCE_EXPORTPERM);

        // Runs after onCreate, which has already cloned timer 0 into mCurTimer; the saved index
        // and timer state replace it here.
        mCurTimerIdx = savedState.getInt(INSTANCE_TIMERIDX);
        mCurTimer.restoreInstanceState(savedState);

        mCurLight = (short) savedState.getInt(INSTANCE_CURLIGHT);
        mIsStopped = savedState.getBoolean(INSTANCE_STOPPED);
        mIsReset = savedState.getBoolean(INSTANCE_RESET);

        // A running or paused session older than ELAPSED_TIME_LIMIT is ended. getElapsedTime
        // measures from startTime to now, so for a paused session the time spent paused also
        // counts. A paused session is reported before it is dropped; a running one is not.
        if (!mIsStopped || !mIsReset) {
            if (getElapsedTime() > ELAPSED_TIME_LIMIT) {
                if (mIsStopped) {
                    addToReport();
                }

                mIsStopped = true;
                mIsReset = true;

                // Back to a ready state: start time is now and used time zero.
                mCurTimer.startTime = SystemClock.elapsedRealtime();
                mCurTimer.timeUsed = 0L;
                mCurLight = SIGNAL_READY;
            }
        }

        // The table, buttons and controls were built in onCreate for timer 0, so they are rebuilt
        // for the restored timer and flags.
        setTimeStones();
        setOverrideControls();
        enableControls(mIsStopped);

        if (!mIsReset) {
            if (mIsStopped) {
                // A paused chronometer gets a base set back by timeUsed so it shows the frozen
                // used time; a running one counts from startTime.
                mElapsedChron.setBase(SystemClock.elapsedRealtime() - mCurTimer.timeUsed);
            } else {
                mElapsedChron.setBase(mCurTimer.startTime);
            }
        }

        updateProgress(false);
    }

    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Resources res = getResources();

        // The app version is saved on every pause.
        PrefInfo.saveVersion(prefs, res);

        // Each changed flag is cleared only when its save succeeds, so a failed save is retried on
        // the next pause.
        if (Globals.timerListChanged) {
            Globals.timerListChanged = !PrefInfo.saveTimerList(Globals.timerList, prefs, res);
        }

        if (mReportListChanged) {
            mReportListChanged = !PrefInfo.saveReportList(mReportList, prefs, res);
        }

        // Stopping the chronometer only stops its display ticks; startTime is untouched, so
        // elapsed time keeps growing and onResume shows the correct value.
        if (! mIsStopped) {
            mElapsedChron.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (! mIsStopped) {
            mElapsedChron.start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);

        // Stored so the report item can be triggered again from onActivityResult.
        mMainMenu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch(item.getItemId()) {
          case R.id.mi_report: {
            // A paused session with used time is reported before the report opens. mIsReset is set
            // first so resetTimer does not add the same session a second time.
            if (mIsStopped && !mIsReset) {
              addToReport();
              mIsReset = true;

              resetTimer(-1);
            }

            // The formatted rows are handed to TimeReport through Globals rather than the intent.
            Globals.reportRows = formatReport();

            intent = new Intent(this, TimeReport.class);
            startActivityForResult(intent, ACTIVITY_REPORT);

            return true;
          }

          case R.id.mi_list: {
            intent = new Intent(this, TimerList.class);
            startActivityForResult(intent, ACTIVITY_LIST);

            return true;
          }

          case R.id.mi_settings: {
            intent = new Intent(this, TimerPrefs.class);
            startActivityForResult(intent, ACTIVITY_SETTINGS);

            return true;
          }
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent extras) {
        super.onActivityResult(requestCode, resultCode, extras);

        switch(requestCode) {
          case ACTIVITY_REPORT: {
            // REPORT_RESULT_CLEAR clears the report and reopens it with the now empty list.
            if (resultCode == TimeReport.REPORT_RESULT_CLEAR) {
              clearReportList();

              // Re-runs the report menu action, which formats the now empty list and opens the
              // report again; this relies on mMainMenu having been set.
              mMainMenu.performIdentifierAction(R.id.mi_report, 0);
            }

            break;
          }

          case ACTIVITY_LIST: {
            int selectIdx = 0;

            // If every timer was deleted, the list is refilled from presets; passing null prefs
            // makes initTimerList skip loading.
            if (Globals.timerList.size() == 0) {
              // Re-initialize timer list
              initTimerList(null, getResources());
            }

            loadSpinner();

            if (extras != null) {
              Bundle bundle = extras.getExtras();

              if (bundle != null) {
                // The list screen may return the index to select; an out-of-range value selects
                // the last entry, e.g. 7 with five timers gives 4.
                selectIdx = bundle.getInt(TimerList.TIMER_LIST_INDEX);

                if (selectIdx < 0 || selectIdx >= Globals.timerList.size()) {
                  selectIdx = Globals.timerList.size() - 1;
                }
              }
            }

            // Forces the selection listener to see a changed index, so the chosen timer is loaded
            // and reset even if its position did not change.
            mCurTimerIdx = -1;
            mTimerSpinner.setSelection(selectIdx);

            break;
          }

          case ACTIVITY_SETTINGS: {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            Resources res = getResources();

            // Settings may change vibration level, grace display, swatch mode and screen timeout,
            // so preferences are reread and the table, buttons and controls rebuilt.
            initAppPrefs(prefs, res);

            setTimeStones();
            setOverrideControls();
            enableControls(mIsStopped);

            updateProgress(false);

            break;
          }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With catchExit on, the back key opens a confirmation dialog instead of leaving; the
        // extra message is added only while the timer runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && PrefInfo.catchExit) {

            AlertDialog exitDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.main_exit_title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.main_exit_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    getThis().finish();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .create();

            if (! mIsStopped) {
                exitDialog.setMessage(getResources().getString(R.string.main_exit_message));
            }

            exitDialog.show();

            return super.onKeyUp(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onClick(View view) {

        // Each override button opens its own managed time-picker dialog.
        switch (view.getId()) {
            case R.id.btn_min:
                showDialog(DIALOG_TIME_MIN);
                break;

            case R.id.btn_mid:
                showDialog(DIALOG_TIME_MID);
                break;

            case R.id.btn_max:
                showDialog(DIALOG_TIME_MAX);
                break;

            case R.id.btn_grace:
                showDialog(DIALOG_TIME_GRACE);
                break;
        }
    }

    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_TIME_MIN:
            case DIALOG_TIME_MID:
            case DIALOG_TIME_MAX:
            case DIALOG_TIME_GRACE:
                // One dialog class serves all four ids; showDialog creates it once per id and
                // reuses it, so the values for each opening are set in onPrepareDialog.
                return new ExtendedTimePickerDialog(this,
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Applied only when the picker reports a change. The flag is
                                // cleared so a later Cancel does not apply the old time again.
                                if (Globals.isTimeUpdated) {
                                    // The picker reports the edited button id, picked time and
                                    // check flags through Globals fields.
                                    setPartTimer(Globals.viewId, Globals.pickedTime, Globals.checkFlags);
                                    Globals.isTimeUpdated = false;
                                }
                            }
                        });

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
            // Each dialog gets the button id, the current time string, flags built from the
            // timer's show switches and an icon; the grace picker gets the minus and plus flags
            // and no icon.
            case DIALOG_TIME_MIN:
                ((ExtendedTimePickerDialog) dialog).setParams(R.id.btn_min, mCurTimer.timeMin,
                        Globals.getLightFlags(mCurTimer.showMin), R.drawable.ic_green_dl_v);
                break;

            case DIALOG_TIME_MID:
                ((ExtendedTimePickerDialog) dialog).setParams(R.id.btn_mid, mCurTimer.timeMid,
                        Globals.getLightFlags(mCurTimer.showMid), R.drawable.ic_yellow_dl_v);
                break;

            case DIALOG_TIME_MAX:
                ((ExtendedTimePickerDialog) dialog).setParams(R.id.btn_max, mCurTimer.timeMax,
                        Globals.getLightFlags(mCurTimer.showMax), R.drawable.ic_red_dl_v);
                break;

            case DIALOG_TIME_GRACE:
                ((ExtendedTimePickerDialog) dialog).setParams(R.id.btn_grace, mCurTimer.timeGrace,
                        Globals.getGraceFlags(mCurTimer.showGraceMin, mCurTimer.showGraceMax), 0);
                break;
        }

        super.onPrepareDialog(id, dialog);
    }

    /**
     * Ends the current session and returns to ready: a running timer is stopped with its used time
     * captured, a session that has left the reset state is reported, and with an index other than
     * -1 a copy of that timer becomes current. updateProgress(true) then rebases the chronometer
     * to zero.
     */
    private void resetTimer(int newTimerIdx) {
        if (! mIsStopped) {
            mCurTimer.timeUsed = getElapsedTime();

            mElapsedChron.stop();
        }

        if (! mIsReset) {
            addToReport();
        }

        if (newTimerIdx != -1) {
            setCurTimer(newTimerIdx);
            setOverrideControls();
        }

        mIsStopped = true;
        mIsReset = true;
        setTimeStones();
        enableControls(true);

        // The light must be back at READY before updateProgress, because its walk only moves
        // forward from mCurLight.
        mCurLight = SIGNAL_READY;

        updateProgress(true);
    }

    private void setOverrideControls() {
        // Button texts show the timer's time strings; the bottom icon shows whether each signal is
        // switched on.
        mMinButton.setText(mCurTimer.timeMin);
        mMidButton.setText(mCurTimer.timeMid);
        mMaxButton.setText(mCurTimer.timeMax);
        mGraceButton.setText(Globals.formatGrace(getResources(),
                mCurTimer.showGraceMin, mCurTimer.showGraceMax, mCurTimer.timeGrace));

        mMinButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
                mCurTimer.showMin ? R.drawable.green_t : R.drawable.off_t);
        mMidButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
                mCurTimer.showMid ? R.drawable.yellow_t : R.drawable.off_t);
        mMaxButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
                mCurTimer.showMax ? R.drawable.red_t : R.drawable.off_t);
        mGraceButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
                (mCurTimer.showGraceMin || mCurTimer.showGraceMax) ? R.drawable.grace_t : R.drawable.off_t);
    }

    /**
     * The bar's maximum is the grace-plus time when grace display and the timer's plus switch are
     * both on, else timeMax; each shown mark is its time × 1000 / maximum. Example: min 300, mid
     * 360, max 420 s without grace: marks 714, 857 and 1000.
     */
    private void setProgressMarks(int graceTimeMin, int timeMin, int timeMid,
                                  int timeMax, int graceTimeMax) {
        int elapsedTimeMax;

        if (PrefInfo.showGrace && mCurTimer.showGraceMax) {
            elapsedTimeMax = graceTimeMax;
        } else {
            elapsedTimeMax = timeMax;
        }

        // A zero maximum, such as no max set or a grace-plus time left at 0, clears every mark and
        // leaves the bar's maximum unchanged.
        if (elapsedTimeMax > 0) {
            mElapsedProgress.setMax(elapsedTimeMax);

            int graceMin = 0, markMin = 0, markMid = 0, markMax = 0, graceMax = 0;

            if (PrefInfo.showGrace && mCurTimer.showGraceMin) {
                graceMin = graceTimeMin * 1000 / elapsedTimeMax;
            }

            if (mCurTimer.showMin) {
                markMin = timeMin * 1000 / elapsedTimeMax;
            }

            if (mCurTimer.showMid) {
                markMid = timeMid * 1000 / elapsedTimeMax;
            }

            if (mCurTimer.showMax) {
                markMax = timeMax * 1000 / elapsedTimeMax;
            }

            if (PrefInfo.showGrace && mCurTimer.showGraceMax) {
                graceMax = graceTimeMax * 1000 / elapsedTimeMax;
            }

            mProgressMarks.setMarks(graceMin, markMin, markMid, markMax, graceMax);
        } else {
            mProgressMarks.setMarks(0, 0, 0, 0, 0);
        }
    }

    protected void enableControls(boolean enableSet) {
        mTimerSpinner.setEnabled(enableSet);

        // enableSet is true while stopped. The range row is visible when the timer has stones and
        // either it is stopped or swatch display is off.
        if (mHasStones && (enableSet || !PrefInfo.showSwatch)) {
            mRangeLayout.setVisibility(View.VISIBLE);

            // Index 3 of getCompoundDrawables is the bottom drawable; an alpha of 47 dims the
            // indicator while the buttons are disabled.
            mMinButton.getCompoundDrawables()[3].setAlpha(enableSet ? 255 : 47);
            mMidButton.getCompoundDrawables()[3].setAlpha(enableSet ? 255 : 47);
            mMaxButton.getCompoundDrawables()[3].setAlpha(enableSet ? 255 : 47);
            mGraceButton.getCompoundDrawables()[3].setAlpha(enableSet ? 255 : 47);

            mMinButton.setEnabled(enableSet);
            mMidButton.setEnabled(enableSet);
            mMaxButton.setEnabled(enableSet);
            mGraceButton.setEnabled(enableSet);
        } else {
            mRangeLayout.setVisibility(View.GONE);
        }

        // Without stones the progress layout is made invisible but keeps its space; with progress
        // display off it is removed from the layout.
        if (PrefInfo.showProgress) {
            if (mHasStones) {
                mProgressLayout.setVisibility(View.VISIBLE);
            } else {
                mProgressLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            mProgressLayout.setVisibility(View.GONE);
        }

        // Any change of enabled state resets the override direction, so the next min or max edit
        // starts a new direction.
        mOverrideDir = OVERRIDE_DIR_RESET;
        mStartStopButton.setText(mIsStopped ? R.string.main_start_button
                : R.string.main_stop_button);

        mLightImage.setScaleType(PrefInfo.showSwatch ? ImageView.ScaleType.FIT_XY
                : ImageView.ScaleType.FIT_CENTER);

        // The chronometer text is white when time display is on, when stopped or when there are no
        // stones; otherwise it uses the AlmostBlack colour.
        mElapsedChron.setTextColor(PrefInfo.showTime || enableSet || !mHasStones ? Color.WHITE
                : getResources().getColor(R.color.AlmostBlack));
    }

    /**
     * Builds mTimeStones, one row per signal: {time in seconds, vibration type, light drawable,
     * grace drawable}. Rows 0 and 1 are ready and run; the rest are packed from index 2 in time
     * order, not at their named slots, and end with a sentinel row. Example with min 300, mid 360,
     * max 420, grace 30, both grace switches and pre-signals on: rows 2..12 get times 266, 270,
     * 296, 300, 356, 360, 416, 420, 446, 450 and 86400, filling all 13 rows.
     */
    protected void setTimeStones() {

        int timeMinSec = Globals.parseSeconds(mCurTimer.timeMin);
        int timeMidSec = Globals.parseSeconds(mCurTimer.timeMid);
        int timeMaxSec = Globals.parseSeconds(mCurTimer.timeMax);
        int timeGraceSec = Globals.parseSeconds(mCurTimer.timeGrace);

        int timeGraceMax = 0;
        int timeMarkMin = -1;

        // Stones exist when any of min, mid or max parses to nonzero seconds, whatever their show
        // switches are.
        mHasStones = ((timeMinSec != 0) || (timeMidSec != 0) || (timeMaxSec != 0));

        int[] resources;
        // Both arrays are indexed by the SIGNAL_* constants; this method reads only the READY,
        // RUN, GREEN, YELLOW and RED slots.
        if (PrefInfo.showSwatch) {
            resources = new int[] { R.drawable.ready_s, R.drawable.run_s, 0, 0, 0,
                    R.drawable.green_s, 0, R.drawable.yellow_s, 0, R.drawable.red_s, 0, 0,
                    R.drawable.run_s };
        }
        else {
            resources = new int[] { R.drawable.ready_l_v, R.drawable.run_l_v, 0, 0, 0,
                    R.drawable.green_l_v, 0, R.drawable.yellow_l_v, 0, R.drawable.red_l_v, 0, 0,
                    R.drawable.run_l_v };
        }

        // Preset generic signals
        mTimeStones = new int[SIGNAL_ROW_COUNT][SIGNAL_FIELD_COUNT];
        // Ready and run rows have time 0 and no vibration; from READY the walk moves to RUN as
        // soon as the timer starts.
        mTimeStones[SIGNAL_READY] = new int[] { 0, 0, resources[SIGNAL_READY], 0 };
        mTimeStones[SIGNAL_RUN] = new int[] { 0, 0, resources[SIGNAL_RUN], 0 };

        if (! mHasStones) {

            // Preset inactive green and red signals
            mTimeStones[SIGNAL_GREEN] = new int[] { 0, 0, resources[SIGNAL_GREEN], 0 };
            mTimeStones[SIGNAL_RED] = new int[] { 0, 0, resources[SIGNAL_RED], 0 };
        } else {

            // VIBRATE_LEVEL_SIGNAL makes main signals vibrate and VIBRATE_LEVEL_PRE also adds
            // pre-signals. At VIBRATE_LEVEL_NONE the main rows get SIGNAL_TYPE_NONE and stay
            // silent.
            boolean enablePre = (PrefInfo.vibLevel >= PrefInfo.VIBRATE_LEVEL_PRE);
            boolean enableVib = (PrefInfo.vibLevel >= PrefInfo.VIBRATE_LEVEL_SIGNAL);
            boolean enableGrace = (PrefInfo.showGrace && timeGraceSec > 0);
            short vibSignal = SIGNAL_TYPE_NONE;
            // index is the next free row; rows are appended in order from SIGNAL_PRE_MINUS.
            short index = SIGNAL_PRE_MINUS;

            if (enableVib) {
                vibSignal = SIGNAL_TYPE_LIGHT;
            }

            if (enableGrace) {

                if (mCurTimer.showGraceMin) {
                    if (enablePre) {
                        // Minus rows are first stored as negative offsets before the first shown
                        // mark; the offset is resolved further down once that mark is known.
                        mTimeStones[SIGNAL_PRE_MINUS] = new int[] {
                                0 - timeGraceSec - SIGNAL_PRE_SECONDS, SIGNAL_TYPE_PRE,
                                resources[SIGNAL_RUN], 0 };
                    }

                    // Without pre-signals the minus row takes slot 2 itself, so the later
                    // adjustment of slot 2 always hits the minus row.
                    index = (enablePre) ? SIGNAL_MINUS : SIGNAL_PRE_MINUS;

                    mTimeStones[index] = new int[] { 0 - timeGraceSec, vibSignal,
                            resources[SIGNAL_RUN], R.drawable.black_minus };
                    index++;
                }
            }

            if (mCurTimer.showMin) {
                if (enablePre) {
                    // A pre-signal copies the previous row's light and grace overlay, so it
                    // vibrates without changing the display; with no grace-minus rows the previous
                    // row is RUN.
                    mTimeStones[index] = new int[] { timeMinSec - SIGNAL_PRE_SECONDS,
                            SIGNAL_TYPE_PRE, mTimeStones[index - 1][SIGNAL_FIELD_LIGHT],
                            mTimeStones[index - 1][SIGNAL_FIELD_GRACE] };
                    index++;
                }

                mTimeStones[index] = new int[] { timeMinSec, vibSignal,
                        resources[SIGNAL_GREEN], 0 };

                // timeMarkMin holds the first shown main signal time; later blocks fill it only if
                // still -1.
                timeMarkMin = timeMinSec;

                index++;
            }

            if (mCurTimer.showMid) {
                if (enablePre) {
                    mTimeStones[index] = new int[] { timeMidSec - SIGNAL_PRE_SECONDS,
                            SIGNAL_TYPE_PRE, mTimeStones[index - 1][SIGNAL_FIELD_LIGHT],
                            mTimeStones[index - 1][SIGNAL_FIELD_GRACE] };
                    index++;
                }

                mTimeStones[index] = new int[] { timeMidSec, vibSignal,
                        resources[SIGNAL_YELLOW], 0 };

                if (timeMarkMin == -1) {
                    timeMarkMin = timeMidSec;
                }

                index++;
            }

            if (mCurTimer.showMax) {
                if (enablePre) {
                    mTimeStones[index] = new int[] { timeMaxSec - SIGNAL_PRE_SECONDS,
                            SIGNAL_TYPE_PRE, mTimeStones[index - 1][SIGNAL_FIELD_LIGHT],
                            mTimeStones[index - 1][SIGNAL_FIELD_GRACE] };
                    index++;
                }

                mTimeStones[index] = new int[] { timeMaxSec, vibSignal,
                        resources[SIGNAL_RED], 0 };

                if (timeMarkMin == -1) {
                    timeMarkMin = timeMaxSec;
                }

                index++;
            }

            if (enableGrace) {

                if (mCurTimer.showGraceMax) {
                    // Grace time counts from the last signal set
                    timeGraceMax = mTimeStones[index - 1][SIGNAL_FIELD_TIME] + timeGraceSec;

                    if (enablePre) {
                        // The plus pre-signal is 4 s before the plus time and keeps the previous
                        // light without an overlay.
                        mTimeStones[index] = new int[] { timeGraceMax - SIGNAL_PRE_SECONDS,
                                SIGNAL_TYPE_PRE, mTimeStones[index - 1][SIGNAL_FIELD_LIGHT], 0 };
                        index++;
                    }

                    // The plus row keeps the last light and adds the plus overlay.
                    mTimeStones[index] = new int[] { timeGraceMax, vibSignal,
                            mTimeStones[index - 1][SIGNAL_FIELD_LIGHT], R.drawable.black_plus };
                    index++;
                }

                if (mCurTimer.showGraceMin) {
                    // Minus signals are relative to the first signal set
                    mTimeStones[SIGNAL_PRE_MINUS][SIGNAL_FIELD_TIME] += timeMarkMin;

                    if (enablePre) {
                        // With pre-signals the minus row sits in slot 3 and gets the same offset.
                        // Example: offsets −34 and −30 plus a first mark of 300 give 266 and 270.
                        mTimeStones[SIGNAL_MINUS][SIGNAL_FIELD_TIME] += timeMarkMin;
                    }

                    // The progress-bar minus mark moves to the grace-minus time, e.g. 300 − 30 =
                    // 270.
                    timeMarkMin -= timeGraceSec;
                }
            }

            // Indicate time limit marking
            mTimeStones[index] = new int[] { SIGNAL_TIME_LIMIT, SIGNAL_TYPE_NONE,
                    resources[SIGNAL_RUN], 0 };

            // Counts the used rows including the sentinel; it is only updated when there are
            // stones.
            mTimeStonesTotal = (short) (index + 1);
        }

        // Passes the grace-minus time (or the first mark, or -1 if no signal is shown) as the
        // bar's minus mark.
        setProgressMarks(timeMarkMin, timeMinSec, timeMidSec, timeMaxSec, timeGraceMax);
    }

    /**
     * Refreshes the bar and light from elapsed seconds. With resetAll true, the chronometer is
     * rebased to now so it reads zero; setBase fires its tick listener, which calls this method
     * again without resetAll and so shows the ready light and an empty bar.
     */
    protected void updateProgress(boolean resetAll) {
        if (resetAll) {
            mElapsedChron.setBase(SystemClock.elapsedRealtime());
        } else {
            // A paused session shows its frozen used time, otherwise the live elapsed time; the
            // millisecond value is truncated to whole seconds.
            int timeSec = (int) (((mIsStopped && !mIsReset ? mCurTimer.timeUsed
                    : getElapsedTime()) / 1000));

            if (PrefInfo.showProgress) {
                if (mIsReset) {
                    mElapsedProgress.setProgress(0);
                } else {
                    // The bar is clamped to its maximum once elapsed time passes the last mark.
                    if (timeSec > mElapsedProgress.getMax()) {
                        mElapsedProgress.setProgress(mElapsedProgress.getMax());
                    } else {
                        mElapsedProgress.setProgress(timeSec);
                    }
                }
            }

            short nextLight = mCurLight;

            // Without stones the light depends only on state: ready, green while running, red
            // while paused.
            if (! mHasStones) {
                if (mIsReset) {
                    nextLight = SIGNAL_READY;
                    mCurLight = SIGNAL_READY;
                } else {
                    nextLight = mIsStopped ? SIGNAL_RED : SIGNAL_GREEN;
                    mCurLight = nextLight;
                }
            } else {
                if (! mIsReset) {
                    // The walk moves forward while the next row's time has been reached and stops
                    // before running past the last used row. Several rows may be passed in one
                    // tick, e.g. after a long pause in the background, and only the final row's
                    // type decides the vibration.
                    while (nextLight < mTimeStonesTotal - 1
                            && timeSec >= mTimeStones[nextLight + 1][SIGNAL_FIELD_TIME]
                            ) {
                        nextLight++;
                    }
                }
            }

            // Vibration happens only when the light index changes, so repeated ticks within one
            // row stay silent.
            if (nextLight != mCurLight) {

                switch (mTimeStones[nextLight][SIGNAL_FIELD_TYPE]) {
                    case SIGNAL_TYPE_NONE:
                        break;

                    case SIGNAL_TYPE_PRE:
                        // The pattern vibrates three short pulses; -1 means no repeat.
                        mVibrator.vibrate(VIBRATE_SIGNAL_PRE_PATTERN, -1);
                        break;

                    case SIGNAL_TYPE_LIGHT:
                        mVibrator.vibrate(VIBRATE_SIGNAL_DURATION);
                }

                mCurLight = nextLight;
            }

            // The light and overlay are redrawn on every call, even when the row did not change.
            mLightImage.setImageResource(mTimeStones[mCurLight][SIGNAL_FIELD_LIGHT]);

            if (mTimeStones[mCurLight][SIGNAL_FIELD_GRACE] != 0) {
                mGraceImage.setImageResource(mTimeStones[mCurLight][SIGNAL_FIELD_GRACE]);
                mGraceImage.setVisibility(ImageView.VISIBLE);
            } else {
                mGraceImage.setVisibility(ImageView.INVISIBLE);
            }
        }
    }

    /**
     * True for rows after RUN and before HOLD when the vibration level includes pre-signals.
     */
    private boolean hasPreSignal(int lightIndex) {

        return ((PrefInfo.vibLevel >= PrefInfo.VIBRATE_LEVEL_PRE)
                && lightIndex > SIGNAL_RUN && lightIndex < SIGNAL_HOLD);
    }

    /**
     * Milliseconds since startTime on the elapsedRealtime clock, which keeps counting through
     * device sleep.
     */
    private long getElapsedTime() {

        return (SystemClock.elapsedRealtime() - mCurTimer.startTime);
    }

    private void initAppPrefs(SharedPreferences prefs, Resources res) {

        PrefInfo.init(prefs, res);

        PrefInfo.versionCode = PrefInfo.getAppVersion(this);
        PrefInfo.versionName = PrefInfo.getAppVersionName(this);

        // The mask limits setFlags to FLAG_KEEP_SCREEN_ON: it is set when screenTimeout is off and
        // cleared when it is on.
        getWindow().setFlags(PrefInfo.screenTimeout ? 0 : WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Replaces Globals.timerList with saved entries, or with the preset array when prefs is null
     * or nothing was loaded. Presets mark the list as changed so onPause saves them. Returns false
     * only if the result is empty.
     */
    private boolean initTimerList(SharedPreferences prefs, Resources res) {
        boolean hasEntries = true;

        Globals.timerList = new ArrayList<TimeInfo>();

        if (prefs != null && PrefInfo.loadTimerList(Globals.timerList, prefs, res) > 0) {
            Globals.timerListChanged = false;
        } else {
            String[] timePreset = res.getStringArray(R.array.timers_default);

            for (int idx = 0; idx < timePreset.length; idx++) {
                Globals.timerList.add(new TimeInfo(timePreset[idx]));
            }

            Globals.timerListChanged = true;
        }

        if (Globals.timerList.size() == 0) {
            hasEntries = false;
        }

        return hasEntries;
    }

    private void initReportList(SharedPreferences prefs, Resources res) {
        mReportList = new ArrayList<TimeInfo>();
        // A negative result from loadReportList marks the list as changed, so onPause writes it
        // back.
        mReportListChanged = (PrefInfo.loadReportList(mReportList, prefs, res) < 0);
    }

    private void clearReportList() {
        // A new list replaces the old one; the changed flag makes onPause save the empty list.
        mReportList = new ArrayList<TimeInfo>();
        mReportListChanged = true;
    }

    private void addToReport() {
        try {
            // A clone of the current timer is stored; if cloning fails, nothing is added but the
            // list is still flagged as changed.
            mReportList.add(mCurTimer.clone());
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        mReportListChanged = true;
    }

    /**
     * Each row reads name|date|time|min-max|used|inRange. The date is filled for entries started
     * before today, and once one date is shown every later row shows its date too. The array has
     * one element per entry, so entries with onReport false leave trailing null elements.
     */
    private String[] formatReport() {
        boolean hasShownDate = false;
        long today = Globals.toDay(0);

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

        String[] reportRows = new String[mReportList.size()];

        for (int index = 0, rowIdx = 0; index < mReportList.size(); index++) {
            TimeInfo entry = mReportList.get(index);

            if (! entry.onReport) {
                continue;
            }

            StringBuffer reportBuf = new StringBuffer();

            reportBuf.append(entry.name).append("|");

            if (today > Globals.toDay(entry.startDate) || hasShownDate) {
                reportBuf.append(dateFormat.format(entry.startDate));
                hasShownDate = true;
            }

            reportBuf.append("|")
                    .append(timeFormat.format(entry.startDate));

            reportBuf.append("|")
                    .append(entry.timeMin + "-" + entry.timeMax);

            // The allowed range widens by the grace time on each side whose switch is on. Example:
            // min 5:00, max 7:00, grace 30 s on both gives 270..450 s, so 455 s used gives 0.
            int timeSec = (int) (entry.timeUsed / 1000),
                    timeGraceSec = Globals.parseSeconds(entry.timeGrace),
                    timeMinSec = Globals.parseSeconds(entry.timeMin)
                            - (entry.showGraceMin ? timeGraceSec : 0),
                    timeMaxSec = Globals.parseSeconds(entry.timeMax)
                            + (entry.showGraceMax ? timeGraceSec : 0);

            reportBuf.append("|")
                    .append(Globals.formatTime(timeSec / 60, timeSec % 60, 1));

            reportBuf.append("|")
                    .append(timeSec >= timeMinSec && timeSec <= timeMaxSec ? "1" : "0");

            // Output reporting entry as an array element
            reportRows[rowIdx++] = reportBuf.toString();
        }

        return reportRows;
    }

    private void loadSpinner() {
        // ArrayAdapter labels each item with the TimeInfo's toString.
        ArrayAdapter<TimeInfo> spinAdapter = new ArrayAdapter<TimeInfo>(this,
                R.layout.spinner_button, Globals.timerList);

        spinAdapter.setDropDownViewResource(R.layout.spinner_list);

        mTimerSpinner.setAdapter(spinAdapter);
    }

    private void setCurTimer(int timerIdx) {
        mCurTimerIdx = timerIdx;

        try {
            // mCurTimer is a clone of the list entry, and override edits are made on it; if
            // cloning fails, mCurTimer keeps its previous value.
            mCurTimer = Globals.timerList.get(mCurTimerIdx).clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a picked value to one part of the current timer. In partFlags, CHECK_FLAG_LIGHT turns
     * a colour signal on, CHECK_FLAG_MINUS the grace-minus and CHECK_FLAG_PLUS the grace-plus.
     * mOverrideDir tells whether min (LTOR) or max (RTOL) was edited, and mOverrideMid that mid was
     * set by hand. Every edit ends in resetTimer(-1), which reports an unreset session and rebuilds
     * the signals.
     */
    public void setPartTimer(int viewId, String newTime, int partFlags) {
        int noIcon = R.drawable.off_t;

        switch(viewId) {

            case R.id.btn_min:
                mCurTimer.showMin = (partFlags & Globals.CHECK_FLAG_LIGHT) != 0;
                mCurTimer.timeMin = newTime;
                mMinButton.setText(newTime);
                mMinButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
                        mCurTimer.showMin ? R.drawable.green_t : noIcon);

                // Editing min with direction RESET or LTOR: when min reaches max, mid and max are
                // pushed to min + 60 s and min + 120 s, e.g. min 8:00 over max 7:00 gives mid 9:00
                // and max 10:00. Otherwise mid becomes the midpoint unless it was set by hand,
                // e.g. 300 and 420 give 360.
                switch(mOverrideDir) {
                    case OVERRIDE_DIR_RESET:
                    case OVERRIDE_DIR_LTOR: {
                        int timeMinSec = Globals.parseSeconds(newTime);
                        int timeMaxSec = Globals.parseSeconds(mCurTimer.timeMax);

                        if (timeMinSec >= timeMaxSec) {
                            timeMinSec += OVERRIDE_TIME_DELTA;
                            mMidButton.setText(mCurTimer.timeMid
                                    = Globals.formatTime(timeMinSec / 60, timeMinSec % 60, 1));

                            timeMinSec += OVERRIDE_TIME_DELTA;
                            mMaxButton.setText(mCurTimer.timeMax
                                    = Globals.formatTime(timeMinSec / 60, timeMinSec % 60, 1));
                        }
                        else if (! mOverrideMid) {
                            int timeMidSec = (timeMaxSec - timeMinSec) / 2 + timeMinSec;

                            mMidButton.setText(mCurTimer.timeMid
                                    = Globals.formatTime(timeMidSec / 60, timeMidSec % 60, 1));
                        }

                        mOverrideDir = OVERRIDE_DIR_LTOR;
                        mOverrideMid = false;
                        break;
                    }

                    // Editing min after max: only mid is recomputed, and only when half the gap is
                    // positive, e.g. max 420 and min 430 give −5 and leave mid unchanged.
                    case OVERRIDE_DIR_RTOL: {
                        if (! mOverrideMid) {
                            int timeMinSec = Globals.parseSeconds(newTime);
                            int timeMaxSec = Globals.parseSeconds(mCurTimer.timeMax);
                            int timeMidSec = (timeMaxSec - timeMinSec) / 2;

                            if (timeMidSec > 0) {
                                timeMidSec += timeMinSec;
                                mMidButton.setText(mCurTimer.timeMid
                                        = Globals.formatTime(timeMidSec / 60, timeMidSec % 60, 1));
                            }
                        }

                        break;
                    }

                    default: {

                        // Any other direction becomes UNKNOWN, after which min and max edits no
                        // longer adjust other fields until enableControls resets the direction.
                        mOverrideDir = OVERRIDE_DIR_UNKNOWN;
                    }
                }

                break;

            case R.id.btn_mid:
                mCurTimer.showMid = (partFlags & Globals.CHECK_FLAG_LIGHT) != 0;
                mCurTimer.timeMid = newTime;
                mMidButton.setText(newTime);
                mMidButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
                        mCurTimer.showMid ? R.drawable.yellow_t : noIcon);

                switch(mOverrideDir) {
                    case OVERRIDE_DIR_LTOR:
                    case OVERRIDE_DIR_RESET: {
                        mOverrideDir = OVERRIDE_DIR_LTOR;
                        break;
                    }

                    case OVERRIDE_DIR_RTOL: {
                        // Keep the right-to-left direction
                        break;
                    }

                    default: {
                        mOverrideDir = OVERRIDE_DIR_UNKNOWN;
                    }
                }

                // A hand-set mid blocks the midpoint recomputation until a min or max edit in
                // RESET, LTOR or RTOL direction clears the flag.
                mOverrideMid = true;

                break;

            case R.id.btn_max:
                mCurTimer.showMax = (partFlags & Globals.CHECK_FLAG_LIGHT) != 0;
                mCurTimer.timeMax = newTime;
                mMaxButton.setText(newTime);
                mMaxButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
                        mCurTimer.showMax ? R.drawable.red_t : noIcon);

                switch(mOverrideDir) {
                    case OVERRIDE_DIR_RESET:
                    case OVERRIDE_DIR_RTOL: {
                        int timeMinSec = Globals.parseSeconds(mCurTimer.timeMin);
                        int timeMaxSec = Globals.parseSeconds(newTime);

                        // Editing max at or below min pulls mid and min down to max − 60 s and max
                        // − 120 s, e.g. max 4:00 gives mid 3:00 and min 2:00; when max is 120 s or
                        // less nothing else changes.
                        if (timeMaxSec <= timeMinSec) {
                            if (timeMaxSec > 2 * OVERRIDE_TIME_DELTA) {
                                timeMaxSec -= OVERRIDE_TIME_DELTA;
                                mMidButton.setText(mCurTimer.timeMid
                                        = Globals.formatTime(timeMaxSec / 60, timeMaxSec % 60, 1));

                                timeMaxSec -= OVERRIDE_TIME_DELTA;
                                mMinButton.setText(mCurTimer.timeMin
                                        = Globals.formatTime(timeMaxSec / 60, timeMaxSec % 60, 1));
                            }
                        }
                        else if (! mOverrideMid) {
                            int timeMidSec = (timeMaxSec - timeMinSec) / 2 + timeMinSec;

                            mMidButton.setText(mCurTimer.timeMid
                                    = Globals.formatTime(timeMidSec / 60, timeMidSec % 60, 1));
                        }

                        mOverrideDir = OVERRIDE_DIR_RTOL;
                        mOverrideMid = false;
                        break;
                    }

                    case OVERRIDE_DIR_LTOR: {
                        if (! mOverrideMid) {
                            int timeMinSec = Globals.parseSeconds(mCurTimer.timeMin);
                            int timeMaxSec = Globals.parseSeconds(newTime);
                            int timeMidSec = (timeMaxSec - timeMinSec) / 2;

                            if (timeMidSec > 0) {
                                timeMidSec += timeMinSec;
                                mMidButton.setText(mCurTimer.timeMid
                                        = Globals.formatTime(timeMidSec / 60, timeMidSec % 60, 1));
                            }
                        }

                        break;
                    }

                    default: {

                        mOverrideDir = OVERRIDE_DIR_UNKNOWN;
                    }
                }

                break;

            case R.id.btn_grace:
                mCurTimer.showGraceMin = (partFlags & Globals.CHECK_FLAG_MINUS) != 0;
                mCurTimer.showGraceMax = (partFlags & Globals.CHECK_FLAG_PLUS) != 0;
                mCurTimer.timeGrace = newTime;
                mGraceButton.setText(Globals.formatGrace(getResources(),
                        mCurTimer.showGraceMin, mCurTimer.showGraceMax, newTime));
                mGraceButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
                        (mCurTimer.showGraceMin || mCurTimer.showGraceMax)
                                ? R.drawable.grace_t : noIcon);

                // A grace edit resets the direction, so the next min or max edit starts a new one.
                mOverrideDir = OVERRIDE_DIR_RESET;

                break;
        }

        // Every part edit reports an unreset session and rebuilds the signal table for the new
        // values.
        resetTimer(-1);
    }

    /**
     * Gives anonymous listeners a reference to the activity.
     */
    protected Activity getThis() {

        return this;
    }

    // App constants
    private static final String INSTANCE_CURLIGHT = "T4TMcurlight";
    /**
     * Bundle keys for the instance state saved alongside the current timer's own fields.
     */
    private static final String INSTANCE_STOPPED  = "T4TMstopped";
    private static final String INSTANCE_RESET    = "T4TMreset";
    private static final String INSTANCE_TIMERIDX = "T4TMtimeridx";
    private static final String INSTANCE_EXPORTPERM = "T4TMexportperm";

    /**
     * Request codes used in onActivityResult to tell which screen returned.
     */
    private static final int ACTIVITY_REPORT   = 1;
    private static final int ACTIVITY_LIST     = 2;
    private static final int ACTIVITY_SETTINGS = 3;

    /**
     * Managed dialog ids used by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TIME_MIN = 0;
    private static final int DIALOG_TIME_MID = 1;
    private static final int DIALOG_TIME_MAX = 2;
    private static final int DIALOG_TIME_GRACE = 3;

    /**
     * One hour minus 1 ms, i.e. 3,599,999 ms; an older session is dropped on restore.
     */
    private static final long ELAPSED_TIME_LIMIT = (60*60) * 1000 - 1;

    /**
     * Column indices of a mTimeStones row.
     */
    private static final short SIGNAL_FIELD_TIME  = 0;
    private static final short SIGNAL_FIELD_TYPE  = 1;
    private static final short SIGNAL_FIELD_LIGHT = 2;
    private static final short SIGNAL_FIELD_GRACE = 3;
    private static final short SIGNAL_FIELD_COUNT = 4;

    /**
     * Row names; only READY and RUN stay fixed in the table, the others index the drawable arrays
     * and give the first free slot. 13 rows hold the worst case of every signal with its
     * pre-signal plus the sentinel.
     */
    private static final short SIGNAL_READY  = 0;
    private static final short SIGNAL_RUN  = 1;
    private static final short SIGNAL_PRE_MINUS = 2;
    private static final short SIGNAL_MINUS = 3;
    private static final short SIGNAL_PRE_GREEN = 4;
    private static final short SIGNAL_GREEN  = 5;
    private static final short SIGNAL_PRE_YELLOW = 6;
    private static final short SIGNAL_YELLOW = 7;
    private static final short SIGNAL_PRE_RED = 8;
    private static final short SIGNAL_RED   = 9;
    private static final short SIGNAL_PRE_PLUS = 10;
    private static final short SIGNAL_PLUS = 11;
    private static final short SIGNAL_HOLD    = 12;
    private static final short SIGNAL_ROW_COUNT = 13;

    /**
     * Vibration kinds stored in a row's type field and switched on in updateProgress.
     */
    private static final short SIGNAL_TYPE_NONE = 0;
    private static final short SIGNAL_TYPE_PRE = 1;
    private static final short SIGNAL_TYPE_LIGHT = 2;

    /**
     * 86,400 s, one day; the sentinel row is reached only after a day of elapsed time.
     */
    private static final int SIGNAL_TIME_LIMIT  = 24*60*60;
    /**
     * Pre-signals fire this many seconds before their main signal.
     */
    private static final int SIGNAL_PRE_SECONDS = 4;

    private static final long VIBRATE_START_STOP_DURATION = 30;
    private static final long VIBRATE_SIGNAL_DURATION = 400;

    /**
     * Alternating off and on durations in ms, starting with no delay.
     */
    private static final long[] VIBRATE_SIGNAL_PRE_PATTERN = { 0, 100, 300, 100, 300, 100, 300 };

    /**
     * Which end of the range was edited first: RTOL after a max edit, LTOR after a min or mid
     * edit, RESET after enableControls or a grace edit.
     */
    private static final short OVERRIDE_DIR_RESET = 0;
    private static final short OVERRIDE_DIR_RTOL  = 1;
    private static final short OVERRIDE_DIR_LTOR  = 2;
    private static final short OVERRIDE_DIR_UNKNOWN = 3;

    private static final int OVERRIDE_TIME_DELTA = 60;  // seconds

    // App variables
    private boolean mIsStopped;
    /**
     * True from a reset until the next start; while false, resetTimer reports the session.
     */
    private boolean mIsReset;
    /**
     * Set by setTimeStones when min, mid or max has nonzero seconds.
     */
    private boolean mHasStones;

    /**
     * Spinner position of the current timer; -1 forces the next selection to reload.
     */
    private int mCurTimerIdx;
    /**
     * Index of the current row in mTimeStones.
     */
    private short mCurLight;
    /**
     * Working copy of the selected timer that the override buttons edit.
     */
    private TimeInfo mCurTimer;

    private int[][] mTimeStones;
    private short mTimeStonesTotal;

    private short mOverrideDir;
    private boolean mOverrideMid;
}
