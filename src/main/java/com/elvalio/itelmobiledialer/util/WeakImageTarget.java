/*
 * A Glide bitmap target that draws into the ImageView held by a weak reference.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.lang.ref.WeakReference;

final class WeakImageTarget extends BitmapImageViewTarget {
    final WeakReference viewReference;
    final Activity activity;
    /**
     * Set to the person drawable for every instance.
     */
    final int placeholderResId;

    WeakImageTarget(ImageView imageView, WeakReference viewWeakReference, Activity activity) {
        super(imageView);
        this.viewReference = viewWeakReference;
        this.activity = activity;
        this.placeholderResId = R.drawable.person;
    }

    /**
     * Draws into the view from viewReference, not the one given to the superclass, and the
     * reference must hold an ImageView.
     */
    @Override
    protected final void setResource(Bitmap resource) {
        ((ImageView) viewReference.get()).setImageBitmap(resource);
    }

    /**
     * When a load fails, the person drawable from the activity's resources goes into the same
     * weakly referenced view.
     */
    @Override
    public final void onLoadFailed(Exception e, Drawable errorDrawable) {
        ((ImageView) viewReference.get()).setImageDrawable(activity.getResources().getDrawable(placeholderResId));
    }
}
