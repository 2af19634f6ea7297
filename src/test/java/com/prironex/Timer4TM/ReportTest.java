/*
 * Times sessions on the main screen, opens TimeReport from the menu, and checks its HTML page, its
 * Close and Clear buttons, and the Share chooser's two helper activities, clipboard copy and save
 * to Documents. openReport builds the report from the intent the main screen started. share takes
 * the chooser intent and returns its initial intents, and choose runs the helper that one of them
 * names. installReceiverApp registers an activity that accepts ACTION_SEND of text/html, so Share
 * has a receiver. snackbar pauses and resumes the report, then reads the snackbar text shown.
 */
package com.prironex.Timer4TM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Parcelable;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportTest extends AppTest {
    /**
     * Kept so snackbar can pause and resume the same report.
     */
    private ActivityController<TimeReport> reportController;
    private TimeReport report;
    private ShadowActivity.IntentForResult reportRequest;

    /** Times two sessions on the first timer, 6:00 within its range and 8:00 past it. */
    private void timeTwoSessions() {
        launch();
        // 360 s is inside the 5:00–7:00 range; 480 s is past it even with the 30 s grace.
        timeSession(360);
        timeSession(480);
    }

    /** Opens the report from the main screen's menu. */
    private void openReport() {
        shadowOf(main).clickMenuItem(R.id.mi_report);
        reportRequest = nextStarted(main);
        assertEquals(TimeReport.class.getName(), reportRequest.intent.getComponent().getClassName());
        reportController = Robolectric.buildActivity(TimeReport.class, reportRequest.intent).setup();
        report = shown(reportController.get());
    }

    private String html() {
        // The page is the data passed to loadDataWithBaseURL, the call the report uses to load it.
        return shadowOf((WebView) report.findViewById(R.id.wv_report)).getLastLoadDataWithBaseURL().data;
    }

    /** Another app that receives the report as the host's ACTION_SEND would. */
    private static void installReceiverApp() {
        ComponentName receiver = new ComponentName("org.example.mail", "org.example.mail.Send");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(receiver);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/html");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(pm).addIntentFilterForActivity(receiver, filter);
    }

    /** Taps Share and returns the share choices that the app adds to the chooser. */
    private Intent[] share() {
        click(report, R.id.btn_share);
        Intent chooser = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Parcelable[] extra = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // A Parcelable[] cannot be cast to Intent[], so the items are copied one by one into a new
        // array.
        Intent[] choices = new Intent[extra.length];
        System.arraycopy(extra, 0, choices, 0, extra.length);
        return choices;
    }

    /** Runs the helper activity that a share choice names. */
    private Activity choose(Intent choice) throws Exception {
        // Only onCreate runs, which is enough to see whether the helper finishes straight away.
        return Robolectric.buildActivity(
                Class.forName(choice.getComponent().getClassName()).asSubclass(Activity.class), choice)
                .create().get();
    }

    private String snackbar() {
        // Pausing and resuming the report, as coming back from a helper would, brings up the
        // snackbar to be read.
        reportController.pause().resume();
        idle(0);
        // The snackbar text view has its id from the design support library, not from the app.
        return ((TextView) report.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void reportShowsSessionsClosesAndClears() {
        timeTwoSessions();
        openReport();
        // loadData would end the page at the first '#' of a colour code.
        assertNull(shadowOf((WebView) report.findViewById(R.id.wv_report)).getLastLoadData());
        String html = html();
        assertTrue(html.contains("#") && html.contains("<td>1</td><td>Speech</td>"));
        assertTrue(html.contains("<td>2</td><td>Speech</td>"));
        // The qualified part comes before the disqualified one in the page.
        assertTrue(html.indexOf("Qualified") < html.indexOf("Disqualified"));
        assertTrue(report.findViewById(R.id.btn_clear).isEnabled());

        click(report, R.id.btn_close);
        assertTrue(report.isFinishing());
        assertEquals(TimeReport.REPORT_RESULT_CLOSE, shadowOf(report).getResultCode());

        openReport();
        click(report, R.id.btn_clear);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(report.isFinishing());
        // The Clear result is given to the main screen, which then starts the report again;
        // nextStarted picks up that request.
        shadowOf(main).receiveResult(reportRequest.intent, shadowOf(report).getResultCode(), null);
        idle(0);
        reportRequest = nextStarted(main);
        report = shown(Robolectric.buildActivity(TimeReport.class, reportRequest.intent).setup().get());
        // After clearing, no session rows are left, and Clear and Share are disabled.
        assertFalse(html().contains("<td>1</td>"));
        assertFalse(report.findViewById(R.id.btn_clear).isEnabled());
        assertFalse(report.findViewById(R.id.btn_share).isEnabled());
    }

    @Test
    public void shareCopiesTheReportToTheClipboard() throws Exception {
        installReceiverApp();
        timeTwoSessions();
        openReport();
        assertTrue(report.findViewById(R.id.btn_share).isEnabled());
        Intent[] choices = share();
        // The first choice the app adds is the clipboard helper.
        assertEquals(TimeReportClip.class.getName(), choices[0].getComponent().getClassName());

        assertTrue(choose(choices[0]).isFinishing());
        ClipData clip = ((ClipboardManager) report.getSystemService(Activity.CLIPBOARD_SERVICE)).getPrimaryClip();
        // The clip holds the page's HTML unchanged, with a plain-text form that separates fields
        // by tabs.
        assertEquals(html(), clip.getItemAt(0).getHtmlText());
        assertTrue(clip.getItemAt(0).getText().toString().contains("Speech\t"));
        assertEquals(report.getString(R.string.report_clip_success_message), snackbar());
    }

    @Test
    public void saveWritesTheHtmlReportIntoDocuments() throws Exception {
        installReceiverApp();
        // Mounted storage and the granted write permission let the save helper write straight
        // away.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        timeTwoSessions();
        openReport();
        Intent[] choices = share();
        assertEquals(TimeReportSave.class.getName(), choices[1].getComponent().getClassName());

        assertTrue(choose(choices[1]).isFinishing());
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        // The saved file's name starts with today's date, so the filter finds only this run's
        // file.
        String prefix = "Timer4TM_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_";
        File[] files = folder.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".html"));
        // Exactly one file means one save wrote one file.
        assertEquals(1, files.length);
        assertEquals(html(), new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));
        assertEquals(report.getString(R.string.report_save_success_message, folder.getPath()), snackbar());
    }

    @Test
    public void saveWithThePermissionDeniedIsNoLongerOffered() throws Exception {
        installReceiverApp();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        timeTwoSessions();
        openReport();
        // Without the permission, the save helper asks for it and stays open until the answer
        // comes.
        Activity save = choose(share()[1]);
        assertFalse(save.isFinishing());
        assertEquals(TimeReportSave.REPORT_REQUEST_WRITE, shadowOf(save).getLastRequestedPermission().requestCode);
        // A denied answer closes the helper and shows the not-allowed message.
        save.onRequestPermissionsResult(TimeReportSave.REPORT_REQUEST_WRITE,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(save.isFinishing());
        assertEquals(report.getString(R.string.report_save_disallowed_message), snackbar());
        // After the denial, Share offers only one choice, so save is no longer offered.
        assertEquals(1, share().length);
    }
}
