/*
 * Keeps the server address in a private preferences file that getServerAddress reads and
 * setServerAddress writes. onCreate builds the top-bar screen through setUpPlainScreen, then adds
 * a label, an address field filled with the current value and a Save button to the returned
 * container. Save trims the input and rejects an empty one; otherwise it stores the address, shows
 * a toast, sets RESULT_OK and closes.
 */
package net.dravafen.papertrell.baselibrary;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.dravafen.papertrell.papertrellbookshelf.R;

/**
 * Debug screen that shows and saves the address of the Papertrell server. The address is a
 * SharedPreferences value; its default is the string resource default_server_address.
 */
public class ServerSettings extends Activity {

    /**
     * Both static accessors use this file and key, so renaming either hides a saved address and
     * the default comes back.
     */
    private static final String PREFS_NAME = "server_settings";
    private static final String KEY_SERVER_ADDRESS = "server_address";

    private EditText etServerAddress;

    /**
     * Falls back to the resource only when nothing is saved; the default is not written back, so a
     * changed resource takes effect until the user saves.
     */
    public static String getServerAddress(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_SERVER_ADDRESS, context.getString(R.string.default_server_address));
    }

    /**
     * Stores the server address (the screen's Save button; tests point the app at their server).
     */
    public static void setServerAddress(Context context, String address) {
        // commit() writes before returning, so the next getServerAddress call sees the new
        // address.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_SERVER_ADDRESS, address).commit();
    }

    /**
     * Shows the social_plain_screen layout (top bar with back button and this title) in the
     * activity and returns its content container.
     */
    public static LinearLayout setUpPlainScreen(final Activity activity, int titleRes) {
        // The layout has to be set first; the findViewById calls below look up ids in this layout.
        activity.setContentView(R.layout.social_plain_screen);
        ((TextView) activity.findViewById(R.id.tvSocialTitle)).setText(titleRes);
        activity.findViewById(R.id.ibSocialBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only finishes the screen without setting a result, so the caller gets
                // RESULT_CANCELED.
                activity.finish();
            }
        });
        // Callers add their own views to this container below the top bar.
        return (LinearLayout) activity.findViewById(R.id.llSocialContent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout llContent = setUpPlainScreen(this, R.string.social_server_settings_title);
        TextView tvLabel = new TextView(this);
        tvLabel.setText(R.string.social_server_settings_label);
        llContent.addView(tvLabel);

        etServerAddress = new EditText(this);
        etServerAddress.setSingleLine(true);
        etServerAddress.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // Shows the stored address, or the resource default when nothing has been saved.
        etServerAddress.setText(getServerAddress(this));
        llContent.addView(etServerAddress);

        Button btnSave = new Button(this);
        btnSave.setText(R.string.social_server_settings_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes a field of spaces count as empty and drops surrounding spaces
                // from the saved value.
                String address = etServerAddress.getText().toString().trim();
                if (address.equals("")) {
                    // Nothing is stored and the screen stays open; the error shows on the field.
                    etServerAddress.setError("Empty field!");
                    return;
                }
                setServerAddress(ServerSettings.this, address);
                Toast.makeText(ServerSettings.this, R.string.social_server_settings_saved,
                        Toast.LENGTH_SHORT).show();
                // RESULT_OK is set only on this path, after the address has been stored.
                setResult(RESULT_OK);
                finish();
            }
        });
        llContent.addView(btnSave);
    }
}
