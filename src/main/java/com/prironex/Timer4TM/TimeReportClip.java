package com.prironex.Timer4TM;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Helper activity to be called by receiver app for clipboard placement of timing report.
 */
public class TimeReportClip extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the report that TimeReport.generateReport stored in Globals. This activity keeps
        // no data of its own.
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            // The plain text is stored alongside the HTML, for paste targets that accept only
            // text.
            ClipData clipData = ClipData.newHtmlText(getResources().getString(R.string.report_clip_ref_label),
                    Globals.plainReport.toString(),
                    Globals.formattedReport.toString());
            clipboardManager.setPrimaryClip(clipData);
            // The clipboard codes are shown by TimeReport.onResume once this activity finishes.
            Globals.reportShareResult = Globals.REPORT_RESULT_CLIP_SUCCESS;
        } else {
            Globals.reportShareResult = Globals.REPORT_RESULT_CLIP_FAIL;
        }

        finish();
    }
}
