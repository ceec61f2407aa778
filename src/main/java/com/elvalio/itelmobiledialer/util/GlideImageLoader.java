/*
 * Loads the background, splash and app icon images with Glide, choosing between a remote image for
 * the stored operator code and a bundled drawable. One shared instance keeps the application
 * context and the MobileDialer preferences, and buildImageUrl joins the STUN info's download URL,
 * the stored op_code and a file name. Every load passes the STUN info's image checksum as the
 * cache signature, so a new checksum makes Glide fetch again instead of reusing the cached result.
 * Icon loads go to an IconLoadListener built with this loader, and getIcon and setIcon hold the
 * current icon drawable.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

public class GlideImageLoader {
    private static GlideImageLoader instance;
    private SharedPreferences preferences;
    private Drawable cachedIcon;
    Context context;

    private GlideImageLoader(Context context){
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's context matters, and it is reduced to the application context so the
     * singleton holds no Activity.
     */
    public static GlideImageLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (GlideImageLoader.class) {
                if (instance == null) {
                    instance = new GlideImageLoader(context);
                }
            }
        }
        return instance;
    }

    /**
     * Does nothing for a null view. When customization is enabled in the STUN info, the remote
     * file named by downloadFilename is loaded, with the bundled background as the placeholder and
     * as the drawable given to FallbackImageListener. Otherwise the bundled background is loaded
     * with the same cache and signature settings. The URL may be null when no download URL is set.
     */
    public final void loadBackground(Context context, ImageView viewToSet, String downloadFilename) {
        String imageURL = buildImageUrl(downloadFilename);
        boolean callPlusEnabled = SIPProvider.getStunInfo().enableCustomization;

        if (viewToSet != null) {
            if (callPlusEnabled) {
                Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Loading background from URL: " +
                        imageURL + " Checksum: " + SIPProvider.getStunInfo().imageChecksum);
                Glide.with(context).load(imageURL).
                        listener(new FallbackImageListener(context, R.drawable.background)).
                        diskCacheStrategy(DiskCacheStrategy.RESULT).signature(new StringSignature(String.valueOf(SIPProvider.getStunInfo().imageChecksum))).
                        placeholder(R.drawable.background).
                        into(viewToSet);
            } else {
                Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Loading default background Checksum: " +
                        SIPProvider.getStunInfo().imageChecksum);
                Glide.with(context).load(Integer.valueOf(R.drawable.background)).
                        diskCacheStrategy(DiskCacheStrategy.RESULT).signature(new StringSignature(String.valueOf(SIPProvider.getStunInfo().imageChecksum))).
                        placeholder(R.drawable.background).
                        into(viewToSet);
            }
        }
    }

    /**
     * Unlike the other loaders this one is static, takes a ready URL from the caller and sets no
     * placeholder. urlExists alone decides between that URL and the bundled splash.
     */
    public static void loadSplash(Context context, ImageView viewToSet, String imageUrl, boolean urlExists) {
        if (urlExists) {
            Log.d("GlideImageLoader-" + context.getClass().getSimpleName(),
            "Loading splash from URL: " + imageUrl + " Checksum: " + SIPProvider.getStunInfo().imageChecksum);
            Glide.with(context).load(imageUrl).listener(new FallbackImageListener(context, R.drawable.splash_bg))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT).signature(new StringSignature(String.valueOf(SIPProvider.getStunInfo().imageChecksum))).into(viewToSet);
        } else {
            Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Loading default splash Checksum: " +
                    SIPProvider.getStunInfo().imageChecksum);
            Glide.with(context).load(Integer.valueOf(R.drawable.splash_bg)).diskCacheStrategy(DiskCacheStrategy.RESULT).
                    signature(new StringSignature(String.valueOf(SIPProvider.getStunInfo().imageChecksum))).into(viewToSet);
        }
    }

    /**
     * The remote icon's file name comes from the icon_file_name string resource. The result goes
     * to a new IconLoadListener instead of a view, so that listener, together with this loader,
     * receives the loaded drawable.
     */
    public final void loadIcon(Context context, boolean urlExists){
        final String url_big = buildImageUrl(context.getString(R.string.icon_file_name));

        if (urlExists){
            Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Loading icon for everyone from url: " +
                    url_big + " Checksum: " + SIPProvider.getStunInfo().imageChecksum);
            Glide.with(context).load(url_big).diskCacheStrategy(DiskCacheStrategy.RESULT).
                    signature(new StringSignature(String.valueOf(SIPProvider.getStunInfo().imageChecksum))).
                    placeholder(R.drawable.icon).into(new IconLoadListener(this));
        } else {
            Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Loading default icon for everyone. Checksum: " +
                    SIPProvider.getStunInfo().imageChecksum);
            Glide.with(context).load(Integer.valueOf(R.drawable.icon)).diskCacheStrategy(DiskCacheStrategy.RESULT).
                    signature(new StringSignature(String.valueOf(SIPProvider.getStunInfo().imageChecksum))).
                    into(new IconLoadListener(this));
        }
    }

    private String buildImageUrl(String fileName){
        String imageURL = null;
        String opCode = preferences.getString("op_code", "");
        if (SIPProvider.getStunInfo().imageDownloadURL != null){
            String url = SIPProvider.getStunInfo().imageDownloadURL + opCode;
            if (!url.startsWith("http")) url = "https://" + url;
            imageURL = url + ResourceHelper.getString(R.string.under_score) + fileName;
        }

        return imageURL;
    }

    public final Drawable getIcon() {
        // Loaded lazily from the bundled icon on first use. A later setIcon replaces it, and
        // setIcon(null) makes the next call load the bundled icon again.
        if (cachedIcon == null) cachedIcon = ContextCompat.getDrawable(context, R.drawable.icon);
        return cachedIcon;
    }

    public final void setIcon(Drawable cachedIcon) {
        this.cachedIcon = cachedIcon;
    }
}
