/*
 * Puts an image given as text into an ImageView and writes bitmaps to a PNG cache. Both public
 * setters go through loadInto, which picks one of three cases: a colour background, a GlideLib
 * load of a URL, or a GlideLib load of a local file limited by the bundle's width. cacheImage
 * works on its own and names each file by the MD5 of its key.
 */
package net.dravafen.papertrell.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;

/**
 * Background, header and cached images on top of GlideLib.
 */
public class GlideUtils {

    private static final String TAG = "GlideUtils";

    /**
     * image is a colour ("#rrggbb"/"#aarrggbb"), an http(s) URL, an absolute file path or a
     * content path of the open title. The bundle's GlideLib.IMG_MAXWIDTH limits the width of a
     * file image.
     */
    public void setBackgroundImage(Context context, String image, ImageView imageView, Bundle bundle) {
        loadInto(context, image, imageView, bundle);
    }

    /**
     * Takes the same path as setBackgroundImage, so both accept the same kinds of text.
     */
    public void setHeaderImage(Context context, String image, ImageView imageView, Bundle bundle) {
        loadInto(context, image, imageView, bundle);
    }

    private void loadInto(Context context, String image, ImageView imageView, Bundle bundle) {
        // A null or blank string returns at once and leaves the view's current image and
        // background as they are.
        if (image == null || image.trim().length() == 0)
            return;
        image = image.trim();

        if (image.startsWith("#")) {
            try {
                // The drawable is cleared before parsing, so even a colour that fails to parse
                // leaves the view without its image.
                imageView.setImageDrawable(null);
                imageView.setBackgroundColor(Color.parseColor(image));
            } catch (IllegalArgumentException e) {
                Utils.Logd(TAG, "not a colour: " + image);
            }
            return;
        }

        if (image.startsWith("http://") || image.startsWith("https://")) {
            // The URL case passes neither the bundle nor a width limit to GlideLib.
            new GlideLib(context).setTitleImgUrl(image).loadImageInto(imageView, null);
            return;
        }

        // Any other text is resolved through FileUtils.getSDCardPathOf; if that file is missing,
        // the view is left unchanged.
        File file = new File(FileUtils.getSDCardPathOf(image));
        if (!file.exists()) {
            Utils.Logd(TAG, "image file missing: " + file.getAbsolutePath());
            return;
        }
        // Without a bundle, GlideLib receives a width of 0.
        int maxWidth = bundle != null ? bundle.getInt(GlideLib.IMG_MAXWIDTH) : 0;
        new GlideLib(context, file, maxWidth, bundle).loadImageInto(imageView, null);
    }

    /**
     * Writes the bitmap as PNG into PapyrusConst.CACHE_IMAGE_DIR, named prefix + MD5 of key.
     */
    public static void cacheImage(Bitmap bitmap, String key, String prefix) {
        // The same prefix and key always give the same name, for example "h_" plus 32 hex digits
        // plus ".png", so a later call overwrites the earlier file.
        File file = new File(PapyrusConst.CACHE_IMAGE_DIR, prefix + md5(key) + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes("UTF-8"));
            // The %032x format pads with zeros, so a hash that starts with zero bytes still gives
            // 32 digits.
            return String.format("%032x", new BigInteger(1, hash));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
