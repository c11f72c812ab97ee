package net.dravafen.papertrell.sociallayer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dravafen.papertrell.papertrellbookshelf.R;

/**
 * "Settings" screen of the slide menu for users signed in with e-mail: top bar with title and the
 * signed-in account.
 */
public class BookShelfSocialNetworkSettings extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_plain_screen);
        ((TextView) findViewById(R.id.tvSocialTitle)).setText(R.string.social_settings_title);
        findViewById(R.id.ibSocialBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvAccount = new TextView(this);
        if (MBlurbUtils.mbIsUserLoggedIn(this)) {
            tvAccount.setText(getString(R.string.social_settings_signed_in_as, MBConst.MB_USERNAME_PASSWORD));
        }
        ((LinearLayout) findViewById(R.id.llSocialContent)).addView(tvAccount);
    }
}
