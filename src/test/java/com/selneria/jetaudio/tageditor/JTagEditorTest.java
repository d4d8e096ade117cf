/*
 * Runs the tag editor activity under Robolectric on per-test copies of the music folder and checks
 * what a save leaves in the audio files and in the media store. The files are read back with
 * jaudiotagger, and the media store rows are found through the content resolver by their _data
 * path. Each test opens the editor through open, fills views with type (and showTab for the other
 * pages), then calls save, which clicks the save button. Both open and save idle the main looper
 * afterwards, so the posted AsyncTask results have landed before anything is asserted. The Scanner
 * shadow replaces the system media scan, so a scan requested after a write re-inserts the path
 * into the media store.
 */
package com.selneria.jetaudio.tageditor;

import com.selneria.jetaudio.TestHost;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.selneria.jetaudio.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.Base64;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppUtils;

/** The tag editor on copies of the stub music files, with the media store stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JTagEditorTest.Scanner.class)
public class JTagEditorTest {
    /** The phone's media scanner (host's part): reads each file into the media store, then calls back. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        /**
         * For each path, inserts a row holding only the path and hands the callback whatever
         * insert returned, synchronously and before scanFile returns; mimeTypes is not read.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Media.DATA, path);
                callback.onScanCompleted(path, context.getContentResolver()
                        .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));
            }
        }
    }

    /**
     * RED and BLUE are two different images' bytes; setsAndReplacesTheArtwork writes them one
     * after the other, so the second save must replace the first picture rather than add to it.
     */
    static final byte[] RED = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");
    static final byte[] BLUE = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNgYPgPAAEDAQAIicLsAAAAAElFTkSuQmCC");

    /**
     * A fresh folder for each test that JUnit deletes afterwards, so one test's writes to the
     * music copies never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Root of this test's copied music; set in setUp and searched by file().
     */
    private File music;

    @Before
    public void setUp() throws Exception {
        // The copy is made first because TestHost.start is handed the copied folder.
        music = TestHost.copyMusic(tmp.newFolder("music"));
        TestHost.start(app, music);
        // doInBackground runs in execute; onPostExecute when the main looper idles
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // playbackService is a static field; thePlayingServiceAndTheScreensLearnOfTheChange reads
        // it, so it is cleared here to keep it from outliving the test.
        AppUtils.playbackService = null;
    }

    /**
     * Walks the whole tree and returns the first file whose name contains the fragment. The walk
     * order is not sorted, so a fragment should match one file only; get() throws when none
     * matches. The try closes the walk stream.
     */
    private File file(String name) throws Exception {
        try (Stream<Path> files = Files.walk(music.toPath())) {
            return files.filter(f -> f.getFileName().toString().contains(name)).findFirst().get().toFile();
        }
    }

    /**
     * The row's _id comes back as text through column() and is parsed here; it is the value the
     * editor receives as its songId extra.
     */
    private long id(String name) throws Exception {
        return Long.parseLong(column(name, "_id"));
    }

    /** A column of the song's media store row. */
    private String column(String name, String column) throws Exception {
        // Selects the row whose _data equals the file's path; moveToFirst is not checked, so a
        // song with no row makes getString fail.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{column}, "_data=?", new String[]{file(name).getPath()}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * Reads the tag fresh from disk on each call, so assertions see what was actually written and
     * not the editor's in-memory state.
     */
    private static Tag tag(File file) throws Exception {
        return AudioFileIO.read(file).getTag();
    }

    private JTagEditor open(Intent intent) {
        // setup() takes the activity through create, start and resume; the idle that follows runs
        // the posted onPostExecute that fills the views.
        JTagEditor editor = Robolectric.buildActivity(JTagEditor.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    private JTagEditor open(String name) throws Exception {
        return open(new Intent().putExtra("songId", id(name)));
    }

    /** Robolectric's TabHost draws no tab buttons: the tab is chosen as a click on one would. */
    private static void showTab(JTagEditor editor, int tab) {
        // Idling afterwards runs anything the tab change posted before the test looks up that
        // tab's views.
        editor.tabHost.setCurrentTab(tab);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the text directly, with no key events, just as the save code will read it back.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void save(JTagEditor editor) {
        // After the click, the idle delivers the save's posted result, such as finishing the
        // activity or showing a toast.
        editor.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensOneSongsTags() throws Exception {
        JTagEditor editor = open("Morning Tide");
        // A single song gives three pages; the batch test below expects two.
        assertEquals(3, editor.tabPagerAdapter.getCount());
        assertEquals("Morning Tide", ((TextView) editor.findViewById(R.id.tag_title)).getText().toString());
        assertEquals("Harbour Lights", ((TextView) editor.findViewById(R.id.tag_album)).getText().toString());
        assertEquals("2019", ((TextView) editor.findViewById(R.id.tag_year)).getText().toString());
    }

    @Test
    public void savesTheBasicFieldsToTheFileAndTheMediaStore() throws Exception {
        JTagEditor editor = open("Salt Wind");
        // ids, values and keys are parallel arrays: index i of each must name the same field, for
        // example index 5 is tag_year, "2024" and FieldKey.YEAR.
        int[] ids = {R.id.tag_title, R.id.tag_artist, R.id.tag_album_artist, R.id.tag_album,
                R.id.tag_genre, R.id.tag_year, R.id.tag_track, R.id.tag_comment};
        String[] values = {"Sea Breeze", "Amber Lane Trio", "Amber", "Coastline", "Jazz", "2024", "5",
                "live take"};
        for (int i = 0; i < ids.length; i++)
            type(editor, ids[i], values[i]);
        save(editor);

        // Finishing is the editor's sign that the save succeeded; the file failures in the later
        // tests leave it open.
        assertTrue(editor.isFinishing());
        Tag tag = tag(file("Salt Wind"));
        FieldKey[] keys = {FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM_ARTIST, FieldKey.ALBUM,
                FieldKey.GENRE, FieldKey.YEAR, FieldKey.TRACK, FieldKey.COMMENT};
        for (int i = 0; i < keys.length; i++)
            assertEquals(values[i], tag.getFirst(keys[i]));
        // The media store row must carry the new title and album too, not only the file.
        assertEquals("Sea Breeze", column("Salt Wind", "title"));
        assertEquals("Coastline", column("Salt Wind", "album"));
    }

    @Test
    public void savesLyrics() throws Exception {
        JTagEditor editor = open("Lantern");
        // Lyrics are on the second page (index 1), so that tab is shown before typing.
        showTab(editor, 1);
        type(editor, R.id.tag_lyrics, "first line\nsecond line");
        save(editor);
        assertEquals("first line\nsecond line", tag(file("Lantern")).getFirst(FieldKey.LYRICS));
    }

    @Test
    public void setsAndReplacesTheArtwork() throws Exception {
        // Two passes over the same song: after the first pass the tag holds RED, and after the
        // second it must hold only BLUE, one artwork in all.
        for (byte[] image : new byte[][]{RED, BLUE}) {
            JTagEditor editor = open("Open Road");
            showTab(editor, 2);
            editor.findViewById(R.id.tag_picture_choose).performClick();
            // The choose button must start a picker for result with ACTION_GET_CONTENT. The same
            // intent is passed to receiveResult, which uses it to find the request code the editor
            // used.
            Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            File picture = tmp.newFile();
            Files.write(picture.toPath(), image);
            // Answers as the picker would, with a file URI for the freshly written image.
            shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            save(editor);

            Tag tag = tag(file("Open Road"));
            assertEquals(1, tag.getArtworkList().size());
            assertArrayEquals(image, tag.getFirstArtwork().getBinaryData());
        }
    }

    @Test
    public void batchEditChangesEverySongButKeepsTitles() throws Exception {
        // A songIds array instead of songId puts the editor in batch mode: two pages and the title
        // row hidden, so one title is never typed over several songs.
        JTagEditor editor = open(new Intent().putExtra("songIds",
                new long[]{id("Morning Tide"), id("Salt Wind")}));
        assertEquals(2, editor.tabPagerAdapter.getCount());
        assertEquals(View.GONE, editor.findViewById(R.id.tag_title_row).getVisibility());
        type(editor, R.id.tag_album, "Collected");
        type(editor, R.id.tag_track, "9");
        save(editor);

        assertTrue(editor.isFinishing());
        // Each file keeps its own title, gets the typed album and track, and keeps the artist it
        // already had ("Amber Lane"), because that field was left alone.
        for (String name : new String[]{"Morning Tide", "Salt Wind"}) {
            Tag tag = tag(file(name));
            assertEquals(name, tag.getFirst(FieldKey.TITLE));
            assertEquals("Collected", tag.getFirst(FieldKey.ALBUM));
            assertEquals("9", tag.getFirst(FieldKey.TRACK));
            assertEquals("Amber Lane", tag.getFirst(FieldKey.ARTIST));
            assertEquals("Collected", column(name, "album"));
        }
    }

    @Test
    public void thePlayingServiceAndTheScreensLearnOfTheChange() throws Exception {
        // Starts playback of Lantern through the bound service before the editor opens; the idle
        // lets the service act on the open.
        TestHost.bind().open(new long[]{id("Lantern")}, 0);
        shadowOf(Looper.getMainLooper()).idle();

        JTagEditor editor = open("Lantern");
        type(editor, R.id.tag_title, "Beacon");
        save(editor);

        // After the save, the playing track's name shows the new title and playback has not
        // stopped. A COMMAND_ACTION broadcast carrying command "TagChanged" must also have been
        // sent.
        assertEquals("Beacon", AppUtils.playbackService.getTrackName());
        assertTrue(AppUtils.playbackService.isPlaying());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                AppUtils.COMMAND_ACTION.equals(i.getAction()) && "TagChanged".equals(i.getStringExtra("command"))));
    }

    @Test
    public void fileWithOnlyAnId3TagGoesThroughTheNativeWriter() throws Exception {
        // An mp3 copied under a .aac name and opened by explicit songPath. jaudiotagger chooses
        // its reader by extension, so the check copies the written file back to a .mp3 name to
        // read its tag.
        File aac = new File(music, "Open Road.aac");
        Files.copy(file("01 Open Road").toPath(), aac.toPath());
        JTagEditor editor = open(new Intent().putExtra("songId", 1L).putExtra("songPath", aac.getPath()));
        assertEquals("Open Road", ((TextView) editor.findViewById(R.id.tag_title)).getText().toString());
        type(editor, R.id.tag_title, "Long Road");
        save(editor);

        assertTrue(editor.isFinishing());
        File mp3 = new File(music, "check.mp3");
        Files.copy(aac.toPath(), mp3.toPath());
        assertEquals("Long Road", tag(mp3).getFirst(FieldKey.TITLE));

        // the file is gone when the tag is written: the error shows and the editor stays open
        editor = open(new Intent().putExtra("songId", 1L).putExtra("songPath", aac.getPath()));
        // The file is deleted after the editor has loaded it, so only the write can fail. The
        // editor must then stay open and show the toast text of that string resource.
        aac.delete();
        save(editor);
        assertFalse(editor.isFinishing());
        assertEquals(app.getString(0x7f0702fe), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileWithoutTagsIsRefused() throws Exception {
        // An empty .txt file: the editor finishes at once and shows the toast text of that string
        // resource.
        File text = tmp.newFile("notes.txt");
        JTagEditor editor = open(new Intent().putExtra("songId", 1L).putExtra("songPath", text.getPath()));
        assertTrue(editor.isFinishing());
        assertEquals(app.getString(0x7f0702fc), ShadowToast.getTextOfLatestToast());
    }
}
