package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/** The app's shared helpers: preferences, tabs and the link to the playback service. */
public class AppUtils {
    /** The screen each tab opens: 0 artists, 1 albums, 2 songs, 3 folders. */
    private static final String[] TAB_SCREENS = {
            "com.selneria.jetaudio.ArtistBrowserActivity",
            "com.selneria.jetaudio.AlbumBrowserActivity",
            "com.selneria.jetaudio.TrackBrowserActivity",
            "com.selneria.jetaudio.folderBrowser.JFolderBrowserWnd"};

    static final String SERVICE_CLASS = "com.selneria.jetaudio.MediaPlaybackService";

    public static PlaybackService playbackService;

    /** One binding to the playback service; unbindFromService releases it. */
    public static class ServiceToken {
        final ContextWrapper context;
        final ServiceConnection connection;

        ServiceToken(ContextWrapper context, ServiceConnection connection) {
            this.context = context;
            this.connection = connection;
        }
    }

    public static String getSharedPreferencesName(Context context) {
        return context.getPackageName() + "_preferences";
    }

    public static int getIntPref(Context context, String key, int defValue) {
        return context.getSharedPreferences(getSharedPreferencesName(context), Context.MODE_PRIVATE)
                .getInt(key, defValue);
    }

    public static void openTab(Activity activity, int tab) {
        if (tab < 0 || tab >= TAB_SCREENS.length) {
            tab = 0;
        }
        Intent intent = new Intent().setClassName(activity, TAB_SCREENS[tab]);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Starts and binds the playback service. On connect AppUtils.playbackService is set before
     * the caller's connection hears of it. Returns null when the bind fails.
     */
    public static ServiceToken bindToService(Activity activity, final ServiceConnection callback) {
        ContextWrapper wrapper = new ContextWrapper(activity.getParent() != null ? activity.getParent() : activity);
        Intent intent = new Intent().setClassName(wrapper, SERVICE_CLASS);
        wrapper.startService(intent);
        ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                playbackService = PlaybackService.Stub.asInterface(binder);
                if (callback != null) {
                    callback.onServiceConnected(name, binder);
                }
            }

            public void onServiceDisconnected(ComponentName name) {
                if (callback != null) {
                    callback.onServiceDisconnected(name);
                }
                playbackService = null;
            }
        };
        if (wrapper.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            return new ServiceToken(wrapper, connection);
        }
        return null;
    }

    public static void unbindFromService(ServiceToken token) {
        if (token == null) {
            return;
        }
        try {
            token.context.unbindService(token.connection);
        } catch (IllegalArgumentException e) {
            // already unbound
        }
    }
}
