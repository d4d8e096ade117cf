/*
 * ImageView that can drop the layout request raised while a new image is being set. Each image
 * setter raises skipNextLayout around the superclass call. requestLayout ignores one request while
 * the flag is up and then clears it. Blocking is on by default and can be switched off with the
 * shouldBlockLayout attribute in the app's res-auto namespace.
 */
package com.selneria.jetaudio.utils.ImageLoader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public class JBlockingImageView extends ImageView {

    /**
     * Fixed at construction; when false, the image setters behave like a plain ImageView.
     */
    private boolean shouldBlockLayout;
    private boolean skipNextLayout;

    public JBlockingImageView(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public JBlockingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public JBlockingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            String namespace = "http://schemas.android.com/apk/res-auto";
            // A missing attribute defaults to true, as does construction from code with no
            // attribute set.
            shouldBlockLayout = attrs.getAttributeBooleanValue(namespace, "shouldBlockLayout", true);
        } else {
            shouldBlockLayout = true;
        }
    }

    @Override
    public void requestLayout() {
        // Because the flag is cleared on the first call, a second request during the same image
        // change is passed through.
        if (!skipNextLayout) {
            super.requestLayout();
        }
        // Cleared on every call, and after each image is set, so only a request made while
        // setting an image is skipped.
        skipNextLayout = false;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (shouldBlockLayout) {
            // Raised before the superclass call, since ImageView may request layout while applying
            // the new image.
            skipNextLayout = true;
        }
        super.setImageDrawable(drawable);
        // Reset even if the superclass made no request, so a later unrelated request is not
        // dropped.
        skipNextLayout = false;
    }

    @Override
    public void setImageResource(int resId) {
        if (shouldBlockLayout) {
            skipNextLayout = true;
        }
        super.setImageResource(resId);
        skipNextLayout = false;
    }

    @Override
    public void setImageURI(Uri uri) {
        if (shouldBlockLayout) {
            skipNextLayout = true;
        }
        super.setImageURI(uri);
        skipNextLayout = false;
    }

}
