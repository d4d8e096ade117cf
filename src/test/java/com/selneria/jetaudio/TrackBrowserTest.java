/*
 * Tests the track list screen against the library that TestHost loads before each test: an album
 * opened from the album grid, the all-songs tab, and the now-playing queue reordered and trimmed
 * by touch. Helpers read rows by building each one through the adapter's getView, tap rows through
 * performItemClick, and compare the list with the queue of the service that
 * AppUtils.playbackService holds once binding has run on the main looper. The touch helpers feed
 * synthetic MotionEvents to the list and advance the looper by one frame after each event, so rows
 * are laid out again before the next event arrives.
 */
package com.selneria.jetaudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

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

import unnamed.AppUtils;
import unnamed.PlaybackService;

/** The songs screen: an album's tracks, all songs, and the queue moved and cut by touch. */
@RunWith(RobolectricTestRunner.class)
public class TrackBrowserTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The host's part: the library, the player's media info, the service the app binds. */
    @Before
    public void host() throws Exception {
        // Loads the media store and the player's track durations, and registers the service,
        // before any screen starts and binds it.
        TestHost.start(app, new File("stubs/music"));
        // Commits is_first_run as false to the app's own preference file, so every screen in these
        // tests starts with that flag already set.
        app.getSharedPreferences(AppUtils.getSharedPreferencesName(app), Context.MODE_PRIVATE).edit()
                .putBoolean("is_first_run", false).commit();
    }

    private static void idle() {
        // Runs every task posted to the main looper; screen updates and service callbacks land
        // there, so tests idle after each action.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TrackBrowserActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume; the idle after it lets the
        // list fill before the caller reads it.
        TrackBrowserActivity tracks = Robolectric.buildActivity(TrackBrowserActivity.class, intent).setup().get();
        idle();
        return tracks;
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.tracklist);
    }

    private static List<String> titles(Activity a) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list(a).getCount(); i++) {
            // Each row is built fresh with a null convertView, so every row is read, including
            // rows that are not on screen.
            texts.add(((TextView) row(a, i).findViewById(R.id.track_title)).getText().toString());
        }
        return texts;
    }

    private static View row(Activity a, int i) {
        return list(a).getAdapter().getView(i, null, list(a));
    }

    private static void tap(Activity a, int i) {
        // Passes the row view and its item id, as a real click does; the idle in the next step
        // lets the service open the queue and notify the screen.
        list(a).performItemClick(row(a, i), i, list(a).getItemIdAtPosition(i));
        idle();
    }

    /**
     * Returns every track id in the media store in the given order; with "title_key" this is the
     * order the songs tab lists.
     */
    private long[] ids(String order) {
        return AppUtils.readIds(app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id"}, null, null, order));
    }

    @Test
    public void anAlbumOpensToItsTracks() throws Exception {
        AlbumBrowserActivity albums = Robolectric.buildActivity(AlbumBrowserActivity.class,
                new Intent().putExtra("withtabs", true)).setup().get();
        AdapterView<?> grid = (AdapterView<?>) albums.findViewById(R.id.albumgrid);
        // The album grid fills in the background, so this polls up to 300 times at 10 ms (3 s at
        // most) until three albums are present.
        for (int i = 0; i < 300 && grid.getCount() < 3; i++) {
            Thread.sleep(10);
            idle();
        }
        grid.performItemClick(null, 1, grid.getItemIdAtPosition(1)); // Harbour Lights
        TrackBrowserActivity tracks = start(shadowOf(app).getNextStartedActivity());
        assertEquals(Arrays.asList("Morning Tide", "Salt Wind"), titles(tracks));
        assertEquals("Harbour Lights", tracks.getTitle());
        assertEquals(View.VISIBLE, tracks.findViewById(R.id.tab_bar).getVisibility());
        assertTrue(tracks.findViewById(R.id.albumtab).isSelected());

        // Tapping the second track puts the whole album in the queue and starts playback at index
        // 1.
        tap(tracks, 1);
        PlaybackService service = AppUtils.playbackService;
        assertArrayEquals(new long[] {list(tracks).getItemIdAtPosition(0), list(tracks).getItemIdAtPosition(1)},
                service.getQueue());
        assertEquals(list(tracks).getItemIdAtPosition(1), service.getAudioId());
        assertNotNull(row(tracks, 1).getBackground()); // the playing track is marked
        assertNull(row(tracks, 0).getBackground());
    }

    @Test
    public void theSongsTabListsAllSongs() throws Exception {
        // Opening tab 2 starts the songs screen and stores 2 as active_tab, which the getIntPref
        // check below reads back.
        AppUtils.openTab(Robolectric.buildActivity(Activity.class).setup().get(), 2);
        TrackBrowserActivity songs = start(shadowOf(app).getNextStartedActivity());
        assertEquals(Arrays.asList("Lantern", "Morning Tide", "Open Road", "Salt Wind"), titles(songs));
        assertTrue(songs.findViewById(R.id.tracktab).isSelected());
        assertEquals(2, AppUtils.getIntPref(app, "active_tab", -1));
        // Rows in the all-songs list hide their drag handle.
        assertEquals(View.GONE, row(songs, 0).findViewById(R.id.drag_handle).getVisibility());

        tap(songs, 2);
        // The queue holds all songs in title order, and the third one, the tapped row, is the one
        // playing.
        assertArrayEquals(ids("title_key"), AppUtils.playbackService.getQueue());
        assertEquals(ids("title_key")[2], AppUtils.playbackService.getAudioId());
    }

    /** Drags row from by its handle (the left edge) to the middle of row to, then lets go at x. */
    private static void drag(ListView list, int from, int to, float x) {
        // Times for the events run from now: the down event at t, four moves 10 ms apart, and the
        // up event at t + 60.
        long t = SystemClock.uptimeMillis();
        // getChildAt takes child indexes, which equal list positions only while the list is
        // scrolled to its top, as it is in these short lists.
        View a = list.getChildAt(from);
        View b = list.getChildAt(to);
        float y = a.getTop() + a.getHeight() / 2f;
        float toY = b.getTop() + b.getHeight() / 2f;
        // The press is at x = 5, on the handle at the left edge, at the vertical centre of the row
        // being dragged.
        touch(list, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        for (int i = 1; i <= 4; i++) {
            // Each move goes a quarter further toward (x, toY); for example, from y = 50 to toY =
            // 250 the moves pass y = 100, 150, 200 and 250.
            touch(list, MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 5 + (x - 5) * i / 4,
                    y + (toY - y) * i / 4, 0));
        }
        touch(list, MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, toY, 0));
        idle();
    }

    private static void touch(ListView list, MotionEvent e) {
        // The list first gets the chance to intercept, as a parent view would; only when it
        // declines does the event reach onTouchEvent, which matches Android's dispatch order.
        if (!list.onInterceptTouchEvent(e)) {
            list.onTouchEvent(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17)); // a frame: rows laid out again
    }

    @Test
    public void theQueueIsMovedAndCutByTouch() throws Exception {
        // ACTION_EDIT with playlist "nowplaying" opens the queue; slide_up_animation selects the
        // slide-down exit that the last check reads, and withtabs false hides the tab bar.
        TrackBrowserActivity queue = start(new Intent(Intent.ACTION_EDIT).putExtra("playlist", "nowplaying")
                .putExtra("slide_up_animation", true).putExtra("withtabs", false));
        PlaybackService service = AppUtils.playbackService;
        // In title order the ids are Lantern, Morning Tide, Open Road, Salt Wind; opening at index
        // 1 plays Morning Tide.
        long[] q = ids("title_key");
        service.open(q, 1); // the screen hears queuechanged
        idle();
        assertEquals(Arrays.asList("Lantern", "Morning Tide", "Open Road", "Salt Wind"), titles(queue));
        assertEquals(View.GONE, queue.findViewById(R.id.tab_bar).getVisibility());
        assertNotNull(row(queue, 1).getBackground());

        // Moving index 0 to index 2 shifts the rows in between up: [L, M, O, S] becomes [M, O, L,
        // S], and the playing track's index falls from 1 to 0.
        drag(list(queue), 0, 2, 5); // Lantern below Open Road
        assertArrayEquals(new long[] {q[1], q[2], q[0], q[3]}, service.getQueue());
        assertEquals(Arrays.asList("Morning Tide", "Open Road", "Lantern", "Salt Wind"), titles(queue));
        assertEquals(0, service.getQueuePosition()); // Morning Tide still plays

        // The drag starts and ends on row 1, and x moves to 5 pixels short of the right edge: a
        // purely sideways motion that removes Open Road instead of moving it.
        drag(list(queue), 1, 1, list(queue).getWidth() - 5); // Open Road swiped aside
        assertArrayEquals(new long[] {q[1], q[0], q[3]}, service.getQueue());
        assertEquals(Arrays.asList("Morning Tide", "Lantern", "Salt Wind"), titles(queue));

        // After the removal, index 2 holds Salt Wind, which is q[3].
        tap(queue, 2);
        assertEquals(q[3], service.getAudioId());
        queue.finish();
        // Because the screen was opened with slide_up_animation, finishing it sets the slide-down
        // exit animation.
        assertEquals(R.anim.track_list_slide_down, shadowOf(queue).getPendingTransitionExitAnimationResourceId());
    }
}
