// Stand-in for Google's User Messaging Platform SDK (com.google.android.ump), which no registry
// here serves. Written for this app: only what kenneth.iptv.ConsentManager uses.
package com.google.android.ump;

/**
 * Parameters of a consent information update. The app sends the defaults, so the stand-in has
 * nothing to carry; the builder is kept so that callers are written as against the real SDK.
 */
public class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    public static final class Builder {

        public Builder() {
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
