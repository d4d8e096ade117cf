package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Outline;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;

import com.selneria.jetaudio.QCircle.QCircleActivity;

/**
 * The phone's window cover: it tells of being opened or closed with the broadcast
 * com.lge.android.intent.action.ACCESSORY_COVER_EVENT, its state in an int extra. The cover player
 * shows in the round opening of the closed cover.
 */
public class ReceiverUtils {
    static final String EXTRA_COVER_STATE = "com.lge.intent.extra.ACCESSORY_COVER_STATE";
    static final int COVER_OPENED = 0;
    static final int COVER_CLOSED = 1;

    public interface CoverListener {
        void onCoverOpened();

        void onCoverClosed();
    }

    /** A receiver for the cover event that tells listener which way the cover went. */
    public static BroadcastReceiver createCoverReceiver(final CoverListener listener) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(EXTRA_COVER_STATE, -1);
                if (state == COVER_OPENED) {
                    listener.onCoverOpened();
                } else if (state == COVER_CLOSED) {
                    listener.onCoverClosed();
                }
            }
        };
    }

    /** Declared in the manifest: closing the cover brings up the cover player. */
    public static class CoverEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(EXTRA_COVER_STATE, -1) == COVER_CLOSED) {
                context.startActivity(new Intent(context, QCircleActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    /** The closed cover locks the phone: the window shows over the lock screen and wakes it. */
    public static void prepareWindow(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /** Fits view into the cover's round opening: a circle as wide as the screen's smaller side. */
    public static void applyCircleLayout(Activity activity, View view) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = lp.height = Math.min(dm.widthPixels, dm.heightPixels);
        view.setLayoutParams(lp);
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setOval(0, 0, v.getWidth(), v.getHeight());
            }
        });
        view.setClipToOutline(true);
    }
}
