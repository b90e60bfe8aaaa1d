// Stand-in for the Google Mobile Ads SDK, which no registry here serves (see README): only what SelvonexAds calls.
// A native ad whose assets are plain placeholders.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.MediaContent;

public class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    public String getHeadline() {
        return "Anúncio";
    }

    public String getCallToAction() {
        return "Saber mais";
    }

    public MediaContent getMediaContent() {
        return new MediaContent();
    }

    public void destroy() { }
}
