/*
 * Binds a URL to an ImageView through a NetworkImageLoader. It keeps the pending ImageContainer,
 * so a new URL or detaching from the window cancels the old request. Each bitmap response becomes
 * a BitmapDrawable that the transformers may replace in turn before it is set. A failure falls
 * back to the error resource, and a resource id of 0 clears the image.
 */
package com.mivaria.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * An ImageView that shows an image loaded by a NetworkImageLoader, passed through its
 * transformers; the default image shows while loading, the error image after a failure.
 */
public class NetworkImageView extends ImageView {

    public int defaultImageResId;
    public int errorImageResId;
    /**
     * The load now bound to this view, or null when none is pending or the URL was empty.
     */
    public ImageLoader.ImageContainer imageContainer;

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDefaultImageResId(int defaultImageResId) {
        this.defaultImageResId = defaultImageResId;
    }

    public void setErrorImageResId(int errorImageResId) {
        this.errorImageResId = errorImageResId;
    }

    /**
     * Starts loading url (on the main thread, as Volley's ImageLoader requires); a new call
     * cancels the previous load.
     */
    public void setImageUrl(String url, NetworkImageLoader loader, final NetworkImageLoader.Transformer[] transformers) {
        if (imageContainer != null) {
            // Cancelling the old container stops a slow earlier response from overwriting the
            // image for the new URL.
            imageContainer.cancelRequest();
            imageContainer = null;
        }
        // The default image is shown before the empty-URL check, so an empty URL leaves the
        // default image (or a blank view when the id is 0).
        showImage(defaultImageResId);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The view's current width, height and scale type are passed as the size hint; before
        // layout, the width and height are both 0.
        imageContainer = loader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                Bitmap bitmap = response.getBitmap();
                // Volley can call back at once with a null bitmap while the load is still pending;
                // it is ignored, so the default image stays.
                if (bitmap == null) {
                    return;
                }
                Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                if (transformers != null) {
                    for (NetworkImageLoader.Transformer transformer : transformers) {
                        // Each transformer receives the previous result cast to BitmapDrawable, so
                        // every transformer but the last must return a BitmapDrawable.
                        drawable = transformer.transform((BitmapDrawable) drawable);
                    }
                }
                setImageDrawable(drawable);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                showImage(errorImageResId);
            }
        }, getWidth(), getHeight(), getScaleType());
    }

    public void showImage(int resId) {
        if (resId != 0) {
            setImageResource(resId);
        } else {
            setImageDrawable(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching cancels the pending request; the image already shown is kept.
        if (imageContainer != null) {
            imageContainer.cancelRequest();
            imageContainer = null;
        }
        super.onDetachedFromWindow();
    }
}
