package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One screen's cell metrics for its layout style (AppUtils.getGridMode: list, block grid or card
 * grid), and the loader that puts artwork into the rows off the main thread.
 */
public class GridLayoutHelper {
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private static final ExecutorService loader = Executors.newSingleThreadExecutor();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private int gridMode;
    private float density;
    private volatile boolean released;

    /** Grid spacing and outer margin, px. */
    public int spacing;
    public int margin;
    /** Text size of the grid cells' titles, dp. */
    public float textSize;
    /** Side padding of a row's menu button, px. */
    public int buttonPaddingLeft;
    public int buttonPaddingRight;

    public GridLayoutHelper(Context context, Activity activity, int layoutStyle) {
        setLayoutStyle(context, activity, layoutStyle);
    }

    public void setLayoutStyle(Context context, Activity activity, int layoutStyle) {
        this.context = context.getApplicationContext();
        gridMode = AppUtils.getGridMode(layoutStyle);
        density = context.getResources().getDisplayMetrics().density;
        spacing = dp(6);
        margin = dp(6);
        textSize = gridMode == 2 ? 14 : 13;
        buttonPaddingLeft = dp(4);
        buttonPaddingRight = dp(4);
    }

    private int dp(int value) {
        return Math.round(value * density);
    }

    private int targetCellSize() {
        return dp(gridMode == 0 ? 64 : gridMode == 1 ? 110 : 150);
    }

    /** Rows of the first, limited query: about two screens of cells. */
    public int getQueryLimit() {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        int cell = targetCellSize();
        int columns = gridMode == 0 ? 1 : Math.max(1, m.widthPixels / cell);
        return (m.heightPixels / cell + 1) * columns * 2;
    }

    /** Width of each column when width px hold as many cells of the style's size as fit. */
    public int computeColumnWidth(int width, int spacing) {
        int columns = Math.max(1, (width + spacing) / (targetCellSize() + spacing));
        return Math.max(1, (width - spacing * (columns - 1)) / columns);
    }

    /** Pads the text panel of a block-grid cell. */
    public void applyGridStyle(View panel) {
        panel.setPadding(dp(4), dp(2), dp(4), dp(4));
    }

    /** Pads the text panel of a card-grid cell. */
    public void applyCardStyle(View panel) {
        panel.setPadding(dp(6), dp(4), dp(6), dp(6));
    }

    /**
     * Puts the artwork of a track (type 0), album (1) or artist (3) into view, from the cache or
     * loaded in the background; the default picture while loading and when there is none. A
     * recycled view only takes the picture of the row it was last given. Given text views, a
     * folder's (type 5) song count goes in them too (loadInfo). A load reopens a released helper.
     */
    public void loadThumbnail(int type, final ImageView view, final String path, final long audioId,
            final long albumId, final long artistId, TextView line1, String text1, TextView line2, String text2) {
        released = false;
        if (line1 != null) {
            loadInfo(type, path, line1, text1, line2, text2);
        }
        final int size = Math.max(targetCellSize(), dp(64));
        final String key = type + ":" + audioId + ":" + albumId + ":" + artistId + ":" + path + ":" + size;
        final int placeholder = type == 3 ? R.drawable.default_artist : R.drawable.default_album;
        view.setTag(R.id.thumbnail_key, key);
        Bitmap cached = cache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageResource(placeholder);
        loader.execute(new Runnable() {
            public void run() {
                if (released) {
                    return;
                }
                final Bitmap art = AppUtils.getArtwork(context, path, audioId, albumId, artistId, size, size, 2, false);
                if (art == null) {
                    return;
                }
                cache.put(key, art);
                handler.post(new Runnable() {
                    public void run() {
                        if (!released && key.equals(view.getTag(R.id.thumbnail_key))) {
                            view.setImageBitmap(art);
                        }
                    }
                });
            }
        });
    }

    /**
     * Puts the song count of the folder at path (type 5, with its subfolders') into line1 and
     * text2 into line2, counted in the background; a view whose tag is no longer path is left.
     */
    public void loadInfo(int type, final String path, final TextView line1, String text1, final TextView line2,
            final String text2) {
        line1.setText(text1);
        loader.execute(new Runnable() {
            public void run() {
                final int count = AppUtils.countSongs(context, new java.io.File(path), false);
                handler.post(new Runnable() {
                    public void run() {
                        if (!released && path.equals(line1.getTag())) {
                            line1.setText(context.getString(R.string.x_items, count));
                            if (line2 != null) {
                                line2.setText(text2);
                            }
                        }
                    }
                });
            }
        });
    }

    /** Stops handing pictures to this screen's rows. */
    public void release() {
        released = true;
        handler.removeCallbacksAndMessages(null);
    }

    /** Drops every cached picture (the art settings or the art itself changed). */
    public static void clearCache() {
        cache.evictAll();
    }
}
