/*
 * Stand-in for the phone's media store (the system provider behind android.provider.MediaStore,
 * authority "media"), which the JVM host does not have. It answers the MediaStore audio URIs the
 * app uses from SQLite: media (/audio/media[/id]), albums, artists, an artist's albums, playlists
 * and their members (with play_order and moving). Albums and artists are views over the audio rows;
 * selections and sort orders are SQL run as given. An audio row is inserted with just its _data
 * path: the file's tags and real duration are read with jaudiotagger, as the phone's scanner would,
 * and a path already there is read again. Deleting rows leaves the files alone.
 * The start and tests register it with Robolectric.setupContentProvider(MediaStoreStandIn.class,
 * "media") and fill it from a folder with fill().
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.Tag;

public class MediaStoreStandIn extends ContentProvider {
    private static final int MEDIA = 1, MEDIA_ID = 2, ALBUMS = 3, ALBUM_ID = 4, ARTISTS = 5,
            ARTIST_ID = 6, ARTIST_ALBUMS = 7, PLAYLISTS = 8, PLAYLIST_ID = 9, MEMBERS = 10,
            MEMBER_ID = 11;
    private static final String[] PATHS = {null, "audio/media", "audio/media/#", "audio/albums",
            "audio/albums/#", "audio/artists", "audio/artists/#", "audio/artists/#/albums",
            "audio/playlists", "audio/playlists/#", "audio/playlists/#/members",
            "audio/playlists/#/members/#"};
    /** What each kind of URI reads from; an artist's albums take the artist id as first argument. */
    private static final String[] SOURCES = {null, "audio", "audio", "album_info", "album_info",
            "artist_info", "artist_info",
            "(SELECT album_info.*, n AS numsongs_by_artist FROM album_info JOIN (SELECT album_id AS aid,"
                    + " COUNT(*) AS n FROM audio WHERE artist_id=? AND is_music=1 GROUP BY album_id)"
                    + " ON aid=album_info._id)",
            "playlists", "playlists", "members_info", "members_info"};
    /** The text a "filter" query parameter is looked for in. */
    private static final String[] FILTERED = {null, "artist||' '||album||' '||title",
            "artist||' '||album||' '||title", "artist||' '||album", "artist||' '||album", "artist",
            "artist", "album", "name", "name", "artist||' '||album||' '||title",
            "artist||' '||album||' '||title"};
    private static final String[] DEFAULT_ORDER = {null, "title_key", "title_key", "album_key",
            "album_key", "artist_key", "artist_key", "album_key", "name", "name", "play_order",
            "play_order"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 1; i < PATHS.length; i++) {
            MATCHER.addURI("media", "*/" + PATHS[i], i);
        }
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " _data TEXT UNIQUE NOT NULL, _display_name TEXT, _size INTEGER,"
                        + " mime_type TEXT, date_added INTEGER, date_modified INTEGER, title TEXT,"
                        + " title_key TEXT, artist TEXT, artist_id INTEGER, artist_key TEXT,"
                        + " album TEXT, album_id INTEGER, album_key TEXT, album_artist TEXT,"
                        + " composer TEXT, genre TEXT, track INTEGER, year INTEGER, duration INTEGER,"
                        + " bookmark INTEGER, is_music INTEGER DEFAULT 1, is_podcast INTEGER DEFAULT 0,"
                        + " is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                        + " is_notification INTEGER DEFAULT 0, album_art TEXT)");
                db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " artist TEXT UNIQUE)");
                db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT,"
                        + " album_artist TEXT, UNIQUE (album, album_artist))");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " name TEXT NOT NULL, _data TEXT, date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE VIEW album_info AS SELECT album_id AS _id, album_id, album,"
                        + " album_key, MAX(COALESCE(NULLIF(album_artist, ''), artist)) AS artist,"
                        + " MIN(artist_id) AS artist_id, MIN(artist_key) AS artist_key,"
                        + " COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear,"
                        + " MAX(album_art) AS album_art FROM audio WHERE is_music=1 GROUP BY album_id");
                db.execSQL("CREATE VIEW artist_info AS SELECT artist_id AS _id, artist_id, artist,"
                        + " artist_key, COUNT(DISTINCT album_id) AS number_of_albums,"
                        + " COUNT(*) AS number_of_tracks FROM audio WHERE is_music=1 GROUP BY artist_id");
                // the member's own _id comes first; the track's columns follow
                db.execSQL("CREATE VIEW members_info AS SELECT m._id AS _id, m.playlist_id,"
                        + " m.audio_id, m.play_order, a.* FROM playlist_members m"
                        + " JOIN audio a ON a._id=m.audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        List<String> args = new ArrayList<String>();
        String where = where(match, uri, selection, selectionArgs, args);
        String sql = SQLiteQueryBuilder.buildQueryString(false, SOURCES[match], projection, where,
                null, null, sortOrder != null ? sortOrder : DEFAULT_ORDER[match],
                uri.getQueryParameter("limit"));
        Cursor c = helper.getReadableDatabase().rawQuery(sql, args.toArray(new String[0]));
        // as on the phone, a change anywhere in the volume reaches every list drawn from it
        // (Robolectric tells only the observers at or above the changed address)
        c.setNotificationUri(getContext().getContentResolver(),
                Uri.parse("content://media/" + uri.getPathSegments().get(0)));
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int match = match(uri);
        long now = System.currentTimeMillis() / 1000;
        long id;
        if (match == MEDIA) {
            String path = values.getAsString(MediaStore.Audio.Media.DATA);
            ContentValues row = path == null ? null
                    : scan(new File(path), new File(getContext().getCacheDir(), "albumart"));
            if (row == null) {
                return null;
            }
            row.putAll(values);
            row.put(MediaStore.Audio.Media.DATA, new File(path).getAbsolutePath());
            derive(db, row);
            String[] pathArg = {row.getAsString(MediaStore.Audio.Media.DATA)};
            id = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(_id), -1) FROM audio WHERE _data=?",
                    pathArg);
            if (id >= 0) {
                db.update("audio", row, "_id=?", new String[]{String.valueOf(id)});
            } else {
                row.put(MediaStore.Audio.Media.DATE_ADDED, now);
                id = db.insert("audio", null, row);
            }
        } else if (match == PLAYLISTS) {
            ContentValues row = new ContentValues(values);
            row.put(MediaStore.Audio.Playlists.DATE_ADDED, now);
            row.put(MediaStore.Audio.Playlists.DATE_MODIFIED, now);
            id = db.insert("playlists", null, row);
        } else if (match == MEMBERS) {
            String playlist = uri.getPathSegments().get(3);
            ContentValues row = new ContentValues(values);
            row.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, Long.parseLong(playlist));
            if (!row.containsKey(MediaStore.Audio.Playlists.Members.PLAY_ORDER)) {
                row.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, DatabaseUtils.longForQuery(db,
                        "SELECT IFNULL(MAX(play_order) + 1, 0) FROM playlist_members WHERE playlist_id=?",
                        new String[]{playlist}));
            }
            id = db.insert("playlist_members", null, row);
        } else {
            throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int match = match(uri);
        String table = table(match);
        List<String> args = new ArrayList<String>();
        String where = where(match, uri, selection, selectionArgs, args);
        String[] a = args.toArray(new String[0]);
        String in = where == null ? "" : " WHERE " + where;
        // a track or playlist leaves the playlists with it
        if (table.equals("audio")) {
            db.delete("playlist_members", "audio_id IN (SELECT _id FROM audio" + in + ")", a);
        } else if (table.equals("playlists")) {
            db.delete("playlist_members", "playlist_id IN (SELECT _id FROM playlists" + in + ")", a);
        }
        int count = db.delete(table, where, a);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int match = match(uri);
        String table = table(match);
        List<String> segments = uri.getPathSegments();
        int count = 0;
        if (match == MEMBER_ID && "true".equals(uri.getQueryParameter("move"))) {
            // Playlists.Members.moveItem: the last segment and play_order are positions in the list
            count = move(db, segments.get(3), Integer.parseInt(segments.get(5)),
                    values.getAsInteger(MediaStore.Audio.Playlists.Members.PLAY_ORDER));
        } else {
            List<String> args = new ArrayList<String>();
            String where = where(match, uri, selection, selectionArgs, args);
            String[] a = args.toArray(new String[0]);
            if (table.equals("audio")) {
                // a changed name changes the keys and may move the track to another artist or album
                try (Cursor c = db.query("audio", new String[]{"_id", "_data", "title", "artist",
                        "album", "album_artist"}, where, a, null, null, null)) {
                    while (c.moveToNext()) {
                        ContentValues row = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(c, row);
                        row.putAll(values);
                        derive(db, row);
                        count += db.update("audio", row, "_id=?", new String[]{c.getString(0)});
                    }
                }
            } else {
                count = db.update(table, values, where, a);
            }
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Answers null for every URI, while the phone's media provider returns a MIME type for its
        // audio URIs.
        return null;
    }

    /**
     * Inserts every audio file under folder and its subfolders, as the phone's scanner would;
     * returns how many went in.
     */
    public static int fill(Context context, File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return 0;
        }
        Arrays.sort(files);
        int count = 0;
        for (File file : files) {
            if (file.isDirectory()) {
                count += fill(context, file);
                continue;
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
            if (context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    values) != null) {
                count++;
            }
        }
        return count;
    }

    private static int duration(AudioFile file) {
        return (int) Math.round(file.getAudioHeader().getPreciseTrackLength() * 1000);
    }

    /**
     * The row the scanner makes of file, or null when it is missing or not audio. Its embedded
     * picture, if any, is written into artDir and named in album_art, as the phone's store does.
     */
    private static ContentValues scan(File file, File artDir) {
        AudioFile audio;
        try {
            audio = AudioFileIO.read(file);
        } catch (Exception e) {
            return null;
        }
        String name = file.getName();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        ContentValues row = new ContentValues();
        row.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        row.put(MediaStore.Audio.Media.SIZE, file.length());
        row.put(MediaStore.Audio.Media.DATE_MODIFIED, file.lastModified() / 1000);
        row.put(MediaStore.Audio.Media.MIME_TYPE, ext.equals("mp3") ? "audio/mpeg"
                : ext.equals("m4a") ? "audio/mp4" : ext.equals("wav") ? "audio/x-wav" : "audio/" + ext);
        row.put(MediaStore.Audio.Media.DURATION, duration(audio));
        Tag tag = audio.getTag();
        if (tag != null) {
            row.put(MediaStore.Audio.Media.TITLE, field(tag, FieldKey.TITLE));
            row.put(MediaStore.Audio.Media.ARTIST, field(tag, FieldKey.ARTIST));
            row.put(MediaStore.Audio.Media.ALBUM, field(tag, FieldKey.ALBUM));
            row.put(MediaStore.Audio.Media.ALBUM_ARTIST, field(tag, FieldKey.ALBUM_ARTIST));
            row.put(MediaStore.Audio.Media.COMPOSER, field(tag, FieldKey.COMPOSER));
            row.put(MediaStore.Audio.Media.GENRE, field(tag, FieldKey.GENRE));
            // the store's track number holds the disc in its thousands
            row.put(MediaStore.Audio.Media.TRACK,
                    number(field(tag, FieldKey.DISC_NO)) * 1000 + number(field(tag, FieldKey.TRACK)));
            int year = number(field(tag, FieldKey.YEAR));
            row.put(MediaStore.Audio.Media.YEAR, year > 0 ? Integer.valueOf(year) : null);
            Artwork art = tag.getFirstArtwork();
            if (art != null && art.getBinaryData() != null) {
                File out = new File(artDir, Integer.toHexString(file.getAbsolutePath().hashCode()) + ".img");
                artDir.mkdirs();
                try (FileOutputStream os = new FileOutputStream(out)) {
                    os.write(art.getBinaryData());
                    row.put(MediaStore.Audio.Albums.ALBUM_ART, out.getAbsolutePath());
                } catch (IOException e) {
                    // no picture then
                }
            }
        }
        return row;
    }

    private static String field(Tag tag, FieldKey key) {
        try {
            String value = tag.getFirst(key);
            return TextUtils.isEmpty(value) ? null : value;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The leading number of s ("3/12" gives 3, "2019-05-01" gives 2019), 0 when there is none. */
    private static int number(String s) {
        int n = 0;
        for (int i = 0; s != null && i < s.length() && Character.isDigit(s.charAt(i)); i++) {
            n = n * 10 + (s.charAt(i) - '0');
        }
        return n;
    }

    /** Fills in what the store works out itself: unknown names, sort keys, artist and album ids. */
    private static void derive(SQLiteDatabase db, ContentValues row) {
        String path = row.getAsString(MediaStore.Audio.Media.DATA);
        if (TextUtils.isEmpty(row.getAsString(MediaStore.Audio.Media.TITLE))) {
            String name = new File(path).getName();
            row.put(MediaStore.Audio.Media.TITLE,
                    name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        }
        for (String column : new String[]{MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM}) {
            if (TextUtils.isEmpty(row.getAsString(column))) {
                row.put(column, MediaStore.UNKNOWN_STRING);
            }
        }
        String artist = row.getAsString(MediaStore.Audio.Media.ARTIST);
        String album = row.getAsString(MediaStore.Audio.Media.ALBUM);
        String albumArtist = row.getAsString(MediaStore.Audio.Media.ALBUM_ARTIST);
        albumArtist = TextUtils.isEmpty(albumArtist) ? artist : albumArtist;
        row.put(MediaStore.Audio.Media.TITLE_KEY,
                MediaStore.Audio.keyFor(row.getAsString(MediaStore.Audio.Media.TITLE)));
        row.put(MediaStore.Audio.Media.ARTIST_KEY, MediaStore.Audio.keyFor(artist));
        row.put(MediaStore.Audio.Media.ALBUM_KEY, MediaStore.Audio.keyFor(album));
        db.execSQL("INSERT OR IGNORE INTO artists (artist) VALUES (?)", new Object[]{artist});
        row.put(MediaStore.Audio.Media.ARTIST_ID, DatabaseUtils.longForQuery(db,
                "SELECT _id FROM artists WHERE artist=?", new String[]{artist}));
        db.execSQL("INSERT OR IGNORE INTO albums (album, album_artist) VALUES (?, ?)",
                new Object[]{album, albumArtist});
        row.put(MediaStore.Audio.Media.ALBUM_ID, DatabaseUtils.longForQuery(db,
                "SELECT _id FROM albums WHERE album=? AND album_artist=?",
                new String[]{album, albumArtist}));
    }

    /** Moves a playlist's entry at position from to position to; the others close up. */
    private static int move(SQLiteDatabase db, String playlist, int from, int to) {
        List<Long> ids = new ArrayList<Long>();
        List<Long> orders = new ArrayList<Long>();
        try (Cursor c = db.query("playlist_members", new String[]{"_id", "play_order"},
                "playlist_id=?", new String[]{playlist}, null, null, "play_order, _id")) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
                orders.add(c.getLong(1));
            }
        }
        if (from < 0 || from >= ids.size() || to < 0 || to >= ids.size()) {
            return 0;
        }
        ids.add(to, ids.remove(from));
        for (int i = 0; i < ids.size(); i++) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, orders.get(i));
            db.update("playlist_members", v, "_id=?", new String[]{String.valueOf(ids.get(i))});
        }
        return 1;
    }

    /**
     * The URI's own conditions, its filter words and the caller's selection, joined with AND;
     * their arguments go into args in the order they stand in the SQL.
     */
    private static String where(int match, Uri uri, String selection, String[] selectionArgs,
            List<String> args) {
        List<String> segments = uri.getPathSegments();
        List<String> parts = new ArrayList<String>();
        if (match == ARTIST_ALBUMS) {
            args.add(segments.get(3));
        } else if (match == MEMBERS || match == MEMBER_ID) {
            parts.add("playlist_id=?");
            args.add(segments.get(3));
        }
        if (match == MEDIA_ID || match == ALBUM_ID || match == ARTIST_ID || match == PLAYLIST_ID
                || match == MEMBER_ID) {
            parts.add("_id=?");
            args.add(segments.get(segments.size() - 1));
        }
        // the screens encode the filter (Uri.encode), as the phone's store expects and decodes
        String filter = Uri.decode(uri.getQueryParameter("filter"));
        if (!TextUtils.isEmpty(filter)) {
            for (String word : filter.trim().split("\\s+")) {
                parts.add(FILTERED[match] + " LIKE ?");
                args.add("%" + word + "%");
            }
        }
        if (!TextUtils.isEmpty(selection)) {
            parts.add("(" + selection + ")");
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        return parts.isEmpty() ? null : TextUtils.join(" AND ", parts);
    }

    /** The table that is written for a URI; albums and artists are read only. */
    private static String table(int match) {
        String source = SOURCES[match];
        if (match == MEMBERS || match == MEMBER_ID) {
            return "playlist_members";
        }
        if (!source.equals("audio") && !source.equals("playlists")) {
            throw new UnsupportedOperationException("Albums and artists follow from the tracks");
        }
        return source;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
