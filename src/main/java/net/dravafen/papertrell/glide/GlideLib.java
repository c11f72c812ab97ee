/*
 * Loads a bitmap into an ImageView with Glide, choosing the source in this order: the CDN URL,
 * then the title image URL, then a local file. The constructors and setters fill fields that
 * loadImageInto reads, so they must be called before it. One shared RequestListener reports
 * results to a GlideListener and hides the optional ProgressBar. When a CDN load fails, it retries
 * from the title URL on the main thread, using the isFromCDN flag that loadImageInto sets. Local
 * files pass through a transform that halves oversized bitmaps, rewrites the file as PNG, and
 * falls back to a default bitmap.
 */
package net.dravafen.papertrell.glide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.utils.Utils;

public class GlideLib {

    /**
     * Keys read from the Bundle given to the file constructor: a color string for the placeholder,
     * a flag to use the book icon, and a width that overrides size.
     */
    public static final String IMG_COLOR_KEY = "Color";
    public static final String IMG_DEFAULT_IS_BOOK_ICON = "defaulsBookIcon";
    public static final String IMG_MAXWIDTH = "maxWidth";

    Context mContext;
    /**
     * Width limit for local-file loads; when it is zero or less, the transform skips resizing.
     */
    int targetSize;
    File filepathImage;
    GlideListener glideListener;
    ProgressBar progressBar;
    private String bgColor;
    private ImageView imageView;
    /**
     * Set by loadImageInto so the listener knows whether the active request came from cdnUrl,
     * which lets a failure fall back once to titleImgUrl.
     */
    boolean isFromCDN = false;
    String cdnUrl, titleImgUrl;

    Bundle bundle;
    boolean defaultIsBookIcon = false;

    public GlideLib(Context context){
        mContext = context;
    }

    public GlideLib(Context context, File file, int size, Bundle b){
        mContext = context;
        filepathImage = file;
        targetSize = size;
        bundle = b;
        if (bundle != null) {
            bgColor = bundle.getString(IMG_COLOR_KEY);
            defaultIsBookIcon = bundle.getBoolean(IMG_DEFAULT_IS_BOOK_ICON);

            // A missing maxWidth key reads as 0, so size is kept unless the bundle gives a
            // positive width.
            if (bundle.getInt(IMG_MAXWIDTH)>0)
                targetSize = bundle.getInt(IMG_MAXWIDTH);
        }
    }

    public GlideLib(Context ctx, String titleUrl, String cdnUrl){
        mContext = ctx;
        this.titleImgUrl = titleUrl;
        this.cdnUrl = cdnUrl;
    }

    /**
     * When true, loads use DiskCacheStrategy.NONE; it is read afresh at each loadImageInto call.
     */
    boolean disableCache = false;

    public void disableCache(boolean disable){
        this.disableCache = disable;
    }

    public GlideLib setTitleImgUrl(String url){
        this.titleImgUrl = url;
        return this;
    }

    public void setTitleImageFromFile(File filepath){
        this.filepathImage = filepath;
    }

    public void setCdnUrl(String cdnUrl) {
        this.cdnUrl = cdnUrl;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * Shared by every request this object starts, including the fallback, so it reads the current
     * field values rather than per-request state.
     */
    private RequestListener requestListener = new RequestListener<Bitmap>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {

            try {
                if (isFromCDN){
                    Log.e("GLIDE", "FAILED: "+cdnUrl);
                    // Clearing the flag first sends a failure of the fallback request to the else
                    // branch and on to glideListener, instead of retrying again.
                    isFromCDN = false;
                    // CDN failed, fall back to the title image url
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The retry is posted to the main looper and is skipped if the context
                            // was cleared; it reuses the failed target, the same options and this
                            // listener.
                            if (mContext!=null)
                                Glide.with(mContext).asBitmap().load(titleImgUrl)
                                        .apply(requestOptions).listener(requestListener).into(target);
                        }
                    });

                } else {
                    if (glideListener != null)
                        glideListener.onLoadingFailed(e, model, target, isFirstResource, imageView);
                }

