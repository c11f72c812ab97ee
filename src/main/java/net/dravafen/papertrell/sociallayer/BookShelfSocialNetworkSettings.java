package net.dravafen.papertrell.sociallayer;

import android.app.Activity;
import android.os.Bundle;

import net.dravafen.papertrell.baselibrary.ServerSettings;
import net.dravafen.papertrell.papertrellbookshelf.R;

/**
 * "Settings" screen of the slide menu for users signed in with e-mail: a plain screen with its
 * top bar and title.
 */
public class BookShelfSocialNetworkSettings extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServerSettings.setUpPlainScreen(this, R.string.social_settings_title);
    }
}
