/*
 * Drives the artist and album browser screens under Robolectric against a library built from
 * copied music files. Before each test, host() copies the music, starts the host and marks the
 * first run done. Each test then builds a screen with start(), which pumps the main looper through
 * settle() until the list has loaded. The helpers read rows the way the grid adapter binds them,
 * act on the latest AlertDialog, and query the content resolver for track and playlist ids.
 * Assertions compare the screen, the service's queue, the media store and the shared preferences.
 */
package com.selneria.jetaudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.selneria.jetaudio.dialog.CreatePlaylist;
import com.selneria.jetaudio.dialog.PlaylistPicker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.AppUtils;
import unnamed.PlaybackService;

/** The artist and album screens on the media store stand-in's library, with the service bound. */
@RunWith(RobolectricTestRunner.class)
public class LibraryBrowsersTest {
    /**
     * JUnit creates a fresh folder for each test and removes it afterwards, so files deleted in
     * one test are copied anew for the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Refreshed by each start() from AppUtils.playbackService, so a test reads it only after its
     * first start call.
     */
    private PlaybackService service;

    /** The host's part: the library (a copy: deleting removes files), the player, the service. */
    @Before
    public void host() throws Exception {
        // The music is copied into the per-test root before the host starts, so the library is
        // built from that copy.
        TestHost.start(app, TestHost.copyMusic(tmp.getRoot()));
        // commit() writes synchronously, so the screen built next skips the first-run intro; the
        // first-run test removes this key to bring the intro back.
        prefs().edit().putBoolean("is_first_run", false).commit();
    }

    private SharedPreferences prefs() {
        // The same preferences file the screens use, named by AppUtils, so the test sees and sets
        // exactly what they read.
        return app.getSharedPreferences(AppUtils.getSharedPreferencesName(app), Context.MODE_PRIVATE);
    }

    /** Starts a screen as the app does and waits for its list (the query runs on a worker). */
    private <T extends Activity> T start(Class<T> screen, Intent intent) throws Exception {
        // setup() drives the activity through create, start and resume, so it has bound the
        // service and started its query before settling.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle(activity);
        // Read only after settling, once the screen has bound the service; each later start
        // replaces the value.
        service = AppUtils.playbackService;
        return activity;
    }

    private static void settle(Activity activity) throws Exception {
        // Polls up to 300 rounds of about 10 ms (roughly 3 s) and returns silently on timeout,
        // leaving the following assertions to fail. The i > 20 guard forces at least 21 rounds, so
        // a loading view that is GONE on the first idle does not end the wait early.
        for (int i = 0; i < 300; i++) {
            // Runs the work the worker posted back to the main thread, such as delivering the
            // finished query to the list.
            shadowOf(Looper.getMainLooper()).idle();
            if (activity.findViewById(R.id.list_loading).getVisibility() == View.GONE && i > 20) {
                return;
            }
            // A real sleep, because the worker thread keeps running while the paused looper only
            // advances when it is idled.
            Thread.sleep(10);
        }
    }

    private static GridView grid(Activity a) {
        // The two screens keep their grids under different ids; any activity that is not the
        // artist screen is looked up by the album id.
        return (GridView) a.findViewById(a instanceof ArtistBrowserActivity ? R.id.grid : R.id.albumgrid);
    }

    /** The texts the rows show in view id (each row bound as the list binds it). */
    private static List<String> rows(Activity a, int id) {
        GridView grid = grid(a);
        List<String> texts = new ArrayList<String>();
        // getView with a null convert view inflates and binds a fresh row for each position, so
        // the texts match the bound data whether or not the row is on screen. Two artists give a
        // list of two strings.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            texts.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static View row(Activity a, int pos) {
        // A fresh, detached row: clicks on it reach the listeners the adapter set, but it is not
        // the view shown on screen.
        return grid(a).getAdapter().getView(pos, null, grid(a));
    }