                // The progress bar is hidden on every failure, even while the fallback request is
                // still pending.
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);

            } catch (Exception err){
                err.printStackTrace();
            }

            // Returning false lets Glide continue its normal failure handling for the target.
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {

            if (isFromCDN)
                Log.i("GLIDE", "SUCCESS: "+cdnUrl);
            else
                Log.i("GLIDE", "SUCCESS: "+titleImgUrl);
            if (glideListener != null)
                glideListener.onLoadingComplete(resource, resource.getWidth(), resource.getHeight());

            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            // False lets Glide still set the bitmap on the target; the listener only observes the
            // result.
            return false;
        }
    };

    private RequestOptions requestOptions = new RequestOptions();

    /**
     * Returns without effect for a null view. Otherwise it stores the listener and view for the
     * callbacks, sets the disk cache mode, signals the start, shows the progress bar, and starts
     * at most one Glide request.
     */
    public void loadImageInto(ImageView image, GlideListener listener){
        if (image == null)
            return;

        glideListener = listener;

        imageView = image;

        if (disableCache) {
            requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
        } else {
            requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);
        }

        if (listener!=null)
            listener.onLoadingStarted();

        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

        // The start callback and progress bar above have already run, so when the context is null,
        // the activity is gone, or no source is set, no request starts and no result callback
        // follows.
        if (mContext != null && !isActivityDestroyed()) {
            if (!TextUtils.isEmpty(cdnUrl)) {

                isFromCDN = true;
                Glide.with(mContext).asBitmap().load(cdnUrl)
                        .apply(requestOptions).listener(requestListener).into(image);

            } else if (!TextUtils.isEmpty(titleImgUrl)) {

                isFromCDN = false;
                Glide.with(mContext).asBitmap().load(titleImgUrl)
                        .apply(requestOptions).listener(requestListener).into(image);

            } else if (filepathImage != null && filepathImage.exists()) {

                isFromCDN = false;
                // Only the file source gets this transform, which resizes with targetSize and may
                // overwrite the file it was read from.
                Glide.with(mContext).asBitmap().load(filepathImage)
                        .apply(requestOptions.transform(new BitmapTransformation() {
                                                            @Override
                                                            public void updateDiskCacheKey(MessageDigest messageDigest) {
                                                            }

                                                            @Override
                                                            protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
                                                                try {
                                                                    // With targetSize at 0, the decoded bitmap is
                                                                    // returned unchanged.
                                                                    if (toTransform != null && targetSize > 0) {
                                                                        Log.d("GlideLib", "requestOptions transform");
                                                                        toTransform = getResizedBitmap(toTransform, targetSize, filepathImage.getAbsolutePath());
                                                                    }
                                                                    // If resizing yields null, the default bitmap is
                                                                    // drawn into imageView and also returned.
                                                                    if (toTransform == null)
                                                                        toTransform = getDefaultBitmap(imageView);
                                                                } catch (IOException e) {
                                                                    // On an IOException from writing the file, the
                                                                    // bitmap as it stood before the failure is returned.
                                                                    e.printStackTrace();
                                                                }
                                                                return toTransform;
                                                            }
                                                        })).listener(requestListener).into(image);
            }
        }
    }

    /**
     * Halves the bitmap repeatedly while half its current width still exceeds maxWidth, so the
     * result can be up to twice maxWidth. For example, a 1000 px bitmap with maxWidth 300 gives
     * 500 > 300, so it scales to 500 wide; the next half is 250 and the loop stops at 500. A 500
     * px bitmap is returned unchanged, because 250 does not exceed 300.
     */
    public Bitmap getResizedBitmap(Bitmap bitmap, int maxWidth) throws IOException {

        if (bitmap == null || bitmap.isRecycled())
            return bitmap;

        int bmpWidth = bitmap.getWidth()/2;
        int bmpHeight = bitmap.getHeight()/2;

        // halve the bitmap until it fits the max width
        while (bmpWidth > maxWidth) {

            Utils.Logd("img resize", "img resize bmpWidth:"+bmpWidth);

            Matrix matrix = new Matrix();
            // Source and destination rects are equal, so the scale values are 1 and the new size
            // is exactly the halved width and height.
            matrix.setRectToRect(new RectF(0, 0, (float)bmpWidth, (float)bmpHeight), new RectF(0, 0, (float)bmpWidth, (float)bmpHeight), Matrix.ScaleToFit.CENTER);
            float[] matrixValues = new float[9];
            matrix.getValues(matrixValues);

            try {
                bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bmpWidth *matrixValues[Matrix.MSCALE_X]), (int)(bmpHeight *matrixValues[Matrix.MSCALE_Y]), true);
                bmpWidth = bitmap.getWidth()/2;
                bmpHeight = bitmap.getHeight()/2;
            } catch (OutOfMemoryError memErr){
                // On out-of-memory the bitmap is kept and the target is halved again, so the next
                // attempt asks for a smaller copy.
                bmpWidth = bmpWidth/2;
                bmpHeight = bmpHeight/2;
            }
        }

        return bitmap;
    }

    /**
     * Resizes with the two-argument overload and, only if the width changed, writes the result as
     * PNG to filePath, replacing that file. It returns the resized bitmap even if the file could
     * not be opened; other IOExceptions propagate to the caller.
     */
    public Bitmap getResizedBitmap(Bitmap bitmap, int maxWidth, String filePath) throws IOException {

        FileOutputStream out = null;

        if (bitmap == null)
            return bitmap;

        int originalWidth = bitmap.getWidth();

        bitmap = getResizedBitmap(bitmap, maxWidth);

        if (bitmap == null || bitmap.isRecycled())
            return bitmap;

        if (bitmap.getWidth() != originalWidth) { // Got resized bitmap. so write to disk

            Utils.Logd("img resize writing", "img resize writing:"+filePath);

            try {
                out = new FileOutputStream(filePath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (FileNotFoundException fne) {
                if (out != null)
                    out.close();
                fne.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Picks the fallback image: the book icon when the bundle flag was set, else the default image
     * when no color was given, else a 50 by 60 bitmap filled with bgColor. Any non-recycled result
     * is also set on image.
     */
    public Bitmap getDefaultBitmap(ImageView image) {
        Bitmap retBitmap = null;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inTempStorage = new byte[16*1024];

        if (defaultIsBookIcon) {
            retBitmap = ((BitmapDrawable) PapyrusConst.DEFAULT_BOOKICON).getBitmap();
        } else {
            if (this.bgColor == null) {
                retBitmap = ((BitmapDrawable) PapyrusConst.DEFAULT_IMAGE).getBitmap();
                if(retBitmap != null){
                    Log.v("MEMORY", "getDefaultBitmap() --> " + retBitmap.getWidth() + "x" + retBitmap.getHeight());
                }
            } else {

                Log.v("RECYCLE", "RECYCLE 1 end");
                int width = 50;
                int height = 60;

                retBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                if (!retBitmap.isRecycled()) {
                    Canvas canvas = new Canvas(retBitmap);
                    Rect rect = new Rect(0, 0, retBitmap.getWidth(), retBitmap.getHeight());
                    RectF rectf = new RectF(rect);
                    Paint paint = new Paint();
                    // Color.parseColor throws IllegalArgumentException for a color string it
                    // cannot parse.
                    paint.setColor(Color.parseColor(this.bgColor));
                    canvas.drawRect(rect, paint);
                }
            }
        }

        if (retBitmap!=null && !retBitmap.isRecycled())
            image.setImageBitmap(retBitmap);

        return retBitmap;
    }

    /**
     * Activity.isDestroyed needs API 17, so on older releases, and for any context that is not an
     * Activity, this returns false. A finishing activity also counts as destroyed.
     */
    private boolean isActivityDestroyed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { //ATLEAST JELLY_BEAN_MR1
            if (mContext instanceof Activity) {
                Activity activity = (Activity) mContext;
                Log.i("GlideLib", "Activity: " + activity.getLocalClassName());
                return activity != null && (activity.isDestroyed() || activity.isFinishing());
            }
        }
        return false;
    }
}
