// Stand-in for Google's User Messaging Platform SDK (com.google.android.ump), which no registry
// here serves. Written for this app: only what kenneth.iptv.ConsentManager uses.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Entry point of the consent SDK stand-in. It keeps one consent state for the whole process.
 * By default consent is not required and ads may be requested; only setConsentRequired (for
 * tests) makes it required. The consent form has no UI here: showing it records consent as
 * obtained and reports it dismissed.
 *
 * Listeners are posted to the main looper, as the real SDK calls them on the main thread after
 * the request returns, so callers may show dialogs or rebuild menus from them.
 */
public final class UserMessagingPlatform {

    private static volatile boolean consentRequired = false;
    private static volatile boolean consentObtained = false;

    private static final ConsentInformation consentInformation = new StandInConsentInformation();

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return consentInformation;
    }

    /**
     * Shows the consent form when getConsentStatus is REQUIRED, which records consent as
     * obtained, and then reports the form dismissed without an error. When consent is not
     * required the listener is called straight away (posted) without showing anything.
     */
    public static void loadAndShowConsentFormIfRequired(
            Activity activity,
            ConsentForm.OnConsentFormDismissedListener onConsentFormDismissedListener) {
        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            consentObtained = true;
        }
        postToMainThread(() -> onConsentFormDismissedListener.onConsentFormDismissed(null));
    }

    /**
     * For tests only: makes consent required (true) or not required (false). Either call also
     * forgets any consent obtained earlier, so each test starts from a known state.
     */
    public static void setConsentRequired(boolean required) {
        consentRequired = required;
        consentObtained = false;
    }

    private static void postToMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The one ConsentInformation, reading the state held above. */
    private static final class StandInConsentInformation implements ConsentInformation {

        @Override
        public void requestConsentInfoUpdate(
                Activity activity,
                ConsentRequestParameters params,
                OnConsentInfoUpdateSuccessListener onConsentInfoUpdateSuccessListener,
                OnConsentInfoUpdateFailureListener onConsentInfoUpdateFailureListener) {
            // There is no server to ask, so the update always succeeds.
            postToMainThread(onConsentInfoUpdateSuccessListener::onConsentInfoUpdateSuccess);
        }

        @Override
        public int getConsentStatus() {
            if (!consentRequired) {
                return ConsentStatus.NOT_REQUIRED;
            }
            return consentObtained ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
        }

        @Override
        public boolean canRequestAds() {
            return getConsentStatus() != ConsentStatus.REQUIRED;
        }

        @Override
        public boolean isConsentFormAvailable() {
            return consentRequired;
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return consentRequired
                    ? PrivacyOptionsRequirementStatus.REQUIRED
                    : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
        }
    }
}
