// Stand-in for the User Messaging Platform consent SDK, which no registry here serves (see README): only what SelvonexAds calls.
package com.google.android.ump;

public final class ConsentRequestParameters {
    public static final class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
