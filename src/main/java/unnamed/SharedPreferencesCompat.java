/*
 * Resolves Editor.apply by reflection once, when the class loads, and caches it; the static helper
 * then invokes it or falls back to commit.
 */
package unnamed;

import android.content.SharedPreferences.Editor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPreferencesCompat {
    private static final Method applyMethod;

    static {
        applyMethod = findApplyMethod();
    }

    private static Method findApplyMethod() {
        try {
            return Editor.class.getMethod("apply", new Class[0]);
        } catch (NoSuchMethodException e) {
            // With no such method the cached field stays null, so each call commits.
            return null;
        }
    }

    // Uses apply() when the platform has it, otherwise falls back to commit().
    public static void apply(Editor editor) {
        if (applyMethod != null) {
            try {
                applyMethod.invoke(editor, new Object[0]);
                return;
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }
        }
        // Also reached when invoking apply throws either caught exception.
        editor.commit();
    }
}
