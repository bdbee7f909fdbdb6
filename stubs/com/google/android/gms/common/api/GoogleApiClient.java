// Stand-in for Google Play services' GoogleApiClient (these machines have no Play services app).
// Connecting needs no service: onConnected is posted to the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {
    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private boolean mConnected;
    /** Location listeners registered through this client (Google's listener to Android's one). */
    public final Map<Object, android.location.LocationListener> mLocationListeners = new HashMap<>();

    GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        mContext = context;
        mCallbacks = callbacks;
    }

    public Context getContext() {
        return mContext;
    }

    /** Does nothing when already connected, like the real client. */
    public void connect() {
        if (mConnected) return;
        mConnected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mConnected) return;
                for (ConnectionCallbacks c : mCallbacks) c.onConnected(null);
            }
        });
    }

    /** Disconnecting ends the location updates requested through this client. */
    public void disconnect() {
        mConnected = false;
        android.location.LocationManager lm = (android.location.LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        for (android.location.LocationListener l : mLocationListeners.values()) lm.removeUpdates(l);
        mLocationListeners.clear();
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        /** Connecting never fails here, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, mCallbacks);
        }
    }
}
