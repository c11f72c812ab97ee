package net.dravafen.papertrell.glide;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

/**
 * Callbacks of a GlideLib load.
 */
public interface GlideListener {

    /**
     * Sent by GlideLib.loadImageInto before it starts a request.
     */
    void onLoadingStarted();

    void onLoadingComplete(Bitmap loadedImage, int width, int height);

    void onLoadingFailed(GlideException e, Object model, Target target, boolean isFirstResource, ImageView imageView);
}
