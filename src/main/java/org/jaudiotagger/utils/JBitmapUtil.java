package org.jaudiotagger.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

import java.io.FileDescriptor;

/**
 * Bitmap - Non library specific bitmap methods
 */
public class JBitmapUtil
{
	/** Decode option flags */
	public static final int OPT_RGB_565 = 0x01;
	public static final int OPT_PURGE   = 0x02;

	/**
	 * Calculate a scaling factor from the smaller image side.
	 * @return new scaling factor
	 */
	public static int calculateInSampleSize
		(Options o, int maxX, int maxY)
	{
		final int height = o.outHeight;
		final int width = o.outWidth;

		// A limit below 1 means no limit. An image already within both limits keeps full size.
		if (maxY < 1 || maxX < 1 ||
		    height <= maxY && width <= maxX)
			return 1;

		// Divides the shorter side by its limit, so the other side may still exceed its limit. For
		// 4000x3000 within 1000x1000 this gives 3000/1000 = 3.
		if (width > height)
		{
			return Math.round((float)height / (float)maxY);
		}
		else
		{
			return Math.round((float)width / (float)maxX);
		}
	}

	/**
	 * Scale bitmap and preserve its aspect ratio.
	 * @param b bitmap to scale
	 * @return scaled bitmap, or original
	 */
	public static Bitmap createScaledBitmap
		(Bitmap b, int maxX, int maxY)
	{
		if (b == null || maxX < 1 || maxY < 1)
			return b;

		final int width = b.getWidth();
		final int height = b.getHeight();

		if (width == maxX && height == maxY)
			return b;

		final float maxratio = (float) maxX / maxY;
		final float bmpratio = (float) width / height;

		// Shrinks whichever limit would distort the ratio. For 800x400 into 300x300, the ratios 1
		// and 2 give 300x150. Smaller images are scaled up.
		if (maxratio > bmpratio)
			maxX = (int) (maxY * bmpratio + 0.5f);
		else
			maxY = (int) (maxX / bmpratio + 0.5f);

		return Bitmap.createScaledBitmap(b, maxX, maxY, true);
	}

	/**
	 * Scale bitmap if it is larger, preserve aspect ratio.
	 * @param b bitmap to scale
	 * @return scaled bitmap, or original
	 */
	public static Bitmap createScaledBitmapIfLarger
		(Bitmap b, int maxX, int maxY)
	{
		if (b == null || maxX < 1 || maxY < 1)
			return b;

		final int x = b.getWidth();
		final int y = b.getHeight();

		// Scales only when a side exceeds its limit, so it never enlarges.
		return x > maxX || y > maxY
			? createScaledBitmap(b, maxX, maxY)
			: b;
	}

	/**
	 * Apply the decode option flags.
	 */
	private static void setOptions
		(Options o, int opts)
	{
		// Flags combine with |, for example OPT_RGB_565 | OPT_PURGE.
		if ((opts & OPT_RGB_565) != 0)
			o.inPreferredConfig = Bitmap.Config.RGB_565;

		if ((opts & OPT_PURGE) != 0)
			o.inPurgeable = true;
	}

	/**
	 * Decode bounds first, then decode with a sample size, with scaling extras.
	 */
	public static Bitmap decodeSampledBitmapFromByteArray
		(byte[] data, int maxX, int maxY, int opts)
	{
		try
		{
			final Options o = new Options();

			if (maxX < 1 || maxY < 1)
			{
				o.inSampleSize = 1;
			}
			else
			{
				// This pass only fills outWidth/outHeight and allocates no pixels. The sample size
				// needs them first.
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, o);
				o.inSampleSize = calculateInSampleSize(o, maxX, maxY);
			}

			// Must be cleared, or the second decode would again return no bitmap.
			o.inJustDecodeBounds = false;
			setOptions(o, opts);

			return BitmapFactory.decodeByteArray(data, 0, data.length, o);
		}
		catch (Exception e) {}

		// Any exception during decoding ends here, so callers see only null.
		return null;
	}

	/**
	 * Decode bounds first, then decode with a sample size, with scaling extras.
	 */
	public static Bitmap decodeSampledBitmapFromDescriptor
		(FileDescriptor fd, int maxX, int maxY, int opts)
	{
		try
		{
			final Options o = new Options();

			if (maxX < 1 || maxY < 1)
			{
				o.inSampleSize = 1;
			}
			else
			{
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFileDescriptor(fd, null, o);
				o.inSampleSize = calculateInSampleSize(o, maxX, maxY);
			}

			o.inJustDecodeBounds = false;
			setOptions(o, opts);

			return BitmapFactory.decodeFileDescriptor(fd, null, o);
		}
		catch (Exception e) {}

		return null;
	}

	/**
	 * Decode bounds first, then decode with a sample size, with scaling extras.
	 */
	public static Bitmap decodeSampledBitmapFromFile
		(String file, int maxX, int maxY, int opts)
	{
		try
		{
			final Options o = new Options();

			if (maxX < 1 || maxY < 1)
			{
				o.inSampleSize = 1;
			}
			else
			{
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file, o);
				o.inSampleSize = calculateInSampleSize(o, maxX, maxY);
			}

			o.inJustDecodeBounds = false;
			setOptions(o, opts);

			return BitmapFactory.decodeFile(file, o);
		}
		catch (Exception e) {}

		return null;
	}

	/**
	 * Decode bounds first, then decode with a sample size, with scaling extras.
	 */
	public static Bitmap decodeSampledBitmapFromResource
		(Resources res, int resid, int maxX, int maxY, int opts)
	{
		try
		{
			final Options o = new Options();

			if (maxX < 1 || maxY < 1)
			{
				o.inSampleSize = 1;
			}
			else
			{
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeResource(res, resid, o);
				o.inSampleSize = calculateInSampleSize(o, maxX, maxY);
			}

			o.inJustDecodeBounds = false;
			setOptions(o, opts);

			return BitmapFactory.decodeResource(res, resid, o);
		}
		catch (Exception e) {}

		return null;
	}
}
