/*
 * A Glide target with no view of its own: once the drawable has loaded, it is handed to
 * GlideImageLoader.setIcon. Nothing here handles a failed load.
 */
package com.elvalio.itelmobiledialer.util;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

final class IconLoadListener extends SimpleTarget<GlideDrawable> {
    final GlideImageLoader loader;

    IconLoadListener(GlideImageLoader loader) {
        this.loader = loader;
    }

    @Override
    public final void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
        loader.setIcon(resource);
    }
}
