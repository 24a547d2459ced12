// Stand-in for Google Mobile Ads' RequestConfiguration: not the real SDK; built through
// RequestConfiguration.Builder, whose test device ids the stand-in has no use for.
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {
    public static class Builder {
        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
