package com.selneria.jetaudio.ui_component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/** The player's flipper between its control pages (art and controls, lyrics). */
public class JViewFlipper extends ViewFlipper {
    public JViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
