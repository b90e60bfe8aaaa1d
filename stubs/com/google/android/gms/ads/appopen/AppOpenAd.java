// Stand-in for the Google Mobile Ads SDK, which no registry here serves (see README): only what SelvonexAds calls.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandIn;

public final class AppOpenAd extends StandIn.FullScreenAd {
    private AppOpenAd() { }

    public static void load(Context context, String unit, AdRequest request, AppOpenAdLoadCallback callback) {
        StandIn.load(context, () -> callback.onAdLoaded(new AppOpenAd()), callback::onAdFailedToLoad);
    }

    public void show(Activity activity) {
        present(null);
    }

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> { }
}
