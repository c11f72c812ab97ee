package net.dravafen.papertrell.purchase;

import android.content.Context;

import java.util.Locale;

/**
 * Price texts for the raw prices the server sends. A plain decimal ("1.99") is a store price and
 * "0.00" is free. A credit price has the form "credits:N:P" ("credits:3:2.99" = 3 credits worth
 * $2.99); such titles are bought with credits.
 */
public class ProductPriceHandler {

    private static final String CREDIT_PREFIX = "credits:";

    /**
     * Credits of the price given to the last isBookConsumable call; "0" when it was no credit
     * price.
     */
    private static String creditsRequired = "0";

    /**
     * Text to show for the raw price: "Free" for a zero price, "$1.99" for a decimal, the money
     * part of a credit price, other text as it is; null when there is no price.
     */
    public static String getProductPrice(Context context, String titleId, String price) {
        if (price == null || price.trim().length() == 0) {
            return null;
        }
        String raw = price.trim();
        if (raw.toLowerCase(Locale.US).startsWith(CREDIT_PREFIX)) {
            String[] parts = raw.split(":");
            if (parts.length < 3) {
                return null;
            }
            raw = parts[2].trim();
        }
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
     * True for a credit price; also sets the count returned by getCreditsRequired.
     */
    public static boolean isBookConsumable(Context context, String titleId, String price) {
        creditsRequired = "0";
        if (price == null || !price.trim().toLowerCase(Locale.US).startsWith(CREDIT_PREFIX)) {
            return false;
        }
        String[] parts = price.trim().split(":");
        if (parts.length < 2) {
            return false;
        }
        try {
            creditsRequired = String.valueOf(Integer.parseInt(parts[1].trim()));
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    public static String getCreditsRequired() {
        return creditsRequired;
    }
}
