package com.prironex.Timer4TM;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Helper activity to be called by receiver app for saving timing report in external storage.
 */
public class TimeReportSave extends AppCompatActivity {
    public static final int REPORT_REQUEST_WRITE = 101; // Key for WRITE Permission request

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When permission has to be asked, the activity stays open until
        // onRequestPermissionsResult finishes it.
        if (!mustRequestWritePermission()) {
            saveToFile();
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REPORT_REQUEST_WRITE: {
                // If the requested permission is granted then resume the action,
                // otherwise disallow sharing
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        saveToFile();
                    } else {
                        // Once denied, the file entry is no longer offered in later shares within
                        // this process.
                        Globals.isSavePermitted = false;
                        Globals.reportShareResult = Globals.REPORT_RESULT_SAVE_DISALLOWED;
                    }
                }
                finish();   // we've done our job here
            }
        }
    }

    private boolean mustRequestWritePermission() {
        // if no permission to write in external storages then request it before the op
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REPORT_REQUEST_WRITE);
            return true;    // permission has been asked, awaiting user response
        } else {
            return false;    // permission has been granted already
        }
    }

    private void saveToFile() {
        // Cleared so that a failed or skipped save cannot leave a previous path behind.
        Globals.reportFolderPath = null;
        // Without an available report nothing is written and no result code is set.
        if (Globals.reportAvail) {
            Resources resources = getResources();

            File reportFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            File reportFile = new File(reportFolder.getPath(), Globals.reportFileName +
                    resources.getString(R.string.report_save_fileext));   // in public Documents folder

            FileWriter reportWriter = null;
            try {
                // The return value is ignored. A folder that already exists is fine, and a real
                // failure surfaces as an IOException below.
                reportFolder.mkdirs();
                // When the file already exists this returns false, and the FileWriter below
                // overwrites it. So a report with the same start time on the same day replaces the
                // earlier file.
                reportFile.createNewFile();
                reportWriter = new FileWriter(reportFile);
                // Only the HTML form is written. The file extension comes from the resource
                // string.
                reportWriter.write(Globals.formattedReport.toString());
                // Flushed here, so a failure to write the buffered report is reported as one.
                reportWriter.flush();
                Globals.reportFolderPath = reportFolder.getPath();
                Globals.reportShareResult = Globals.REPORT_RESULT_SAVE_SUCCESS;
            } catch (IOException e) {
                e.printStackTrace();
                Globals.reportShareResult = Globals.REPORT_RESULT_SAVE_FAIL;
            } finally {
                // The writer is closed even after a write failure. A close error is logged and
                // does not change the result code.
                if (reportWriter != null) {
                    try {
                        reportWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
