package com.selneria.jetaudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.MediaStoreStandIn;

/**
 * The host's part, as Android would do it: the media store stand-in filled from a folder, each
 * file's real duration told to Robolectric's MediaPlayer, and the playback service created for
 * the app's bindService.
 */
public final class TestHost {
    private TestHost() {
    }

    /** Returns the service that the app's bindService gets. */
    public static MediaPlaybackService start(Application app, File music) {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        System.out.println("Media store: " + MediaStoreStandIn.fill(app, music) + " tracks from " + music);
        Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
        Uri tracks = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try (Cursor c = app.getContentResolver().query(tracks, new String[]{"_id", "_data"}, null, null, null)) {
            while (c.moveToNext()) {
                ShadowMediaPlayer.MediaInfo info =
                        new ShadowMediaPlayer.MediaInfo(MediaStoreStandIn.durationMs(c.getString(1)), 0);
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
