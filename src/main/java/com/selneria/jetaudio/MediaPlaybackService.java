/*
 * Keeps a queue of media-store audio ids and plays it through one MediaPlayer, with the binder
 * stub forwarding each control call to the service's own methods. open, enqueue, moveQueueItem and
 * removeTracks reshape the queue. playAt hands an index to load, which calls prepare and, when a
 * file fails, walks nextIndex until one opens; play then starts it. Shuffle keeps a separate order
 * of queue indices (shuffleOrder and shufflePos), and each queue change rebuilds it, while auto
 * shuffle grows the queue with random library ids. Track, state and queue changes go out as
 * package-local broadcasts, and sound-setting broadcasts are mapped onto platform effects,
 * playback params and the effect engine.
 */
package com.selneria.jetaudio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import standin.EffectEngine;
import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.DeviceUtils;
import unnamed.PlaybackService;

/**
 * Plays a queue of media-store tracks with MediaPlayer and answers the screens through
 * PlaybackService. It broadcasts metachanged, playstatechanged and queuechanged, and applies the
 * sound settings the sound screens broadcast (com.selneria.jetaudio.soundsetting.UPDATE).
 */
public class MediaPlaybackService extends Service {
    public static final String META_CHANGED = "com.selneria.jetaudio.metachanged";
    public static final String PLAYSTATE_CHANGED = "com.selneria.jetaudio.playstatechanged";
    public static final String QUEUE_CHANGED = "com.selneria.jetaudio.queuechanged";

    /**
     * readTrack reads these columns by position 1 to 6, so reordering or inserting entries shifts
     * path, title, artist, album and the ids.
     */
    private static final String[] TRACK_COLUMNS = {MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.ALBUM_ID};
    /**
     * How many random library ids appendRandomTracks adds each time auto shuffle runs low.
     */
    private static final int AUTO_SHUFFLE_AHEAD = 10;
    /** How long an unpaid plug-in effect (BGV, XTAL) may be tried before it is switched off. */
    private static final long TRIAL_MS = 30000;

    /**
     * The A-B loop check and both trial timers run on the main looper, and onDestroy clears all of
     * them at once with removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    /** Holds what the licensed effects (XTAL, BGV, AM3D) are set to. */
    final EffectEngine effectEngine = new EffectEngine();
    /** The sound effect screen's named values (SETTING), at their index in SFXCHANGE_ALL's array. */
    private static final java.util.List<String> SFX_NAMES = Arrays.asList(null, null, null, null, "Wide_Flag",
            "Wide_Depth", "XBass_Flag", "XBass_Depth", "Reverb_Flag", "Reverb_Depth", "Reverb_Mode", null,
            "XBass_Mode", "AGC_Flag", "AGC_Gain", null, "Pitch_Flag", "Pitch_Mode", "XWide_Mode");
    /** The SFX values in force; first those of the profile's selected preset. */
    private int[] sfxValues;
    /** The last EQCHANGE band levels, raised or lowered by the preamp. */
    private int[] eqBands;
    /** Speed and pitch in force, for every track that plays. */
    private float speed = 1f, pitch = 1f;

    /**
     * Created in onCreate and reused for every track: prepare resets it before each new data
     * source, and only onDestroy releases it.
     */
    MediaPlayer player;
    /**
     * Media-store audio ids in queue order. open stores a clone of the caller's array and getQueue
     * hands out a clone, so no outside array aliases it.
     */
    private long[] queue = new long[0];
    /**
     * -1 means nothing loaded. prepare sets it before trying to open a file, so after a failed
     * load it points at the last index tried.
     */
    private int queuePos = -1;
    /** Play order while shuffle is on: queue indices, and where in it we are. */
    private int[] shuffleOrder;
    /**
     * Index into shuffleOrder of the current entry; prepare resyncs it by searching shuffleOrder
     * for the index being loaded.
     */
    private int shufflePos;
    /**
     * 1 replays the track, 2 wraps the play order round at both ends, 3 stops after the current
     * track; any other value plays on to the end of the queue.
     */
    private int repeatMode;
    /**
     * 0 off, 1 plays the queue in shuffleOrder, 2 is auto shuffle, which fills the queue from the
     * library and plays it in queue order; open turns 2 into 1.
     */
    private int shuffleMode;
    private int state = PlaybackService.STATE_STOPPED;
    /**
     * True only between a successful player.prepare() and the next reset or error; seek, position,
     * duration, play and stop check it before using the player.
     */
    private boolean prepared;
    /**
     * A-B repeat bounds in milliseconds; prepare clears them for each new track.
     */
    private long abStart, abEnd;
    private boolean abActive;

