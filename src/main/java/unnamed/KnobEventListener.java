package unnamed;

/**
 * Hears a JRotateImageButton: its position, whether it is touched, and the clicks it turned in
 * click mode. A listener overrides only what it needs.
 */
public abstract class KnobEventListener {
    /** The knob's position changed; fromUser while the finger turns it. */
    public void onPositionChanged(int position, boolean fromUser) {
    }

    /** The knob was touched (true) or released (false). */
    public void onTouchStateChanged(boolean touching) {
    }

    /** The knob turned by clicks (negative: backwards) in click mode. */
    public void onClicksChanged(int clicks) {
    }
}
