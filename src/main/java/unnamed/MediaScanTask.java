package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;

import org.jaudiotagger.audio.SupportedFileFormat;

import java.io.File;

/**
 * Adds the audio files under folders to the media store, as the system scanner does: each file is
 * inserted with its path, and the store reads (or reads again) its tags. execute(path, scheme) scans
 * one file: path; startScan(folders) scans those folders, none meaning the public Music folder.
 * Each folder is announced with SCAN_DIR before and SCAN_FINISH after it (data: its file: URI).
 */
public class MediaScanTask extends AsyncTask<String, Void, Boolean> {
    public static final String ACTION_SCAN_DIR = "com.selneria.jetaudio.jexmediascanner.SCAN_DIR";
    public static final String ACTION_SCAN_FINISH = "com.selneria.jetaudio.jexmediascanner.SCAN_FINISH";

    private final Context context;
    private final boolean showProgress;
    private AppUtils.TaskListener taskListener;
    private AppUtils.ScanListener scanListener;
    private String[] folders = new String[0];
    private ProgressDialog progress;

    /** showProgress: an Activity context shows a cancelable progress dialog while it scans. */
    public MediaScanTask(Context context, boolean showProgress, AppUtils.TaskListener listener) {
        this.context = context;
        this.showProgress = showProgress;
        this.taskListener = listener;
    }

    public MediaScanTask(Context context, boolean showProgress, AppUtils.ScanListener listener) {
        this.context = context;
        this.showProgress = showProgress;
        this.scanListener = listener;
    }

    public void startScan(String[] folders) {
        this.folders = folders;
        execute();
    }

    @Override
    protected void onPreExecute() {
        if (scanListener != null) scanListener.onStart();
        if (showProgress && context instanceof Activity) {
            progress = ProgressDialog.show(context, null, context.getString(R.string.scan_in_progress),
                    true, true, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            cancel(true);
                        }
                    });
        }
    }

    /** params: (path, scheme) from execute, or none when startScan gave the folders. */
    @Override
    protected Boolean doInBackground(String... params) {
        String[] dirs = params.length > 0 ? new String[] {params[0]} : folders;
        if (dirs.length == 0) {
            dirs = new String[] {Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath()};
        }
        ContentResolver resolver = context.getContentResolver();
        for (String dir : dirs) {
            Uri data = Uri.fromFile(new File(dir));
            context.sendBroadcast(new Intent(ACTION_SCAN_DIR, data));
            scan(resolver, new File(dir));
            context.sendBroadcast(new Intent(ACTION_SCAN_FINISH, data));
            if (isCancelled()) return false;
        }
        return true;
    }

    private void scan(ContentResolver resolver, File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length && !isCancelled(); i++) scan(resolver, children[i]);
            return;
        }
        String path = file.getPath();
        if (!file.isFile() || !isAudioFile(path)) return;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, path);
        resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static boolean isAudioFile(String path) {
        String suffix = path.substring(path.lastIndexOf('.') + 1);
        for (SupportedFileFormat format : SupportedFileFormat.values()) {
            if (format.getFilesuffix().equalsIgnoreCase(suffix)) return true;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (progress != null) progress.dismiss();
        if (taskListener != null) taskListener.onFinished(ok);
        if (scanListener != null) scanListener.onFinished(false);
    }

    @Override
    protected void onCancelled(Boolean ok) {
        if (progress != null) progress.dismiss();
        if (taskListener != null) taskListener.onCancelled();
        if (scanListener != null) scanListener.onFinished(true);
    }
}
