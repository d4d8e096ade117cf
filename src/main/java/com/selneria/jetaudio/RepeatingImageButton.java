package com.selneria.jetaudio;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * ImageButton that implements a repeating click callback when the user presses and holds the button
 * down. For each click event, the callback is called with the {@link
 * OnRepeatListener} interface.
 */
public class RepeatingImageButton extends ImageButton {

    /**
     * The OnRepeatListener interface defines the method which should be called when the
     * RepeatingImageButton is repeatedly held down. The method has the signature: {@code
     * public void onRepeat(View v, long duration, int count)} and uses the following parameters:
     * <ul> <li>View v - the button on which the user is currently holding down </li> <li>long
     * duration - the duration that the user has held down the button, in ms</li> <li>int count -
     * the number of times that the View has been repeated. Will be 0 on first repeat, 1 on second
     * repeat, etc., and -1 when the button is released.</li> </ul>
     *
     */
    public interface OnRepeatListener {
        void onRepeat(View view, long duration, int repeat);
    }

    ;

    private OnRepeatListener repeatListener;
    /**
     * In ms. This is the default until setOnRepeatListener supplies an interval.
     */
    private long repeatInterval = 500;
    private long lastPressTime;

    private int repeatCount = 0;

    /**
     * The first run is posted immediately by performLongClick, and then the runnable reschedules
     * itself while the button stays pressed. With a 400 ms interval, counts 0, 1 and 2 fire at
     * about 0, 400 and 800 ms after the long press.
     */
    private Runnable repeatRunnable = new Runnable() {
        public void run() {
            fireRepeat(false);
            // Send message to repeat button again if button is still pressed
            if (isPressed()) {
                postDelayed(this, repeatInterval);
            }
        }
    };

    // Constructors
    public RepeatingImageButton(Context context) {
        this(context, null);
    }

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public RepeatingImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Long-clickable is needed so holding the button reaches performLongClick. Focusable lets
        // the D-pad keys below arrive at all.
        setFocusable(true);
        setLongClickable(true);
    }

    // Fire repeat
    private void fireRepeat(boolean released) {
        // Duration is measured from the long press, not from touch down. lastPressTime 0 means no
        // repeat is in progress.
        long duration = SystemClock.elapsedRealtime() - lastPressTime;
        if (repeatListener != null)
            repeatListener.onRepeat(this, duration, released ? -1 : repeatCount++);
    }

    public void setOnRepeatListener(OnRepeatListener listener, long repeatInterval) {
        this.repeatListener = listener;
        this.repeatInterval = repeatInterval;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Enter and D-pad center are consumed after super handles them, so the key down does
            // not propagate further.
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                super.onKeyDown(keyCode, event); // Call just
                // super.onKeyDown
                return true;
        }

        return super.onKeyDown(keyCode, event); // Propagate
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Pending repeats are removed before the final callback, so nothing fires after
                // release.
                removeCallbacks(repeatRunnable); // Remove any repeat messages

                // Trigger callback if required
                if (lastPressTime != 0) {
                    fireRepeat(true);
                    lastPressTime = 0;
                }

                break;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The same release handling as onKeyUp, applied to touch.
            removeCallbacks(repeatRunnable); // Remove any repeat messages

            // Trigger callback if required
            if (lastPressTime != 0) {
                fireRepeat(true);
                lastPressTime = 0;
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean performLongClick() {
        // super is not called and true is returned, so no long-click listener or context menu
        // runs. The hold only starts repeating.
        lastPressTime = SystemClock.elapsedRealtime();
        repeatCount = 0;

        // Trigger initial callback
        post(repeatRunnable);

        return true;
    }
}
