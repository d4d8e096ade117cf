/*
 * The horizontal AbsSeekBar does all measuring and drawing with width and height swapped. The
 * canvas is rotated and shifted so the bar runs from bottom to top. Touches are turned into
 * progress here from the y coordinate and reported to this class's own listener. fromUser is set
 * only around a touch-driven setProgress.
 */
package com.selneria.jetaudio.ui_component;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsSeekBar;

/**
 * A seek bar standing upright: the bottom is 0 and the top the maximum. It is drawn as a
 * horizontal bar turned by 90 degrees.
 */
public class VerticalSeekBar extends AbsSeekBar {
    public interface OnVerticalSeekBarChangeListener {
        void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(VerticalSeekBar seekBar);

        void onStopTrackingTouch(VerticalSeekBar seekBar);
    }

    private OnVerticalSeekBarChangeListener listener;
    /**
     * True only during the setProgress call made from onTouchEvent, so other calls report fromUser
     * as false.
     */
    private boolean fromUser;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.seekBarStyle);
    }

    public void setOnSeekBarChangeListener(OnVerticalSeekBarChangeListener l) {
        listener = l;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measures as if horizontal from the swapped specs, and the result is swapped
        // back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The parent lays out its track along the view's height, which plays the role of its
        // width.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas c) {
        // Rotating by -90 turns the x axis upward; shifting by -height then puts the origin at the
        // bottom-left corner.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Runs the size logic again so the thumb is placed for the new progress under the swapped
        // dimensions.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        if (listener != null) {
            listener.onProgressChanged(this, getProgress(), fromUser);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) listener.onStartTrackingTouch(this);
                // fall through: the touch point sets the progress
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int height = getHeight() - getPaddingTop() - getPaddingBottom();
                // The distance of the touch above the bottom padding, clamped to 0..height.
                // Example: height 200, max 100, a touch 50 px above that edge gives progress 25.
                float y = Math.max(0, Math.min(height, getHeight() - getPaddingBottom() - event.getY()));
                fromUser = true;
                // A view with no room inside its padding gets progress 0, which avoids dividing by
                // zero.
                setProgress(height > 0 ? Math.round(getMax() * y / height) : 0);
                fromUser = false;
                if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTrackingTouch(this);
                break;
        }
        return true;
    }
}
