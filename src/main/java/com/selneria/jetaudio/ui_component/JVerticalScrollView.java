/*
 * Scroll view that reapplies a stored scroll offset after each layout pass; setScrollTarget only
 * records the offset, and the next onLayout applies it.
 */
package com.selneria.jetaudio.ui_component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class JVerticalScrollView extends ScrollView {

	private int scrollTargetX = 0;
	private int scrollTargetY = 0;

	public JVerticalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public JVerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JVerticalScrollView(Context context) {
		super(context);
	}

	public void setScrollTarget(int x, int y) {
		scrollTargetX = x;
		scrollTargetY = y;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// Runs after the superclass lays out the children, so the offset is applied to the final
		// content size; until set, the target is 0,0.
		scrollTo(scrollTargetX, scrollTargetY);
	}
}
