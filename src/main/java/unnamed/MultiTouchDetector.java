package unnamed;

import android.view.MotionEvent;

/**
 * Two taps with two (or three) fingers in a row, each short and close in time: the player's
 * repeat and shuffle gestures. Drags with several fingers are left to the gesture detector.
 */
public class MultiTouchDetector {
    private static final long TAP_TIME = 300;
    private static final long DOUBLE_TAP_TIME = 500;

    private int fingers;
    private long downTime;
    private int lastTapFingers;
    private long lastTapTime;

    /** True when the event ended a two- or three-finger double tap (the callback has run). */
    public boolean handleTouchEvent(MotionEvent event, int viewId) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                fingers = 1;
                downTime = event.getEventTime();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                fingers = Math.max(fingers, event.getPointerCount());
                break;
            case MotionEvent.ACTION_UP:
                long now = event.getEventTime();
                if (fingers < 2 || now - downTime > TAP_TIME) {
                    lastTapFingers = 0;
                    break;
                }
                if (lastTapFingers == fingers && downTime - lastTapTime < DOUBLE_TAP_TIME) {
                    lastTapFingers = 0;
                    if (fingers == 2) {
                        onTwoFingerDoubleTap(viewId);
                    } else {
                        onThreeFingerDoubleTap(viewId);
                    }
                    return true;
                }
                lastTapFingers = fingers;
                lastTapTime = now;
                break;
        }
        return false;
    }

    public void onTwoFingerDoubleTap(int viewId) {
    }

    public void onThreeFingerDoubleTap(int viewId) {
    }
}
