package net.dravafen.papertrell.sociallayer;

import android.content.Context;
import android.widget.TextView;

/**
 * TextView of the social-layer screens.
 */
public class MBTextView extends TextView {

    public MBTextView(Context context) {
        super(context);
    }
}
