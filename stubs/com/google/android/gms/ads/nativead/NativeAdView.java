// Stand-in for the Google Mobile Ads SDK, which no registry here serves (see README): only what SelvonexAds calls.
// The real view registers its asset views for click tracking; the stand-in only holds them.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public final class NativeAdView extends FrameLayout {
    public NativeAdView(Context context) {
        super(context);
    }

    public void setMediaView(MediaView view) { }

    public void setHeadlineView(View view) { }

    public void setCallToActionView(View view) { }

    public void setNativeAd(NativeAd ad) { }

    public void destroy() {
        removeAllViews();
    }
}
