package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/** Pictures for the player: a background picture from a file, the framed art of album-art mode 2. */
public class BitmapEffects {
    /** The picture at path, scaled down by halves while it stays over maxW x maxH; quality 1 full colour. */
    public static Bitmap decodeFile(String path, int maxW, int maxH, int quality) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        o.inJustDecodeBounds = false;
        o.inSampleSize = 1;
        while (o.outWidth / (o.inSampleSize * 2) >= maxW && o.outHeight / (o.inSampleSize * 2) >= maxH) {
            o.inSampleSize *= 2;
        }
        o.inPreferredConfig = quality == 1 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(path, o);
    }

    /** The art with rounded corners. */
    public static Bitmap process(Bitmap src) {
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float r = Math.min(src.getWidth(), src.getHeight()) / 16f;
        canvas.drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), r, r, paint);
        paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, 0, 0, paint);
        return out;
    }

    /**
     * A blurred copy of source: drawn at most size pixels wide and radius times smaller, then,
     * when scaleBack, stretched back to the source's size. The source is left as it is.
     */
    public static Bitmap blur(Context context, Bitmap source, float radius, int size, boolean scaleBack) {
        if (source == null) {
            return null;
        }
        float f = Math.max(1f, Math.max(radius, source.getWidth() / (float) Math.max(1, size)));
        Bitmap small = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() / f)),
                Math.max(1, Math.round(source.getHeight() / f)), true);
        if (!scaleBack) {
            return small;
        }
        Bitmap out = Bitmap.createScaledBitmap(small, source.getWidth(), source.getHeight(), true);
        if (small != source && small != out) {
            small.recycle();
        }
        return out;
    }
}
