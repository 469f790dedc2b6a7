// Stand-in for Google Mobile Ads' AdRequest (play-services-ads): an ad service these machines cannot reach.
// Nothing is requested, so the builder keeps nothing.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        /**
         * The device ID is dropped, while the library's builder keeps it for the request.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
