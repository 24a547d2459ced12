// Stand-in for Google Mobile Ads' InitializationStatus: not the real SDK; an empty status object
// handed to OnInitializationCompleteListener.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
