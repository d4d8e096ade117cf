/*
 * Drives the app's start path: the splash screen animates its loading dots and then starts the
 * browser by action, the browser forwards to the tab stored in shared preferences, and the
 * autoshuffle extra binds the playback service and shuffles the library. The last two tests check
 * how the browser fills preference keys that have no value. Each test reads what the app started
 * from the application shadow's queues of started activities and services, and reads the app's own
 * preference file through prefs().
 */
package com.selneria.jetaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.AppUtils;
import unnamed.PlaybackService;

@RunWith(RobolectricTestRunner.class)
public class StartChainTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Opens the preference file the activities read, named by AppUtils, so values committed here
     * are the ones the screens see.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(AppUtils.getSharedPreferencesName(app), Context.MODE_PRIVATE);
    }

    @Test
    public void splashShowsDotsThenOpensTheBrowser() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Real time passes so the dot animation advances; idling the main looper then runs the
        // updates it posted, so the text shows at least two dots.
        Thread.sleep(350);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) splash.findViewById(R.id.loading_text)).getText().toString().startsWith(".."));
        splash.running = false; // the loop ends at its next tick
        // After running is cleared, the loop needs one more tick to stop and start the next
        // screen, so the wait must outlast a tick.
        Thread.sleep(300);
        Intent next = shadowOf(app).getNextStartedActivity();
        // The browser is started by action, not by class; the resolve check below shows that the
        // manifest maps this action to MusicBrowserActivity.
        assertEquals("com.selneria.jetaudio.MusicBrowser", next.getAction());
        assertTrue(splash.isFinishing());
        assertEquals(MusicBrowserActivity.class.getName(),
                app.getPackageManager().resolveActivity(next, 0).activityInfo.name);

        // Back before the wait ends: no browser opens afterwards
        ActivityController<SplashScreen> left = Robolectric.buildActivity(SplashScreen.class).setup();
        // A wait shorter than the 600 ms sleep below, so a browser intent would be queued by then
        // if back did not cancel it.
        left.get().splashDuration = 300;
        left.get().onBackPressed();
        left.pause().stop().destroy();
        Thread.sleep(600);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void browserOpensTheStoredTab() {
        // With 3 stored as active_tab, the browser forwards to the folder browser and starts no
        // service.
        prefs().edit().putInt("active_tab", 3).commit();
        Robolectric.buildActivity(MusicBrowserActivity.class).setup();
        Intent tab = shadowOf(app).getNextStartedActivity();
        assertEquals("com.selneria.jetaudio.folderBrowser.JFolderBrowserWnd", tab.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService()); // no autoshuffle: no bind
    }

    @Test
    public void autoshuffleExtraShufflesTheLibrary() throws Exception {
        // Fills the media store from stubs/music and registers the service for bindService, so the
        // shuffle has tracks and a service to reach.
        TestHost.start(app, new File("stubs/music"));
        Intent intent = new Intent("com.selneria.jetaudio.MusicBrowser").putExtra("autoshuffle", "true");
        ActivityController<MusicBrowserActivity> c = Robolectric.buildActivity(MusicBrowserActivity.class, intent).setup();
        assertEquals("com.selneria.jetaudio.ArtistBrowserActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Idling delivers the service connection, after which the shuffle request reaches the
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        PlaybackService service = AppUtils.playbackService;
        assertEquals(2, service.getShuffleMode());
        assertTrue(service.isPlaying());
        // Destroying the browser must release its binding, which leaves the shadow's list of bound
        // connections empty.
        c.destroy();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void missingPreferenceGetsItsDefault() {
        // Only the theme key has a value, so the browser writes the defaults "4" and "1" to the
        // two empty keys and leaves the existing "5" as it is.
        prefs().edit().putString("player_theme_preferences2", "5").commit();
        Robolectric.buildActivity(MusicBrowserActivity.class).setup();
        assertEquals("4", prefs().getString("playbackwindow_background_picture_preferences2", null));
        assertEquals("5", prefs().getString("player_theme_preferences2", null));
        assertEquals("1", prefs().getString("albumart_mode_for_lockscreen2", null));
    }

    @Test
    public void valueThatIsNotANumberLeavesTheFileAsItWas() {
        // A value that does not parse as a number means the browser writes no defaults at all, and
        // "dark" stays unchanged.
        prefs().edit().putString("player_theme_preferences2", "dark").commit();
        Robolectric.buildActivity(MusicBrowserActivity.class).setup();
        assertNull(prefs().getString("playbackwindow_background_picture_preferences2", null));
        assertEquals("dark", prefs().getString("player_theme_preferences2", null));
        assertNull(prefs().getString("albumart_mode_for_lockscreen2", null));
    }
}
