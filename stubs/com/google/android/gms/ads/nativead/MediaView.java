// Stand-in for the Google Mobile Ads SDK, which no registry here serves (see README): only what SelvonexAds calls.
// Shows the media as a placeholder box.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.StandIn;

public final class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }

    public void setMediaContent(MediaContent content) {
        removeAllViews();
        addView(StandIn.placeholder(getContext(), "Anúncio", 120, 120), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
