/*
 * Shows a list of songs from the media store in one of three modes, chosen in onCreate from the
 * launching intent. loadTracks fills the parallel ids and rows arrays that the adapter reads. In
 * queue mode the order comes from the playback service, so loading waits for onServiceConnected;
 * otherwise it runs at once from onCreate. The service's broadcasts reload the queue when it
 * changes, and every broadcast asks the base class to refresh the now-playing state. Taps, drops
 * and swipes go to the service first, and the queue is then read again from it.
 */
package com.selneria.jetaudio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.ArtistNameUtils;
import unnamed.ResourceUtils;

/**
 * The songs screen: an album's tracks (ACTION_PICK with the album id, and the artist id when the
 * album list was one artist's), all songs (tab 2), or the player's queue (playlist "nowplaying"),
 * whose rows are dragged by their handle to move and swiped aside to leave the queue. The playing
 * track is marked; a tap plays the list from the tapped track (in the queue: jumps to it).
 */
public class TrackBrowserActivity extends Activity_Base {
    /**
     * loadTracks reads the cursor by index (0 id, 1 title, 2 artist, 3 album), so reordering this
     * projection changes what lands in each row.
     */
    private static final String[] COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM};

    /**
     * Set only for playlist "nowplaying": rows then mirror the service queue, the drag handle
     * shows, and a tap jumps within the queue instead of replacing it.
     */
    private boolean queueMode;
    /**
     * Null means all songs. Otherwise artistId, when given, narrows the album to that artist's
     * tracks.
     */
    private String albumId;
    private String artistId;
    /**
     * ids and rows always have the same length and are replaced together at the end of loadTracks;
     * the adapter's count comes from ids.
     */
    private long[] ids = new long[0];
    /**
     * Each row is {title, artist, album}, or three nulls when the id has no media store entry.
     */
    private String[][] rows = new String[0][];
    private TouchInterceptor list;

    /**
     * The adapter reads the fields directly, so it needs notifyDataSetChanged after they are
     * swapped.
     */
    private final BaseAdapter adapter = new BaseAdapter() {
        public int getCount() {
            return ids.length;
        }

        public Object getItem(int position) {
            return rows[position];
        }

        public long getItemId(int position) {
            // The item id is the audio id; in the queue the same id can appear on more than one
            // row.
            return ids[position];
        }

        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.track_row, parent, false);
            }
            // Visibility and background are set on every bind because a recycled view keeps the
            // state of the row it last showed.
            view.findViewById(R.id.drag_handle).setVisibility(queueMode ? View.VISIBLE : View.GONE);
            ((TextView) view.findViewById(R.id.track_title)).setText(rows[position][0]);
            ((TextView) view.findViewById(R.id.track_artist)).setText(rows[position][1]);
            // Outside the queue playingPosition scans ids on each call, so every bound row costs
            // one pass over the list.
            view.setBackground(position == playingPosition() ? ResourceUtils.getNowPlayingDrawable() : null);
            return view;
        }
    };

    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a queue change alters the rows, and only in queue mode. Metadata and play-state
            // changes just re-mark the playing row.
            if (queueMode && intent.getAction().equals(MediaPlaybackService.QUEUE_CHANGED)) {
                loadTracks();
            }
            refreshNowPlaying(false, true);
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Intent intent = getIntent();
        // Any other playlist value, or none, gives the album or all-songs mode.
        queueMode = "nowplaying".equals(intent.getStringExtra("playlist"));
        albumId = intent.getStringExtra("album");
        artistId = intent.getStringExtra("artist");
        // A parent theme of 0 or more wins; -1 (absent) falls back to the stored layout theme
        // preference.
        int theme = intent.getIntExtra("theme_parent", -1);
        if (theme < 0) {
            theme = Integer.parseInt(sharedPrefs.getString("layout_theme_preferences", "0"));
        }
        ResourceUtils.applyTheme(this, this, theme, 0);
        setContentView(R.layout.track_browser);
        ResourceUtils.applyWindowStyle(this);

        // an album keeps the tab it was opened from marked; tabs only as the album screen shows them
        int tab = albumId == null ? R.id.tracktab : intent.getIntExtra("tabname", R.id.albumtab);
        setupTabs(tab);
        // The first argument is 2 for the songs tab and 1 otherwise. The flag is true for the
        // queue, for an album reached from the artists tab, and whenever the intent lacks
        // withtabs.
        initUi(tab == R.id.tracktab ? 2 : 1,
                queueMode || tab == R.id.artisttab || !intent.getBooleanExtra("withtabs", false));

        list = (TouchInterceptor) findViewById(R.id.tracklist);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Replaces the queue with this whole list, starting at the tapped row, and stays
                // on this screen because openPlayer is false.
                if (!queueMode) {
                    AppUtils.playAll(TrackBrowserActivity.this, ids, position, false);
                    return;
                }
                try {
                    // In queue mode the list position equals the queue index, because rows follow
                    // getQueue's order.
                    playbackService.setQueuePosition(position);
                } catch (RemoteException e) {
                }
            }
        });
        if (queueMode) {
            list.setDropListener(new TouchInterceptor.DropListener() {
                public void onItemDropped(int from, int to) {
                    try {
                        // The move happens in the service first; reloading then shows the
                        // service's real order instead of assuming the move took effect.
                        playbackService.moveQueueItem(from, to);
                    } catch (RemoteException e) {
                    }
                    loadTracks();
                }
            });
            list.setRemoveListener(new TouchInterceptor.RemoveListener() {
                public void onItemRemoved(int position) {
                    try {
                        // A range of (position, position) removes just that one queue entry.
                        playbackService.removeTracks(position, position);
                    } catch (RemoteException e) {
                    }
                    loadTracks();
                }
            });
        }

        IntentFilter filter = new IntentFilter(MediaPlaybackService.META_CHANGED);
        filter.addAction(MediaPlaybackService.QUEUE_CHANGED);
        filter.addAction(MediaPlaybackService.PLAYSTATE_CHANGED);
        // Not exported, so only broadcasts from inside the app reach the receiver.
        registerReceiver(playerReceiver, filter, RECEIVER_NOT_EXPORTED);
        serviceBinding = AppUtils.bindToService(this, this);
        // Queue mode waits, because playbackService is set only once the binding connects.
        if (!queueMode) {
            loadTracks();
        }
    }

    @Override
    protected void onDestroy() {
        AppLog.unregisterReceiverSafely(this, playerReceiver);
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        if (getIntent().getBooleanExtra("slide_up_animation", false)) {
            overridePendingTransition(0, R.anim.track_list_slide_down);
        }
    }

    /** The queue is the service's: it is read once connected. */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
        if (queueMode) {
            loadTracks();
            refreshNowPlaying(true, true);
        }
    }

    /** Marks the playing row again; on return or when forced, scrolls to it. */
    @Override
    protected void onPlaybackChange(boolean force, int pos) {
        adapter.notifyDataSetChanged();
        int playing = playingPosition();
        // Scrolls only when forced or on the first update after a return. Clearing paused keeps
        // later updates from jumping the list.
        if ((force || paused) && playing >= 0) {
            list.setSelection(playing);
        }
        paused = false;
    }

    /** The playing entry's row: in the queue its position, elsewhere the row of the playing song. */
    private int playingPosition() {
        if (queueMode) {
            try {
                // Before the service connects there is no queue position, so -1 leaves every row
                // unmarked.
                return playbackService != null ? playbackService.getQueuePosition() : -1;
            } catch (RemoteException e) {
                return -1;
            }
        }
        // The first row with the playing id wins. The result is -1 when nothing plays or the song
        // is not in this list.
        long playing = AppUtils.getCurrentAudioId();
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == playing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads the list: the queue's ids, the album's tracks in their order, or all songs by title;
     * then the titles and artists of those ids from the media store.
     */
    private void loadTracks() {
        // A null order means all songs; the cursor's TITLE_KEY order then becomes the row order.
        long[] order = null;
        if (queueMode) {
            try {
                order = playbackService.getQueue();
            } catch (RemoteException e) {
                order = new long[0];
            }
        } else if (albumId != null) {
            order = AppUtils.getTracksForAlbum(this, Long.parseLong(albumId), artistId);
        }
        String where = MediaStore.Audio.Media.IS_MUSIC + "=1";
        String[] args = null;
        // With a known order the selection becomes one placeholder per id and drops the IS_MUSIC
        // filter. For example, order {7, 3, 9} gives "_id IN (?,?,?)" with args "7", "3", "9".
        if (order != null) {
            StringBuilder in = new StringBuilder();
            args = new String[order.length];
            for (int i = 0; i < order.length; i++) {
                in.append(i == 0 ? "?" : ",?");
                args[i] = String.valueOf(order[i]);
            }
            where = MediaStore.Audio.Media._ID + " IN (" + in + ")";
        }
        ArrayList<Long> found = new ArrayList<Long>();
        // Keyed by id, so repeated queue entries share one row array.
        HashMap<Long, String[]> tags = new HashMap<Long, String[]>();
        Cursor c = AppUtils.query(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, COLUMNS, where, args,
                MediaStore.Audio.Media.TITLE_KEY);
        if (c != null) {
            while (c.moveToNext()) {
                found.add(c.getLong(0));
                tags.put(c.getLong(0), new String[] {ArtistNameUtils.convert(c.getString(1), charset),
                        ArtistNameUtils.convert(c.getString(2), getString(R.string.unknown_artist_name), charset),
                        c.getString(3)});
            }
            c.close();
        }
        if (order == null) {
            order = new long[found.size()];
            for (int i = 0; i < order.length; i++) {
                order[i] = found.get(i);
            }
        }
        String[][] rows = new String[order.length][];
        for (int i = 0; i < order.length; i++) {
            // Ids missing from the store keep their slot with empty fields, so row positions still
            // match queue indices.
            rows[i] = tags.containsKey(order[i]) ? tags.get(order[i]) : new String[3];
        }
        // Both arrays are swapped before notifying, so the adapter never sees mismatched lengths.
        ids = order;
        this.rows = rows;
        adapter.notifyDataSetChanged();
        if (queueMode) {
            showTitleRes(R.string.now_playing);
        } else if (albumId == null) {
            showTitleRes(R.string.tab_songs_label);
        } else if (rows.length > 0) {
            setTitleWithStyle(ArtistNameUtils.convert(rows[0][2], getString(R.string.unknown_album_name), charset));
        }
    }
}
