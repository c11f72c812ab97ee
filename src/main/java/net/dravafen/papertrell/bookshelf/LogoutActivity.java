package net.dravafen.papertrell.bookshelf;

import android.os.Bundle;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;

/**
 * "Logout" menu item: signs the user out and closes. The slide menu of the screen below shows
 * the signed-out list when that screen resumes.
 */
public class LogoutActivity extends PapyrusBaseLibraryActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBlurbUtils.logout(this);
        finish();
    }
}
