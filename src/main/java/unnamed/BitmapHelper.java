package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** The app's default pictures as bitmaps. */
public class BitmapHelper {
    /** The default picture for an artist (type 3); any other type gets the album's. */
    public static Bitmap getIconBitmap(int type) {
        return BitmapFactory.decodeResource(ResourceUtils.context.getResources(),
                type == 3 ? R.drawable.default_artist : R.drawable.default_album);
    }
}
