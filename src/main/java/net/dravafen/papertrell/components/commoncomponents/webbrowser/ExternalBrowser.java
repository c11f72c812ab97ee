package net.dravafen.papertrell.components.commoncomponents.webbrowser;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page named by the "browserUrl" extra. Links open in the same view; back goes back
 * through the visited pages, then closes the screen.
 */
public class ExternalBrowser extends Activity {

    public static final String EXTRA_BROWSER_URL = "browserUrl";

    private WebView wvBrowser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wvBrowser = new WebView(this);
        wvBrowser.getSettings().setJavaScriptEnabled(true);
        // help and about pages are local files
        wvBrowser.getSettings().setAllowFileAccess(true);
        wvBrowser.setWebViewClient(new WebViewClient());
        setContentView(wvBrowser);

        String url = getIntent().getStringExtra(EXTRA_BROWSER_URL);
        if (url != null)
            wvBrowser.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (wvBrowser != null && wvBrowser.canGoBack())
            wvBrowser.goBack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (wvBrowser != null)
            wvBrowser.destroy();
        super.onDestroy();
    }
}
