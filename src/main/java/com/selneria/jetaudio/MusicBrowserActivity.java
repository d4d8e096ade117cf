/*
 * Sets up the main browser screen. onCreate first initialises shared helpers (resource context,
 * external cache directory, device utilities) and inflates the layout. It then fills in missing
 * preference defaults, reopens the stored tab and, only when the launching intent carries
 * autoshuffle set to "true", binds to the playback service. That binding is used for one call: the
 * connection unbinds itself on connect, then asks the service for shuffle mode 2, and onDestroy
 * releases the token if one was taken.
 */
package com.selneria.jetaudio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import unnamed.PlaybackService;
import unnamed.DeviceUtils;
import unnamed.ResourceUtils;
import unnamed.AppUtils;
import unnamed.AndroidVersion;
import unnamed.AppLog;
import unnamed.CacheUtils;

public class MusicBrowserActivity extends Activity {
    /**
     * Unbinds as soon as it connects, so the binder is used for the single shuffle call below;
     * unbindService throws IllegalArgumentException when the connection is no longer registered,
     * which is swallowed here.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            try {
                unbindService(this);
            } catch (IllegalArgumentException e) {
            }
            // asInterface can yield null, so the call is guarded; a RemoteException from the
            // service is ignored and leaves shuffle unchanged.
            PlaybackService service = PlaybackService.Stub.asInterface(binder);
            if (service != null) {
                try {
                    service.setShuffleMode(2);
                } catch (RemoteException e) {
                }
            }
        }

        public void onServiceDisconnected(ComponentName comp) {
        }
    };

    /**
     * Stays null unless startAutoShuffle bound the service, which is why onDestroy checks it
     * before unbinding.
     */
    private AppUtils.ServiceToken autoShuffleHandle;

    private void startAutoShuffle() {
        // check if we need to start shuffle all
        if ("true".equals(getIntent().getStringExtra("autoshuffle"))) {
            autoShuffleHandle = AppUtils.bindToService(this, serviceConnection);
        }
    }

    private void restoreActiveTab() {
        // Reopens the tab stored under "active_tab", falling back to tab 0 when nothing was saved.
        AppUtils.openTab(this, AppUtils.getIntPref(this, "active_tab",
                0));
    }

    /**
     * Runs its checks only on Jelly Bean or later. Each of the three preferences is read as a
     * numeric string with "-1" as the fallback, so a missing or negative value gets its default. A
     * non-numeric value makes Integer.valueOf throw, which skips the remaining checks and the
     * commit, so none of the defaults from that call are saved.
     */
    private void fixPreferenceDefaults() {
        // apply defaults to preferences that have no valid value yet
        try {
            SharedPreferences prefs = getSharedPreferences(
                    AppUtils.getSharedPreferencesName(this), MODE_PRIVATE);
            Editor editor = prefs.edit();
            if (AndroidVersion.isJellyBeanOrLater()) {
                if (Integer
                        .valueOf(
                                prefs.getString(
                                        "playbackwindow_background_picture_preferences2",
                                        "-1")) < 0) {
                    editor.putString(
                            "playbackwindow_background_picture_preferences2",
                            "4");
                }
                if (Integer.valueOf(prefs.getString(
                        "player_theme_preferences2", "-1")) < 0) {
                    editor.putString("player_theme_preferences2", "2");
                }
                if (Integer.valueOf(prefs.getString(
                        "albumart_mode_for_lockscreen2", "-1")) < 0) {
                    editor.putString("albumart_mode_for_lockscreen2", "1");
                }
            }
            if (AndroidVersion.isLollipopOrLater()) {
            }
            editor.commit();
        } catch (Exception e) {
            // invalid stored values are left as they are
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        AppLog.log("MusicBrowser : onCreate()\n");

        ResourceUtils.setContext(this);

        // init caching directory
        CacheUtils.setCacheDir(getExternalCacheDir());

        DeviceUtils.init(this);

        // initialize UI
        setContentView(R.layout.activity_music_browser);

        // Runs after setContentView and before the tab is restored, so preferences read later in
        // startup already hold their defaults.
        fixPreferenceDefaults();

        restoreActiveTab();
        // start auto shuffle if special intent is passed
        startAutoShuffle();
    }
    
    @Override
    public void onDestroy() {
        // Unbinds only if the autoshuffle bind happened; otherwise there is no token to release.
        if (null != autoShuffleHandle) {
        	AppUtils.unbindFromService(autoShuffleHandle);
        }
        
        super.onDestroy();
    }
}
