/*
 * Shows a table of timing rows as an HTML page and lets the user close it, clear it or share it.
 * onCreate turns the '|'-separated rows in Globals.reportRows into an HTML table and a
 * tab-separated plain copy. It stores both, with a file name, in Globals, loads the HTML into the
 * WebView and enables Clear and Share only when a report exists. Close and Clear finish the screen
 * with their own result codes. Share opens a system chooser that also offers the TimeReportClip
 * and TimeReportSave helper activities, which read the same Globals text and leave an outcome code
 * that onResume shows as a snackbar and then resets.
 */
package com.prironex.Timer4TM;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Timing report screen */
public class TimeReport extends AppCompatActivity {
    public static final String REPORT_ROWS = "TRrows";

    public static final int REPORT_REQUEST_WRITE = 101; // Key for WRITE Permission request
    /**
     * RESULT_FIRST_USER is 1, so Close returns 1 and Clear returns 2 to the calling activity
     * through dispose; neither value equals RESULT_OK or RESULT_CANCELED.
     */
    public static final int REPORT_RESULT_CLOSE = RESULT_FIRST_USER;
    public static final int REPORT_RESULT_CLEAR = RESULT_FIRST_USER+1;

    /**
     * Positions of the fields within one report row after it is split on '|': role, start date,
     * start time, allowed time, used time and result flag.
     */
    public static final int REPORT_COLUMN_ROLE = 0;
    public static final int REPORT_COLUMN_START_DATE = 1;
    public static final int REPORT_COLUMN_START_TIME = 2;
    public static final int REPORT_COLUMN_ALLOWED = 3;
    public static final int REPORT_COLUMN_USED = 4;
    public static final int REPORT_COLUMN_RESULT = 5;
    public static final int REPORT_COLUMN_COUNT = 6;    // number of columns

    private static final int REPORT_SHARE_CLIP = RESULT_FIRST_USER;   // flag for clipboard share request
    private static final String HTML_MIMETYPE = "text/html";
    private static final String HTML_PLACEHOLDER_TEXT = "<html>placeholder</html>";

    private static final String HTML_ENCODING = "UTF-8";
    private static final String HTML_TABLE_ROW_START = "<tr>";
    private static final String HTML_TABLE_ROW_END = "</tr>";
    private static final String HTML_TABLE_NOBREAK_START = "<nobr>";
    private static final String HTML_TABLE_NOBREAK_END = "</nobr>";
    private static final String HTML_TABLE_HEADER_START = "<th>";
    private static final String HTML_TABLE_HEADER_END = "</th>";
    private static final String HTML_TABLE_CELL_START = "<td>";
    private static final String HTML_TABLE_CELL_END = "</td>";
    /**
     * Result cells get a green background for a qualifying row and a red one for any other result.
     */
    private static final String HTML_TABLE_CELL_STYLE_QUAL = "<td style=\"background-color:#99ff99\">";
    private static final String HTML_TABLE_CELL_STYLE_DISQUAL = "<td style=\"background-color:#ff9999\">";
    private static final String FILE_NAME_DATE_FORMAT = "yyyyMMdd";
    private static final String FILE_NAME_DIVIDER = "_";
    /**
     * Regex of the characters stripped from the start time for the file name: colon, slash, any
     * whitespace, and the letters A, P and M in either case, so '7:05 PM' becomes '705'.
     */
    private static final String FILE_NAME_TIME_DISALLOWED = "[:/\\sAaPpMm]";
    private static final String FILE_NAME_TIME_REPLACE = "";

    private static final String PLAIN_TABLE_CELL_SEPARATOR = "\t";  // table cell separator for plain text export
    private static final String PLAIN_TABLE_ROW_END = System.lineSeparator();   // table row separator for plain text export

