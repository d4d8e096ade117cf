/*
 * Tests two parts of the app's scanning flow under Robolectric, with MediaStoreStandIn registered
 * under the "media" authority and external storage marked mounted before each test. The first test
 * drives the receiver declared for the system's ACTION_MEDIA_SCANNER_FINISHED broadcast and checks
 * that it starts the app's scan service only once the RebuildMediaLibrary preference is set. It
 * then runs that service until it stops itself, checking the stored paths and its closing
 * broadcast. The second test checks that ScanningProgress shows its text and then closes with
 * RESULT_OK.
 */
package com.selneria.jetaudio.utils.ExMediaScan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.selneria.jetaudio.R;
import com.selneria.jetaudio.TestHost;
import com.selneria.jetaudio.ui_component.ScanningProgress;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.MediaStoreStandIn;
import unnamed.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class MediaScanTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** The host's part: the media store and mounted storage. */
    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private List<String> storedPaths() {
        // Every stored _data path, in whatever order the provider's default sort gives; the cursor
        // is closed by hand.
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media.DATA}, null, null, null);
        List<String> paths = new ArrayList<String>();
        while (c.moveToNext()) paths.add(c.getString(0));
        c.close();
        return paths;
    }

    @Test
    public void systemScanEndStartsTheSecondScanOnlyWithRebuildSet() throws Exception {
        File music = TestHost.copyMusic(tmp.newFolder("music"));
        // The music list is taken before cover.txt is written, so the expected list holds only the
        // copied music. Because the count must match exactly, the one-byte text file must stay out
        // of the store.
        List<Path> files = Files.walk(music.toPath()).filter(Files::isRegularFile).collect(Collectors.toList());
        Files.write(music.toPath().resolve("cover.txt"), new byte[1]);
        // the host's part: the system delivers its scanner's broadcast to the declared receiver
        Intent finished = new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(music));
        // The receiver is found by resolving the broadcast through the package manager, taking the
        // first declared match, and is built by reflection, as the system would.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(app.getPackageManager()
                .queryBroadcastReceivers(finished, 0).get(0).activityInfo.name).newInstance();
        receiver.onReceive(app, finished);
        // Without the preference, the broadcast must start no service.
        assertNull(shadowOf(app).getNextStartedService());

        // commit writes synchronously, so the next onReceive already sees the preference.
        app.getSharedPreferences(AppUtils.getSharedPreferencesName(app), Context.MODE_PRIVATE)
                .edit().putBoolean("RebuildMediaLibrary", true).commit();
        receiver.onReceive(app, finished);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.selneria.jetaudio.jexmediascanner.SCAN_DIR", start.getAction());
        JExMediaScanService service = Robolectric.buildService(JExMediaScanService.class, start)
                .create().startCommand(0, 1).get();
        // Polls up to 500 times at 20 ms, about 10 seconds, idling the main looper on each turn so
        // work the service posts can run. The loop ends as soon as the service stops itself.
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        List<String> paths = storedPaths();
        assertEquals(files.size(), paths.size());
        for (Path p : files) assertTrue(paths.contains(p.toString()));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent must be SCAN_FINISH, carrying the same folder URI the system's
        // broadcast had.
        assertEquals("com.selneria.jetaudio.jexmediascanner.SCAN_FINISH", sent.get(sent.size() - 1).getAction());
        assertEquals(Uri.fromFile(music), sent.get(sent.size() - 1).getData());
    }

    @Test
    public void scanningProgressShowsUntilTheMediaStoreAnswers() {
        ScanningProgress screen = Robolectric.buildActivity(ScanningProgress.class).setup().get();
        // The text view is the second child of the layout's root view inside android.R.id.content.
        TextView text = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) screen
                .findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertEquals(screen.getString(R.string.scanning_storage_text), text.getText().toString());
        assertFalse(screen.isFinishing());
        // Before a second of looper time has passed the screen is still open; after it, the screen
        // has finished with RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
