// Stand-in for the Google Mobile Ads SDK, which no registry here serves (see README): only what SelvonexAds calls.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

/**
 * The builder fills one loader; unlike the SDK, this stub ignores the ad unit, request and native
 * options and answers by network state alone.
 */
public final class AdLoader {
    private final Context context;
    private NativeAd.OnNativeAdLoadedListener nativeListener;
    private AdListener listener = new AdListener() { };

    private AdLoader(Context context) {
        this.context = context;
    }

    public void loadAd(AdRequest request) {
        StandIn.load(context, () -> nativeListener.onNativeAdLoaded(new NativeAd()), listener::onAdFailedToLoad);
    }

    public static final class Builder {
        private final AdLoader loader;

        public Builder(Context context, String unit) {
            loader = new AdLoader(context);
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            loader.nativeListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            loader.listener = listener;
            return this;
        }

        public AdLoader build() {
            return loader;
        }
    }
}