    private String path, title, artist, album;
    private long audioId = -1, artistId = -1, albumId = -1;

    Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    private PresetReverb reverb;

    /**
     * Polls every 100 ms while A-B repeat is on and seeks back once the end point is reached.
     * Example: start 5000, end 12000, position 12030 goes back to 5000. Once abActive is false,
     * the next run stops rescheduling itself.
     */
    private final Runnable abCheck = new Runnable() {
        public void run() {
            // abEnd > abStart skips unset or reversed points; with both at 0 the position test
            // would always pass and every tick would seek to 0.
            if (abActive && abEnd > abStart && prepared && player.getCurrentPosition() >= abEnd) {
                player.seekTo((int) abStart);
            }
            if (abActive) {
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * One runnable per plug-in, so applySoundSetting can cancel and re-arm each timer on its own
     * with removeCallbacks.
     */
    private final Runnable bgvTrialEnd = trialEnd("BGV_Flag", "com.selneria.jetaudio.bgvInAppChanged");
    private final Runnable xtalTrialEnd = trialEnd("XTAL_Flag", "com.selneria.jetaudio.xtalInAppChanged");

    /** Ends an unpaid effect's trial: its flag goes off, stored and handed on, and the open screens follow. */
    private Runnable trialEnd(final String key, final String action) {
        return new Runnable() {
            public void run() {
                // If the matching purchase check passes, the flag is left on and nothing is stored
                // or sent.
                if (key.startsWith("BGV") ? DeviceUtils.isUnlocked() : DeviceUtils.isXtalPurchased()) {
                    return;
                }
                Context c = MediaPlaybackService.this;
                // commit writes synchronously, so the stored off state is in place before the
                // broadcast below reaches the screens.
                getSharedPreferences(AppUtils.getSharedPreferencesName(c), MODE_PRIVATE).edit().putBoolean(
                        key.startsWith("BGV") ? AppUtils.bgvEnabledKey(c) : AppUtils.getToggleKey(c), false).commit();
                // Set in the engine directly; this does not pass through applySoundSetting and so
                // arms no new timer.
                effectEngine.set(key, 0);
                sendBroadcast(new Intent(action).setPackage(getPackageName()).putExtra("Flag", false));
            }
        };
    }

    /**
     * Registered as not exported in onCreate; every intent is handed to applySoundSetting.
     */
    private final BroadcastReceiver soundSettingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            applySoundSetting(intent);
        }
    };

    /** The audio output: wired headphones (1) or Bluetooth (2) plugged in, else the speaker (0). */
    private final BroadcastReceiver routeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than headset plug is taken as the Bluetooth A2DP change, the only
            // other action in the filter.
            boolean headset = android.media.AudioManager.ACTION_HEADSET_PLUG.equals(intent.getAction());
            // Headset plug reports state 1 when plugged; Bluetooth reports STATE_CONNECTED in
            // EXTRA_STATE. A disconnect of either sets the speaker route, even while the other
            // output is still attached.
            boolean on = headset ? intent.getIntExtra("state", 0) == 1
                    : intent.getIntExtra(android.bluetooth.BluetoothProfile.EXTRA_STATE, 0) == android.bluetooth.BluetoothProfile.STATE_CONNECTED;
            AppUtils.setAudioRoute(context, on ? (headset ? 1 : 2) : 0);
        }
    };

    /**
     * Getters read the service's fields directly; every call that changes playback or the queue
     * forwards to the service methods below.
     */
    private final PlaybackService.Stub binder = new PlaybackService.Stub() {
        public void open(long[] list, int position) { MediaPlaybackService.this.open(list, position); }
        public void enqueue(long[] list, int action) { MediaPlaybackService.this.enqueue(list, action); }
        public long[] getQueue() { return queue.clone(); }
        public int getQueuePosition() { return queuePos; }
        public void setQueuePosition(int index) { playAt(index); }
        public void moveQueueItem(int from, int to) { MediaPlaybackService.this.moveQueueItem(from, to); }
        public int removeTracks(int first, int last) { return MediaPlaybackService.this.removeTracks(first, last); }
        public void play(int mode) { MediaPlaybackService.this.play(mode); }
        public void pause() { MediaPlaybackService.this.pause(); }
        public void stop() { MediaPlaybackService.this.stop(); }
        // Returns the state after the call; when no track is prepared, play(0) may change nothing
        // and the caller gets the old state back.
        public int togglePause() {
            if (state == STATE_PLAYING) {
                MediaPlaybackService.this.pause();
            } else {
                MediaPlaybackService.this.play(0);
            }
            return state;
        }
        public boolean isPlaying() { return state == STATE_PLAYING; }
        public int getState() { return state; }
        public void next() { skip(true); }
        public void prev() { skip(false); }
        // force is not read: this moves back as prev does and reports whether there was an entry
        // to go to.
        public boolean previous(boolean force) { return skip(false); }
        public void seek(long pos) {
            if (prepared) {
                // Clamped to 0..duration: seek(-500) goes to 0, and a position past the end goes
                // to the duration.
                player.seekTo((int) Math.max(0, Math.min(pos, player.getDuration())));
            }
        }
        public long position() { return prepared ? player.getCurrentPosition() : -1; }
        public long duration() { return prepared ? player.getDuration() : -1; }
        // Starts the queue again from index 0, not the current track from its beginning.
        public void restart() { playAt(0); }
        public void setRepeatMode(int mode) { repeatMode = mode; }
        public int getRepeatMode() { return repeatMode; }
        // Steps through 0, 1, 2, 3 and back to 0.
        public void cycleRepeatMode() { repeatMode = (repeatMode + 1) % 4; }
        public void setShuffleMode(int mode) { MediaPlaybackService.this.setShuffleMode(mode); }
        public int getShuffleMode() { return shuffleMode; }
        // Any nonzero mode, auto shuffle included, toggles to off.
        public void toggleShuffle() { MediaPlaybackService.this.setShuffleMode(shuffleMode == 0 ? 1 : 0); }
        public void startAbRepeat() {
            abActive = true;
            // Removing a pending check before posting keeps a single polling loop running.
            handler.removeCallbacks(abCheck);
            handler.post(abCheck);
        }
        public void setAbStart(long pos) { abStart = pos; }
        public void setAbEnd(long pos) { abEnd = pos; }
        public long getAbStart() { return abStart; }
        public long getAbEnd() { return abEnd; }
        public void clearAbRepeat() {
            abActive = false;
            handler.removeCallbacks(abCheck);
        }
        public long getAudioId() { return audioId; }
        public String getPath() { return path; }
        public String getTrackName() { return title; }
        public String getArtistName() { return artist; }
        public long getArtistId() { return artistId; }
        public String getAlbumName() { return album; }
        public long getAlbumId() { return albumId; }
        public String getQueuePositionText() {
            // One-based for display: queuePos 2 in a queue of 10 gives "3/10"; an empty string
            // when nothing is loaded.
            return queuePos < 0 ? "" : (queuePos + 1) + "/" + queue.length;
        }
        public String getShareText() {
            // Null until a track's title has been read from the media store.
            return title == null ? null : getString(R.string.share_text, title, artist);
        }
        public void shareOnTwitter() {
            String text = getShareText();
            if (text != null) {
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, text);
                // A chooser started from a service needs FLAG_ACTIVITY_NEW_TASK, since there is no
                // activity task to start it in.
                startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
        public void playFromSearch(String query, Bundle extras) {
            MediaPlaybackService.this.playFromSearch(query, extras);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The completion and error listeners below drive the automatic moves through the queue.
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                onTrackEnded();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The failed track is marked unprepared and playback moves on as a forward skip.
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                AppLog.log("MediaPlaybackService: player error " + what + " on " + path);
                prepared = false;
                skip(true);
                return true;
            }
        });
        registerReceiver(soundSettingReceiver, new IntentFilter(AppUtils.SOUND_SETTING_ACTION),
                Context.RECEIVER_NOT_EXPORTED);
        IntentFilter routes = new IntentFilter(android.media.AudioManager.ACTION_HEADSET_PLUG);
        routes.addAction(android.bluetooth.BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        // Exported, because headset and Bluetooth connection broadcasts come from the system.
        registerReceiver(routeReceiver, routes, Context.RECEIVER_EXPORTED);
        // Runs after both receivers are registered, so any sound-setting broadcast it leads to
        // finds the receiver in place.
        AppUtils.notifyProfileChanged(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after killing it, but the queue lives
        // only in memory and starts empty again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pending A-B checks and trial timers are dropped before the player and effects they touch
        // are released.
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(soundSettingReceiver);
        unregisterReceiver(routeReceiver);
        releaseEffects();
        player.release();
        super.onDestroy();
    }

    /**
     * Replaces the whole queue and starts at position, raised to 0 if negative; a position past
     * the end plays nothing, because playAt ignores it.
     */
    void open(long[] list, int position) {
        queue = list.clone();
        // Auto shuffle becomes ordinary shuffle, so the new list is shuffled instead of being
        // extended from the library.
        if (shuffleMode == 2) {
            shuffleMode = 1;
        }
        notifyChange(QUEUE_CHANGED);
        if (shuffleMode == 1) {
            // The chosen start entry is put first in the new order, so shuffled play begins with
            // it.
            makeShuffleOrder(Math.max(0, position));
        }
        playAt(Math.max(0, position));
    }

    /**
     * action 2 inserts right after the current entry and any other value appends. Example: queue
     * [a,b,c], queuePos 0, list [x] with action 2 gives [a,x,b,c], and queuePos still points at a.
     * An empty queue is opened from the list instead.
     */
    void enqueue(long[] list, int action) {
        if (queue.length == 0) {
            open(list, 0);
            return;
        }
        int at = action == 2 ? queuePos + 1 : queue.length;
        long[] q = new long[queue.length + list.length];
        System.arraycopy(queue, 0, q, 0, at);
        System.arraycopy(list, 0, q, at, list.length);
        System.arraycopy(queue, at, q, at + list.length, queue.length - at);
        queue = q;
        if (shuffleMode == 1) {
            // The whole order is reshuffled with the current entry first, so shufflePos 0 stays on
            // the playing track.
            makeShuffleOrder(queuePos);
        }
        notifyChange(QUEUE_CHANGED);
    }

    /**
     * Shifts the entries between from and to by one, puts the moved id at to, then moves queuePos
     * so it stays on the same track. Example: [a,b,c,d] with queuePos 2 (c), moving 0 to 3, gives
     * [b,c,d,a] and queuePos 1.
     */
    void moveQueueItem(int from, int to) {
        if (from < 0 || from >= queue.length || to < 0 || to >= queue.length || from == to) {
            return;
        }
        long id = queue[from];
        if (from < to) {
            System.arraycopy(queue, from + 1, queue, from, to - from);
        } else {
            System.arraycopy(queue, to, queue, to + 1, from - to);
        }
        queue[to] = id;
        if (queuePos == from) {
            queuePos = to;
        } else if (from < queuePos && to >= queuePos) {
            queuePos--;
        } else if (from > queuePos && to <= queuePos) {
            queuePos++;
        }
        if (shuffleMode == 1) {
            makeShuffleOrder(queuePos);
        }
        notifyChange(QUEUE_CHANGED);
    }

    /**
     * Removes the inclusive range first..last after clamping it to the queue and returns how many
     * ids went; an empty clamped range removes nothing and returns 0.
     */
    int removeTracks(int first, int last) {
        first = Math.max(0, first);
        last = Math.min(queue.length - 1, last);
        if (first > last) {
            return 0;
        }
        int n = last - first + 1;
        long[] q = new long[queue.length - n];
        System.arraycopy(queue, 0, q, 0, first);
        System.arraycopy(queue, last + 1, q, first, queue.length - last - 1);
        queue = q;
        boolean currentGone = queuePos >= first && queuePos <= last;
        // Entries after the range shift down by n: removing 2..4 with queuePos 6 leaves queuePos
        // 3.
        if (queuePos > last) {
            queuePos -= n;
        }
        notifyChange(QUEUE_CHANGED);
        // If the current track was removed, the entry that slid into its place, or the new last
        // one, is loaded; playback resumes only if it had been playing.
        if (currentGone) {
            boolean wasPlaying = state == PlaybackService.STATE_PLAYING;
            if (queue.length == 0) {
                stop();
                // Set after stop so no stale index survives in an empty queue.
                queuePos = -1;
                clearTrack();
                notifyChange(META_CHANGED);
            } else {
                load(Math.min(first, queue.length - 1));
                if (wasPlaying) {
                    play(0);
                }
            }
        }
        // shuffleOrder still holds indices into the longer queue, so it is rebuilt around the new
        // current entry.
        if (shuffleMode == 1 && queue.length > 0) {
            makeShuffleOrder(queuePos);
        }
        return n;
    }

    /**
     * mode 2 on an empty queue starts auto shuffle instead. With nothing prepared, play only loads
     * the first entry when no position has been chosen yet, and otherwise does nothing.
     */
    void play(int mode) {
        if (queue.length == 0 && mode == 2) {
            setShuffleMode(2);
            return;
        }
        if (!prepared) {
            if (queuePos < 0 && queue.length > 0) {
                playAt(0);
            }
            return;
        }
        player.start();
        setState(PlaybackService.STATE_PLAYING);
        // Must follow setState: setParams applies the kept speed and pitch only while the state is
        // PLAYING.
        setParams(-1, -1);
    }

    void pause() {
        if (state == PlaybackService.STATE_PLAYING) {
            player.pause();
            setState(PlaybackService.STATE_PAUSED);
        }
    }

    void stop() {
        if (prepared) {
            player.pause();
            // The track stays prepared and rewound, so a later play starts it from the beginning
            // without reloading.
            player.seekTo(0);
        }
        setState(PlaybackService.STATE_STOPPED);
    }

    /** Loads the queue entry at index and plays it. */
    void playAt(int index) {
        // An index outside the queue is ignored, as is an index whose load fails.
        if (index >= 0 && index < queue.length && load(index)) {
            play(0);
        }
    }

    /**
     * Prepares the queue entry at index; an entry whose file can't be opened is passed over for
     * the next one in play order.
     */
    private boolean load(int index) {
        // auto shuffle adds to the queue as it goes, so the tries are bounded by its length now
        for (int tries = 0, limit = queue.length; index >= 0 && tries < limit; tries++) {
            if (prepare(index)) {
                return true;
            }
            // A failed entry gives way to the next one in play order, so shuffle follows
            // shuffleOrder and repeat all wraps; -1 from nextIndex ends the loop.
            index = nextIndex();
        }
        // Either every try failed or the play order ran out.
        setState(PlaybackService.STATE_STOPPED);
        return false;
    }

    private boolean prepare(int index) {
        // Set before anything can fail, so nextIndex after a failure continues from this entry.
        queuePos = index;
        // When the index was chosen directly (a queue tap or a skip), shufflePos is moved to it so
        // the next nextIndex continues from here.
        if (shuffleMode == 1 && shuffleOrder != null) {
            for (int i = 0; i < shuffleOrder.length; i++) {
                if (shuffleOrder[i] == index) {
                    shufflePos = i;
                }
            }
        }
        prepared = false;
        clearAbPoints();
        readTrack(queue[index]);
        // Sent before the file is opened, so screens show the new track even when it then fails to
        // load.
        notifyChange(META_CHANGED);
        player.reset();
        // No media-store row was found for the id, so there is no file to open.
        if (path == null) {
            return false;
        }
        try {
            setState(PlaybackService.STATE_PREPARING);
            player.setDataSource(path);
            player.prepare();
            prepared = true;
            // Only tracks that prepared are added to history.
            AppUtils.addToHistory(this, queue[index]);
            return true;
        } catch (Exception e) {
            AppLog.log("MediaPlaybackService: can't open " + path + ": " + e);
            return false;
        }
    }

    private void onTrackEnded() {
        if (repeatMode == 1) {
            // Repeat one: the same prepared track restarts without reloading.
            player.seekTo(0);
            player.start();
            return;
        }
        if (repeatMode == 3) {
            // Repeat mode 3 stops after the current track; stop rewinds it, so play starts it
            // again.
            stop();
            return;
        }
        int next = nextIndex();
        if (next < 0) {
            stop();
            return;
        }
        playAt(next);
    }

    /**
     * Backward steps take the previous slot in shuffleOrder, or the previous queue index, and wrap
     * to the last one only with repeat all. Example: no shuffle, queuePos 0, repeat all, 5 entries
     * goes to index 4; without repeat all it returns false.
     */
    boolean skip(boolean forward) {
        if (queue.length == 0) {
            return false;
        }
        int target;
        if (forward) {
            target = nextIndex();
        } else if (shuffleMode == 1 && shuffleOrder != null) {
            target = shufflePos > 0 ? shuffleOrder[shufflePos - 1]
                    : repeatMode == 2 ? shuffleOrder[shuffleOrder.length - 1] : -1;
        } else {
            target = queuePos > 0 ? queuePos - 1 : repeatMode == 2 ? queue.length - 1 : -1;
        }
        if (target < 0) {
            return false;
        }
        playAt(target);
        return true;
    }

    /**
     * The entry after the current one in play order, or -1 at the end. With repeat all the
     * order wraps round; auto shuffle adds more of the library first.
     */
    private int nextIndex() {
        // Auto shuffle tops up while the current entry is among the last two: queuePos 8 in a
        // queue of 10 appends ten more ids before the next index is picked.
        if (shuffleMode == 2 && queuePos >= queue.length - 2) {
            appendRandomTracks();
        }
        if (shuffleMode == 1 && shuffleOrder != null) {
            if (shufflePos + 1 < shuffleOrder.length) {
                return shuffleOrder[shufflePos + 1];
            }
            if (repeatMode == 2) {
                // Repeat all reshuffles for the next pass; -1 pins no entry first, so the new
                // order may start with the track that just ended.
                makeShuffleOrder(-1);
                return shuffleOrder[0];
            }
            return -1;
        }
        if (queuePos + 1 < queue.length) {
            return queuePos + 1;
        }
        return repeatMode == 2 ? 0 : -1;
    }

    /**
     * Choosing auto shuffle again is not ignored: it tops up the queue, and when nothing is
     * playing it first empties the queue and starts from the new random tracks.
     */
    void setShuffleMode(int mode) {
        if (mode == shuffleMode && mode != 2) {
            return;
        }
        shuffleMode = mode;
        if (mode == 1) {
            makeShuffleOrder(queuePos);
        } else if (mode == 2) {
            boolean start = queue.length == 0 || state != PlaybackService.STATE_PLAYING;
            if (start) {
                queue = new long[0];
                queuePos = -1;
            }
            appendRandomTracks();
            if (start && queue.length > 0) {
                playAt(0);
            }
        } else {
            shuffleOrder = null;
        }
    }

    /** A random play order of the queue; the entry at first, when given, comes first. */
    private void makeShuffleOrder(int first) {
        int n = queue.length;
        shuffleOrder = new int[n];
        for (int i = 0; i < n; i++) {
            shuffleOrder[i] = i;
        }
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = shuffleOrder[i];
            shuffleOrder[i] = shuffleOrder[j];
            shuffleOrder[j] = t;
        }
        shufflePos = 0;
        if (first >= 0 && first < n) {
            for (int i = 0; i < n; i++) {
                if (shuffleOrder[i] == first) {
                    shuffleOrder[i] = shuffleOrder[0];
                    shuffleOrder[0] = first;
                }
            }
        }
    }

    /**
     * Ids are drawn with replacement, so one track can appear more than once; an empty library
     * leaves the queue untouched.
     */
    private void appendRandomTracks() {
        long[] library = queryIds(MediaStore.Audio.Media.IS_MUSIC + "=1", null);
        if (library.length == 0) {
            return;
        }
        long[] q = Arrays.copyOf(queue, queue.length + AUTO_SHUFFLE_AHEAD);
        for (int i = queue.length; i < q.length; i++) {
            q[i] = library[random.nextInt(library.length)];
        }
        queue = q;
        notifyChange(QUEUE_CHANGED);
    }

    /**
     * Artist, album and title extras each add a LIKE filter; only when none is given does the free
     * query match any of the three. Values go in as selection arguments wrapped in % for substring
     * matching, and no match leaves the queue as it is.
     */
    void playFromSearch(String query, Bundle extras) {
        ArrayList<String> terms = new ArrayList<String>();
        StringBuilder where = new StringBuilder(MediaStore.Audio.Media.IS_MUSIC + "=1");
        String[][] fields = {{MediaStore.EXTRA_MEDIA_ARTIST, MediaStore.Audio.Media.ARTIST},
                {MediaStore.EXTRA_MEDIA_ALBUM, MediaStore.Audio.Media.ALBUM},
                {MediaStore.EXTRA_MEDIA_TITLE, MediaStore.Audio.Media.TITLE}};
        for (String[] f : fields) {
            String v = extras != null ? extras.getString(f[0]) : null;
            if (!TextUtils.isEmpty(v)) {
                where.append(" AND ").append(f[1]).append(" LIKE ?");
                terms.add("%" + v + "%");
            }
        }
        if (terms.isEmpty() && !TextUtils.isEmpty(query)) {
            where.append(" AND (" + MediaStore.Audio.Media.TITLE + " LIKE ? OR "
                    + MediaStore.Audio.Media.ARTIST + " LIKE ? OR "
                    + MediaStore.Audio.Media.ALBUM + " LIKE ?)");
            for (int i = 0; i < 3; i++) {
                terms.add("%" + query + "%");
            }
        }
        long[] ids = queryIds(where.toString(), terms.toArray(new String[0]));
        if (ids.length > 0) {
            open(ids, 0);
        }
    }

    private long[] queryIds(String where, String[] args) {
        // Matching ids sorted by title, read out of the cursor by AppUtils.readIds.
        return AppUtils.readIds(getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, where, args, MediaStore.Audio.Media.TITLE));
    }

    /**
     * audioId is set even when no row is found; path then stays null and prepare gives up on the
     * entry.
     */
    private void readTrack(long id) {
        clearTrack();
        audioId = id;
        Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                TRACK_COLUMNS, MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(id)}, null);
        if (c == null) {
            return;
        }
        try {
            if (c.moveToFirst()) {
                path = c.getString(1);
                title = c.getString(2);
                artist = c.getString(3);
                album = c.getString(4);
                artistId = c.getLong(5);
                albumId = c.getLong(6);
            }
        } finally {
            c.close();
        }
    }

    private void clearTrack() {
        path = title = artist = album = null;
        audioId = artistId = albumId = -1;
    }

    private void clearAbPoints() {
        abActive = false;
        abStart = abEnd = 0;
        handler.removeCallbacks(abCheck);
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    /**
     * Package-only broadcast with the current track fields and whether it is playing, the same
     * extras for every action.
     */
    private void notifyChange(String what) {
        Intent i = new Intent(what).setPackage(getPackageName());
        i.putExtra("id", audioId);
        i.putExtra("artist", artist);
        i.putExtra("album", album);
        i.putExtra("track", title);
        i.putExtra("playing", state == PlaybackService.STATE_PLAYING);
        sendBroadcast(i);
    }

    /**
     * EQCHANGE carries 20 band levels in dB (EQVALUES); SFXCHANGE_ALL the sound-effect array
     * (VALUES: [4] wide on, [5] its depth 0-100, [6] bass on, [7] its depth, [8] reverb on, [10] its
     * mode, [16] pitch on, [17] semitones); XTALCHANGE the XTAL depth and mode; SETTING one named
     * value ("key", "value"): "Speed" in percent, "mute", "pan" (-100 left .. 100 right) and
     * "Preamp" (dB) on the player, the rest held by the effect engine.
     */
    void applySoundSetting(Intent intent) {
        String command = intent.getStringExtra("command");
        if ("EQCHANGE".equals(command)) {
            int[] bands = intent.getIntArrayExtra("EQVALUES");
            Equalizer eq = effect(Equalizer.class);
            if (bands == null || eq == null) {
                return;
            }
            // Kept without the preamp, so a later Preamp change can recompute every band from
            // them.
            eqBands = bands;
            short n = eq.getNumberOfBands();
            short[] range = eq.getBandLevelRange();
            for (short b = 0; b < n; b++) {
                // Spreads the levels over the device's bands by proportional index, adds the
                // preamp, converts dB to millibels and clamps to the device range. Example: with 5
                // bands, band 2 reads level 2*20/5 = 8; 3 dB there with preamp -1 gives 200.
                int level = (bands[b * bands.length / n] + effectEngine.get("Preamp", 0)) * 100;
                eq.setBandLevel(b, (short) Math.max(range[0], Math.min(range[1], level)));
            }
            eq.setEnabled(effectEngine.get("EQ_Flag", 1) != 0);
        } else if ("SFXCHANGE_ALL".equals(command)) {
            int[] v = intent.getIntArrayExtra("VALUES");
            if (v == null || v.length < 19) {
                return;
            }
            sfxValues = v.clone();
            Virtualizer virt = effect(Virtualizer.class);
            if (virt != null) {
                // Depth 0-100 scaled to the 0-1000 strength range: 45 gives 450.
                virt.setStrength((short) Math.min(1000, v[5] * 10));
                virt.setEnabled(v[4] > 0);
            }
            BassBoost bass = effect(BassBoost.class);
            if (bass != null) {
                bass.setStrength((short) Math.min(1000, v[7] * 10));
                bass.setEnabled(v[6] > 0);
            }
            PresetReverb rev = effect(PresetReverb.class);
            if (rev != null) {
                // The mode index moves up by one and is capped at PRESET_PLATE, so mode 0 selects
                // preset 1.
                rev.setPreset((short) Math.min(PresetReverb.PRESET_PLATE, v[10] + 1));
                rev.setEnabled(v[8] > 0);
            }
            // Semitones to a frequency ratio 2^(s/12): 12 gives 2.0, -12 gives 0.5; pitch off
            // resets it to 1, and -1 leaves speed as it is.
            setParams(-1, v[16] > 0 ? (float) Math.pow(2, v[17] / 12.0) : 1f);
        } else if ("XTALCHANGE".equals(command)) {
            effectEngine.set("XTAL_Depth", intent.getIntExtra("Depth", 0));
            effectEngine.set("XTAL_Mode", intent.getIntExtra("Mode", 0));
        } else if ("SETTING".equals(command)) {
            String key = intent.getStringExtra("key");
            int value = intent.getIntExtra("value", 0);
            if ("Speed".equals(key)) {
                // Percent to a factor: 150 gives 1.5.
                setParams(value / 100f, -1);
            } else if (key != null) {
                effectEngine.set(key, value);
                if (intent.hasExtra("text")) {
                    effectEngine.setText(key, intent.getStringExtra("text"));
                }
                Equalizer eq = "EQ_Flag".equals(key) ? effect(Equalizer.class) : null;
                if (eq != null) {
                    eq.setEnabled(value != 0);
                }
                if ("Preamp".equals(key) && eqBands != null) {
                    // Re-runs EQCHANGE with the stored bands so the new gain reaches every band.
                    applySoundSetting(new Intent().putExtra("command", "EQCHANGE").putExtra("EQVALUES", eqBands));
                }
                if ("mute".equals(key) || "pan".equals(key)) {
                    int pan = effectEngine.get("pan", 0);
                    float on = effectEngine.get("mute", 0) != 0 ? 0f : 1f;
                    // Pan lowers only the opposite side: pan 40 gives left 0.6 and right 1.0; mute
                    // sets both to 0.
                    player.setVolume(on * Math.min(1f, 1f - pan / 100f), on * Math.min(1f, 1f + pan / 100f));
                }
                if ("BGV_Flag".equals(key) || "XTAL_Flag".equals(key)) {
                    Runnable end = "BGV_Flag".equals(key) ? bgvTrialEnd : xtalTrialEnd;
                    // Each change restarts the trial timer: off cancels it, and on gives a fresh
                    // TRIAL_MS.
                    handler.removeCallbacks(end);
                    if (value != 0) {
                        handler.postDelayed(end, TRIAL_MS);
                    }
                }
                if (SFX_NAMES.contains(key)) {
                    // A named SFX value is merged into the full array and applied through
                    // SFXCHANGE_ALL; before any array has arrived, AppUtils.loadSfxPreset supplies
                    // the base.
                    int[] v = sfxValues != null ? sfxValues.clone() : AppUtils.loadSfxPreset(this, -1);
                    v[SFX_NAMES.indexOf(key)] = value;
                    applySoundSetting(new Intent().putExtra("command", "SFXCHANGE_ALL").putExtra("VALUES", v));
                }
            }
        }
    }

    /**
     * Speed and pitch through PlaybackParams; a negative value leaves that one as it is. They are
     * kept, and play() applies them to each track (new params would start a paused player).
     */
    private void setParams(float speed, float pitch) {
        if (speed > 0) this.speed = speed;
        if (pitch > 0) this.pitch = pitch;
        // While not playing the values are only stored; play() calls setParams(-1, -1) to apply
        // them.
        if (state != PlaybackService.STATE_PLAYING) {
            return;
        }
        try {
            PlaybackParams params = player.getPlaybackParams();
            params.setSpeed(this.speed);
            params.setPitch(this.pitch);
            player.setPlaybackParams(params);
        } catch (RuntimeException e) {
            AppLog.log("MediaPlaybackService: playback params not applied: " + e);
        }
    }

    /** The platform effect of that type on the player's session, made on first use; null where the platform has none. */
    @SuppressWarnings("unchecked")
    private <T> T effect(Class<T> type) {
        try {
            int session = player.getAudioSessionId();
            // Each effect is built once, at priority 0, on the player's session; if creation
            // throws, the field stays null and the next call tries again.
            if (type == Equalizer.class) {
                if (equalizer == null) equalizer = new Equalizer(0, session);
                return (T) equalizer;
            } else if (type == BassBoost.class) {
                if (bassBoost == null) bassBoost = new BassBoost(0, session);
                return (T) bassBoost;
            } else if (type == Virtualizer.class) {
                if (virtualizer == null) virtualizer = new Virtualizer(0, session);
                return (T) virtualizer;
            } else {
                // Any other type is treated as PresetReverb.
                if (reverb == null) reverb = new PresetReverb(0, session);
                return (T) reverb;
            }
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            AppLog.log("MediaPlaybackService: no " + type.getSimpleName() + ": " + e);
            return null;
        }
    }

    /**
     * Only effects that were ever created are released.
     */
    private void releaseEffects() {
        if (equalizer != null) equalizer.release();
        if (bassBoost != null) bassBoost.release();
        if (virtualizer != null) virtualizer.release();
        if (reverb != null) reverb.release();
    }
}