    private WebView mReportWeb;
    private Button mCloseButton;
    private Button mClearButton;
    private Button mShareButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_report);

        mCloseButton = findViewById(R.id.btn_close);
        // Close returns REPORT_RESULT_CLOSE and leaves the report data untouched.
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispose(REPORT_RESULT_CLOSE);
            }
        });

        mClearButton = findViewById(R.id.btn_clear);
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing asks for confirmation first; only Yes returns REPORT_RESULT_CLEAR,
                // while No just closes the dialog and keeps this screen open.
                AlertDialog clearAlert = new AlertDialog.Builder(TimeReport.this)
                        .setTitle(R.string.report_clear_alert_title)
                        .setMessage(R.string.report_clear_alert_message)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                                dispose(REPORT_RESULT_CLEAR);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        })
                        .create();
                //All done, show the constructed alert
                clearAlert.show();
            }
        });

        mShareButton = findViewById(R.id.btn_share);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // shareReport returns false only when no activity resolves the share intent, and
                // that case gets the failure snackbar at once.
                if (!shareReport()) {
                    showResult(getResources().getString(R.string.report_share_failure_message));
                }
            }
        });

        // Cleared on creation so that an outcome left over from an earlier visit is not shown by
        // the onResume that follows onCreate.
        Globals.reportShareResult = Globals.REPORT_RESULT_UNKNOWN;
        // Must run before the page load and the button states below, since both read what it
        // stores in Globals.
        Globals.reportAvail = generateReport(Globals.reportRows);

        mReportWeb = findViewById(R.id.wv_report);
        // Loaded with a base URL, so the '#' of the colour codes does not cut the page off.
        mReportWeb.loadDataWithBaseURL(null, Globals.formattedReport.toString(), HTML_MIMETYPE,
                HTML_ENCODING, null);
        // Built-in zoom lets a wide table be enlarged or shrunk, while the nobr tags keep each
        // date and time on one line.
        WebSettings settings = mReportWeb.getSettings();
        settings.setBuiltInZoomControls(true);

        // Both buttons stay off when the first row could not be parsed, since generateReport then
        // leaves no file name and returns false.
        mClearButton.setEnabled(Globals.reportAvail);
        mShareButton.setEnabled(Globals.reportAvail);

        // Switch off sharing option if no activity can handle it
        if (Globals.reportAvail) {
            Intent shareIntent = ShareCompat.IntentBuilder.from(this)
                    .setType(HTML_MIMETYPE)
                    .setHtmlText(HTML_PLACEHOLDER_TEXT)     // just check on capability of receiving intents, don't need real text at this point
                    .getIntent();
            // With no activity for text/html, the button is disabled up front rather than failing
            // when tapped.
            if (shareIntent.resolveActivity(getPackageManager()) == null) {
                mShareButton.setEnabled(false);
            }
        }
    }

    @Override
    protected void onResume() {
        // Helper activities finish straight back into this screen, so their outcome is read here
        // and then cleared, so it shows once. REPORT_RESULT_UNKNOWN shows nothing.
        super.onResume();
        switch (Globals.reportShareResult) {
            case Globals.REPORT_RESULT_CLIP_SUCCESS:
                showResult(getResources().getString(R.string.report_clip_success_message));
                break;
            case Globals.REPORT_RESULT_CLIP_FAIL:
                showResult(getResources().getString(R.string.report_clip_failure_message));
                break;
            case Globals.REPORT_RESULT_SAVE_SUCCESS:
                // This code is only set after reportFolderPath has been filled in, so the formatted
                // message gets a real path.
                showResult(String.format(getResources().getString(R.string.report_save_success_message),
                        Globals.reportFolderPath));
                break;
            case Globals.REPORT_RESULT_SAVE_FAIL:
                showResult(getResources().getString(R.string.report_save_failure_message));
                break;
            case Globals.REPORT_RESULT_SAVE_DISALLOWED:
                showResult(getResources().getString(R.string.report_save_disallowed_message));
                break;
        }
        Globals.reportShareResult = Globals.REPORT_RESULT_UNKNOWN;
    }

    // Generate HTML and plain representation from given report rows, return true if the report is valid to be exported into file
    // Each row holds its column values separated by "|".
    private boolean generateReport(String[] reportRows) {
        // Both outputs are built side by side. Each header and cell goes to the HTML buffer
        // wrapped in tags and to the plain buffer followed by a tab, and each plain row ends with
        // the platform line separator.
        Resources resources = getResources();
        StringBuffer formattedReport = new StringBuffer();
        StringBuffer plainReport = new StringBuffer();

        plainReport.setLength(0);
        formattedReport.setLength(0);

        formattedReport.append("<html><head>" +
                "\t<style type=\"text/css\">" +
                "\tth {" +
                "\t\tfont: bold 10px;" +
                "\t\tcolor: #4f6b72;" +
                "\t\tborder-right: 1px solid #C1DAD7;" +
                "\t\tborder-bottom: 1px solid #C1DAD7;" +
                "\t\tborder-top: 1px solid #C1DAD7;" +
                "\t\ttext-transform: uppercase;" +
                "\t\ttext-align: center;" +
                "\t}" +
                "\ttd {" +
                "\t\tborder-right: 1px solid #C1DAD7;" +
                "\t\tborder-bottom: 1px solid #C1DAD7;" +
                "\t\tfont-size:14px;" +
                "\t\tcolor: #4f6b72;" +
                "\t\ttext-align: center;" +
                "\t}" +
                "\t</style>" +
                "</head><body>");
        formattedReport.append("<table>");
        formattedReport.append(HTML_TABLE_ROW_START);

        // Header titles come from a resource array, so their count is set there. Each data row
        // writes six cells: row number, role, date and time together, allowed, used and result.
        String[] headers = resources.getStringArray(R.array.report_column_headers);
        for (int i=0; i<headers.length; i++) {
            formattedReport.append(HTML_TABLE_HEADER_START);
            formattedReport.append(headers[i]);
            formattedReport.append(HTML_TABLE_HEADER_END);
            plainReport.append(headers[i]);
            plainReport.append(PLAIN_TABLE_CELL_SEPARATOR);
        }

        formattedReport.append(HTML_TABLE_ROW_END);
        plainReport.append(PLAIN_TABLE_ROW_END);

        // Reset first. It is set again only if row 0 parses, and the return value of this method
        // depends on it.
        Globals.reportFileName = null;

        String[] report;
        if (reportRows != null) {
            for (int row=0; row<reportRows.length; row++) {
                // Rows after the first null entry are ignored, so the array may be larger than the
                // data it holds.
                if (reportRows[row] == null) break; // last report row already processed, quit

                // The pipe is escaped because split takes a regex. String.split also drops
                // trailing empty fields, so 'a|b|c|d|e|' yields five parts and the row is skipped.
                report = reportRows[row].split("\\|");
                // A row with any other field count is left out, yet numbering still uses its array
                // index, so skipping the second row shows rows 1 and 3.
                if (report.length == REPORT_COLUMN_COUNT) {
                    // Only row 0 names the file. If it is malformed, no name is set and the report
                    // counts as unavailable even when later rows are printed.
                    if (row == 0) { // use first line start time to generate report file name
                        SimpleDateFormat reportDate = new SimpleDateFormat(FILE_NAME_DATE_FORMAT);    // current date
                        // The name is the app short name, '_', today's date as yyyyMMdd, '_' and
                        // the stripped start time, so a start of '7:05 PM' ends the name with
                        // '705'; TimeReportSave appends the file extension.
                        Globals.reportFileName =
                                resources.getString(R.string.app_short_name) + FILE_NAME_DIVIDER +
                                reportDate.format(new Date()) + FILE_NAME_DIVIDER +
                                report[REPORT_COLUMN_START_TIME].replaceAll(FILE_NAME_TIME_DISALLOWED, FILE_NAME_TIME_REPLACE);
                    }
                    formattedReport.append(HTML_TABLE_ROW_START);
                    formattedReport.append(HTML_TABLE_CELL_START);
                    formattedReport.append(row+1);   // row number
                    formattedReport.append(HTML_TABLE_CELL_END);

                    formattedReport.append(HTML_TABLE_CELL_START);
                    formattedReport.append(report[REPORT_COLUMN_ROLE]);  // Role name
                    formattedReport.append(HTML_TABLE_CELL_END);

                    plainReport.append(row+1);    // Plain text (HTML tags removed)
                    plainReport.append(PLAIN_TABLE_CELL_SEPARATOR);
                    plainReport.append(report[REPORT_COLUMN_ROLE]);
                    plainReport.append(PLAIN_TABLE_CELL_SEPARATOR);

                    formattedReport.append(HTML_TABLE_CELL_START);
                    if (!report[REPORT_COLUMN_START_DATE].equals("")) { // skip empty date
                        formattedReport.append(HTML_TABLE_NOBREAK_START); // prevent splitting date in separate rows on small screens
                        formattedReport.append(report[REPORT_COLUMN_START_DATE]);
                        formattedReport.append(HTML_TABLE_NOBREAK_END);
                        formattedReport.append(" ");
                        // In the plain copy, an empty date leaves just the time in this field.
                        plainReport.append(report[REPORT_COLUMN_START_DATE]);
                        plainReport.append(" ");
                    }
                    formattedReport.append(HTML_TABLE_NOBREAK_START); // prevent splitting time in separate rows on small screens
                    formattedReport.append(report[REPORT_COLUMN_START_TIME]);
                    formattedReport.append(HTML_TABLE_NOBREAK_END);
                    formattedReport.append(HTML_TABLE_CELL_END);

                    plainReport.append(report[REPORT_COLUMN_START_TIME]);
                    plainReport.append(PLAIN_TABLE_CELL_SEPARATOR);

                    formattedReport.append(HTML_TABLE_CELL_START);
                    formattedReport.append(report[REPORT_COLUMN_ALLOWED]);  // Time allocated
                    formattedReport.append(HTML_TABLE_CELL_END);

                    formattedReport.append(HTML_TABLE_CELL_START);
                    formattedReport.append(report[REPORT_COLUMN_USED]);   // Time Used
                    formattedReport.append(HTML_TABLE_CELL_END);

                    plainReport.append(report[REPORT_COLUMN_ALLOWED]);
                    plainReport.append(PLAIN_TABLE_CELL_SEPARATOR);
                    plainReport.append(report[REPORT_COLUMN_USED]);
                    plainReport.append(PLAIN_TABLE_CELL_SEPARATOR);

                    // Only the exact string '1' counts as qualified; '0', an empty string or any
                    // other value shows the disqualified code.
                    if (report[REPORT_COLUMN_RESULT].equals("1")) {
                        formattedReport.append(HTML_TABLE_CELL_STYLE_QUAL);
                        formattedReport.append(resources.getString(R.string.report_code_qual));
                        formattedReport.append(HTML_TABLE_CELL_END);
                        plainReport.append(resources.getString(R.string.report_code_qual));
                    } else {
                        formattedReport.append(HTML_TABLE_CELL_STYLE_DISQUAL);
                        formattedReport.append(resources.getString(R.string.report_code_disqual));
                        formattedReport.append(HTML_TABLE_CELL_END);
                        plainReport.append(resources.getString(R.string.report_code_disqual));
                    }

                    formattedReport.append(HTML_TABLE_ROW_END);
                    plainReport.append(PLAIN_TABLE_ROW_END);
                }
            }
        }

        formattedReport.append("</table></body></html>");
        // Published through Globals rather than returned, because the WebView load, shareReport
        // and the clipboard and save helper activities all read these buffers.
        Globals.formattedReport = formattedReport;
        Globals.plainReport = plainReport;
        // True exactly when row 0 was well formed, which is what gates Clear, Share and saving to
        // file.
        return Globals.reportFileName != null;
    }

    private void dispose(int result) {
        // The result is set before finish so that the caller receives it.
        setResult(result);
        finish();
    }

    // Share the report via chooser with clipboard and file receivers offered as initial intents
    private boolean shareReport() {
        Globals.reportShareResult = Globals.REPORT_RESULT_UNKNOWN; // prevent old result be shown (if any) with onResume

        Intent shareIntent = ShareCompat.IntentBuilder.from(this)
                .setType(HTML_MIMETYPE)
                .setText(Globals.plainReport.toString())  // HTML share may not be supported
                .setHtmlText(Globals.formattedReport.toString())
                .getIntent();
        shareIntent.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.report_share_desc));

        if (shareIntent.resolveActivity(getPackageManager()) != null) {
            // Report can be shared, provide clip receiver and set initial intents
            Intent clipIntent = new Intent(this, TimeReportClip.class);
            // LabeledIntent lets the app's own helper activity appear among the chooser targets
            // with its own label and icon.
            LabeledIntent clipReceiver = new LabeledIntent(clipIntent,
                    getPackageName(),
                    R.string.report_clip_share_label,
                    R.drawable.ic_copy_v);

            // Clipboard is always on if share intent is accepted by system. But need external storage for file
            LabeledIntent fileReceiver = null;
            int fileIntentCount = 1;    // anyway there's Clipboard share
            // TimeReportSave sets Globals.isSavePermitted to false when write permission is
            // refused, so after a refusal the save option is no longer offered.
            if (Globals.reportAvail && Globals.isSavePermitted &&
                    Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {  // there's external storage mounted and saving is permitted
                Intent fileIntent = new Intent(this, TimeReportSave.class);
                fileReceiver = new LabeledIntent(fileIntent,
                        getPackageName(),
                        R.string.report_save_share_label,
                        R.drawable.ic_folder_v);
                fileIntentCount = 2;
            }
            // The array is sized to the receivers actually built, one for clipboard only or two
            // with file save, so it never holds a null entry.
            Intent[] fileIntents = new Intent[fileIntentCount];
            fileIntents[0] = clipReceiver;
            if (fileIntentCount > 1) {
                fileIntents[1] = fileReceiver;
            }

            Intent chooserIntent = Intent.createChooser(shareIntent, "Share report via");
            // EXTRA_INITIAL_INTENTS adds these helper activities to the chooser beside the apps
            // that matched shareIntent; each helper leaves its outcome in Globals for onResume to
            // show.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, fileIntents);
            startActivity(chooserIntent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every share, clipboard and save message is shown here as a long snackbar.
     */
    private void showResult(String result) {
        Snackbar.make(findViewById(R.id.sv_report), // use scroll view as parent
                result,
                Snackbar.LENGTH_LONG).show();
    }
}
