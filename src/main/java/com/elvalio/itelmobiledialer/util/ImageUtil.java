/*
 * Puts images and placeholder avatars into ImageViews. loadImage shows the default person drawable
 * for a null path and otherwise loads the file as a bitmap through Glide without disk caching.
 * loadImageOrInitials falls back to an initials avatar for a blank path and lets Glide cache the
 * decoded result. InitialsAvatar draws round drawables of up to two upper-cased initials, colored
 * by the name's hash from a fixed palette, and circleCrop masks a bitmap to a circle.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.widget.ImageView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public final class ImageUtil {
    public enum Quality {
        HIGH,
        LOW,
        VERY_LOW,
        AS_IS,
        THUMB
    }

    public static void loadImage(Activity activity, String imagePath, ImageView imageView) {
        if (imagePath == null) {
            imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.person));
            return;
        }
        WeakReference<ImageView> weakImageView = new WeakReference<>(imageView);
        File mediafile = new File(imagePath);

        Glide.with(activity)
                .load(imagePath)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .signature(new StringSignature(String.valueOf(mediafile.lastModified())))
                .into(new WeakImageTarget(weakImageView.get(), weakImageView, activity));
    }



    public static void loadImageOrInitials(Activity context, String filepath, ImageView imageView, String contactName) {

        if ((filepath == null) || filepath.trim().equals("")) {
            InitialsAvatar.setInitialsAvatar(contactName, imageView);
            return;
        }

        File mediafile = new File(filepath);

        Glide.with(context)
                .load(filepath)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .signature(new StringSignature(String.valueOf(mediafile.lastModified())))
                .into(new InitialsFallbackTarget(imageView, imageView, contactName));
    }


    public static final class InitialsAvatar {
        /**
         * Null or empty gives "?", and a single character comes back as it is. A leading "+" is
         * dropped and the rest retried, so "+15" gives "1". Otherwise runs of spaces collapse and
         * the first letters of the first two words are used, so "Mary Ann Lee" gives "MA". Two
         * spaces trim to an empty word, charAt throws and "ER" is returned.
         */
        private static String extractInitials(String name) {
            try {
                if (name == null || name.equals(""))
                    return "?";
                if (name.length() == 1)
                    return name;
                if (name.startsWith("+") && name.length() > 1)
                    return extractInitials(name.substring(1));
                name = name.trim().replaceAll(" +", " ");
                String[] words = name.split(" ");
                if (words.length > 1) {
                    return "" + words[0].charAt(0) + words[1].charAt(0);
                } else {
                    return "" + name.charAt(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "ER";
        }

        public static void setInitialsAvatar(String name, ImageView imageView) {
            // A null name leaves the view as it was.
            if (name == null)
                return;
            AvatarColorPalette colorPalette = AvatarColorPalette.fullPalette;
            // Keyed by the name itself, so the same name always gets the same color.
            imageView.setImageDrawable(TextDrawable.builder().beginConfig().bold().toUpperCase().endConfig().buildRound(extractInitials(name), colorPalette.colorFor(name)));
        }

        public static final class AvatarColorPalette {
            /**
             * Colors are ARGB values written as signed ints.
             */
            public static AvatarColorPalette lightPalette = newPalette(Arrays.asList(-957596, -686759, -416706, -1784274, -9977996, -10902850, -14642227, -5414233, -8366207));
            public static AvatarColorPalette darkPalette = newPalette(Arrays.asList(-16752759, -3878086, -16733770, -15510428));
            public static AvatarColorPalette fullPalette = newPalette(Arrays.asList(-769226, -1499549, -6543440, -10011977, -12627531, -14575885, -16537100, -16728876, -16738680, -11751600, -3285959, -7617718, -5317, -16121, -26624, -43230, -6381922, -10453621, -4776932, -7860657, -11922292, -2818048, -3862174, -5635841, -13558894, -15064194, -15906911, -16689253, -16752540, -16757440, -14983648, -13407970, -8227049, -688361, -37120, -1683200, -4246004));

            static int seed = 0;

            private static AvatarColorPalette newPalette(List<Integer> colors) {
                return new AvatarColorPalette(colors);
            }

            private final List<Integer> colors;
            private final Random random;

            private AvatarColorPalette(List<Integer> colors) {
                this.colors = colors;
                random = new Random(System.currentTimeMillis());
            }

            /**
             * Absolute hash modulo palette size: a hash of -80 with the 37 full-palette colors
             * gives 80 % 37 = 6, the seventh color.
             */
            public final int colorFor(Object obj) {
                int code = obj.hashCode();

                int index = Math.abs(code) % colors.size();
                return colors.get(index);
            }
        }
    }


    /**
     * A null bitmap gives the default person picture, and any exception while drawing returns the
     * input uncropped.
     */
    public static Bitmap circleCrop(Bitmap theBitmap) {
        if (theBitmap == null)
            return BitmapFactory.decodeResource(AppContextHolder.get(), R.drawable.person);
        try {
            Bitmap output = Bitmap.createBitmap(theBitmap.getWidth(), theBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final int color = 0xff424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, theBitmap.getWidth(), theBitmap.getHeight());

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            // The radius is half the width whatever the shape: a 100x60 bitmap gets a circle of
            // radius 50 centered at (50, 30), so its top and bottom are cut off.
            canvas.drawCircle(theBitmap.getWidth() / 2, theBitmap.getHeight() / 2, theBitmap.getWidth() / 2, paint);

            // SRC_IN keeps bitmap pixels only where the circle was drawn; the transparent fill
            // above leaves the rest clear.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(theBitmap, rect, rect, paint);
            return output;
        } catch (Exception e) {
            return theBitmap;
        }
    }
}
