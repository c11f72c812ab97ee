package net.dravafen.papertrell.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a bitmap in plain Java: the image is scaled down, box-blurred a few times (close to a
 * gaussian blur) and returned at the reduced size; an ImageView scales it back up.
 */
public final class BlurBuilder {

    private static final float SCALE = 0.4f;
    private static final int RADIUS = 6;
    private static final int PASSES = 3;

    private BlurBuilder() {
    }

    /**
     * Returns a new blurred bitmap; the input is left as it is.
     */
    public static Bitmap blur(Context context, Bitmap image) {
        int width = Math.max(1, Math.round(image.getWidth() * SCALE));
        int height = Math.max(1, Math.round(image.getHeight() * SCALE));

        Bitmap scaled = Bitmap.createScaledBitmap(image, width, height, true);
        Bitmap output = scaled.copy(Bitmap.Config.ARGB_8888, true);
        if (scaled != image && scaled != output)
            scaled.recycle();

        int[] pixels = new int[width * height];
        output.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        for (int i = 0; i < PASSES; i++) {
            boxBlur(pixels, buffer, width, height, RADIUS, true);
            boxBlur(buffer, pixels, width, height, RADIUS, false);
        }
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }

    /**
     * One horizontal or vertical box-blur pass from src into dst, per ARGB channel, with the edge
     * pixels repeated.
     */
    private static void boxBlur(int[] src, int[] dst, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int window = radius * 2 + 1;

        for (int line = 0; line < lines; line++) {
            int a = 0, r = 0, g = 0, b = 0;
            for (int k = -radius; k <= radius; k++) {
                int p = src[index(line, clamp(k, length), width, horizontal)];
                a += p >>> 24;
                r += (p >> 16) & 0xFF;
                g += (p >> 8) & 0xFF;
                b += p & 0xFF;
            }
            for (int pos = 0; pos < length; pos++) {
                dst[index(line, pos, width, horizontal)] =
                        ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);

                int out = src[index(line, clamp(pos - radius, length), width, horizontal)];
                int in = src[index(line, clamp(pos + radius + 1, length), width, horizontal)];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xFF) - ((out >> 16) & 0xFF);
                g += ((in >> 8) & 0xFF) - ((out >> 8) & 0xFF);
                b += (in & 0xFF) - (out & 0xFF);
            }
        }
    }

    private static int clamp(int pos, int length) {
        return pos < 0 ? 0 : (pos >= length ? length - 1 : pos);
    }

    private static int index(int line, int pos, int width, boolean horizontal) {
        return horizontal ? line * width + pos : pos * width + line;
    }
}
