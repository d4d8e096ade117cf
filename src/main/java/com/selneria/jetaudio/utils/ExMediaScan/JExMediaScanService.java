/*
 * Runs a media scan as a started service, one MediaScanTask per start request. The task's listener
 * stops the service for that request's startId once the scan reports it has finished. A data URI
 * with the file scheme gives the task a single path. Any other URI, or none, starts a scan with an
 * empty argument array.
 */
package com.selneria.jetaudio.utils.ExMediaScan;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.widget.Toast;

import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.FeatureFlags;
import unnamed.MediaScanTask;

/**
 * Started service that runs one MediaScanTask per start request and stops itself when the scan of
 * the latest request reports it has finished.
 */
public class JExMediaScanService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        AppLog.debug("MSCAN: "+ "MediaScan Service Started: " + intent.toString());

        AppUtils.ScanListener listener = new AppUtils.ScanListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinished(boolean cancelled) {
                // stopSelf(startId) stops the service only if no newer start request has arrived,
                // so an earlier scan finishing does not end a later one.
                JExMediaScanService.this.stopSelf(startId);
                AppLog.info("MSCAN: "+  "Scanner Done. Service Stopped");
            }
        };
        MediaScanTask task = new MediaScanTask(getApplicationContext(),false,listener);
        String path = null;
        String scheme = null;
        Uri uri = intent.getData();
        if (uri != null) {
            scheme = uri.getScheme();
            // Only file URIs yield a path: a content URI, for example, leaves path null and takes
            // the no-parameter branch.
            if ("file".equals(scheme)) {
                path = uri.getPath();
            } else {
                scheme = null;
            }

        }
        if (path != null) {
            if (FeatureFlags.isDebugMode()) Toast.makeText( getApplicationContext(),
                    "MediaScan start with Param: " + path,
                    Toast.LENGTH_SHORT).show();
            task.execute(path, scheme);
        } else {
            if (FeatureFlags.isDebugMode()) Toast.makeText( getApplicationContext(),
                    "MediaScan start with No Param",
                    Toast.LENGTH_SHORT).show();
            task.startScan(new String[0]);
        }
        // If the process is killed, the system does not restart the service to repeat the scan.
        return START_NOT_STICKY;
    }

}
