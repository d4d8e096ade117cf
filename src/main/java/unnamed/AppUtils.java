package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/** The app's shared helpers: preferences, tabs and the link to the playback service. */
public class AppUtils {
    /** The screen each tab opens: 0 artists, 1 albums, 2 songs, 3 folders. */
    private static final String[] TAB_SCREENS = {
            "com.selneria.jetaudio.ArtistBrowserActivity",
            "com.selneria.jetaudio.AlbumBrowserActivity",
            "com.selneria.jetaudio.TrackBrowserActivity",
            "com.selneria.jetaudio.folderBrowser.JFolderBrowserWnd"};

    static final String SERVICE_CLASS = "com.selneria.jetaudio.MediaPlaybackService";
    static final String PLAYER_CLASS = "com.selneria.jetaudio.MediaPlaybackActivity";

    public static PlaybackService playbackService;

    /** One binding to the playback service; unbindFromService releases it. */
    public static class ServiceToken {
        final ContextWrapper context;
        final ServiceConnection connection;

        ServiceToken(ContextWrapper context, ServiceConnection connection) {
            this.context = context;
            this.connection = connection;
        }
    }

    /** Hears how a task (a scan, a delete) ends: cancelled, or finished with its result. */
    public interface TaskListener {
        void onCancelled();

        void onFinished(boolean ok);
    }

    /** Hears a media scan start and end; cancelled tells whether it was cut short. */
    public interface ScanListener {
        void onStart();

        void onFinished(boolean cancelled);
    }

    public static String getSharedPreferencesName(Context context) {
        return context.getPackageName() + "_preferences";
    }

    public static int getIntPref(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    /** ContentResolver.query; null when the provider is missing or refuses the query. */
    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        try {
            return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (UnsupportedOperationException e) {
            return null;
        }
    }

    public static void openTab(Activity activity, int tab) {
        if (tab < 0 || tab >= TAB_SCREENS.length) {
            tab = 0;
        }
        Intent intent = new Intent().setClassName(activity, TAB_SCREENS[tab]);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // the album screen shows the tab bar only when asked to (its default is without)
        intent.putExtra("withtabs", true);
        activity.startActivity(intent);
    }

    /** Back to the library, the app's home screen, closing the screen that asks. */
    public static void goHome(Activity activity) {
        activity.startActivity(new Intent().setClassName(activity, "com.selneria.jetaudio.MusicBrowserActivity")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        activity.finish();
    }

    /**
     * Starts and binds the playback service. On connect AppUtils.playbackService is set before
     * the caller's connection hears of it. Returns null when the bind fails.
     */
    public static ServiceToken bindToService(Activity activity, final ServiceConnection callback) {
        ContextWrapper wrapper = new ContextWrapper(activity.getParent() != null ? activity.getParent() : activity);
        Intent intent = new Intent().setClassName(wrapper, SERVICE_CLASS);
        wrapper.startService(intent);
        ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                playbackService = PlaybackService.Stub.asInterface(binder);
                if (callback != null) {
                    callback.onServiceConnected(name, binder);
                }
            }

            public void onServiceDisconnected(ComponentName name) {
                if (callback != null) {
                    callback.onServiceDisconnected(name);
                }
                playbackService = null;
            }
        };
        if (wrapper.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            return new ServiceToken(wrapper, connection);
        }
        return null;
    }

    public static void unbindFromService(ServiceToken token) {
        if (token == null) {
            return;
        }
        try {
            token.context.unbindService(token.connection);
        } catch (IllegalArgumentException e) {
            // already unbound
        }
    }

