/*
 * A Glide request listener that shows a bundled drawable when an image given by a string cannot be
 * loaded. Successful loads go through unchanged.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

// When the operator's image cannot be had, the bundled one is shown instead
final class FallbackImageListener implements RequestListener<String, GlideDrawable> {
    final Context context;
    final int fallbackResId;

    FallbackImageListener(Context context, int fallbackResId) {
        this.context = context;
        this.fallbackResId = fallbackResId;
    }

    @Override
    public final boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
        // The log tag carries the class name of the context, so failures can be told apart by
        // screen.
        Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Could not load " + model + ": " + e);
        // The listener hands the fallback drawable to the target itself. Returning true tells
        // Glide the failure is handled, so Glide applies no error drawable of its own.
        target.onLoadFailed(e, ContextCompat.getDrawable(context, fallbackResId));
        return true;
    }

    @Override
    public final boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                         boolean isFromMemoryCache, boolean isFirstResource) {
        // Returning false lets Glide deliver the loaded image to the target as usual.
        return false;
    }
}
