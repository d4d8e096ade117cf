package unnamed;

import android.app.Activity;

import java.util.concurrent.Executor;

/**
 * Looks a track's information (or its artwork, when artwork) up on the web: there is no info
 * server of the app's own, so the device's web search gets the title and artist.
 */
public class InfoDownloadTask {
    private final Activity activity;
    private final String query;

    public InfoDownloadTask(Activity activity, boolean artwork, String title, String artist, long audioId, long albumId) {
        this.activity = activity;
        this.query = artist + " " + title + " " + activity.getString(artwork ? R.string.search_word_artwork : R.string.search_word_info);
    }

    /** Hands the search over; nothing is left to run on executor. */
    public void start(Executor executor, Void... unused) {
        AppUtils.webSearch(activity, query);
    }
}