    /**
     * Replaces the queue with list and plays it from position (from the start when negative);
     * openPlayer also brings up the player screen.
     */
    public static void playAll(Context context, long[] list, int position, boolean openPlayer) {
        if (list == null || list.length == 0 || playbackService == null) {
            return;
        }
        try {
            playbackService.open(list, position);
        } catch (RemoteException e) {
            return;
        }
        if (openPlayer) {
            context.startActivity(new Intent().setClassName(context, PLAYER_CLASS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** Adds list to the queue: action 2 plays it next, 3 adds it to the end. */
    public static void enqueue(Context context, long[] list, int action) {
        if (list == null || list.length == 0 || playbackService == null) {
            return;
        }
        try {
            playbackService.enqueue(list, action);
        } catch (RemoteException e) {
        }
    }

    /** The file of the media store's audio id, or null. */
    public static String getSongPath(Context context, long id) {
        return getPathFromUri(context, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
    }

    /** The column of uri's first row, or null. */
    private static String queryString(Context context, Uri uri, String column) {
        Cursor c = query(context, uri, new String[] {column}, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public static int dpToPixels(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Set while the tag editor rewrites files. */
    static volatile boolean busy;

    public static void setBusy(Context context, boolean isBusy) {
        busy = isBusy;
    }

    /** lockscreen_mode: 0 leaves the window to the system, any other shows it over the lock screen. */
    public static void setLockScreenMode(Window window, int mode) {
        if (mode != 0) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    /** display_autooff_mode: 0 lets the screen turn off as the system does, any other keeps it on. */
    public static void setDisplayAutoOffMode(Window window, int mode) {
        if (mode != 0) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static void setFullScreenWindow(Window window, boolean fullScreen) {
        if (fullScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** Where playback was when the tag editor stopped it to rewrite files; reloadPlayback goes back. */
    private static boolean resumeAfterReload;
    private static long reloadPosition;

    public static void pausePlayback() {
        try {
            if (playbackService != null) {
                resumeAfterReload = playbackService.isPlaying();
                playbackService.pause();
            }
        } catch (RemoteException e) {
        }
    }

    /** Stops the player so that the file it holds can be rewritten. */
    public static void releaseResources() {
        try {
            if (playbackService != null) {
                reloadPosition = playbackService.position();
                playbackService.stop();
            }
        } catch (RemoteException e) {
        }
    }

    /** Opens the current queue entry again (its tags read anew) where releaseResources left it. */
    public static void reloadPlayback() {
        try {
            if (playbackService == null || playbackService.getQueuePosition() < 0) {
                return;
            }
            playbackService.setQueuePosition(playbackService.getQueuePosition());
            if (reloadPosition > 0) {
                playbackService.seek(reloadPosition);
            }
            if (!resumeAfterReload) {
                playbackService.pause();
            }
        } catch (RemoteException e) {
        }
    }

    public static long getCurrentAudioId() {
        try {
            return playbackService != null ? playbackService.getAudioId() : -1;
        } catch (RemoteException e) {
            return -1;
        }
    }

    public static long getCurrentAlbumId() {
        try {
            return playbackService != null ? playbackService.getAlbumId() : -1;
        } catch (RemoteException e) {
            return -1;
        }
    }

    public static long getCurrentArtistId() {
        try {
            return playbackService != null ? playbackService.getArtistId() : -1;
        } catch (RemoteException e) {
            return -1;
        }
    }

    public static String getCurrentPath() {
        try {
            return playbackService != null ? playbackService.getPath() : null;
        } catch (RemoteException e) {
            return null;
        }
    }

    // The library browsers (artists, albums) and what they share.

    /** Settings commands to the open screens (Activity_Base.onBroadcastCommand); extra "command". */
    public static final String COMMAND_ACTION = "com.selneria.jetaudio.command";
    private static boolean scanInProgress;

    public static void notifyChange(Context context, String command) {
        context.sendBroadcast(new Intent(COMMAND_ACTION).setPackage(context.getPackageName())
                .putExtra("command", command));
    }

    /** notifyChange with an int extra: key = value. */
    public static void sendSettingChangedWithValue(Context context, String command, String key, int value) {
        context.sendBroadcast(new Intent(COMMAND_ACTION).setPackage(context.getPackageName())
                .putExtra("command", command).putExtra(key, value));
    }

    /**
     * Layout styles 0-2 are list rows of growing height, 3 the block grid and 4 the card grid;
     * returns 0 list, 1 block grid, 2 card grid.
     */
    public static int getGridMode(int layoutStyle) {
        return layoutStyle <= 2 ? 0 : layoutStyle == 3 ? 1 : 2;
    }

    /** The row layout of a style; it carries the ids of both the album and the artist rows. */
    public static int getLayoutResource(int layoutStyle) {
        return getGridMode(layoutStyle) == 0 ? R.layout.browser_row_list : R.layout.browser_row_grid;
    }

    public static void putIntPref(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    /** The tag charset of the device's language (the choices are the array mediaInfoEncodings). */
    public static String getDefaultCharset() {
        String language = Locale.getDefault().getLanguage();
        return language.equals("ko") ? "EUC-KR" : language.equals("ja") ? "Shift_JIS"
                : language.equals("zh") ? "GBK" : language.equals("ru") ? "windows-1251" : "8859_1";
    }

    /** Set while the first-run library scan is offered or runs. */
    public static void setScanInProgress(Context context, boolean inProgress) {
        scanInProgress = inProgress;
    }

    private static long[] getTrackIds(Context context, String selection, String[] args) {
        return readIds(query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media._ID}, selection, args,
                MediaStore.Audio.Media.ALBUM_KEY + ", " + MediaStore.Audio.Media.TRACK));
    }

    /** The first column of each row of c, which it closes; none without a cursor. */
    public static long[] readIds(Cursor c) {
        if (c == null) {
            return new long[0];
        }
        long[] ids = new long[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            ids[i] = c.getLong(0);
        }
        c.close();
        return ids;
    }

    public static long[] getSongListForArtist(Context context, long artistId) {
        return getTrackIds(context, MediaStore.Audio.Media.ARTIST_ID + "=? AND "
                + MediaStore.Audio.Media.IS_MUSIC + "=1", new String[] {String.valueOf(artistId)});
    }

    /** The album's tracks, only those of artistId when it is given. */
    public static long[] getTracksForAlbum(Context context, long albumId, String artistId) {
        String where = MediaStore.Audio.Media.ALBUM_ID + "=? AND " + MediaStore.Audio.Media.IS_MUSIC + "=1";
        if (artistId == null) {
            return getTrackIds(context, where, new String[] {String.valueOf(albumId)});
        }
        return getTrackIds(context, where + " AND " + MediaStore.Audio.Media.ARTIST_ID + "=?",
                new String[] {String.valueOf(albumId), artistId});
    }

    public static String getArtistName(Context context, long artistId) {
        return queryString(context, ContentUris.withAppendedId(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, artistId),
                MediaStore.Audio.Artists.ARTIST);
    }

    /** "N albums, M songs"; an unknown artist's albums are not counted. */
    public static String makeAlbumsLabel(Context context, int albums, int tracks, boolean unknown) {
        String songs = context.getResources().getQuantityString(R.plurals.Nsongs, tracks, tracks);
        if (unknown) {
            return songs;
        }
        return context.getResources().getQuantityString(R.plurals.Nalbums, albums, albums) + ", " + songs;
    }

    /** Plays the tracks of the artist of that name (of that album only, when album is given). */
    public static void playArtistByName(Context context, String artist, String album) {
        String where = MediaStore.Audio.Media.ARTIST + "=?";
        String[] args = {artist};
        if (album != null) {
            where += " AND " + MediaStore.Audio.Media.ALBUM + "=?";
            args = new String[] {artist, album};
        }
        playAll(context, getTrackIds(context, where, args), -1, false);
    }

    /** Hands a web search for the artist (and album) to the device. */
    public static void showArtistInfo(Context context, String artist, String album) {
        webSearch(context, album == null ? artist : artist + " " + album);
    }

    /** Hands a web search for query to the device. */
    public static void webSearch(Context context, String query) {
        startOutside(context, new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, query));
    }

    /** Hands intent to another app (the user picks which); says so when none takes it. */
    public static void startOutside(Context context, Intent intent) {
        try {
            context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_app_for_search, Toast.LENGTH_SHORT).show();
        }
    }

    /** Appends ids to the end of playlist playlistId. */
    public static void addToPlaylist(Context context, long[] ids, long playlistId) {
        if (ids == null || ids.length == 0) {
            return;
        }
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        int base = 0;
        Cursor c = query(context, members, new String[] {MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null, null);
        if (c != null) {
            base = c.getCount();
            c.close();
        }
        ContentValues[] values = new ContentValues[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = new ContentValues();
            values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ids[i]);
            values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i);
        }
        int added = context.getContentResolver().bulkInsert(members, values);
        Toast.makeText(context, context.getResources().getQuantityString(R.plurals.NNNtrackstoplaylist, added, added),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks (with message, or a count of the songs) and deletes the tracks from the media store
     * and their files; listener hears of a cancel or the end.
     */
    public static void deleteTracks(final Activity activity, final long[] ids, String message,
            final TaskListener listener) {
        if (ids == null || ids.length == 0) {
            return;
        }
        if (message == null) {
            message = activity.getResources().getQuantityString(R.plurals.delete_songs_message, ids.length, ids.length);
        }
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(R.string.delete_item, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        boolean ok = deleteTrackFiles(activity, ids);
                        if (listener != null) {
                            listener.onFinished(ok);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancelled();
                        }
                    }
                }).show();
    }

    private static boolean deleteTrackFiles(Context context, long[] ids) {
        boolean ok = true;
        ContentResolver resolver = context.getContentResolver();
        // the songs leave the queue too, the last first, so that playback moves on to one that stays
        try {
            long[] queue = playbackService != null ? playbackService.getQueue() : new long[0];
            for (int i = queue.length - 1; i >= 0; i--) {
                for (long id : ids) {
                    if (queue[i] == id) {
                        playbackService.removeTracks(i, i);
                        break;
                    }
                }
            }
        } catch (RemoteException e) {
        }
        for (long id : ids) {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            String path = getPathFromUri(context, uri);
            resolver.delete(uri, null, null);
            if (path != null && new File(path).exists() && !new File(path).delete()) {
                ok = false;
            }
        }
        Toast.makeText(context, context.getResources().getQuantityString(R.plurals.NNNtracksdeleted, ids.length, ids.length),
                Toast.LENGTH_SHORT).show();
        return ok;
    }

    /** Opens the playlist picker; its result (request 1030) is the chosen playlist's uri. */
    public static void showAddToPlaylist(Activity activity, long[] ids, String title) {
        Intent intent = new Intent().setClassName(activity, "com.selneria.jetaudio.dialog.PlaylistPicker");
        if (title != null) {
            intent.putExtra("title", title);
        }
        activity.startActivityForResult(intent, 1030);
    }

    /** The playlists as items 3 (intent extra "playlist" = its id), after item 4 "new playlist". */
    public static void addPlaylistMenu(Context context, Menu menu, boolean withNew) {
        if (withNew) {
            menu.add(1, 4, 0, R.string.new_playlist);
        }
        Cursor c = query(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null,
                MediaStore.Audio.Playlists.NAME);
        if (c == null) {
            return;
        }
        while (c.moveToNext()) {
            menu.add(1, 3, 0, c.getString(1)).setIntent(new Intent().putExtra("playlist", c.getLong(0)));
        }
        c.close();
    }

    /** Search artist (34), album (35) and title (36, withTitle), go to the playing item (37), artist info (59). */
    public static void addSearchMenu(Activity activity, SubMenu menu, boolean withTitle) {
        menu.add(0, 34, 0, R.string.search_artist);
        menu.add(0, 35, 0, R.string.search_album);
        if (withTitle) {
            menu.add(0, 36, 0, R.string.search_title);
        }
        menu.add(0, 37, 0, R.string.go_to_now_playing);
        menu.add(0, 59, 0, R.string.artist_info);
    }

    /**
     * The artwork of a track, album or artist (the first of its albums that has one), at most
     * width x height; quality 1 keeps full colour. Null when there is none, unless allowDefault.
     */
    public static Bitmap getArtwork(Context context, String path, long audioId, long albumId, long artistId,
            int width, int height, int quality, boolean allowDefault) {
        String art = null;
        if (albumId < 0 && audioId >= 0) {
            Cursor c = query(context, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId),
                    new String[] {MediaStore.Audio.Media.ALBUM_ID}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    albumId = c.getLong(0);
                }
                c.close();
            }
        }
        Uri albums = albumId >= 0 ? ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumId)
                : artistId >= 0 ? MediaStore.Audio.Artists.Albums.getContentUri("external", artistId) : null;
        if (albums != null) {
            Cursor c = query(context, albums, new String[] {MediaStore.Audio.Albums.ALBUM_ART}, null, null, null);
            while (c != null && art == null && c.moveToNext()) {
                art = c.getString(0);
            }
            if (c != null) {
                c.close();
            }
        }
        Bitmap bitmap = art != null ? BitmapEffects.decodeFile(art, width, height, quality) : null;
        if (bitmap == null && allowDefault) {
            bitmap = BitmapHelper.getIconBitmap(artistId >= 0 && albumId < 0 ? 3 : 1);
        }
        return bitmap;
    }

    /**
     * Puts art behind view, blurred (drawn at 1/blurLevel of its size and stretched), at strength
     * (0-1) under overlayColor, and overlay on top when given. The browsers pass rotation 0, zoom 1
     * and offsetY 0: the picture as it is.
     */
    public static void setBackgroundImage(Activity activity, View view, Bitmap art, int rotation, float strength,
            int blurLevel, int zoom, Drawable overlay, int overlayColor, int offsetY) {
        int level = Math.max(1, blurLevel);
        Bitmap small = Bitmap.createScaledBitmap(art, Math.max(1, art.getWidth() / level),
                Math.max(1, art.getHeight() / level), true);
        BitmapDrawable picture = new BitmapDrawable(activity.getResources(), small);
        picture.setFilterBitmap(true);
        picture.setAlpha(Math.round(255 * strength));
        Drawable[] layers = overlay == null ? new Drawable[] {picture, new ColorDrawable(overlayColor)}
                : new Drawable[] {picture, new ColorDrawable(overlayColor), overlay};
        view.setBackground(new LayerDrawable(layers));
    }

    // The sound screens (package SFX): their settings, kept per SFX profile, and the named values
    // they hand the playback service (com.selneria.jetaudio.soundsetting.UPDATE, command SETTING).

    public static final String SOUND_SETTING_ACTION = "com.selneria.jetaudio.soundsetting.UPDATE";

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /** Hands the playback service the named value (Speed in percent, EQ_Flag, BGV_Flag, ...). */
    public static void setEffectParam(Context context, String name, int value) {
        sendSoundSetting(context, new Intent(SOUND_SETTING_ACTION).putExtra("command", "SETTING")
                .putExtra("key", name).putExtra("value", value));
    }

    /** A named on/off value, handed on as 1 or 0. */
    public static void setEffectParam(Context context, String name, boolean on) {
        setEffectParam(context, name, on ? 1 : 0);
    }

    /** A named text value (BGV_Profile: "<output>/<preset>"). */
    public static void setEffectString(Context context, String name, String text) {
        sendSoundSetting(context, new Intent(SOUND_SETTING_ACTION).putExtra("command", "SETTING")
                .putExtra("key", name).putExtra("text", text));
    }

    private static void sendSoundSetting(Context context, Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    static android.content.SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(getSharedPreferencesName(context), Context.MODE_PRIVATE);
    }

    /** The keys of the current SFX profile (sfx_profile_current) start with this. */
    public static String prefKeyPrefix(Context context) {
        return "sfx" + getIntPref(context, "sfx_profile_current", 0) + "_";
    }

    public static String getEqEnabledKey(Context context) { return prefKeyPrefix(context) + "EQ_Flag"; }
    public static String getEqPresetKey(Context context) { return prefKeyPrefix(context) + "EQ_Preset"; }
    public static String getPreampKey(Context context) { return prefKeyPrefix(context) + "EQ_Preamp"; }
    public static String getPresetPrefKey(Context context) { return prefKeyPrefix(context) + "SFX_Preset"; }
    public static String getToggleKey(Context context) { return prefKeyPrefix(context) + "XTAL_Flag"; }
    public static String getXtalDepthKey(Context context) { return prefKeyPrefix(context) + "XTAL_Depth"; }
    public static String getXtalModeKey(Context context) { return prefKeyPrefix(context) + "XTAL_Mode"; }
    public static String bgvEnabledKey(Context context) { return prefKeyPrefix(context) + "BGV_Flag"; }
    public static String hearEnabledKey(Context context) { return prefKeyPrefix(context) + "BGV_HEAR_Flag"; }
    public static String wideEnabledKey(Context context) { return prefKeyPrefix(context) + "BGV_WIDE_Flag"; }
    public static String selectedOutputKey(Context context) { return prefKeyPrefix(context) + "BGV_Output"; }
    public static String hpFlagKey(Context context, int output) { return prefKeyPrefix(context) + "BGV_HP_Flag" + output; }
    public static String hpModeKey(Context context, int output) { return prefKeyPrefix(context) + "BGV_HP_Mode" + output; }
    public static String headphonesPresetKey(Context context) { return prefKeyPrefix(context) + "BGV_headphone_preset"; }
    public static String speakersPresetKey(Context context) { return prefKeyPrefix(context) + "BGV_speaker_preset"; }
    public static String bluetoothPresetKey(Context context) { return prefKeyPrefix(context) + "BGV_bluetooth_preset"; }
    // the platform effects' own settings, which a profile reset clears
    public static String getBassKey(Context context) { return prefKeyPrefix(context) + "Bass"; }
    public static String getBassGainKey(Context context) { return prefKeyPrefix(context) + "Bass_Gain"; }
    public static String getVirtualizerKey(Context context) { return prefKeyPrefix(context) + "Virtualizer"; }
    public static String getVirtualizerGainKey(Context context) { return prefKeyPrefix(context) + "Virtualizer_Gain"; }
    public static String getTrebleKey(Context context) { return prefKeyPrefix(context) + "Treble"; }
    public static String getTrebleGainKey(Context context) { return prefKeyPrefix(context) + "Treble_Gain"; }
    public static String getLoudnessKey(Context context) { return prefKeyPrefix(context) + "Loudness"; }
    public static String getLoudnessGainKey(Context context) { return prefKeyPrefix(context) + "Loudness_Gain"; }
    public static String getHeadphoneKey(Context context) { return prefKeyPrefix(context) + "Headphone"; }
    public static String getBandKey(Context context, int band) { return prefKeyPrefix(context) + "Band" + band; }
    public static String getBandGainKey(Context context, int band) { return prefKeyPrefix(context) + "Band_Gain" + band; }
    public static String getSurroundKey(Context context) { return prefKeyPrefix(context) + "Surround"; }
    public static String getReverbKey(Context context) { return prefKeyPrefix(context) + "Reverb"; }

    private static int[] readValues(Context context, String key, int[] def) {
        String stored = prefs(context).getString(key, null);
        if (stored == null) {
            return def;
        }
        String[] parts = stored.split(",");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i]);
        }
        return values;
    }

    private static void writeValues(Context context, String key, int[] values) {
        StringBuilder b = new StringBuilder();
        for (int v : values) {
            b.append(b.length() > 0 ? "," : "").append(v);
        }
        prefs(context).edit().putString(key, b.toString()).commit();
    }

    /** The 20 band levels of EQ preset n (0-36) in the current profile; built-in until saved. */
    public static int[] loadEqPreset(Context context, int n) {
        return readValues(context, prefKeyPrefix(context) + "EQ_Values" + n, EqPresets.Defaults.values[n].clone());
    }

    public static void saveEqPreset(Context context, int n, int[] values) {
        writeValues(context, prefKeyPrefix(context) + "EQ_Values" + n, values);
    }

    /** The 19 values of SFX preset slot n (0-3) in the current profile; n -1 is the selected slot. */
    public static int[] loadSfxPreset(Context context, int n) {
        if (n < 0) {
            n = Integer.parseInt(prefs(context).getString(getPresetPrefKey(context), "0"));
        }
        return readValues(context, prefKeyPrefix(context) + "SFX_Values" + n, resetSfxValues(new int[19]));
    }

    public static void saveSfxPreset(Context context, int n, int[] values) {
        writeValues(context, prefKeyPrefix(context) + "SFX_Values" + n, values);
    }

    /**
     * Puts the effects of an SFX value array to their defaults: off, depth 50, first mode, pitch
     * 0 (see JpSFXUserSettingWnd for the index map); returns values.
     */
    public static int[] resetSfxValues(int[] values) {
        for (int i : new int[] {4, 6, 8, 13, 16, 17, 10, 12, 18}) {
            values[i] = 0;
        }
        values[5] = values[7] = values[9] = values[14] = 50;
        return values;
    }

    /** Back to the built-in EQ presets, with the default preset chosen. */
    public static void resetEqualizer(Context context) {
        android.content.SharedPreferences.Editor ed = prefs(context).edit().remove(getEqPresetKey(context));
        for (int n = 0; n < EqPresets.Defaults.values.length; n++) {
            ed.remove(prefKeyPrefix(context) + "EQ_Values" + n);
        }
        ed.commit();
    }

    public static void resetBass(Context context) {
        resetSfxSlots(context, 6, 7, 12);
    }

    public static void resetReverb(Context context) {
        resetSfxSlots(context, 8, 9, 10);
    }

    /** Sets the given indices of every SFX preset slot of the current profile to their defaults. */
    private static void resetSfxSlots(Context context, int... indices) {
        int[] def = resetSfxValues(new int[19]);
        for (int n = 0; n < 4; n++) {
            int[] values = loadSfxPreset(context, n);
            for (int i : indices) {
                values[i] = def[i];
            }
            saveSfxPreset(context, n, values);
        }
    }

    /**
     * The audio output changed (0 speaker, 1 headphones, 2 Bluetooth): with automatic switching
     * on, the profile last used on that output comes back.
     */
    public static void setAudioRoute(Context context, int route) {
        android.content.SharedPreferences p = prefs(context);
        int old = p.getInt("sfx_profile_current", 0);
        p.edit().putInt("sfx_profile_route" + p.getInt("sfx_audio_route_current", 0), old)
                .putInt("sfx_audio_route_current", route).commit();
        int cur = p.getInt("sfx_profile_route" + route, old);
        if (p.getBoolean("sfx_profile_auto_switch", false) && cur != old) {
            p.edit().putInt("sfx_profile_current", cur).commit();
            context.sendBroadcast(new Intent("com.selneria.jetaudio.sfxProfileChanged").setPackage(context.getPackageName())
                    .putExtra("old_profile", old).putExtra("cur_profile", cur));
            notifyProfileChanged(context);
        }
        context.sendBroadcast(new Intent("com.selneria.jetaudio.audioRouteChanged").setPackage(context.getPackageName()));
    }

    /** Hands the playback service every sound setting of the current profile. */
    public static void notifyProfileChanged(Context context) {
        android.content.SharedPreferences p = prefs(context);
        int[] eq = loadEqPreset(context, Integer.parseInt(p.getString(getEqPresetKey(context), "32")));
        sendSoundSetting(context, new Intent(SOUND_SETTING_ACTION).putExtra("command", "EQCHANGE").putExtra("EQVALUES", eq));
        setEffectParam(context, "EQ_Flag", p.getBoolean(getEqEnabledKey(context), true));
        setEffectParam(context, "Preamp", p.getInt(getPreampKey(context), 10) - 10);
        sendSoundSetting(context, new Intent(SOUND_SETTING_ACTION).putExtra("command", "SFXCHANGE_ALL")
                .putExtra("VALUES", loadSfxPreset(context, -1)));
        setEffectParam(context, "XTAL_Flag", p.getBoolean(getToggleKey(context), false));
        sendSoundSetting(context, new Intent(SOUND_SETTING_ACTION).putExtra("command", "XTALCHANGE")
                .putExtra("Depth", p.getInt(getXtalDepthKey(context), 50)).putExtra("Mode", p.getInt(getXtalModeKey(context), 0)));
        setEffectParam(context, "BGV_Flag", p.getBoolean(bgvEnabledKey(context), false));
    }

    // The folder browser: the media store's songs by folder, favourites and web look-ups.

    /** A folder's song counts: with its subfolders (trackCount) and directly in it (directTrackCount). */
    public static class FolderStats {
        public int trackCount;
        public int directTrackCount;
    }

    /** The ORDER BY of each folder sort mode (3, the file type, is sorted by the screen). */
    private static String folderOrder(int sortMode, int sortOrder) {
        String[] keys;
        switch (sortMode) {
            case 0: keys = new String[] {"_size"}; break;
            case 1: keys = new String[] {"date_modified"}; break;
            case 10: keys = new String[] {"title"}; break;
            case 11: keys = new String[] {"artist", "title"}; break;
            case 12: keys = new String[] {"artist", "album", "title"}; break;
            case 14: keys = new String[] {"duration"}; break;
            case 15: keys = new String[] {"date_added", "_display_name"}; break;
            case 16: keys = new String[] {"artist", "track", "title"}; break;
            case 17: keys = new String[] {"track", "title"}; break;
            default: keys = new String[] {"_display_name"}; break;
        }
        StringBuilder order = new StringBuilder();
        for (String key : keys) {
            order.append(order.length() > 0 ? ", " : "").append(key).append(" COLLATE NOCASE")
                    .append(sortOrder != 0 ? " DESC" : "");
        }
        return order.toString();
    }

    /** The media store's audio files in dir: with its subfolders', or only those directly in it. */
    private static Cursor queryFolder(Context context, File dir, boolean directOnly, String[] columns, String order) {
        String prefix = dir.getAbsolutePath() + "/";
        if (directOnly) {
            return query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, "_data LIKE ? AND _data NOT LIKE ?",
                    new String[] {prefix + "%", prefix + "%/%"}, order);
        }
        return query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, "_data LIKE ?",
                new String[] {prefix + "%"}, order);
    }

