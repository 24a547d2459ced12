// Stand-in for Google's User Messaging Platform SDK (com.google.android.ump), which no registry
// here serves. Written for this app: only what kenneth.iptv.ConsentManager uses.
package com.google.android.ump;

/**
 * An error reported by a consent information update or by the consent form. The stand-in never
 * fails on its own, so this only carries what a caller reads: a code and a message.
 */
public class FormError {

    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
