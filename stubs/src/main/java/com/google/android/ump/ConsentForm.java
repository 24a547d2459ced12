// Stand-in for Google's User Messaging Platform SDK (com.google.android.ump), which no registry
// here serves. Written for this app: only what kenneth.iptv.ConsentManager uses.
package com.google.android.ump;

/**
 * The consent form. The app never holds a form itself: it lets
 * UserMessagingPlatform.loadAndShowConsentFormIfRequired load and show one, and only needs the
 * listener that hears when the form is gone.
 */
public interface ConsentForm {

    /** Called once the form was dismissed, or was not needed; formError is null unless it failed. */
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