    /** The ids of dir's songs (with its subfolders' when recursive) in the folder sort order. */
    public static long[] getSongList(Context context, File dir, boolean recursive, int sortMode, int sortOrder) {
        return readIds(queryFolder(context, dir, !recursive, new String[] {"_id"}, folderOrder(sortMode, sortOrder)));
    }

    /** How many songs dir holds, with its subfolders' unless directOnly. */
    public static int countSongs(Context context, File dir, boolean directOnly) {
        Cursor c = queryFolder(context, dir, directOnly, new String[] {"_id"}, null);
        int count = c == null ? 0 : c.getCount();
        if (c != null) {
            c.close();
        }
        return count;
    }

    public static FolderStats getFolderStats(Context context, File dir, boolean directOnly) {
        FolderStats stats = new FolderStats();
        stats.trackCount = countSongs(context, dir, directOnly);
        stats.directTrackCount = directOnly ? stats.trackCount : countSongs(context, dir, true);
        return stats;
    }

    /** Appends the rows of dir's songs (only those directly in it when directOnly), sorted. */
    public static void addFolderSongs(Context context, File dir, boolean directOnly, int sortMode, int sortOrder,
            ArrayList<BrowserItem> list) {
        Cursor c = queryFolder(context, dir, directOnly, new String[] {"_id", "_data", "title", "artist", "album",
                "album_id", "artist_id", "duration", "_size", "date_modified", "date_added", "track"},
                folderOrder(sortMode, sortOrder));
        if (c == null) {
            return;
        }
        for (int i = 0; c.moveToNext(); i++) {
            BrowserItem item = new BrowserItem(c.getString(1), c.getLong(0), c.getString(2), c.getString(3),
                    c.getString(4), c.getLong(5), c.getLong(6), c.getInt(7), c.getLong(8), c.getLong(9) * 1000,
                    c.getLong(10), c.getInt(11), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString());
            item.index = i;
            list.add(item);
        }
        c.close();
    }

