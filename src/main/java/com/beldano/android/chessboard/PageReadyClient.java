/*
 * Reports each page-finished callback to an optional PageReadyListener after the default
 * WebViewClient handling; with a null listener it behaves as a plain client.
 */
package com.beldano.android.chessboard;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PageReadyClient extends WebViewClient {

    private final PageReadyListener listener;

    public PageReadyClient(PageReadyListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (listener != null) {
            listener.onPageReady();
        }
    }
}
