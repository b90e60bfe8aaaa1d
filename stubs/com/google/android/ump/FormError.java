// Stand-in for the User Messaging Platform consent SDK, which no registry here serves (see README): only what SelvonexAds calls.
package com.google.android.ump;

public final class FormError {
    private final String message;

    public FormError(String message) {
        this.message = message;
    }

    @Override public String toString() {
        return message;
    }
}
