package net.dravafen.papertrell.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.sociallayer.SocialLayer;

/**
 * Handles app links: "papertrell://navigatetoshelf/home" opens the shelf home,
 * "papertrell://mblurb/open?contextkey=&type=likes|comments" shows the likes or comments page of
 * the title contextkey names (the current title when it is empty), and any other link is an
 * internal link of the open title ("papertrell://<internal link>" or the internal link itself).
 */
public class CustomWebClient {

    private static final String TAG = "CustomWebClient";
    private static final String SCHEME = "papertrell://";
    private static final String SHELF_HOME = SCHEME + "navigatetoshelf/home";
    private static final String MBLURB_OPEN = SCHEME + "mblurb/open";
    private static final String EXTERNAL_BROWSER = "net.dravafen.papertrell.components.commoncomponents.webbrowser.ExternalBrowser";

    private static CustomWebClient instance;

    private CustomWebClient() {
    }

    public static synchronized CustomWebClient getInstance() {
        if (instance == null)
            instance = new CustomWebClient();
        return instance;
    }

    /**
     * The last two arguments are not used by any link handled here.
     */
    public void processUrl(Context context, String url, String arg3, String arg4) {
        Log.v(TAG, "processUrl " + url);
        if (url.startsWith(SHELF_HOME)) {
            Intent intent = new Intent(context, BookStoreActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (url.startsWith(MBLURB_OPEN)) {
            String type = Uri.parse(url).getQueryParameter("type");
            String key = Uri.parse(url).getQueryParameter("contextkey");
            Bundle extras = new Bundle();
            extras.putString("browserUrl", SocialLayer.getTitleActivityUrl(TextUtils.isEmpty(key) ? PapyrusConst.CURRENT_BOOK_ID : key, type));
            PapyrusBaseLibraryActivity.startActivityWithClassName(context, EXTERNAL_BROWSER, extras);
        } else {
            String link = url.startsWith(SCHEME) ? url.substring(SCHEME.length()) : url;
            NavigateToComponent.getInstance().navigateToComponent(context, link, false, null);
        }
    }
}
