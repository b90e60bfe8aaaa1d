// Stand-in for the Google Mobile Ads SDK, which no registry here serves (see README): only what SelvonexAds calls.
// The banner: once loaded it shows a placeholder with "Anúncio" and the size asked for.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
    private AdSize size;
    private AdListener listener = new AdListener() { };

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String unit) { }

    public void setAdSize(AdSize size) {
        this.size = size;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        StandIn.load(getContext(), () -> {
            removeAllViews();
            addView(StandIn.placeholder(getContext(), "Anúncio " + size, size.width, size.height));
            listener.onAdLoaded();
        }, error -> listener.onAdFailedToLoad(error));
    }

    public void pause() { }

    public void resume() { }

    public void destroy() {
        removeAllViews();
    }
}
