/*
 * Opens the player screen the way the library does, with music copied into a temporary folder and
 * the service bound, then drives its menus, buttons, taps, flings and incoming intents and checks
 * what each one starts, stores or changes. Helpers hand bare menu items to the options or context
 * handler, read the next started intent, pick entries from on-screen menu dialogs and wait on work
 * done on the app's own threads. Playlists, media rows and lyrics tags are written through the
 * content resolver and jaudiotagger so the results can be read back, and a local HTTP server
 * answers the lyrics request. After each test the lyrics unlocker purchase is removed again.
 */
package com.selneria.jetaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.selneria.jetaudio.dialog.CreatePlaylist;
import com.selneria.jetaudio.utils.TimerAlarm.JTimerTaskDialog;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import unnamed.AccentColors;
import unnamed.AppUtils;
import unnamed.PlayerColorStyle;
import unnamed.BillingHelper;
import unnamed.DeviceUtils;
import unnamed.PlaybackService;

/** The player's menus, lyrics, art, sleep timer, queue and sharing. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h1000dp")
public class PlayerMenusTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private PlaybackService service;
    private long[] ids;
    private File music;
    /**
     * The activity built from the intent that playAll started, so it opens as it would from the
     * library.
     */
    private MediaPlaybackActivity player;

    @Before
    public void openThePlayerFromTheLibrary() throws Exception {
        music = TestHost.copyMusic(tmp.newFolder("music"));
        TestHost.start(app, music);
        service = TestHost.bind();
        ids = TestHost.trackIds(app);
        // Setup builds the player from the next started activity, so this call must start one.
        AppUtils.playAll(app, ids, 0, true);
        player = Robolectric.buildActivity(MediaPlaybackActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops the next started intent; each call consumes one, and null means none is left.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Hands a menu item that has only an id to the options handler, then runs the due looper tasks
     * so that dialogs and broadcasts settle.
     */
    private void option(int id) {
        player.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    /**
     * Same as option, through the context menu handler.
     */
    private void context(int id) {
        player.onContextItemSelected(new RoboMenuItem(id));
        idle();
    }

    /**
     * The most recent dialog; the cast fails if it is not an AlertDialog.
     */
    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theListButtonOpensTheNowPlayingQueue() {
        // The queue opens in the track browser in edit mode for the nowplaying playlist.
        player.findViewById(R.id.list_button).performClick();
        Intent i = started();
        assertEquals(TrackBrowserActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(Intent.ACTION_EDIT, i.getAction());
        assertEquals("nowplaying", i.getStringExtra("playlist"));
    }

    /**
     * Inserts an empty playlist and returns the id taken from the last segment of the new row's
     * uri.
     */
    private long newPlaylist(String name) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Playlists.NAME, name);
        Uri uri = app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Counts the member rows and closes the cursor before returning.
     */
    private int members(long playlist) {
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist),
                null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void addToPlaylistAndNewPlaylist() throws Exception {
        long list = newPlaylist("Road");
        // The playlist id travels in the item's intent extra, and adding the playing track gives
        // that playlist one member.
        RoboMenuItem item = new RoboMenuItem(3);
        item.setIntent(new Intent().putExtra("playlist", list));
        player.onOptionsItemSelected(item);
        assertEquals(1, members(list));

        // The result carries the new playlist's uri, and RESULT_OK must add the playing track to
        // it.
        option(4);
        Intent create = started();
        assertEquals(CreatePlaylist.class.getName(), create.getComponent().getClassName());
        long made = newPlaylist("New");
        shadowOf(player).receiveResult(create, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/audio/playlists/" + made)));
        assertEquals(1, members(made));
    }

    /** Picks the item with each id in turn from the menu on screen (a submenu opens its own). */
    private void pick(int... path) {
        // Each id is found by scanning the latest dialog's list; an id missing from the list runs
        // off its end and throws instead of failing an assert. An item that opens a submenu makes
        // that dialog the latest, so the next id is looked up there.
        for (int id : path) {
            ListView list = dialog().getListView();
            int i = 0;
            while (((MenuItem) list.getItemAtPosition(i)).getItemId() != id) {
                i++;
            }
            shadowOf(list).performItemClick(i);
            idle();
        }
    }

    @Test
    public void theOnScreenMenusDoWhatTheOptionsMenuDoesAndSetTheColourStyle() {
        long list = newPlaylist("Road");
        // The tag button's menu offers item 3 like the options menu, so picking it adds the track
        // to the playlist just made.
        player.findViewById(R.id.edit_tag).performClick();
        pick(3);
        assertEquals(1, members(list));
        player.findViewById(R.id.menu).performClick();
        // Item 15 opens a submenu in which 84 is picked; the choice must be stored as style 4 and
        // applied to the colour style at once.
        pick(15, 84);
        assertEquals("4", Activity_Base.sharedPrefs.getString("playbackwindow_background_preferences", null));
        assertEquals(4, PlayerColorStyle.styleIndex);
    }

    @Test
    public void editTagsOpensTheTagEditorForThePlayingTrack() throws Exception {
        // The tag editor gets the playing track's id first in songIds.
        context(52);
        Intent i = started();
        assertEquals("com.selneria.jetaudio.tageditor.JTagEditor", i.getComponent().getClassName());
        assertEquals(service.getAudioId(), i.getLongArrayExtra("songIds")[0]);
    }

    @Test
    public void deleteRemovesThePlayingTrackAfterAsking() throws Exception {
        // The path is read before deleting, because afterwards the service reports the next track.
        String path = service.getPath();
        option(10);
        // Deleting asks first; the positive button confirms, and idle lets the removal and the
        // queue update finish.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(path).exists());
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertEquals(ids.length - 1, c.getCount());
        c.close();
        assertEquals(ids[1], service.getAudioId()); // the queue moves on
        // The position label now reads 1 of one track fewer.
        assertEquals("1/" + (ids.length - 1), ((TextView) player.findViewById(R.id.album_text)).getText().toString());

        // a song of the external media files has no Delete
        File marked = new File(tmp.newFolder("jExMediaAudioFiles"), "song.mp3");
        // Copies the current file into a folder of that name, registers the copy as a new media
        // row and opens it as the only queued track.
        java.nio.file.Files.copy(new File(service.getPath()).toPath(), marked.toPath());
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.DATA, marked.getPath());
        service.open(new long[]{ContentUris.parseId(app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v))}, 0);
        idle();
        // A fresh menu is built and prepared so its enabled states match the newly opened track.
        RoboMenu menu = new RoboMenu(player);
        player.onCreateOptionsMenu(menu);
        player.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(10).isEnabled());
    }

    @Test
    public void fileDetailsShowThePath() throws Exception {
        // The details dialog's message must begin with the full file path.
        option(2);
        String text = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.startsWith(service.getPath()));
    }

    /**
     * Unwraps a chooser to its inner send intent, asserting both actions, and returns the text it
     * carries.
     */
    private String sentText(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsTheTrackText() throws Exception {
        // The shared text must equal the text the service builds.
        context(53);
        assertEquals(service.getShareText(), sentText(started()));
    }

    /**
     * Both sharing preferences are on, yet only one chooser may start, so the next started intent
     * after it is null.
     */
    @Test
    public void flingUpSharesOnTwitterAndFacebookNeverSignsIn() throws Exception {
        Activity_Base.sharedPrefs.edit().putBoolean("twitter_use", true).putBoolean("facebook_use", true).commit();
        // A down at y 900 and an up at y 100 (actions 0 and 1) with a negative y velocity make an
        // upward fling.
        MotionEvent down = MotionEvent.obtain(0, 0, 0, 100, 900, 0);
        MotionEvent up = MotionEvent.obtain(0, 50, 1, 100, 100, 0);
        assertTrue(player.onFling(down, up, 0, -5000));
        assertEquals(service.getShareText(), sentText(started()));
        assertEquals(null, started());
    }

    @Test
    public void searchHandsTheTrackToAWebSearch() throws Exception {
        // The web search travels wrapped in the started intent's extra, and its query must contain
        // the track name.
        context(27);
        Intent search = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertTrue(search.getStringExtra(SearchManager.QUERY).contains(service.getTrackName()));
    }

    @Test
    public void voiceSearchPlaysTheTrackAsked() throws Exception {
        Intent voice = new Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH")
                .putExtra(SearchManager.QUERY, "Lantern");
        player.onNewIntent(voice);
        idle();
        assertEquals("Lantern", service.getTrackName());
    }

    @Test
    public void aVoiceSearchFromOutsideReachesThePlayerAndPlaysTheMatch() throws Exception {
        Intent voice = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "Lantern");
        // Resolves which activity the system would pick for the intent, pauses, then builds that
        // activity with it; it must play the match and resume playback.
        ActivityInfo to = app.getPackageManager().resolveActivity(voice, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        service.pause();
        Robolectric.buildActivity(Class.forName(to.name).asSubclass(Activity.class), voice.setClassName(app, to.name)).setup();
        idle();
        assertEquals("Lantern", service.getTrackName());
        assertTrue(service.isPlaying());
    }

    @Test
    public void theSleepTimerPausesPlaybackWhenItsTimeIsUp() throws Exception {
        // The timer button starts the timer dialog activity, and the second list item schedules an
        // alarm about 15 minutes ahead.
        player.findViewById(R.id.timer_btn).performClick();
        Intent timer = started();
        android.app.Activity dialogScreen = Robolectric.buildActivity(
                JTimerTaskDialog.class, timer).setup().get();
        shadowOf(dialog().getListView()).performItemClick(1);
        idle();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        // Some real time passes between scheduling and this read, so the time left may fall just
        // under 15 minutes but must stay above 14.
        long left = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue(left > 14 * 60000L && left <= 15 * 60000L);
        assertTrue(dialogScreen.isFinishing());
        assertTrue(service.isPlaying());
        // Sending the alarm's pending intent directly fires it without waiting, and must pause
        // playback.
        alarm.operation.send();
        idle();
        assertFalse(service.isPlaying());
    }

    @After
    public void unpaid() {
        BillingHelper.setOwned(DeviceUtils.LYRICS_UNLOCKER_SKU, false);
        DeviceUtils.init(app);
    }

    /** A tap on the art at a fraction of its height. */
    private void tapArt(float y) {
        // Taps the horizontal centre at fraction y of the art's height; with art 300 px high, 0.1
        // taps at y 30. Action 1 is an up event.
        View art = player.findViewById(R.id.album);
        player.onSingleTapConfirmed(MotionEvent.obtain(0, 0, 1, art.getWidth() / 2, art.getHeight() * y, 0));
        idle();
    }

    /** A tap in the middle of the art shows or hides the lyrics (bought with the lyrics unlocker). */
    private TextView tapForLyrics() {
        // Grants the purchase and reinitialises before the tap, so the lyrics view opens.
        BillingHelper.setOwned(DeviceUtils.LYRICS_UNLOCKER_SKU, true);
        DeviceUtils.init(app);
        tapArt(0.5f);
        return (TextView) player.findViewById(R.id.lyricstxt);
    }

    @Test
    public void tapsOnTheArtToggleTheControlRowsAndTheButtonsFlipThePage() {
        // A tap near the top hides the second control row and stores that, and a tap near the
        // bottom does the same for the fourth row.
        tapArt(0.1f);
        assertEquals(View.GONE, player.findViewById(R.id.controls2_layout).getVisibility());
        assertFalse(Activity_Base.sharedPrefs.getBoolean("Control2LayoutOnOff", true));
        tapArt(0.9f);
        assertEquals(View.GONE, player.findViewById(R.id.controls4).getVisibility());
        assertFalse(Activity_Base.sharedPrefs.getBoolean("PodCastControlOnOff2", true));
        android.widget.ViewFlipper pages = (android.widget.ViewFlipper) player.findViewById(R.id.view_flipper);
        // The show and back buttons switch the flipper between children 1 and 0.
        player.findViewById(R.id.lyrics_show).performClick();
        assertEquals(1, pages.getDisplayedChild());
        player.findViewById(R.id.lyrics_back).performClick();
        assertEquals(0, pages.getDisplayedChild());
    }

    private static void setLyrics(File file, String words) throws Exception {
        // Writes the lyrics into the file's tag, creating a default tag if there is none, and
        // commits it to the file.
        AudioFile f = AudioFileIO.read(file);
        f.getTagOrCreateAndSetDefault().setField(FieldKey.LYRICS, words);
        f.commit();
    }

    @Test
    public void lyricsComeFromTheFilesOwnTagAndTheirSizeSetting() throws Exception {
        // CRLF line ends are written, and the view must show them as single newlines.
        setLyrics(new File(service.getPath()), "First line\r\nSecond line");
        TextView lyrics = tapForLyrics();
        assertEquals(View.VISIBLE, lyrics.getVisibility());
        assertEquals("First line\nSecond line", lyrics.getText().toString());

        // The assert expects 24 sp for a stored 14, compared in px as 24 times the scaled density,
        // so the stored value is not used as the size directly.
        Activity_Base.sharedPrefs.edit().putInt("LyricFontSize", 14).commit();
        AppUtils.notifyChange(player, "LyricFontSizeChange");
        idle();
        assertEquals(24 * app.getResources().getDisplayMetrics().scaledDensity, lyrics.getTextSize(), 0.01f);
    }

    @Test
    public void shownLyricsFollowTheTrackAndComeBackOnReopening() throws Exception {
        // Only the file that the next button is expected to reach gets lyrics; the shown lyrics
        // must follow to it, and a newly opened player must show them without another tap.
        setLyrics(new File(music, "Amber Lane/Harbour Lights/02 Salt Wind.mp3"), "Salt words");
        TextView lyrics = tapForLyrics();
        player.findViewById(R.id.next).performClick();
        idle();
        assertEquals("Salt words", lyrics.getText().toString());
        MediaPlaybackActivity reopened = Robolectric.buildActivity(MediaPlaybackActivity.class).setup().get();
        idle();
        assertEquals("Salt words", ((TextView) reopened.findViewById(R.id.lyricstxt)).getText().toString());
    }

    @Test
    public void lyricsAreFetchedOnlineByTitleAndArtist() throws Exception {
        final List<String> asked = new ArrayList<String>();
        // Port 0 lets the system pick a free port, which is read back into the lyrics_server
        // preference; each request's query is recorded.
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/player/lyrics.html", ex -> {
            asked.add(ex.getRequestURI().getQuery());
            // The words sit between two HTML comments with a bold tag, and the view must show them
            // as plain text.
            byte[] page = "<p><!-- google_ad_section_start-->Found <b>words</b><!-- google_ad_section_end--></p>".getBytes("UTF-8");
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        server.start();
        try {
            Activity_Base.sharedPrefs.edit().putBoolean("lyric_search_cix_FLAG", true)
                    .putString("lyrics_server", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
            TextView lyrics = tapForLyrics();
            // The fetch runs on the app's own thread, so the test polls until the text arrives.
            waitFor(() -> lyrics.getText().toString().equals("Found words"));
            assertEquals("Found words", lyrics.getText().toString());
            // The query must begin with title and then singer, with spaces sent as +.
            assertTrue(asked.get(0), asked.get(0).startsWith("title=" + service.getTrackName().replace(' ', '+')
                    + "&singer=" + service.getArtistName().replace(' ', '+') + "&"));
        } finally {
            // Stopped in finally so the port is freed even when an assert fails.
            server.stop(0);
        }
    }

    private String dialogTitle() {
        return shadowOf(dialog()).getTitle().toString();
    }

    @Test
    public void eachSettingsItemOpensTheDialogItsLabelNamesFromBothMenus() {
        // The settings submenu holds seven items; each is opened through both handlers, and the
        // dialog title must begin with the item's label.
        RoboMenu menu = new RoboMenu(player);
        player.onCreateOptionsMenu(menu);
        Menu settings = menu.findItem(64).getSubMenu();
        assertEquals(7, settings.size());
        for (int i = 0; i < settings.size(); i++) {
            MenuItem item = settings.getItem(i);
            option(item.getItemId());
            assertTrue(item.getTitle() + " / " + dialogTitle(), dialogTitle().startsWith(item.getTitle().toString()));
            context(item.getItemId());
            assertTrue(item.getTitle() + " / " + dialogTitle(), dialogTitle().startsWith(item.getTitle().toString()));
        }
    }

    /** Picks choice which in the dialog of settings item id, then Done. */
    private void choose(int id, int which) {
        // performItemClick marks the choice in the list, and the positive button confirms it.
        option(id);
        shadowOf(dialog().getListView()).performItemClick(which);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void theLookChoicesAreSavedAndApplied() {
        // Each of items 75, 67, 68, 65 and 66 stores or applies one look setting; choice 0 for 65
        // and 66 hides the seek bar and the third control row.
        choose(75, 4);
        assertEquals("4", Activity_Base.sharedPrefs.getString("playbackwindow_background_preferences", null));
        assertEquals(4, PlayerColorStyle.styleIndex);
        choose(67, 2);
        assertEquals(2, AccentColors.colorMode);
        choose(68, 0);
        assertEquals("0", Activity_Base.sharedPrefs.getString("playbackwindow_background_picture_preferences2", null));
        choose(65, 0);
        assertEquals(View.GONE, player.findViewById(R.id.playback_seekbar).getVisibility());
        choose(66, 0);
        assertEquals(View.GONE, player.findViewById(R.id.controls3).getVisibility());
    }

    @Test
    public void artDownloadAndSearchHandTheTrackToAWebSearch() throws Exception {
        // Each of these starts a web search wrapped in the started intent's extra, querying the
        // track name or the album name.
        option(21);
        Intent search = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(search.getStringExtra(SearchManager.QUERY).contains(service.getTrackName()));
        option(22);
        search = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(search.getStringExtra(SearchManager.QUERY).contains(service.getAlbumName()));
        context(51);
        search = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(search.getStringExtra(SearchManager.QUERY).contains(service.getAlbumName()));
    }

    @Test
    public void setAsRingtone() throws Exception {
        // The default ringtone must become the playing track's media uri.
        option(14);
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, service.getAudioId()),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void anAlarmStartRestartsPlaybackFromTheTop() throws Exception {
        // Moving to the second track and pausing makes the restart visible: after a second of
        // looper time the start intent must have gone back to ids[0], be playing and have set
        // repeat mode 2.
        service.next();
        service.pause();
        player.onNewIntent(new Intent("com.selneria.jetaudio.start_playback").putExtra("autoplaybackstart", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(service.isPlaying());
        assertEquals(ids[0], service.getAudioId());
        assertEquals(2, service.getRepeatMode());
    }

    @Test
    public void exitClosesThePlayerAndStopsTheService() {
        // The exit item finishes the activity and stops the service.
        option(29);
        assertTrue(player.isFinishing());
        assertEquals(MediaPlaybackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theRemoveAdsItemOpensTheStore() {
        assertNull(started()); // the player's start puts no store over it
        RoboMenu menu = new RoboMenu(player);
        player.onCreateOptionsMenu(menu);
        // Item 54 is taken from the built menu instead of made bare, and it starts the purchase
        // screen.
        player.onOptionsItemSelected(menu.findItem(54));
        assertEquals(PurchaseActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void backWorksBeforeTheServiceIsBound() {
        // Created and shown without start or resume; a back key down then up (actions 0 and 1)
        // must still finish it.
        MediaPlaybackActivity early = Robolectric.buildActivity(MediaPlaybackActivity.class).create().visible().get();
        early.dispatchKeyEvent(new KeyEvent(0, KeyEvent.KEYCODE_BACK));
        early.dispatchKeyEvent(new KeyEvent(1, KeyEvent.KEYCODE_BACK));
        assertTrue(early.isFinishing());
    }

    @Test
    public void theLayoutPopupTicksItsChoicesAndOpensTheSoundEffects() {
        // The popup's second row turns on hiding the bottom bar, after which its label gains four
        // spaces and a check mark; the fourth row starts the sound effects screen.
        player.findViewById(R.id.options_playback).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ViewGroup rows = (ViewGroup) popup.getContentView();
        rows.getChildAt(1).performClick();
        assertTrue(Activity_Base.sharedPrefs.getBoolean(AppUtils.getHideBottomBarKey(app), false));
        TextView label = (TextView) rows.getChildAt(1).findViewById(R.id.menu_item_text);
        assertEquals(app.getString(R.string.hide_bottom_bar) + "    \u2713", label.getText().toString());
        rows.getChildAt(3).performClick();
        assertEquals("com.selneria.jetaudio.SFX.JpSFXUserSettingWnd", started().getComponent().getClassName());
    }

    /** Runs the main looper until done holds (work of the app's own threads), for at most 5 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of a 50 ms sleep followed by idle; when time runs out it returns
        // quietly, so the caller's assert reports the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    @Test
    public void theArtSlidesOnATrackChange() throws Exception {
        ImageView art = (ImageView) player.findViewById(R.id.album);
        // Waits for the first cover, then clicks next and runs looper tasks one at a time,
        // sleeping while idle, until the art has an animation or 250 rounds pass.
        waitFor(() -> art.getDrawable() instanceof BitmapDrawable);
        Bitmap first = ((BitmapDrawable) art.getDrawable()).getBitmap();
        player.findViewById(R.id.next).performClick();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 250 && art.getAnimation() == null; i++) {
            if (main.isIdle()) {
                Thread.sleep(20);
            } else {
                main.runOneTask();
            }
        }
        assertNotNull(art.getAnimation());
        // The front view holds a new bitmap while the back view shows the previous bitmap instance
        // during the slide.
        assertTrue(first != ((BitmapDrawable) art.getDrawable()).getBitmap());
        ImageView back = (ImageView) player.findViewById(R.id.album_art_back);
        assertEquals(View.VISIBLE, back.getVisibility());
        assertTrue(first == ((BitmapDrawable) back.getDrawable()).getBitmap());
    }

    @Test
    public void aTrackWithoutArtShowsNoCover() throws Exception {
        ImageView art = (ImageView) player.findViewById(R.id.album);
        waitFor(() -> art.getDrawable() instanceof BitmapDrawable);
        // Clears album art on every media row, so the next track has none and the view must hold a
        // drawable with a null bitmap.
        ContentValues none = new ContentValues();
        none.putNull(MediaStore.Audio.Albums.ALBUM_ART);
        app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, none, null, null);
        player.findViewById(R.id.next).performClick();
        waitFor(() -> ((BitmapDrawable) art.getDrawable()).getBitmap() == null);
        assertEquals(null, ((BitmapDrawable) art.getDrawable()).getBitmap());
    }

    @Test
    public void recentlyPlayedListsTheTracksNewestFirstAndOpensThem() throws Exception {
        // After one next the history holds two entries, newest first; the older entry's intent
        // carries ids[0] as its last path segment, and opening the player with it while paused
        // must play that track.
        player.findViewById(R.id.next).performClick();
        RoboMenu menu = new RoboMenu(player);
        player.onCreateOptionsMenu(menu);
        Menu history = menu.findItem(13).getSubMenu();
        assertEquals(2, history.size());
        assertEquals(service.getTrackName(), history.getItem(0).getTitle().toString());
        Intent open = history.getItem(1).getIntent();
        assertEquals(ids[0], Long.parseLong(open.getData().getLastPathSegment()));
        service.pause();
        Robolectric.buildActivity(MediaPlaybackActivity.class, open).setup();
        idle();
        assertEquals(ids[0], service.getAudioId());
        assertTrue(service.isPlaying());
    }
}
