package net.dravafen.papertrell.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class Encoder {

    private Encoder() {
    }

    /**
     * URL-encodes the text as UTF-8, so URLDecoder.decode(result, "UTF-8") gives it back.
     */
    public static String utf8Encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return value;
        }
    }
}
