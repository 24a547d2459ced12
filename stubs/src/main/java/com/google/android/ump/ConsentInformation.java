// Stand-in for Google's User Messaging Platform SDK (com.google.android.ump), which no registry
// here serves. Written for this app: only what kenneth.iptv.ConsentManager uses.
package com.google.android.ump;

import android.app.Activity;

/**
 * The user's consent state, obtained from UserMessagingPlatform.getConsentInformation. In the
 * stand-in consent is not required unless a test calls UserMessagingPlatform.setConsentRequired.
 */
public interface ConsentInformation {

    /** Values returned by getConsentStatus. */
    @interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    /** Whether the app must offer the user a way back to the privacy options. */
    enum PrivacyOptionsRequirementStatus {
        NOT_REQUIRED,
        REQUIRED,
        UNKNOWN
    }

    interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    /**
     * Refreshes the consent state. One of the two listeners is called later on the main thread,
     * never from inside this call.
     */
    void requestConsentInfoUpdate(
            Activity activity,
            ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onConsentInfoUpdateSuccessListener,
            OnConsentInfoUpdateFailureListener onConsentInfoUpdateFailureListener);

    /** One of the ConsentStatus values. */
    int getConsentStatus();

    /** False only while consent is required and has not been obtained yet. */
    boolean canRequestAds();

    boolean isConsentFormAvailable();

    PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus();
}
