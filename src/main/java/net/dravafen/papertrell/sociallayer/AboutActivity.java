package net.dravafen.papertrell.sociallayer;

import android.app.Activity;
import android.os.Bundle;

import net.dravafen.papertrell.baselibrary.ServerSettings;
import net.dravafen.papertrell.papertrellbookshelf.R;

/**
 * "About" screen of the slide menu: a plain screen with its top bar and title.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServerSettings.setUpPlainScreen(this, R.string.social_about_title);
    }
}
