package net.dravafen.papertrell.util;

import android.content.Context;

import net.dravafen.papertrell.bookshelf.BookView;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.utils.NavigateToComponent;
import net.dravafen.papertrell.utils.Utils;

/**
 * Entry point used by the detail screen to open a downloaded title.
 */
public class NewsLetterSignUp {

    private static final String TAG = "NewsLetterSignUp";

    /**
     * Opens the title bound to the BookView. No newsletter sign-up is offered by the server, so
     * the title opens straight away.
     */
    public static void launchNewsLetter(Context context, BookView bookView) {
        TitleObject titleObject = bookView != null ? bookView.getTitleObject() : null;
        if (titleObject == null || titleObject.getTitleID() == null) {
            Utils.Logd(TAG, "no title bound to the cover");
            return;
        }
        NavigateToComponent.getInstance().openTitle(context, titleObject.getTitleID());
    }
}
