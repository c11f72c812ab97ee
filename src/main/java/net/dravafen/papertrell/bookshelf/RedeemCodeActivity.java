package net.dravafen.papertrell.bookshelf;

import android.os.Bundle;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.papertrellbookshelf.R;

/**
 * Screen of the slide menu's "Redeem Code" menu item (also opened after sign-in when the user came from that item): top bar with back button and title, and a short text.
 */
public class RedeemCodeActivity extends PapyrusBaseLibraryActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BookStoreActivity.setUpPlainScreen(this, R.string.store_title_redeem).setText(R.string.store_redeem_body);
    }
}
