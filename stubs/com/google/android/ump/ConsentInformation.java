// Stand-in for the User Messaging Platform consent SDK, which no registry here serves (see README): only what SelvonexAds calls.
// Consent info updates with an active network and fails without one; once updated, ads may be requested and
// the privacy options form is required.
package com.google.android.ump;

import android.app.Activity;

import com.google.android.gms.ads.StandIn;

public final class ConsentInformation {
    public enum PrivacyOptionsRequirementStatus { UNKNOWN, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private boolean updated;

    ConsentInformation() { }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        StandIn.post(() -> {
            if (!StandIn.online(activity)) {
                failure.onConsentInfoUpdateFailure(new FormError("Sem ligação à rede"));
                return;
            }
            updated = true;
            success.onConsentInfoUpdateSuccess();
        });
    }

    public boolean canRequestAds() {
        return updated;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return updated ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.UNKNOWN;
    }
}
