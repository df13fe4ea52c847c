/*
 * Keeps link navigation inside the WebView by loading each requested URL itself, and logs the URL
 * when a page starts and finishes loading.
 */
package com.dortalix.audiostudio;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MyWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        // Returning true tells the WebView the client has handled the URL, so the default handling
        // is skipped.
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.i("WebViewFinish", url);  // url = the current url
    }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Log.i("WebViewStart", url);  // url = the current url
    }

}
