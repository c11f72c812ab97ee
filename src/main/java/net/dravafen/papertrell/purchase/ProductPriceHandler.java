package net.dravafen.papertrell.purchase;

import android.content.Context;

import java.util.Locale;

/**
 * Price texts for the raw prices the server sends: a plain decimal ("1.99") is a store price,
 * "0.00" and "FREE" (TitleObject's zero subscription price) are free. The server sends no credit
 * prices, so no title is bought with credits.
 */
public class ProductPriceHandler {

    /**
     * Text to show for the raw price: "Free" for a zero price, "$1.99" for a decimal, other text
     * as it is; null when there is no price.
     */
    public static String getProductPrice(Context context, String titleId, String price) {
        if (price == null || price.trim().length() == 0) {
            return null;
        }
        String raw = price.trim();
        try {
            float amount = Float.parseFloat(raw);
            if (amount == 0) {
                return "Free";
            }
            return String.format(Locale.US, "$%.2f", amount);
        } catch (NumberFormatException e) {
            return raw.equalsIgnoreCase("free") ? "Free" : raw;
        }
    }

    /**
     * True for a credit price; there are none.
     */
    public static boolean isBookConsumable(Context context, String titleId, String price) {
        return false;
    }

    /**
     * Credits of the price given to the last isBookConsumable call: always "0".
     */
    public static String getCreditsRequired() {
        return "0";
    }
}
