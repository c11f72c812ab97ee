package net.dravafen.papertrell.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import net.dravafen.papertrell.utils.TypeFaceProvider;

/**
 * TextView whose font is picked by index through TypeFaceProvider: a downloadable font when a
 * font provider answers, the bundled Aleo font otherwise.
 */
public class PTextView extends TextView {

    private static final String FAMILY_SERIF = "Aleo";
    private static final String FAMILY_SANS = "Roboto";

    public PTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Picks the font family and weight of the index; indices without an entry get those of 6.
     */
    public void setTypeFace(int fontIndex) {
        String family;
        int weight;
        switch (fontIndex) {
            case 4:     // prices
                family = FAMILY_SANS;
                weight = 700;
                break;
            case 5:     // dates
                family = FAMILY_SANS;
                weight = 300;
                break;
            case 7:     // header titles
                family = FAMILY_SERIF;
                weight = 700;
                break;
            case 10:    // titles and buttons
                family = FAMILY_SANS;
                weight = 500;
                break;
            case 11:    // captions
                family = FAMILY_SANS;
                weight = 100;
                break;
            case 16:    // body and author text
                family = FAMILY_SERIF;
                weight = 400;
                break;
            case 6:     // small detail text
            default:
                family = FAMILY_SANS;
                weight = 400;
                break;
        }
        TypeFaceProvider.requestDownloadFont(getContext(), family, this, weight);
    }
}
