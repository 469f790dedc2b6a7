// Stand-in for Google Mobile Ads' AdListener (play-services-ads): an ad service these machines cannot reach.
// AdView reports every load as failed.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
