/*
 * Callback that PageReadyClient calls each time a WebView finishes loading a page.
 */
package com.beldano.android.chessboard;

public interface PageReadyListener {

    void onPageReady();
}
