/*
 * Loads each requested URL into the same WebView and returns true, marking it handled.
 */
package com.dortalix.audiostudio;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ViewWebClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }

}
