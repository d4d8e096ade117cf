/*
 * Tests the player screen's controls against the playback service playing copied tracks. The
 * @Before step starts the host and binds the service. It also registers a receiver that records
 * each sound-setting broadcast as key=value, then plays every track from the first, which starts
 * the player screen that the test builds. Each test clicks views or calls their listeners and
 * idles the main looper so posted work runs. It then checks both the service (track, position,
 * modes, volumes) and the screen's texts and icons. Volume and speed checks read the MediaPlayer
 * held by s through its shadow.
 */
package com.selneria.jetaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selneria.jetaudio.SFX.JpEQUserBandSettingWnd;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppUtils;
import unnamed.PlaybackService;

/** The player screen's playback controls, on the service playing the media store stand-in's tracks. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private PlaybackService service;
    /**
     * Returned by TestHost.start; its player field is the MediaPlayer whose shadow exposes the
     * volumes and playback params.
     */
    private MediaPlaybackService s;
    /**
     * Track ids in library order: ids[0] plays after setup and ids[1] comes next.
     */
    private long[] ids;
    private MediaPlaybackActivity player;
    /** The sound settings the service was handed: "key=value". */
    private final List<String> settings = new ArrayList<String>();

    /** The library plays the media store's tracks and opens the player, as a browser does. */
    @Before
    public void openThePlayerFromTheLibrary() throws Exception {
        File music = TestHost.copyMusic(tmp.newFolder("music"));
        s = TestHost.start(app, music);
        service = TestHost.bind();
        ids = TestHost.trackIds(app);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing value extra is recorded as 0. Entries accumulate across the test, and
                // checks use contains, so order and repeats do not matter.
                settings.add(intent.getStringExtra("key") + "=" + intent.getIntExtra("value", 0));
            }
        }, new IntentFilter(AppUtils.SOUND_SETTING_ACTION), Context.RECEIVER_NOT_EXPORTED);
        // Plays from index 0; the app then starts the player screen, and the next line picks up
        // that intent.
        AppUtils.playAll(app, ids, 0, true);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaPlaybackActivity.class.getName(), started.getComponent().getClassName());
        // Built from the exact intent the app started, so the player sees the same extras.
        player = Robolectric.buildActivity(MediaPlaybackActivity.class, started).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePlayingTrack() throws Exception {
        assertTrue(service.isPlaying());
        assertEquals(service.getTrackName(), text(R.id.album_name));
        assertEquals(service.getArtistName(), text(R.id.album_name2));
        assertEquals(service.getAlbumName(), text(R.id.artist_name));
        // Shows the 1-based position in the queue over the queue length.
        assertEquals("1/" + ids.length, text(R.id.album_text));
    }

    private void click(int id) {
        player.findViewById(id).performClick();
        idle();
    }

    private int background(int id) {
        // getCreatedFromResId reports the drawable resource the background was loaded from, so
        // icons are compared by resource id.
        return shadowOf(player.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void playPauseTogglesTheServiceAndTheButton() throws Exception {
        click(R.id.pause);
        assertFalse(service.isPlaying());
        // The pause button is selected while playback is paused.
        assertTrue(player.findViewById(R.id.pause).isSelected());
        click(R.id.pause);
        assertTrue(service.isPlaying());
        assertFalse(player.findViewById(R.id.pause).isSelected());
    }

    @Test
    public void nextAndPreviousChangeTheTrackShown() throws Exception {
        click(R.id.next);
        assertEquals(ids[1], service.getAudioId());
        assertEquals(service.getTrackName(), text(R.id.album_name));
        // The counter follows the track: the second track shows 2 of the total.
        assertEquals("2/" + ids.length, text(R.id.album_text));
        click(R.id.prev);
        assertEquals(ids[0], service.getAudioId());
        assertEquals(service.getTrackName(), text(R.id.album_name));
    }

    @Test
    public void timeAndRemainingTimeRunWhilePlaying() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // 2500 ms of looper time shows 0:02 in whole seconds, and the remaining time is counted
        // from 2000 ms. For a 10 000 ms track that gives 8 s, shown as -0:08.
        assertEquals("0:02", text(R.id.playback_current_time));
        long left = (service.duration() - 2000) / 1000;
        assertEquals(String.format("-%d:%02d", left / 60, left % 60), text(R.id.playback_duration));
        assertTrue(((SeekBar) player.findViewById(R.id.playback_seekbar)).getProgress() > 0);
    }

    /** Steps of the rewind and fast-forward buttons set to 1 s (their setting + 2), as the tracks are short. */
    private void oneSecondSteps() {
        app.getSharedPreferences(AppUtils.getSharedPreferencesName(app), Context.MODE_PRIVATE).edit()
                .putInt("rew_time_value", -1).putInt("ff_time_value", -1).commit();
    }

    @Test
    public void seekWithTheBarAndTheStepButtons() throws Exception {
        oneSecondSteps();
        SeekBar bar = (SeekBar) player.findViewById(R.id.playback_seekbar);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        // Called in the order a drag produces them; 250 lands on a quarter of the track, so an
        // 8000 ms track seeks to 2000 ms.
        l.onStartTrackingTouch(bar);
        l.onProgressChanged(bar, 250, true);
        l.onStopTrackingTouch(bar);
        idle();
        long quarter = service.duration() / 4;
        // A 50 ms tolerance allows for the player's position granularity.
        assertTrue(Math.abs(service.position() - quarter) < 50);
        click(R.id.ffwd);
        // With one-second steps, fast-forward adds 1000 ms and rewind takes it back.
        assertTrue(Math.abs(service.position() - quarter - 1000) < 50);
        click(R.id.rew);
        assertTrue(Math.abs(service.position() - quarter) < 50);
    }

    @Test
    public void holdingRewindScansBackUntilReleased() throws Exception {
        oneSecondSteps();
        service.pause();
        // Paused 100 ms before the end, so the position changes only through the scan.
        service.seek(service.duration() - 100);
        idle();
        View rew = player.findViewById(R.id.rew);
        rew.setPressed(true);
        rew.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // two repeats, 500 ms apart
        // duration − 100, less two 1000 ms steps, gives duration − 2100.
        assertTrue(Math.abs(service.position() - (service.duration() - 2100)) < 50);
        // lyrics_info is shown while the hold scan runs and hidden again once the UP event ends
        // it.
        assertEquals(View.VISIBLE, player.findViewById(R.id.lyrics_info).getVisibility());
        rew.setPressed(false);
        rew.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(View.INVISIBLE, player.findViewById(R.id.lyrics_info).getVisibility());
    }

    @Test
    public void repeatAndShuffleCycleWithTheirIcons() throws Exception {
        assertEquals(R.drawable.d_7f020363, background(R.id.controls_back));
        click(R.id.controls_back);
        assertEquals(1, service.getRepeatMode());
        assertEquals(R.drawable.d_7f020364, background(R.id.controls_back));
        // Each repeat change is announced in a toast.
        assertEquals(app.getString(R.string.s_7f07026d), ShadowToast.getTextOfLatestToast());
        click(R.id.controls_back);
        // The second repeat press shows a third icon, while the second shuffle press returns to
        // the first shuffle icon.
        assertEquals(R.drawable.d_7f020362, background(R.id.controls_back));
        click(R.id.controls_close);
        assertEquals(1, service.getShuffleMode());
        assertEquals(R.drawable.d_7f020367, background(R.id.controls_close));
        click(R.id.controls_close);
        assertEquals(R.drawable.d_7f020366, background(R.id.controls_close));
    }

    @Test
    public void abRepeatSetsStartThenEndThenClears() throws Exception {
        ImageView ab = (ImageView) player.findViewById(R.id.ab_repeat_button);
        service.seek(1000);
        idle();
        click(R.id.ab_repeat_button);
        // A press at 1000 ms sets the start 300 ms earlier, at 700.
        assertEquals(700, service.getAbStart());
        assertEquals(R.drawable.d_7f0202dc, shadowOf(ab.getDrawable()).getCreatedFromResId());
        service.seek(2000);
        idle();
        click(R.id.ab_repeat_button);
        assertEquals(1700, service.getAbEnd());
        // Setting the end (2000 − 300 = 1700) jumps playback back to the start, so the position
        // falls below 1000.
        assertTrue(service.position() < 1000);
        assertEquals(R.drawable.d_7f0202dd, shadowOf(ab.getDrawable()).getCreatedFromResId());
        click(R.id.ab_repeat_button);
        // The third press clears the loop: the start returns to 0.
        assertEquals(0, service.getAbStart());
        assertEquals(R.drawable.d_7f0202de, shadowOf(ab.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void muteAndBalanceSetThePlayersVolume() throws Exception {
        SeekBar pan = (SeekBar) player.findViewById(R.id.pan_seek);
        pan.setProgress(130);
        // The balance is applied when tracking stops, so the stop callback is invoked after
        // setting the progress.
        shadowOf(pan).getOnSeekBarChangeListener().onStopTrackingTouch(pan);
        idle();
        // 30 steps right of the centre at 100 lower the left channel to 0.7, while the right stays
        // at 1.
        assertVolume(0.7f, 1f);
        click(R.id.mute_btn);
        assertTrue(player.findViewById(R.id.mute_btn).isSelected());
        assertVolume(0f, 0f);
        // Mute and balance both carry over to the next track's playback.
        click(R.id.next); // both hold on the next track
        assertVolume(0f, 0f);
        click(R.id.mute_btn);
        assertVolume(0.7f, 1f);
        click(R.id.pan_button);
        assertEquals(100, pan.getProgress());
        assertVolume(1f, 1f);
    }

    private void assertVolume(float left, float right) {
        assertEquals(left, shadowOf(s.player).getLeftVolume(), 0.001f);
        assertEquals(right, shadowOf(s.player).getRightVolume(), 0.001f);
    }

    @Test
    public void slowAndFastSpeedAndTheSpeedDialog() throws Exception {
        click(R.id.lock_button);
        // Each speed button broadcasts its value; fast marks lock_button selected, and slow clears
        // it.
        assertTrue(settings.contains("Speed=120"));
        assertTrue(player.findViewById(R.id.lock_button).isSelected());
        click(R.id.repeat_one_button);
        assertTrue(settings.contains("Speed=80"));
        assertFalse(player.findViewById(R.id.lock_button).isSelected());
        // A long press opens the speed dialog, where 150% is picked and confirmed.
        player.findViewById(R.id.lock_button).performLongClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.perc150).performClick();
        d.findViewById(R.id.select).performClick();
        idle();
        assertTrue(settings.contains("Speed=150"));
        assertEquals("150%", text(R.id.fast_play_bps));
        assertTrue(player.findViewById(R.id.lock_button).isSelected());
    }

    @Test
    @Config(shadows = TestHost.ParamsPlayer.class)
    public void aPlayerOpenedLaterPlaysAtTheStoredSpeed() throws Exception {
        // The speed is stored as the string "130"; a player built afterwards reads it and sets
        // speed 1.3 in the MediaPlayer's params, which the ParamsPlayer shadow records.
        Activity_Base.sharedPrefs.edit().putString("speed_option", "130").commit();
        player = Robolectric.buildActivity(MediaPlaybackActivity.class).setup().get();
        idle();
        assertTrue(player.findViewById(R.id.lock_button).isSelected());
        assertEquals(1.3f, ((TestHost.ParamsPlayer) Shadow.extract(s.player)).params.getSpeed(), 0.001f);
    }

    @Test
    public void aFileHandedOverByAnotherAppIsPlayed() throws Exception {
        String path = AppUtils.getSongPath(app, ids[2]);
        // The file uri of the third track is matched to its library id, and that track is played.
        Robolectric.buildActivity(MediaPlaybackActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)))).setup();
        idle();
        assertEquals(ids[2], service.getAudioId());
    }

    @Test
    public void theEqButtonOpensTheSoundScreens() throws Exception {
        // Clears the earlier starts, so only the start caused by the eq click is read.
        shadowOf(app).clearNextStartedActivities();
        player.findViewById(R.id.eq).performClick();
        assertEquals(JpEQUserBandSettingWnd.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backGoesToTheLibrary() throws Exception {
        shadowOf(app).clearNextStartedActivities();
        player.onBackPressed();
        Intent library = shadowOf(app).getNextStartedActivity();
        assertNotNull(library);
        // Either a browser screen or the folder browser counts as returning to the library.
        assertTrue(library.getComponent().getClassName().contains("BrowserActivity")
                || library.getComponent().getClassName().contains("JFolderBrowserWnd"));
        assertTrue(player.isFinishing());
    }

    @Test
    public void theNextTrackIsShownWhenOneEnds() throws Exception {
        // Idling past the track's length lets the completion advance to ids[1] and update the
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.duration() + 100));
        assertEquals(ids[1], service.getAudioId());
        assertEquals(service.getTrackName(), text(R.id.album_name));
        assertEquals("2/" + ids.length, text(R.id.album_text));
    }

    private static MotionEvent fingers(int action, float x, int count) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Each extra pointer sits 50 px to the right of the one before, all at y 50.
            coords[i].x = x + 50 * i;
            coords[i].y = 50;
        }
        return MotionEvent.obtain(0, 10, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aTwoFingerDragAcrossTheArtSeeks() throws Exception {
        service.pause();
        service.seek(500);
        idle();
        View art = player.findViewById(R.id.album);
        art.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 10, 1));
        // 1 << 8 puts pointer index 1 into the action's pointer-index bits, so the second finger
        // goes down.
        art.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 10, 2));
        art.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 12, 2)); // 2 px right
        art.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (1 << 8), 12, 2));
        art.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, 12, 1));
        idle();
        // 2 fingers: 1000 ms x 120 / 200 per dp dragged
        float dp = 2 / app.getResources().getDisplayMetrics().density;
        // 600 ms per dp dragged; at density 1, 2 px is 2 dp, giving 1200 ms, so the position is
        // 500 + 1200 = 1700.
        assertEquals(500 + Math.round(600 * dp), service.position(), 50);
    }

    @Test
    public void theVolumeBarSetsTheMusicVolume() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = (SeekBar) player.findViewById(R.id.volume_seek);
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 40, true);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Progress 40 is read as 40 % of the stream maximum; a maximum of 15 gives round(6.0) = 6.
        assertEquals(Math.round(0.4f * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