    private static AlertDialog dialog() {
        // Always the most recently shown dialog, so after a click opens a follow-up dialog, the
        // next choose or press acts on that one.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void choose(AlertDialog d, int item) {
        // A null view is allowed here; the item listener receives the position as both position
        // and id.
        d.getListView().performItemClick(null, item, item);
        // Idling lets the listener's follow-up run, such as opening the next dialog or writing a
        // preference, before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the latest dialog (its listener runs from the looper). */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent albumTab() {
        // With this extra the album screen shows its own tab bar; when the artist screen opens it
        // without the extra, the bar is GONE.
        return new Intent().putExtra("withtabs", true);
    }

    private long[] ids(Uri uri, String column, String where) {
        // Queries only the one requested column and hands the cursor to AppUtils.readIds; a null
        // where selects every row.
        return AppUtils.readIds(app.getContentResolver().query(uri, new String[] {column}, where, null, null));
    }

    private long[] tracksOf(String artist) {
        // The artist name is placed inside single quotes in the selection, so it must not contain
        // a quote itself; the names in these tests do not.
        return ids(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", "artist='" + artist + "'");
    }

    private static long[] sorted(long[] ids) {
        // Sorts a clone, so the caller's array, such as a queue whose order is checked elsewhere,
        // is left unchanged.
        long[] copy = ids.clone();
        Arrays.sort(copy);
        return copy;
    }

    private static ContextMenuBuilder contextMenu(Activity a, int pos) {
        // Builds the menu the way a long press would: the menu info carries the bound row, its
        // position and the adapter's id, and the screen reads that info to decide which item to
        // act on.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        a.onCreateContextMenu(menu, grid(a), new AdapterView.AdapterContextMenuInfo(row(a, pos), pos,
                grid(a).getAdapter().getItemId(pos)));
        return menu;
    }

    @Test
    public void artistsListedAndOpenToTheirAlbums() throws Exception {
        ArtistBrowserActivity artists = start(ArtistBrowserActivity.class, new Intent());
        assertEquals(Arrays.asList("Amber Lane", "The Copper Owls"), rows(artists, R.id.missionality_blog_entry_title));
        assertEquals("2 albums, 2 songs", rows(artists, R.id.num_albums_and_songs).get(1));
        assertEquals(0, prefs().getInt("active_tab", -1));

        // Row 1 is The Copper Owls; the intent started for it is passed to start(), so the album
        // screen receives the same extras.
        grid(artists).performItemClick(null, 1, grid(artists).getAdapter().getItemId(1));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(AlbumBrowserActivity.class.getName(), open.getComponent().getClassName());
        AlbumBrowserActivity albums = start(AlbumBrowserActivity.class, open);
        assertEquals(Arrays.asList("Field Notes", "Night Signals"), rows(albums, R.id.item_title));
        assertEquals("The Copper Owls", ((TextView) albums.findViewById(R.id.header_title)).getText());
        // opened from the artist tab: no tabs of its own, and the album tab is not remembered
        assertEquals(View.GONE, albums.findViewById(R.id.tab_bar).getVisibility());
        assertEquals(0, prefs().getInt("active_tab", -1));

        // Switching to the album tab starts the album screen and finishes this one, so only one
        // tab's screen stays open.
        artists.findViewById(R.id.albumtab).performClick();
        assertEquals(AlbumBrowserActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(artists.isFinishing());
    }

    @Test
    public void settingsChangeTheLayout() throws Exception {
        AlbumBrowserActivity albums = start(AlbumBrowserActivity.class, albumTab());
        assertEquals(1, grid(albums).getNumColumns());
        albums.onOptionsItemSelected(new RoboMenuItem(8));
        choose(dialog(), 3); // grid
        assertEquals("3", prefs().getString("layout_style_preferences_album", null));
        // Choice 3 stores the grid style and rebinds at once: more than one column, and rows
        // inflated with a content view.
        assertTrue(grid(albums).getNumColumns() > 1);
        assertTrue(row(albums, 0).findViewById(R.id.content) != null);
    }

    @Test
    public void sortsByTheChosenKeyAndDirection() throws Exception {
        AlbumBrowserActivity albums = start(AlbumBrowserActivity.class, albumTab());
        // The default order is by album title; the tab extra shows the tab bar.
        assertEquals(Arrays.asList("Field Notes", "Harbour Lights", "Night Signals"), rows(albums, R.id.item_title));
        assertEquals(View.VISIBLE, albums.findViewById(R.id.tab_bar).getVisibility());
        albums.onOptionsItemSelected(new RoboMenuItem(33));
        choose(dialog(), 1); // artist / album
        press(DialogInterface.BUTTON_NEGATIVE);
        // A new sort reruns the query on the worker, so the screen is settled again before its
        // rows are read.
        settle(albums);
        // With key 1 and the negative button, The Copper Owls' two albums, Field Notes and Night
        // Signals, come ahead of Amber Lane's Harbour Lights.
        assertEquals(Arrays.asList("Field Notes", "Night Signals", "Harbour Lights"), rows(albums, R.id.item_title));
        assertEquals(1, prefs().getInt("album_sort_mode", -1));

        ArtistBrowserActivity artists = start(ArtistBrowserActivity.class, new Intent());
        // No key is chosen here, so only the negative button applies to the artist screen's
        // current key, and the two artists come out in reverse order.
        artists.onOptionsItemSelected(new RoboMenuItem(33));
        press(DialogInterface.BUTTON_NEGATIVE);
        settle(artists);
        assertEquals(Arrays.asList("The Copper Owls", "Amber Lane"), rows(artists, R.id.missionality_blog_entry_title));
    }

    @Test
    public void selectModePlaysAddsToAPlaylistAndDeletes() throws Exception {
        ArtistBrowserActivity artists = start(ArtistBrowserActivity.class, new Intent());
        View bar = artists.findViewById(R.id.action_bar);
        artists.onOptionsItemSelected(new RoboMenuItem(32));
        assertEquals(View.VISIBLE, bar.getVisibility());
        View play = bar.findViewById(R.id.addto_actionbar);
        // In select mode the play button stays disabled until at least one row is checked.
        assertFalse(play.isEnabled());
        row(artists, 0).findViewById(R.id.edit_mode_checkbox).performClick();
        assertTrue(play.isEnabled());
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Playing the checked artist queues all of its tracks; both arrays are sorted because the
        // order is not what is checked.
        assertArrayEquals(sorted(tracksOf("Amber Lane")), sorted(service.getQueue()));

        bar.findViewById(R.id.options_actionbar).performClick();
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals("com.selneria.jetaudio.dialog.PlaylistPicker", picker.getComponent().getClassName());
        // Inserted directly into the media store, so the picker has a playlist to list.
        Uri playlist = app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                playlistNamed("Evening"));
        PlaylistPicker pick = Robolectric.buildActivity(PlaylistPicker.class, picker).setup().get();
        ((ListView) ((ViewGroup) pick.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 1, 1);
        // The picker's result is delivered to the artist screen by hand, because the two
        // activities are built separately.
        shadowOf(artists).receiveResult(picker, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        // Evening now holds Amber Lane's two tracks.
        assertEquals(2, ids(MediaStore.Audio.Playlists.Members.getContentUri("external",
                Long.parseLong(playlist.getLastPathSegment())), "audio_id", null).length);

        // The file path is read before the delete, because the media store row disappears with it.
        String path = trackPath(tracksOf("Amber Lane")[0]);
        bar.findViewById(R.id.delete_actionbar).performClick();
        choose(dialog(), 0); // delete (1 edits the tags)
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, tracksOf("Amber Lane").length);
        // The delete removes both the media store rows and the file on disk, and the reloaded list
        // shows only the remaining artist.
        assertFalse(new File(path).exists());
        assertEquals(Arrays.asList("The Copper Owls"), rows(artists, R.id.missionality_blog_entry_title));
    }

    private static android.content.ContentValues playlistNamed(String name) {
        android.content.ContentValues v = new android.content.ContentValues();
        v.put(MediaStore.Audio.Playlists.NAME, name);
        return v;
    }

    private String trackPath(long id) {
        // The id must exist: with no matching row, moveToFirst returns false and getString throws.
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_data"}, "_id=" + id, null, null);
        c.moveToFirst();
        String path = c.getString(0);
        c.close();
        return path;
    }

    @Test
    public void playAllAndShuffleAll() throws Exception {
        AlbumBrowserActivity albums = start(AlbumBrowserActivity.class, albumTab());
        albums.onOptionsItemSelected(new RoboMenuItem(61));
        long[] all = service.getQueue();
        // Albums are queued in title order: Field Notes (Owls), Harbour Lights (two Amber Lane
        // tracks), Night Signals (Owls), so the Owls' tracks come first and last.
        assertEquals(4, all.length);
        assertArrayEquals(sorted(tracksOf("The Copper Owls")), sorted(new long[] {all[0], all[3]})); // album order
        albums.onOptionsItemSelected(new RoboMenuItem(60));
        // The other item queues the same four tracks in some order, so only the sorted contents
        // are compared.
        assertArrayEquals(sorted(all), sorted(service.getQueue()));
    }

    @Test
    public void contextMenuActsOnThePressedRow() throws Exception {
        ArtistBrowserActivity artists = start(ArtistBrowserActivity.class, new Intent());
        long[] owls = tracksOf("The Copper Owls");
        ContextMenuBuilder menu = contextMenu(artists, 1);
        assertEquals("The Copper Owls", menu.getHeaderTitle());
        artists.onContextItemSelected(menu.findItem(5));
        // Item 5 on the Owls row replaces the queue with their two tracks.
        assertArrayEquals(sorted(owls), sorted(service.getQueue()));
        artists.onContextItemSelected(contextMenu(artists, 0).findItem(58)); // play next
        // Play next inserts Amber Lane's tracks right after the current track, so index 1 holds
        // Amber Lane's first track.
        assertEquals(tracksOf("Amber Lane")[0], service.getQueue()[1]);
        artists.onContextItemSelected(contextMenu(artists, 1).findItem(28)); // add to queue
        // 2 Owls tracks plus 2 Amber Lane tracks inserted by play next, then the Owls' 2 again: 6.
        assertEquals(6, service.getQueue().length);
        artists.onContextItemSelected(contextMenu(artists, 1).findItem(34));
        // The started intent wraps the media search in its EXTRA_INTENT extra.
        Intent search = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.INTENT_ACTION_MEDIA_SEARCH, search.getAction());
        assertEquals("The Copper Owls", search.getStringExtra(MediaStore.EXTRA_MEDIA_ARTIST));

        AlbumBrowserActivity albums = start(AlbumBrowserActivity.class, albumTab());
        albums.onContextItemSelected(contextMenu(albums, 1).findItem(4)); // new playlist
        Intent create = shadowOf(app).getNextStartedActivity();
        assertEquals("com.selneria.jetaudio.dialog.CreatePlaylist", create.getComponent().getClassName());
        CreatePlaylist named = Robolectric.buildActivity(CreatePlaylist.class, create).setup().get();
        ((EditText) named.findViewById(R.id.playlist_name)).setText("Harbour");
        named.findViewById(R.id.create).performClick();
        // The created playlist's uri is the data of CreatePlaylist's result; it is delivered to
        // the album screen on the next line.
        Uri playlist = shadowOf(named).getResultIntent().getData();
        shadowOf(albums).receiveResult(create, Activity.RESULT_OK, shadowOf(named).getResultIntent());
        menu = contextMenu(albums, 1);
        // Once the playlist exists, the context menu offers it under item 3.
        assertEquals("Harbour", menu.findItem(3).getTitle()); // the playlists are offered
        albums.onContextItemSelected(contextMenu(albums, 0).findItem(3)); // Field Notes to it
        // Creating the playlist from row 1 added Harbour Lights' two songs, and Field Notes adds
        // one more: 3 members.
        assertEquals(3, ids(MediaStore.Audio.Playlists.Members.getContentUri("external",
                Long.parseLong(playlist.getLastPathSegment())), "audio_id", null).length);
        albums.onContextItemSelected(contextMenu(albums, 1).findItem(10));
        // The delete first asks for confirmation, naming the album and its artist; nothing is
        // removed while the dialog stays unanswered.
        assertEquals("Delete the songs of Harbour Lights by Amber Lane?",
                shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void thePlayingArtistIsHighlighted() throws Exception {
        ArtistBrowserActivity artists = start(ArtistBrowserActivity.class, new Intent());
        service.open(tracksOf("The Copper Owls"), 0);
        shadowOf(Looper.getMainLooper()).idle(); // metachanged reaches the screen
        // Only the row of the playing artist, The Copper Owls at position 1, uses the now-playing
        // color.
        int playing = app.getColor(R.color.now_playing_text);
        assertEquals(playing, ((TextView) row(artists, 1).findViewById(R.id.track_number)).getCurrentTextColor());
        assertFalse(playing == ((TextView) row(artists, 0).findViewById(R.id.track_number)).getCurrentTextColor());
    }

    @Test
    public void firstRunScansTheLibraryIntoTheOpenListThenAsksTheCharacterSet() throws Exception {
        // Copies the music into the public Music folder, which the first-run scan reads, in
        // addition to the library that host() built.
        TestHost.copyMusic(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
        // Without the flag, the next screen opens with the intro dialog.
        prefs().edit().remove("is_first_run").commit();
        ArtistBrowserActivity artists = start(ArtistBrowserActivity.class, new Intent());
        assertEquals(app.getString(R.string.intro_message), shadowOf(dialog()).getMessage());
        press(DialogInterface.BUTTON_POSITIVE); // create the catalogue: the Music folder is scanned
        choose(dialog(), 2); // Korean
        press(DialogInterface.BUTTON_POSITIVE);
        // Choice 2 stores the EUC-KR character set, and the first run is then recorded as done
        // without closing the screen.
        assertEquals("EUC-KR", prefs().getString("CharacterSet_Flag", null));
        assertFalse(prefs().getBoolean("is_first_run", true));
        assertFalse(artists.isFinishing());
        // The scan adds files on another thread, so this waits up to about 3 s for 8 tracks: the 4
        // from host() plus the 4 scanned copies.
        for (int i = 0; i < 300 && TestHost.trackIds(app).length < 8; i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The Owls' two songs now appear twice each, hence 4 songs.
        assertEquals("2 albums, 4 songs", rows(artists, R.id.num_albums_and_songs).get(1));

        // Back on the intro also goes on to the character set
        prefs().edit().remove("is_first_run").commit();
        start(ArtistBrowserActivity.class, new Intent());
        dialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Backing out of the intro leads to the character set dialog, just as the positive button
        // does.
        assertEquals(app.getString(R.string.character_set), shadowOf(dialog()).getTitle());
    }

    @Test
    public void typingFiltersTheList() throws Exception {
        ArtistBrowserActivity artists = start(ArtistBrowserActivity.class, new Intent());
        ((EditText) artists.findViewById(R.id.search_text)).setText("amber lane");
        // The filter is applied asynchronously; this waits up to 100 rounds until one row is left.
        // The lower-case text still matches Amber Lane.
        for (int i = 0; i < 100 && grid(artists).getAdapter().getCount() != 1; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("Amber Lane"), rows(artists, R.id.missionality_blog_entry_title));
        artists.onBackPressed(); // back clears the filter first
        assertFalse(artists.isFinishing());
    }
}
