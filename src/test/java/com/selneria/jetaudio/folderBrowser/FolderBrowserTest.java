/*
 * Tests the folder browser screen, JFolderBrowserWnd, on a copy of stubs/music in the external
 * storage's Music folder. Before each test the media store is filled from that copy and the
 * playback service is registered. Each test chooses the first folder through the last_path
 * preference and then drives the grid by item clicks, options and context menu items given by
 * numeric id, and the dialogs those open. Results are read from the grid's adapter, the
 * folder-name label, the bound service's queue, the media store and the files on disk. Menu items
 * come as bare RoboMenuItems or from a ContextMenuBuilder filled by onCreateContextMenu, so no
 * real menu is ever shown.
 */
package com.selneria.jetaudio.folderBrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.selneria.jetaudio.R;
import com.selneria.jetaudio.TestHost;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.MediaStoreStandIn;
import unnamed.AppUtils;
import unnamed.BrowserItem;
import unnamed.DirectoryPickerDialog;
import unnamed.PlaybackService;

/** The folder browser on a copy of stubs/music in the storage's Music folder, with the service bound. */
@RunWith(RobolectricTestRunner.class)
public class FolderBrowserTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Held in canonical form, so paths built from it compare as strings with the paths the screen
     * shows.
     */
    private File root;
    private File music;
    private File album;
    /**
     * Set by start() from AppUtils once binding has run; it is null until a test has started the
     * screen.
     */
    private PlaybackService service;

    /** The host's part: the songs on the storage, the media store, the playback service. */
    @Before
    public void host() throws Exception {
        root = Environment.getExternalStorageDirectory().getCanonicalFile();
        music = new File(root, Environment.DIRECTORY_MUSIC);
        // The files are copied before start runs, so the media store's _data paths point at files
        // in storage, where the browser lists and deletes them.
        TestHost.copyMusic(music);
        album = new File(music, "Amber Lane/Harbour Lights");
        TestHost.start(app, music);
    }

    private JFolderBrowserWnd start() {
        JFolderBrowserWnd a = Robolectric.buildActivity(JFolderBrowserWnd.class).setup().get();
        // Idling lets the listing and the service binding finish before the service is read.
        idle();
        service = AppUtils.playbackService;
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(AppUtils.getSharedPreferencesName(app), Context.MODE_PRIVATE);
    }

    private static GridView grid(JFolderBrowserWnd a) {
        return (GridView) a.findViewById(R.id.gridView);
    }

    private static BrowserItem item(JFolderBrowserWnd a, int pos) {
        // Returns the adapter's item cast to BrowserItem; in every listed folder below the top,
        // position 0 is the ".." row.
        return (BrowserItem) grid(a).getAdapter().getItem(pos);
    }

    /** The rows' names, each row bound as the list binds it. */
    private static List<String> names(JFolderBrowserWnd a) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid(a).getAdapter().getCount(); i++) {
            // The returned view is discarded; the call only runs the adapter's binding for that
            // row before its name is read.
            grid(a).getAdapter().getView(i, null, grid(a));
            names.add(item(a, i).getName());
        }
        return names;
    }

    private static String shown(JFolderBrowserWnd a) {
        return ((TextView) a.findViewById(R.id.folderName)).getText().toString();
    }

    private static void tap(JFolderBrowserWnd a, int pos) {
        // The position is passed as the row id as well; no view is given.
        grid(a).performItemClick(null, pos, pos);
        idle();
    }

    private JFolderBrowserWnd startIn(File dir) throws Exception {
        // Committed synchronously, so the value is in place before setup reads it.
        prefs().edit().putString("last_path", dir.getPath()).commit();
        return start();
    }

    private static AlertDialog dialog() {
        // Returns the most recently shown dialog, so choose and press must follow the action that
        // opened the dialog they target.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void choose(int item) {
        // Picks a dialog option by its position in the dialog's list.
        dialog().getListView().performItemClick(null, item, item);
        idle();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private long id(String name) {
        // Matches _data ending in "/" + name, so a bare file name finds the track in whatever
        // folder it sits in; the first match is returned.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"},
                "_data LIKE ?", new String[]{"%/" + name}, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private long[] albumIds() {
        // The album's two tracks, in file-name order.
        return new long[]{id("01 Morning Tide.mp3"), id("02 Salt Wind.mp3")};
    }

    private static long[] sorted(long[] ids) {
        // Sorts a copy so the caller's array keeps its order; used where the shuffle order is
        // unknown and only the set of ids is compared.
        long[] copy = ids.clone();
        Arrays.sort(copy);
        return copy;
    }

    private ContextMenuBuilder contextMenu(JFolderBrowserWnd a, int pos) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        // Calls the screen's handler directly with a menu info for position pos (no view, id =
        // pos), so the test can inspect which items it added.
        a.onCreateContextMenu(menu, grid(a), new AdapterView.AdapterContextMenuInfo(null, pos, pos));
        return menu;
    }

    private static RoboMenuItem menuItem(int id) {
        // Builds an item carrying only its id; handlers that read the item's intent are given one
        // through setIntent.
        return new RoboMenuItem(id);
    }

    @Test
    public void startsInTheLastFolderElseTheFirstMusicFolderWithSongs() throws Exception {
        // With no last_path stored, the screen opens the Music folder, which is the first folder
        // with songs.
        assertEquals(music.getPath(), shown(start()));
        // a saved folder that is gone: its nearest existing parent
        assertEquals(album.getParent(), shown(startIn(new File(album.getParentFile(), "gone/too"))));
    }

    @Test
    public void listsParentRowSubfoldersWithCountsAtARootThenTracks() throws Exception {
        // An empty folder and a dot-named folder at the storage root, neither of which may appear
        // in the listing.
        new File(root, "Empty").mkdir();
        new File(root, ".hidden").mkdir();
        JFolderBrowserWnd a = startIn(root);
        List<String> names = names(a);
        assertEquals("..", names.get(0));
        assertTrue(names.contains(Environment.DIRECTORY_MUSIC));
        assertFalse(names.contains("Empty") || names.contains(".hidden"));
        // At the root the Music folder's count is on its item at once: four songs across its two
        // album folders.
        assertEquals("[4 songs]", item(a, names.indexOf(Environment.DIRECTORY_MUSIC)).getInfoText());
        // elsewhere a folder's count is filled in the background
        a = startIn(music);
        // Builds the Amber Lane row and keeps its count view, into which the background count
        // writes later.
        TextView count = (TextView) grid(a).getAdapter().getView(names(a).indexOf("Amber Lane"), null, grid(a))
                .findViewById(R.id.line2b);
        // Polls up to 100 times at 10 ms (1 s at most) until the background count has filled the
        // text.
        for (int i = 0; i < 100 && count.getText().length() == 0; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("[2 songs]", count.getText().toString());
        a = startIn(album);
        assertEquals(Arrays.asList("..", "01 Morning Tide.mp3", "02 Salt Wind.mp3"), names(a));
        // the parent row stands for the shown folder's parent, not the process's working folder
        assertEquals(album.getParent(), item(a, 0).getPath());
        // The footer starts with the folder's song count, two here, followed by a time that starts
        // with "0:".
        assertTrue(((TextView) a.findViewById(R.id.panelCount)).getText().toString().startsWith("[2 songs / 0:"));
    }

    @Test
    public void opensASubfolderAndGoesUpByRowAndByBack() throws Exception {
        JFolderBrowserWnd a = start();
        // Tapping a folder row enters it; the ".." row at index 0 then goes back up to Music.
        tap(a, names(a).indexOf("Amber Lane"));
        assertEquals(album.getParent(), shown(a));
        tap(a, 0);
        assertEquals(music.getPath(), shown(a));
        tap(a, names(a).indexOf("Amber Lane"));
        // Back goes up one folder, from Amber Lane to Music, and leaves the screen open.
        a.onBackPressed();
        assertEquals(music.getPath(), shown(a));
    }

    @Test
    public void tappingATrackPlaysTheFolderFromIt() throws Exception {
        JFolderBrowserWnd a = startIn(album);
        // Position 2 is 02 Salt Wind (after ".." and the first track), so the queue is the whole
        // folder, playback starts at index 1 and the player screen opens.
        tap(a, 2);
        assertArrayEquals(albumIds(), service.getQueue());
        assertEquals(1, service.getQueuePosition());
        assertTrue(service.isPlaying());
        assertEquals("com.selneria.jetaudio.MediaPlaybackActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playAllAndShuffleAll() throws Exception {
        JFolderBrowserWnd a = startIn(album);
        // Item 61 queues the folder's tracks in order from position 0; item 60 queues them
        // shuffled, so only the sets of ids are compared.
        a.onOptionsItemSelected(menuItem(61));
        assertArrayEquals(albumIds(), service.getQueue());
        assertEquals(0, service.getQueuePosition());
        a.onOptionsItemSelected(menuItem(60));
        assertArrayEquals(sorted(albumIds()), sorted(service.getQueue()));
    }

    /** "Date modified" sorts by the file's time, also for times more than 2^31 ms apart. */
    @Test
    public void sortsByTheChosenKeyAscendingAndDescending() throws Exception {
        File first = new File(album, "01 Morning Tide.mp3");
        // The first file gets the current time and the second a time 30 days earlier: 30 × 24 ×
        // 3600 × 1000 = 2,592,000,000 ms, which is more than 2,147,483,647, the largest int.
        first.setLastModified(System.currentTimeMillis());
        new File(album, "02 Salt Wind.mp3").setLastModified(first.lastModified() - 30L * 24 * 3600 * 1000);
        // Refills the media store so its records carry the new file times.
        MediaStoreStandIn.fill(app, album);
        JFolderBrowserWnd a = startIn(album);
        // Item 33 opens the sort dialog; option 1 with the positive button lists the older file
        // first and stores 1 under SORT_MODE_KEY.
        a.onOptionsItemSelected(menuItem(33));
        choose(1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("..", "02 Salt Wind.mp3", "01 Morning Tide.mp3"), names(a));
        assertEquals(1, prefs().getInt(JFolderBrowserWnd.SORT_MODE_KEY, -1));
        a.onOptionsItemSelected(menuItem(33));
        choose(2);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("..", "02 Salt Wind.mp3", "01 Morning Tide.mp3"), names(a));
        // the next listing comes in the saved order (title, descending)
        a.onOptionsItemSelected(menuItem(33));
        // Option 4 with the negative button is saved, and a freshly started screen lists in that
        // stored order.
        choose(4);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("..", "02 Salt Wind.mp3", "01 Morning Tide.mp3"), names(start()));
    }

    @Test
    public void shortcutsOpenTheChosenFolder() throws Exception {
        JFolderBrowserWnd a = startIn(album);
        // Item 62 opens the shortcuts dialog, and its option 1 opens the Music folder.
        a.onOptionsItemSelected(menuItem(62));
        choose(1);
        assertEquals(music.getPath(), shown(a));
    }

    @Test
    public void selectModePlaysAndAddsToAPlaylist() throws Exception {
        JFolderBrowserWnd a = startIn(album);
        // Item 32 enters select mode; the play button stays disabled until something is selected.
        a.onOptionsItemSelected(menuItem(32));
        assertFalse(a.findViewById(R.id.folderSelectPlayButton).isEnabled());
        a.findViewById(R.id.selectAllButton).performClick();
        assertTrue(a.findViewById(R.id.folderSelectPlayButton).isEnabled());
        a.findViewById(R.id.folderSelectPlayButton).performClick();
        assertArrayEquals(albumIds(), service.getQueue());
        // This button starts an activity; a result of -1 (RESULT_OK) carrying a playlist URI as
        // data adds both selected tracks to that playlist.
        a.findViewById(R.id.folderSelectAlbumArtButton).performClick();
        Intent picker = shadowOf(app).getNextStartedActivity();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, "Mix");
        // The target playlist is created through the content resolver, so its id is known to the
        // test.
        Uri playlist = app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        shadowOf(a).receiveResult(picker, -1, new Intent().setData(playlist));
        assertEquals(2, members(ContentUris.parseId(playlist)));
    }

    private int members(long playlist) {
        // Counts the playlist's rows through the members URI of the external volume.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist),
                null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void selectModeEditsTagsOrDeletes() throws Exception {
        JFolderBrowserWnd a = startIn(album);
        a.onOptionsItemSelected(menuItem(32));
        a.findViewById(R.id.selectAllButton).performClick();
        // The tag-edit button opens a choice dialog: option 1 starts an editor with the selected
        // ids in songIds, and option 0 followed by the positive button deletes the files.
        a.findViewById(R.id.folderSelectTagEditButton).performClick();
        choose(1);
        assertArrayEquals(albumIds(), shadowOf(app).getNextStartedActivity().getLongArrayExtra("songIds"));
        a.findViewById(R.id.folderSelectTagEditButton).performClick();
        choose(0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(album, "01 Morning Tide.mp3").exists());
        // After the delete only the ".." row remains.
        assertEquals(Arrays.asList(".."), names(a));
    }

    @Test
    public void folderContextMenuPlaysQueuesAddsAndRemoves() throws Exception {
        // Starts in Amber Lane so that the album folder appears as a row.
        JFolderBrowserWnd a = startIn(album.getParentFile());
        int pos = names(a).indexOf("Harbour Lights");
        ContextMenuBuilder menu = contextMenu(a, pos);
        assertTrue(menu.findItem(10).isEnabled());
        // Sends the item from the built menu, which carries that menu's info, and not a bare item.
        a.onContextItemSelected(menu.findItem(100));
        assertArrayEquals(albumIds(), service.getQueue());
        a.onContextItemSelected(menuItem(60));
        assertArrayEquals(sorted(albumIds()), sorted(service.getQueue()));
        // Item 28 adds the folder's two tracks to the two already queued, giving four.
        a.onContextItemSelected(menuItem(28));
        assertEquals(4, service.getQueue().length);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, "Mix");
        long playlist = ContentUris.parseId(app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values));
        // Item 3 reads the target playlist's id from the item intent's "playlist" extra.
        a.onContextItemSelected(menuItem(3).setIntent(new Intent().putExtra("playlist", playlist)));
        assertEquals(2, members(playlist));
        // Item 10, confirmed with the positive button, deletes the folder's files, so no song
        // remains under it.
        a.onContextItemSelected(menuItem(10));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(album, "01 Morning Tide.mp3").exists());
        assertEquals(0, AppUtils.countSongs(a, album, false));
    }

    @Test
    public void fileContextMenuPlaysQueuesNextAndSetsFavourites() throws Exception {
        JFolderBrowserWnd a = startIn(album);
        // Queues the album first, playing index 0, so "play next" has a current track to follow.
        a.onOptionsItemSelected(menuItem(61));
        ContextMenuBuilder menu = contextMenu(a, 2);
        assertTrue(menu.findItem(17) != null && menu.findItem(27) != null && menu.findItem(15) != null);
        // Item 58 inserts Salt Wind after the current track: [Morning Tide, Salt Wind] becomes
        // [Morning Tide, Salt Wind, Salt Wind].
        a.onContextItemSelected(menuItem(58));
        assertArrayEquals(new long[]{albumIds()[0], albumIds()[1], albumIds()[1]}, service.getQueue());
        // Item 17 marks the track as a favourite; the rebuilt menu then offers item 18, which
        // clears the mark again.
        a.onContextItemSelected(menuItem(17));
        assertTrue(AppUtils.isFavorite(app, albumIds()[1]));
        assertTrue(contextMenu(a, 2).findItem(18) != null);
        a.onContextItemSelected(menuItem(18));
        assertFalse(AppUtils.isFavorite(app, albumIds()[1]));
        // Item 27 starts an activity given only this file's id in songIds.
        a.onContextItemSelected(menuItem(27));
        assertArrayEquals(new long[]{albumIds()[1]}, shadowOf(app).getNextStartedActivity().getLongArrayExtra("songIds"));
        // Item 5 replaces the whole queue with this one track.
        a.onContextItemSelected(menuItem(5));
        assertArrayEquals(new long[]{albumIds()[1]}, service.getQueue());
        // The menu is built again for row 2; bare RoboMenuItems carry no row, so the row must come
        // from the last onCreateContextMenu call.
        contextMenu(a, 2);
        a.onContextItemSelected(menuItem(34));
        // The started intent holds a media search intent in EXTRA_INTENT, as a chooser intent
        // does.
        assertEquals(MediaStore.INTENT_ACTION_MEDIA_SEARCH, shadowOf(app).getNextStartedActivity()
                .<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
    }

    @Test
    public void refreshesWhenTheMediaStoreChanges() throws Exception {
        JFolderBrowserWnd a = startIn(album);
        // Deletes the first track from the media store only; the screen must notice the change and
        // list again.
        app.getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                albumIds()[0]), null, null);
        // Advances the looper clock by 3 s, so a refresh posted with a delay also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("..", "02 Salt Wind.mp3"), names(a));
    }

    @Test
    public void directoryPickerStoresTheChosenFolder() throws Exception {
        File from = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        new File(from, "a").mkdirs();
        new File(from, "b").mkdirs();
        final List<String> chosen = new ArrayList<String>();
        // The picker is given the started screen, the preference key it writes, a callback that
        // collects the chosen path, and a theme.
        DirectoryPickerDialog picker = new DirectoryPickerDialog(start(), "last_path", chosen::add, R.style.BlackTheme);
        picker.show();
        idle();
        ListView list = (ListView) picker.findViewById(R.id.list);
        TextView path = (TextView) picker.findViewById(R.id.path);
        assertEquals(from.getAbsolutePath(), path.getText().toString());
        // Row 1 enters "a"; then row 0 goes back up and row 2 enters "b", so row 0 is the parent
        // row, followed by the folders in name order.
        list.performItemClick(null, 1, 1);
        assertEquals(new File(from, "a").getAbsolutePath(), path.getText().toString());
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        // Select passes the shown path to the callback and stores it under last_path.
        picker.findViewById(R.id.select).performClick();
        assertEquals(Arrays.asList(new File(from, "b").getAbsolutePath()), chosen);
        assertEquals(chosen.get(0), prefs().getString("last_path", null));
    }
}