    /** The folder's cover picture (folder/cover/albumart image, else its first image), or null. */
    public static Bitmap getFolderArt(String path) {
        File[] files = new File(path).listFiles();
        File art = null;
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName().toLowerCase(Locale.ROOT);
            if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                if (art == null || name.startsWith("folder") || name.startsWith("cover") || name.startsWith("albumart")) {
                    art = files[i];
                }
            }
        }
        return art == null ? null : BitmapFactory.decodeFile(art.getAbsolutePath());
    }

    /** The folders to jump to: each storage root and its Music folder, where they exist. */
    public static String[] getShortcutFolders(Context context) {
        java.util.List<String> dirs = new ArrayList<String>();
        String[] roots = StorageUtils.getStorageRoots(context);
        String[] music = StorageUtils.getMusicFolders(context);
        for (int i = 0; i < roots.length; i++) {
            for (String dir : new String[] {roots[i], music[i]}) {
                if (new File(dir).isDirectory()) {
                    dirs.add(dir);
                }
            }
        }
        return dirs.toArray(new String[0]);
    }

    /** Whether the tag editor may rewrite the song's file. */
    public static boolean isTagEditable(Context context, long id) {
        String path = getSongPath(context, id);
        return path != null && new File(path).canWrite() && FileTypeUtils.isEditablePath(path);
    }

    /** The favourites: the playlist of this name. */
    static final String FAVORITES_PLAYLIST = "Favorites";

    private static long getFavoritesId(Context context, boolean create) {
        Cursor c = query(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] {"_id"}, "name=?",
                new String[] {FAVORITES_PLAYLIST}, null);
        long id = -1;
        if (c != null) {
            id = c.moveToFirst() ? c.getLong(0) : -1;
            c.close();
        }
        if (id < 0 && create) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.NAME, FAVORITES_PLAYLIST);
            Uri uri = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
            id = uri == null ? -1 : ContentUris.parseId(uri);
        }
        return id;
    }

    public static boolean isFavorite(Context context, long id) {
        long playlist = getFavoritesId(context, false);
        if (playlist < 0) {
            return false;
        }
        Cursor c = query(context, MediaStore.Audio.Playlists.Members.getContentUri("external", playlist),
                new String[] {"audio_id"}, "audio_id=?", new String[] {String.valueOf(id)}, null);
        boolean found = c != null && c.getCount() > 0;
        if (c != null) {
            c.close();
        }
        return found;
    }

    /** Adds the song to the favourites (on 1) or takes it out (0); false when that failed. */
    public static boolean setFavorite(Context context, int id, int on) {
        long playlist = getFavoritesId(context, on == 1);
        if (playlist < 0) {
            return false;
        }
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist);
        if (on == 0) {
            return context.getContentResolver().delete(members, "audio_id=?", new String[] {String.valueOf(id)}) > 0;
        }
        if (isFavorite(context, id)) {
            return true;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, id);
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, 0);
        return context.getContentResolver().insert(members, values) != null;
    }

    /** Title and artist as the web searches take them: read in the tag charset. */
    public static String[] getSearchTerms(Context context, String title, String artist, String charset) {
        return new String[] {ArtistNameUtils.convert(title, charset), ArtistNameUtils.convert(artist, charset)};
    }

    /** Hands a web search for the track (title and artist) to the device. */
    public static void searchWeb(Context context, String title, String artist) {
        webSearch(context, artist + " " + title);
    }

    /** Hands a web search for the track's lyrics to the device (no lyrics server of the app's own). */
    public static void searchLyrics(Activity activity, String title, String artist, String path, boolean unused) {
        webSearch(activity, artist + " " + title + " " + activity.getString(R.string.search_word_lyrics));
    }

    /** Offline saving (bookmarks) is not in this edition (FeatureFlags.isFreeVersion): no entries. */
    public static void addBookmarkMenu(Context context, SubMenu menu) {
    }

    // The player screen (MediaPlaybackActivity).

    /** The art last put behind the player and its density (the old background of a slide). */
    public static Bitmap[] artBitmaps = new Bitmap[1];
    public static int[] artDensities = {android.util.DisplayMetrics.DENSITY_DEFAULT};
    /** Repeat (modes 0-3) and shuffle (modes 0-2) button backgrounds, for skin 0 and skin 1. */
    public static int[][] repeatIcons = {
            {R.drawable.d_7f020363, R.drawable.d_7f020364, R.drawable.d_7f020362, R.drawable.d_7f020365},
            {R.drawable.d_7f020363, R.drawable.d_7f020364, R.drawable.d_7f020362, R.drawable.d_7f020365}};
    public static int[][] shuffleIcons = {
            {R.drawable.d_7f020366, R.drawable.d_7f020367, R.drawable.shuffle_auto},
            {R.drawable.d_7f020366, R.drawable.d_7f020367, R.drawable.shuffle_auto}};
    private static boolean dialogActive;

    /** Marks that a dialog (the speed dialog) is open over activity. */
    public static void setDialogActive(Activity activity, boolean active) {
        dialogActive = active;
    }

    /** Whether the sound is muted (the last "mute" value handed to the service). */
    public static boolean isMuted() {
        return muted;
    }

    private static boolean muted;

    public static void setMuted(Context context, boolean mute) {
        muted = mute;
        setEffectParam(context, "mute", mute ? 1 : 0);
    }

    /** Before an alarm restarts playback: the sound comes back on. */
    public static void prepareRestart(Context context) {
        setMuted(context, false);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }

    public static String getHideBottomBarKey(Context context) { return "playbackwindow_hide_bottom_bar_FLAG"; }
    public static String getHideExtraSpaceKey(Context context) { return "playbackwindow_hide_extra_space_FLAG"; }
    public static String getSimpleLayoutKey(Context context) { return "playbackwindow_simple_layout_FLAG"; }

    public static String[] getAccentColorNames(Context context) {
        return context.getResources().getStringArray(R.array.player_accent_names);
    }

    public static String[] getThemeNames(Context context) {
        return context.getResources().getStringArray(R.array.player_theme_names);
    }

    public static String[] getAlbumArtModeNames(Context context) {
        return context.getResources().getStringArray(R.array.player_albumart_mode_names);
    }

    public static String[] getBackgroundModeNames(Context context) {
        return context.getResources().getStringArray(R.array.player_background_mode_names);
    }

    /** The options menu's header: the playing track's title. */
    public static String getTitle(String charset) {
        try {
            return playbackService == null ? null : ArtistNameUtils.convert(playbackService.getTrackName(), charset);
        } catch (RemoteException e) {
            return null;
        }
    }

    /** The queue position ("3/10") as it is read out. */
    public static String getPositionDescription(Context context, String position) {
        String[] parts = position == null ? new String[0] : position.split("/");
        return parts.length == 2 ? context.getString(R.string.player_queue_position, parts[0].trim(), parts[1].trim()) : position;
    }

    public static String getAlbumName(Context context, long audioId) {
        return queryString(context, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId),
                MediaStore.Audio.Media.ALBUM);
    }

    /** The media store's audio id of the file, or -1. */
    public static long getSongIdForPath(Context context, String path) {
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.DATA + "=?", new String[] {path}, null);
        if (c == null) {
            return -1;
        }
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /** The file behind a content Uri (its _data column), or null. */
    public static String getPathFromUri(Context context, Uri uri) {
        return queryString(context, uri, MediaStore.Audio.Media.DATA);
    }

    /** Whether the track is in the library (the add-to-library item is then left out). */
    public static boolean isSaved(Context context, long id) {
        return getSongPath(context, id) != null;
    }

    /** Whether the track is a stream rather than a file. */
    public static boolean isSavedOnline(Context context, long id) {
        String path = getSongPath(context, id);
        return path != null && path.startsWith("http");
    }

    /** Whether the online lyrics can be asked in this tag charset. */
    public static boolean isSupportedLyricCharset(String charset) {
        try {
            return charset != null && java.nio.charset.Charset.isSupported(charset);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Art that can be drawn. */
    public static boolean isUsable(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    public static float pixelsToDp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /** The lyrics in the file's tags, as UTF-8 bytes; null without any. */
    public static byte[] readLyrics(String path) {
        try {
            String text = org.jaudiotagger.audio.AudioFileIO.read(new File(path)).getTag()
                    .getFirst(org.jaudiotagger.tag.FieldKey.LYRICS);
            return text == null || text.isEmpty() ? null : text.getBytes("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** Hands a web image search for the album's cover to the device. */
    public static void searchAlbumArt(Activity activity, String title, String artist, String album, boolean unused) {
        webSearch(activity, artist + " " + (album != null ? album : title) + " " + activity.getString(R.string.search_word_artwork));
    }

    /** The title bar's busy sign. */
    public static void setProgressVisible(Activity activity, boolean visible) {
        activity.setProgressBarIndeterminateVisibility(visible);
    }

    /** Makes the playing track the phone's ringtone. */
    public static void setRingtone(Context context) {
        long id = getCurrentAudioId();
        if (id < 0) {
            return;
        }
        try {
            android.media.RingtoneManager.setActualDefaultRingtoneUri(context, android.media.RingtoneManager.TYPE_RINGTONE,
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
            Toast.makeText(context, R.string.player_ringtone_set, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(context, R.string.player_ringtone_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /** The file's path, size and date. */
    public static void showFileDetails(Activity activity, String path) {
        File file = new File(path);
        new AlertDialog.Builder(activity).setTitle(file.getName())
                .setMessage(path + "\n" + file.length() / 1024 + " KB\n" + new java.util.Date(file.lastModified()))
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** Exit: the playback service stops. */
    public static void shutdown(Context context) {
        context.stopService(new Intent().setClassName(context, SERVICE_CLASS));
    }

    /** Party shuffle (the library, shuffled, without end) on or off. */
    public static void togglePartyShuffle() {
        try {
            if (playbackService != null) {
                playbackService.setShuffleMode(playbackService.getShuffleMode() == 2 ? 0 : 2);
            }
        } catch (RemoteException e) {
        }
    }

    /** The sound effect presets; their submenu is only in the full edition (FeatureFlags.isTrial). */
    public static void makeSoundEffectsMenu(Context context, SubMenu menu) {
    }

    /** The player's colour styles (playbackwindow_background_preferences), the current one checked. */
    public static void addColorStyleMenuItems(Context context, SubMenu menu, boolean checkable) {
        String[] names = getThemeNames(context);
        int current = PlayerColorStyle.styleIndex;
        for (int i = 0; i < names.length; i++) {
            menu.add(1, 80 + i, i, names[i]).setChecked(i == current);
        }
        menu.setGroupCheckable(1, checkable, true);
    }

    /** Recently played tracks, newest first; each item opens the player on its track. */
    public static void addHistoryItems(Context context, SubMenu menu) {
        for (String id : android.text.TextUtils.split(prefs(context).getString("recently_played", ""), ",")) {
            Cursor c = query(context, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id)),
                    new String[] {MediaStore.Audio.Media.TITLE}, null, null, null);
            if (c != null && c.moveToFirst()) {
                menu.add(0, 13, 0, c.getString(0)).setIntent(new Intent(Intent.ACTION_VIEW,
                        ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id)))
                        .setClassName(context, "com.selneria.jetaudio.MediaPlaybackActivity"));
            }
            if (c != null) {
                c.close();
            }
        }
    }

    /** Puts the track first in the recently played list (at most 10). */
    public static void addToHistory(Context context, long id) {
        java.util.List<String> ids = new ArrayList<String>(java.util.Arrays.asList(
                android.text.TextUtils.split(prefs(context).getString("recently_played", ""), ",")));
        ids.remove(String.valueOf(id));
        ids.add(0, String.valueOf(id));
        prefs(context).edit().putString("recently_played", android.text.TextUtils.join(",", ids.subList(0, Math.min(10, ids.size())))).apply();
    }

    /**
     * Art behind the player: art (at opacity, dimmed by dim, blurred by blur) over fill, or
     * without art the first palette colour or fill. lightStyle 1 puts a white veil in place of
     * the dark one.
     */
    public static void applyBackgroundEffect(Activity activity, View view, Bitmap art, int blur, float dim, float opacity,
            int unused, int[] palette, int fill, int lightStyle) {
        if (art == null) {
            view.setBackgroundColor(palette != null ? palette[0] : fill);
            return;
        }
        int veil = ColorUtils.withAlpha(lightStyle == 1 ? 0xFFFFFF : 0, Math.round(255 * Math.min(1f, dim)));
        setBackgroundImage(activity, view, art, 0, Math.min(1f, opacity), Math.max(1, blur), 1, null, veil, 0);
        artBitmaps[0] = art;
        artDensities[0] = activity.getResources().getDisplayMetrics().densityDpi;
    }

    /** A gradient from color1 to color2 (gradientMode 3: across) under the art's top offset. */
    public static void applyArtBackground(Activity activity, View view, Bitmap art, int topOffset, int color1, int color2,
            int artWidth, int gradientMode, int accent) {
        android.graphics.drawable.GradientDrawable gradient = new android.graphics.drawable.GradientDrawable(
                gradientMode == 3 ? android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT
                        : android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, new int[] {color1, color2});
        LayerDrawable layers = new LayerDrawable(new Drawable[] {gradient});
        layers.setLayerInset(0, 0, topOffset, 0, 0);
        view.setBackground(layers);
        artBitmaps[0] = art;
    }
}
