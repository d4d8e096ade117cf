/*
 * Drives the playback service through the same binding the app uses, inside Robolectric, against
 * music copied into a temporary folder, and checks its queue ends, repeat and shuffle rules, A-B
 * looping, skipping of unplayable files and sound settings. Before each test the service is
 * started over the copied music, a client handle is bound and the track ids are read; a receiver
 * records every meta, play-state and queue broadcast in heard. Time moves only when a test idles
 * or advances the main looper, so the end of a track is reached by advancing the looper clock past
 * the time the track has left.
 */
package com.selneria.jetaudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import unnamed.AppUtils;
import unnamed.PlaybackService;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    /**
     * JUnit makes a fresh folder for each test, so a file deleted in one test is still there in
     * the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private PlaybackService service;
    private MediaPlaybackService s;
    private long[] ids;
    /**
     * Actions of the broadcasts the setup receiver has seen, in arrival order; tests only check
     * that an action is present.
     */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void bindAsTheAppDoes() throws Exception {
        // The music is copied first and the service is started over that folder, and only then is
        // the handle the tests use bound.
        s = TestHost.start(app, TestHost.copyMusic(tmp.newFolder("music")));
        service = TestHost.bind();
        ids = TestHost.trackIds(app);
        // Tests index ids[0] to ids[2], so fewer than three tracks fails here instead of with an
        // index error later.
        assertTrue(ids.length >= 3);
        // Registered as not exported, so it only gets broadcasts sent from within the app.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter(MediaPlaybackService.META_CHANGED, MediaPlaybackService.PLAYSTATE_CHANGED,
                MediaPlaybackService.QUEUE_CHANGED), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Builds one filter that matches any of the given actions.
     */
    private static IntentFilter filter(String... actions) {
        IntentFilter f = new IntentFilter();
        for (String a : actions) {
            f.addAction(a);
        }
        return f;
    }

    /**
     * Runs every task already due on the main looper without moving its clock, which delivers
     * queued broadcasts and service callbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the looper clock by the time left in the track plus 50 ms so the completion fires;
     * for example a duration of 3000 and a position of 1200 advance 1850 ms.
     */
    private void playToEnd() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.duration() - service.position() + 50));
    }

    @Test
    public void openPlaysAndBroadcasts() throws Exception {
        // Starts at queue index 1 as the library screen does; the position text is one-based, so
        // it reads 2/n.
        AppUtils.playAll(app, ids, 1, false);
        idle();
        assertTrue(service.isPlaying());
        assertEquals(ids[1], service.getAudioId());
        assertEquals("2/" + ids.length, service.getQueuePositionText());
        assertTrue(heard.contains(MediaPlaybackService.QUEUE_CHANGED));
        assertTrue(heard.contains(MediaPlaybackService.META_CHANGED));
        assertTrue(heard.contains(MediaPlaybackService.PLAYSTATE_CHANGED));
        // togglePause returns the state it moved to, which from playing is paused.
        assertEquals(PlaybackService.STATE_PAUSED, service.togglePause());
        assertFalse(service.isPlaying());
    }

    @Test
    public void endsOfTheQueueUnderEachRepeatMode() throws Exception {
        int last = ids.length - 1;
        service.open(ids, 0);
        assertFalse(service.previous(false)); // repeat off: nothing before the first
        service.setQueuePosition(last);
        service.next(); // nor after the last
        assertEquals(ids[last], service.getAudioId());
        // With repeat off, finishing the last track stops the service instead of wrapping.
        playToEnd();
        assertEquals(PlaybackService.STATE_STOPPED, service.getState());

        service.setRepeatMode(2); // all: both ends wrap
        service.next();
        assertEquals(ids[0], service.getAudioId());
        // Under repeat all, previous(true) from index 0 wraps to the last track, and finishing
        // that track wraps forward to index 0.
        assertTrue(service.previous(true));
        assertEquals(ids[last], service.getAudioId());
        playToEnd();
        assertEquals(ids[0], service.getAudioId());

        service.setRepeatMode(1); // current: the track plays again
        playToEnd();
        assertEquals(ids[0], service.getAudioId());
        assertTrue(service.isPlaying());

        service.setRepeatMode(3); // stop after the current track
        playToEnd();
        assertEquals(ids[0], service.getAudioId());
        assertEquals(PlaybackService.STATE_STOPPED, service.getState());

        // Mode 3 is the last one, so cycling from it goes back to 0.
        service.cycleRepeatMode();
        assertEquals(0, service.getRepeatMode());
    }

    @Test
    public void shufflePlaysEachTrackOnce() throws Exception {
        service.open(ids, 0);
        service.toggleShuffle();
        assertEquals(1, service.getShuffleMode());
        HashSet<Long> played = new HashSet<Long>();
        played.add(service.getAudioId());
        for (int i = 1; i < ids.length; i++) {
            service.next();
            assertTrue(played.add(service.getAudioId()));
        }
        long last = service.getAudioId();
        service.next(); // repeat off: the order ends
        assertEquals(last, service.getAudioId());
    }

    @Test
    public void abRepeatLoopsBetweenItsPoints() throws Exception {
        // The loop runs from 200 to 700 ms; over 2 s of looper time in 100 ms steps the position
        // must stay under 900, which allows up to 200 ms past the end point before the jump back.
        service.open(ids, 0);
        service.setAbStart(200);
        service.startAbRepeat();
        service.setAbEnd(700);
        service.seek(200);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue(service.position() < 900);
        }
        // Once cleared, playing on must reach the end and leave the first track.
        service.clearAbRepeat();
        playToEnd();
        assertFalse(service.getAudioId() == ids[0]);
    }

    @Test
    public void playNextAndAddToEnd() throws Exception {
        // The queue starts as [0, 1] at position 0; enqueue with 2 inserts after the current
        // track, giving [0, 2, 1], and with 3 appends even an id already queued, giving [0, 2, 1,
        // 0].
        service.open(new long[]{ids[0], ids[1]}, 0);
        AppUtils.enqueue(app, new long[]{ids[2]}, 2);
        assertArrayEquals(new long[]{ids[0], ids[2], ids[1]}, service.getQueue());
        AppUtils.enqueue(app, new long[]{ids[0]}, 3);
        assertArrayEquals(new long[]{ids[0], ids[2], ids[1], ids[0]}, service.getQueue());
        service.next();
        assertEquals(ids[2], service.getAudioId());
    }

    @Test
    public void aTrackWhoseFileIsMissingIsPassedOver() throws Exception {
        // Looks up the first track's path, deletes the file and makes the shadow player throw for
        // that source, so opening at index 0 must fail and the service must move on to index 1 and
        // play it.
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data"}, "_id=" + ids[0], null, null);
        c.moveToFirst();
        assertTrue(new File(c.getString(0)).delete());
        ShadowMediaPlayer.addException(DataSource.toDataSource(c.getString(0)), new java.io.FileNotFoundException());
        c.close();
        service.open(ids, 0);
        assertEquals(ids[1], service.getAudioId());
        assertTrue(service.isPlaying());
    }

    @Test
    public void soundSettingsReachTheAudio() throws Exception {
        service.open(ids, 0);
        // Twenty band values with only the first one non-zero; the two broadcasts are delivered by
        // the idle call, and the asserts read the effect state of the started service instance.
        int[] bands = new int[20];
        bands[0] = 6;
        app.sendBroadcast(new Intent(AppUtils.SOUND_SETTING_ACTION).setPackage(app.getPackageName())
                .putExtra("command", "EQCHANGE").putExtra("EQVALUES", bands));
        app.sendBroadcast(new Intent(AppUtils.SOUND_SETTING_ACTION).setPackage(app.getPackageName())
                .putExtra("command", "XTALCHANGE").putExtra("Depth", 7).putExtra("Mode", 2));
        idle();
        assertTrue(s.equalizer.getEnabled());
        assertEquals(7, s.effectEngine.get("XTAL_Depth", -1));
        assertEquals(2, s.effectEngine.get("XTAL_Mode", -1));
    }

    /**
     * The shadow records the playback params set on the player, so the test can read the speed and
     * clear it.
     */
    @Test
    @Config(shadows = TestHost.ParamsPlayer.class)
    public void aSpeedSetBeforeATrackIsPreparedPlaysEachTrack() throws Exception {
        // A stored value of 130 must show as a speed of 1.3 on the player.
        AppUtils.setEffectParam(app, "Speed", 130);
        idle();
        service.open(ids, 0);
        TestHost.ParamsPlayer host = Shadow.extract(s.player);
        assertEquals(1.3f, host.params.getSpeed(), 0.001f);
        host.params = null; // a device may drop them with the track
        // The params were cleared, so this passes only if the speed is set again for the next
        // track.
        service.next();
        assertEquals(1.3f, host.params.getSpeed(), 0.001f);
    }

    @Test
    public void aNewServiceAppliesTheStoredSoundSettings() throws Exception {
        // commit writes synchronously, so the new service created next reads the toggle and must
        // turn the equalizer and the effect flag on at creation.
        app.getSharedPreferences(AppUtils.getSharedPreferencesName(app), Context.MODE_PRIVATE).edit()
                .putBoolean(AppUtils.getToggleKey(app), true).commit();
        MediaPlaybackService fresh = Robolectric.buildService(MediaPlaybackService.class).create().get();
        idle();
        assertTrue(fresh.equalizer.getEnabled());
        assertEquals(1, fresh.effectEngine.get("XTAL_Flag", 0));
    }
}
