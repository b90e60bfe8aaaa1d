// Stand-in for the Google Mobile Ads SDK, which no registry here serves (see README): only what SelvonexAds calls.
package com.google.android.gms.ads.nativead;

public final class NativeAdOptions {
    public static final class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
