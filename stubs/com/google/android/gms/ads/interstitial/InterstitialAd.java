// Stand-in for the Google Mobile Ads SDK, which no registry here serves (see README): only what SelvonexAds calls.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandIn;

public final class InterstitialAd extends StandIn.FullScreenAd {
    private InterstitialAd() { }

    public static void load(Context context, String unit, AdRequest request, InterstitialAdLoadCallback callback) {
        StandIn.load(context, () -> callback.onAdLoaded(new InterstitialAd()), callback::onAdFailedToLoad);
    }

    public void show(Activity activity) {
        present(null);
    }
}
