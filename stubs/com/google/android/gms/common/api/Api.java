// Stand-in for Google Play services' Api (play-services-base): the Play services app is a host these
// machines lack. An Api only stands for the service that GoogleApiClient.Builder.addApi is given.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    public Api() {
    }

    public interface ApiOptions {
        interface NotRequiredOptions extends ApiOptions {
        }

        final class NoOptions implements NotRequiredOptions {
            private NoOptions() {
            }
        }
    }
}
