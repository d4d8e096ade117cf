package unnamed;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Stand-in for the online artwork download (a web artwork service that can't be had here): it
 * finds nothing, so the track keeps its art.
 */
public class AlbumArtTask extends AsyncTask<Void, Void, Void> {
    public AlbumArtTask(Context context, boolean pick, String title, String artist, long audioId, long albumId) {
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }
}
