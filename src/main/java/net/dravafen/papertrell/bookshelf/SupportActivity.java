package net.dravafen.papertrell.bookshelf;

import android.os.Bundle;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.papertrellbookshelf.R;

/**
 * Screen of the slide menu's "Help" menu item: top bar with back button and title, and a short text.
 */
public class SupportActivity extends PapyrusBaseLibraryActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BookStoreActivity.setUpPlainScreen(this, R.string.store_title_support).setText(R.string.store_support_body);
    }
}
