/*
 * Keeps every link inside the same WebView: it loads the requested URL itself and returns true,
 * which tells the WebView the load is already handled.
 */
package com.dortalix.audiostudio;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class UrlLoadingWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String request)
    {
        view.loadUrl(request);	//Load site on same webview
        return true;
    }
}
