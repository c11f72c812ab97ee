package net.dravafen.papertrell.util;

import android.content.Context;

import net.dravafen.papertrell.bookshelf.BookView;
import net.dravafen.papertrell.utils.NavigateToComponent;

/**
 * Entry point used by the detail screen to open a downloaded title.
 */
public class NewsLetterSignUp {

    /**
     * Opens the title bound to the BookView. No newsletter sign-up is offered by the server, so
     * the title opens straight away.
     */
    public static void launchNewsLetter(Context context, BookView bookView) {
        NavigateToComponent.getInstance().openTitle(context, bookView.getTitleObject().getTitleID());
    }
}
