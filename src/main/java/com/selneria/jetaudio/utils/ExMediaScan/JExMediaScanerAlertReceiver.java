/*
 * Reacts to system media-scanner broadcasts. When a scan finishes and the broadcast carries a data
 * URI, it starts JExMediaScanService with that URI, but only if the RebuildMediaLibrary preference
 * is true.
 */
package com.selneria.jetaudio.utils.ExMediaScan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import unnamed.AppLog;

public class JExMediaScanerAlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        Uri intentData = intent.getData();
        AppLog.info("MSCAN: Alert Receiver: " + intentAction);

        if (intentAction.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
            // Nothing to do until the system scan has finished
        } else if (intentAction.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
            // A finished broadcast without data gives the service nothing to scan, so none is
            // started.
            if (intentData == null) {
                return;
            }

            // Builds the name Android uses for the package's default shared preferences file, so
            // the flag is read from that store.
            String prefName = context.getPackageName() + "_preferences";
            SharedPreferences settings = context.getSharedPreferences(prefName,Context.MODE_PRIVATE);
            // Defaults to false, so the extra scan runs only after the option has been stored as
            // true.
            boolean exScanEnable = settings.getBoolean("RebuildMediaLibrary", false);
            if (exScanEnable) {
                AppLog.debug("MSCAN: Ex Media Scan START ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");

                Intent scanIntent = new Intent(context, JExMediaScanService.class);
                scanIntent.setAction("com.selneria.jetaudio.jexmediascanner.SCAN_DIR");
                // The service reads a path from this URI only when its scheme is file.
                scanIntent.setData(intentData);
                context.startService(scanIntent);
            } else {
                AppLog.debug("MSCAN: Ex Media Scan Canceled ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
            }
        }

    }
}
