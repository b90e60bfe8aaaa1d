// Stand-in for the User Messaging Platform consent SDK, which no registry here serves (see README): only what SelvonexAds calls.
// A form "shows" and is dismissed with no error with an active network, or fails to open without one.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.StandIn;

public final class UserMessagingPlatform {
    private UserMessagingPlatform() { }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation();
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        showPrivacyOptionsForm(activity, listener);
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        StandIn.post(() -> listener.onConsentFormDismissed(
                StandIn.online(activity) ? null : new FormError("Sem ligação à rede")));
    }
}
