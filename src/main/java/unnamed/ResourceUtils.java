package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/** The current theme's colours and drawables, read through the app's context. */
public class ResourceUtils {
    static Context context;

    public static void setContext(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /** Gives target the browsers' theme: 1 light, any other value dark. */
    public static void applyTheme(Activity activity, Activity target, int themeId, int layoutStyle) {
        target.setTheme(themeId == 1 ? R.style.BrowserTheme_Light : R.style.BrowserTheme);
    }

    /** Gives activity (the tag editor) the theme getThemeId names. */
    public static void applyTheme(Activity activity) {
        setContext(activity);
        activity.setTheme(getThemeId());
    }

    /** The tag editor's theme: dark, or light with a dark bar, as the browsers' theme (1 light). */
    public static int getThemeId() {
        String theme = AppUtils.prefs(context).getString("layout_theme_preferences", "0");
        return "1".equals(theme) ? R.style.st_7f0c0058 : R.style.st_7f0c005c;
    }

    public static void applyWindowStyle(Activity activity) {
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(getBackgroundColor()));
    }

    public static Drawable getListSelector() {
        return context.getDrawable(android.R.drawable.list_selector_background);
    }

    public static int getBackgroundColor() {
        return context.getColor(R.color.background);
    }

    /** Alpha of the colour laid over a picture used as background. */
    public static int getBackgroundAlpha() {
        return 0xB0;
    }

    /** How far a background picture is blurred: it is drawn at 1/level of its size, then stretched. */
    public static int getBackgroundBlurLevel() {
        return 8;
    }

    /** Background of the now-playing row in the list. */
    public static Drawable getNowPlayingDrawable() {
        return new ColorDrawable(context.getColor(R.color.now_playing_row));
    }

    public static int getGridNowPlayingColor() {
        return context.getColor(R.color.now_playing_panel);
    }

    public static int getCardNowPlayingColor() {
        return context.getColor(R.color.now_playing_panel);
    }

    /** Row-number badge of the now-playing row. */
    public static Drawable getNowPlayingBadgeDrawable() {
        return context.getDrawable(R.drawable.count_badge_playing);
    }

    public static int getNowPlayingTextColor() {
        return context.getColor(R.color.now_playing_text);
    }

    public static int getListBackgroundColor() {
        return context.getColor(R.color.list_row);
    }

    /** Background of the image of a row being dragged in the queue (TouchInterceptor). */
    public static int getDragViewBackground() {
        return R.drawable.drag_view_bg;
    }

    /** Text of the row-number badge. */
    public static int getCountTextColor() {
        return context.getColor(R.color.count_text);
    }

    /** The artist's part of a folder-browser row. */
    public static int getArtistColor() {
        return context.getColor(R.color.accent);
    }

    /** Icons of the folder browser's folder and file rows. */
    public static int getFolderIconResource(Activity activity) {
        return R.drawable.ic_folder;
    }

    public static int getFileIconResource(Activity activity) {
        return R.drawable.ic_file;
    }
}
