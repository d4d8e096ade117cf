package com.selneria.jetaudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.MediaStoreStandIn;
import unnamed.AppUtils;
import unnamed.PlaybackService;

/**
 * The host's part, as Android would do it: the media store stand-in filled from a folder, each
 * file's real duration told to Robolectric's MediaPlayer, and the playback service created for
 * the app's bindService.
 */
public final class TestHost {
    private TestHost() {
    }

    /** A copy of stubs/music (artist/album folders of tagged mp3s) in folder, for tests that change files. */
    public static File copyMusic(File folder) throws IOException {
        Path from = new File("stubs/music").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path to = folder.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return folder;
    }

    /** The app's link to the service, bound as a screen binds it. */
    public static PlaybackService bind() {
        AppUtils.bindToService(Robolectric.buildActivity(Activity.class).setup().get(), null);
        shadowOf(Looper.getMainLooper()).idle();
        return AppUtils.playbackService;
    }

    /** The media store's track ids, in the order they were added. */
    public static long[] trackIds(Application app) {
        return AppUtils.readIds(app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, null, null, "_id"));
    }

    /** The host's MediaPlayer keeping its PlaybackParams, as a device's does (Robolectric's answers none). */
    @Implements(MediaPlayer.class)
    public static class ParamsPlayer extends ShadowMediaPlayer {
        public PlaybackParams params;

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params != null ? params : new PlaybackParams().setSpeed(1f).setPitch(1f);
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams p) {
            params = p;
        }
    }

    /** Returns the service that the app's bindService gets. */
    public static MediaPlaybackService start(Application app, File music) {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        System.out.println("Media store: " + MediaStoreStandIn.fill(app, music) + " tracks from " + music);
        Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
        Uri tracks = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try (Cursor c = app.getContentResolver().query(tracks, new String[]{"_id", "_data", "duration"}, null, null, null)) {
            while (c.moveToNext()) {
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(c.getInt(2), 0);
                media.put(DataSource.toDataSource(c.getString(1)), info);
                media.put(DataSource.toDataSource(app, ContentUris.withAppendedId(tracks, c.getLong(0))), info);
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(media::get);
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlaybackService.class), service.onBind(new Intent()));
        return service;
    }
}
