package net.dravafen.papertrell.sociallayer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dravafen.papertrell.papertrellbookshelf.R;

/**
 * "About" screen of the slide menu: top bar with title and a short text.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_plain_screen);
        ((TextView) findViewById(R.id.tvSocialTitle)).setText(R.string.social_about_title);
        findViewById(R.id.ibSocialBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvAbout = new TextView(this);
        tvAbout.setText(R.string.social_about_text);
        ((LinearLayout) findViewById(R.id.llSocialContent)).addView(tvAbout);
    }
}
