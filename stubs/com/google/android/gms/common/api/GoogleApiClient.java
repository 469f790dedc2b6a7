// Stand-in for Google Play services' GoogleApiClient (play-services-base): the Play services app is a host
// these machines lack. connect() always succeeds: onConnected(null) is posted to the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public abstract class GoogleApiClient {

    public abstract void connect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract Context getContext();

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /** Never called: connecting does not fail here. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * The API is ignored, while the library's client connects to each API that was added.
         */
        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            return this;
        }

        public GoogleApiClient build() {
            return new Client(context, new ArrayList<>(callbacks));
        }
    }

    private static final class Client extends GoogleApiClient {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private boolean connecting;
        private boolean connected;

        Client(Context context, List<ConnectionCallbacks> callbacks) {
            this.context = context;
            this.callbacks = callbacks;
        }

        @Override
        public void connect() {
            if (connecting || connected) {
                return;
            }
            connecting = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A disconnect() before this runs cancels the connection.
                    if (!connecting) {
                        return;
                    }
                    connecting = false;
                    connected = true;
                    for (ConnectionCallbacks callback : callbacks) {
                        callback.onConnected(null);
                    }
                }
            });
        }

        @Override
        public void disconnect() {
            connecting = false;
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public Context getContext() {
            return context;
        }
    }
}
