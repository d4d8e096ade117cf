/*
 * Stand-in for the licensed sound-effect DSP (BGV, XTAL, AM3D) that no served package provides.
 * It does no signal processing: it holds the values the playback service hands it, so that what
 * the sound screens set can be read back.
 */
package standin;

import java.util.HashMap;
import java.util.Map;

public class EffectEngine {
    private final Map<String, Integer> values = new HashMap<String, Integer>();
    private final Map<String, String> texts = new HashMap<String, String>();

    public synchronized void set(String name, int value) {
        values.put(name, value);
    }

    /** The value last set under name, or def when none was. */
    public synchronized int get(String name, int def) {
        Integer v = values.get(name);
        return v != null ? v : def;
    }

    /** Text values: BGV_Profile, the preset "<output>/<name>". */
    public synchronized void setText(String name, String text) {
        texts.put(name, text);
    }

    public synchronized String getText(String name) {
        return texts.get(name);
    }
}
