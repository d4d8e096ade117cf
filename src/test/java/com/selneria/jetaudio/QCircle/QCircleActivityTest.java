/*
 * Robolectric tests of the QCircle cover screen. The @Before step starts the playback host from
 * TestHost over stubs/music and opens the track list at index 0. It then broadcasts the
 * cover-closed event (state 1) and builds the screen from the intent the app started in response.
 * Each test then presses buttons, sends touches or flings to the main container, or opens the
 * cover, and checks the service's track and play state and the screen's text. Opening the cover
 * (state 0) hands off to MediaPlaybackActivity and finishes the screen.
 */
package com.selneria.jetaudio.QCircle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.selneria.jetaudio.MediaPlaybackActivity;
import com.selneria.jetaudio.R;
import com.selneria.jetaudio.TestHost;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

import unnamed.PlaybackService;

@RunWith(RobolectricTestRunner.class)
public class QCircleActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Binder interface over the host service, used to check which track is current and whether it
     * is playing.
     */
    private PlaybackService service;
    /**
     * Track ids in the order given to service.open, so ids[0] is the first track played and ids[1]
     * comes after a skip.
     */
    private long[] ids;
    private QCircleActivity screen;

    /** The host as the phone would be: library, service playing the first of it, cover closed. */
    @Before
    public void closeTheCoverWhilePlaying() throws Exception {
        // TestHost.start returns the service, and its onBind gives the binder that
        // Stub.asInterface wraps.
        service = PlaybackService.Stub.asInterface(TestHost.start(app, new File("stubs/music")).onBind(new Intent()));
        ids = TestHost.trackIds(app);
        service.open(ids, 0);
        idle();
        // Precondition for the cover event: the screen is only expected to be started while music
        // plays.
        assertTrue(service.isPlaying());
        app.sendBroadcast(cover(1));
        idle();
        // Takes the started intent off Robolectric's queue, so it also proves the broadcast alone
        // launched the screen.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(QCircleActivity.class.getName(), started.getComponent().getClassName());
        // Building with the same intent gives the screen the extras the app put in it.
        screen = Robolectric.buildActivity(QCircleActivity.class, started).setup().get();
        idle();
    }

    /**
     * Builds the accessory cover broadcast; these tests send 1 for closed and 0 for opened.
     */
    private static Intent cover(int state) {
        return new Intent("com.lge.android.intent.action.ACCESSORY_COVER_EVENT")
                .putExtra("com.lge.intent.extra.ACCESSORY_COVER_STATE", state);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private String shown(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Touches the screen at x, y, t ms from now. */
    private void touch(int action, float x, long t) {
        // down time and event time: every event gets down time "now" and event time now + t, with
        // the y coordinate fixed at 100.
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now + t, action, x, 100, 0);
        screen.findViewById(R.id.qcircle_container_main).dispatchTouchEvent(e);
    }

    private void fling(float fromX, float toX) throws Exception {
        // The gesture spans 40 ms. For example, fling(300, 20) passes x = 160 at 20 ms and covers
        // 280 px in total, fast enough to count as a fling.
        touch(MotionEvent.ACTION_DOWN, fromX, 0);
        touch(MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 20);
        touch(MotionEvent.ACTION_UP, toX, 40);
        idle();
    }

    @Test
    public void coverEventsBringUpTheTrackAndHandOff() throws Exception {
        assertEquals(service.getTrackName(), shown(R.id.trackname));
        assertEquals(service.getArtistName(), shown(R.id.artistname));
        // Not selected means the pause button shows the playing state.
        assertFalse(screen.findViewById(R.id.pause).isSelected());
        app.sendBroadcast(cover(0)); // opened: the full player takes over
        idle();
        assertEquals(MediaPlaybackActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void buttonsSkipAndToggle() throws Exception {
        click(R.id.next);
        // After next, the service has moved one place along the list it was given.
        assertEquals(ids[1], service.getAudioId());
        assertEquals(service.getTrackName(), shown(R.id.trackname));
        click(R.id.prev);
        assertEquals(ids[0], service.getAudioId());
        click(R.id.pause);
        assertFalse(service.isPlaying());
        // The pause button is selected while playback is paused.
        assertTrue(screen.findViewById(R.id.pause).isSelected());
        click(R.id.pause);
        assertTrue(service.isPlaying());
    }

    @Test
    public void doubleTapTogglesPlay() throws Exception {
        // Two taps at the same point, the second starting 150 ms after the first, are recognised
        // as a double tap.
        touch(MotionEvent.ACTION_DOWN, 100, 0);
        touch(MotionEvent.ACTION_UP, 100, 50);
        touch(MotionEvent.ACTION_DOWN, 100, 150);
        touch(MotionEvent.ACTION_UP, 100, 200);
        // No idle runs before this check, so the toggle is expected to happen during the touch
        // dispatch itself.
        assertFalse(service.isPlaying());
    }

    @Test
    public void flingsSkipBothWays() throws Exception {
        fling(300, 20); // right to left: next
        assertEquals(ids[1], service.getAudioId());
        fling(20, 300); // left to right: back
        assertEquals(ids[0], service.getAudioId());
        // After the back fling, the title shown has been refreshed to the first track.
        assertEquals(service.getTrackName(), shown(R.id.trackname));
    }

    @Implements(AudioManager.class)
    public static class PanelShadow extends ShadowAudioManager {
        /**
         * Holds the flags of the latest adjustStreamVolume call. It is static so the test can read
         * what the screen passed without holding the shadow instance.
         */
        static int flags;

        @Implementation
        @Override
        protected void adjustStreamVolume(int stream, int direction, int flags) {
            PanelShadow.flags = flags;
            // Delegates to ShadowAudioManager so its stored stream volume still changes as usual;
            // the later volume check relies on that.
            super.adjustStreamVolume(stream, direction, flags);
        }
    }

    @Test
    @Config(shadows = PanelShadow.class)
    public void volumeButtonShowsThePanel() {
        AudioManager am = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        // Baseline volume, so the test can show the button only shows the system volume panel and
        // leaves the level unchanged.
        int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        click(R.id.qcircle_volume_button);
        assertEquals(AudioManager.FLAG_SHOW_UI, PanelShadow.flags);
        assertEquals(volume, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void closeButtonCloses() {
        click(R.id.qcircle_close_button);
        // Finishing is enough here; unlike opening the cover, no other activity is expected to
        // start.
        assertTrue(screen.isFinishing());
    }
}
