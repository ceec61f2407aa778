package com.elvalio.itelmobiledialer.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

// Shows the contact's photo, or the initials of the name when the photo cannot be loaded
final class InitialsFallbackTarget extends BitmapImageViewTarget {
    final ImageView avatarView;
    final String name;

    InitialsFallbackTarget(ImageView imageView, ImageView avatarView, String name) {
        super(imageView);
        this.avatarView = avatarView;
        this.name = name;
    }

    @Override
    public final void onLoadFailed(Exception e, Drawable errorDrawable) {
        ImageUtil.InitialsAvatar.setInitialsAvatar(name, avatarView);
    }
}
