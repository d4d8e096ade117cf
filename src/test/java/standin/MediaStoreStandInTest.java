package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The media store the screens and the service query, filled from the shipped files. */
@RunWith(RobolectricTestRunner.class)
public class MediaStoreStandInTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void fill() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        assertEquals(4, MediaStoreStandIn.fill(RuntimeEnvironment.getApplication(), new File("stubs/music")));
    }

    private String rows(Uri uri, String[] projection, String selection, String order) {
        StringBuilder s = new StringBuilder();
        try (Cursor c = resolver.query(uri, projection, selection, null, order)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    s.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                s.append(";");
            }
        }
        return s.toString();
    }

    private long id(Uri uri, String selection) {
        try (Cursor c = resolver.query(uri, new String[]{"_id"}, selection, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void fillReadsTagsAndDurationsAndGroupsAlbumsAndArtists() {
        assertEquals("Morning Tide|Amber Lane|Harbour Lights|1|2019|3;Salt Wind|Amber Lane|Harbour Lights|2|2019|3;",
                rows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"title", "artist", "album",
                        "track", "year", "(duration + 100) / 1000"}, "is_music=1 AND artist_id IN"
                        + " (SELECT artist_id FROM audio WHERE artist='Amber Lane')", "track"));
        // the album screen's first, limited page, sorted as it sorts
        assertEquals("Field Notes|The Copper Owls|1|2016;Harbour Lights|Amber Lane|2|2019;",
                rows(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI.buildUpon()
                        .appendQueryParameter("limit", "2").build(), new String[]{"album", "artist",
                        "numsongs", "minyear"}, null, "album COLLATE NOCASE ASC, artist COLLATE NOCASE ASC"));
        assertEquals("The Copper Owls|2|2;Amber Lane|1|2;", rows(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[]{"artist", "number_of_albums", "number_of_tracks"}, null, "artist COLLATE NOCASE DESC"));
        // scanning a path again updates its row; a missing file goes in not at all
        ContentValues again = new ContentValues();
        again.put("_data", new File("stubs/music/Amber Lane/Harbour Lights/02 Salt Wind.mp3").getAbsolutePath());
        resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, again);
        again.put("_data", new File("stubs/music/none.mp3").getAbsolutePath());
        assertNull(resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, again));
        assertEquals("4;", rows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"COUNT(*)"}, null, null));
    }

    @Test
    public void artistAlbumsCountTheArtistsSongs() {
        long owls = id(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, "artist='The Copper Owls'");
        Uri uri = MediaStore.Audio.Artists.Albums.getContentUri("external", owls);
        assertEquals("Night Signals|1|2021;Field Notes|1|2016;", rows(uri,
                new String[]{"album", "numsongs_by_artist", "minyear"}, null, "minyear DESC"));
        assertEquals("Night Signals;", rows(uri.buildUpon().appendQueryParameter("filter", "night").build(),
                new String[]{"album"}, null, null));
    }

    @Test
    public void playlistMembersAddMoveRemove() {
        ContentValues name = new ContentValues();
        name.put("name", "Mix");
        long playlist = Long.parseLong(resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, name)
                .getLastPathSegment());
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist);
        for (String title : new String[]{"Lantern", "Open Road", "Salt Wind"}) {
            ContentValues v = new ContentValues();
            v.put("audio_id", id(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title='" + title + "'"));
            resolver.insert(members, v);
        }
        MediaStore.Audio.Playlists.Members.moveItem(resolver, playlist, 0, 2);
        assertEquals("Open Road;Salt Wind;Lantern;", rows(members, new String[]{"title"}, null, "play_order"));
        resolver.delete(members, "audio_id IN (SELECT _id FROM audio WHERE title='Salt Wind')", null);
        assertEquals("Open Road|0;Lantern|2;", rows(members, new String[]{"title", "play_order"}, null, "play_order"));
    }
}
