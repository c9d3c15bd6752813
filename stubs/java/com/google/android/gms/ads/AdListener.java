// Stand-in for Google Mobile Ads' AdListener (play-services-ads): told of an ad's load and close.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
