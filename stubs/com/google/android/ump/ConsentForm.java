// Stand-in for the User Messaging Platform consent SDK, which no registry here serves (see README): only what SelvonexAds calls.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
