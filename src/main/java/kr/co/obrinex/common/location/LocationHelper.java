/*
 * Delivers location fixes to a caller-supplied LocationCallback through the fused location API of
 * Google Play services. startLocationUpdates stores the callback and connects a GoogleApiClient.
 * Once the client connects, onConnected requests updates at the fastest rate, and each non-null
 * fix is passed to gotLocation. stopLocationUpdates disconnects the same client.
 */
package kr.co.obrinex.common.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationHelper {


    public abstract static class LocationCallback {
        public abstract void gotLocation(Location location);
    }

    private Context context = null;
    private GoogleApiClient apiClient = null;
    private LocationCallback callback = null;

    public LocationHelper(Context context) {
        this.context = context;
    }

    public void startLocationUpdates(LocationCallback callback) {
        // The callback is stored before connect, so it is already set by the time the listener can
        // fire.
        this.callback = callback;
        // Each call builds a new client and overwrites this field, so stopLocationUpdates
        // disconnects only the most recent one.
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(connectionFailedListener)
                .build();
        apiClient.connect();
    }

    /**
     * Valid only after startLocationUpdates, since apiClient is null until then.
     */
    public void stopLocationUpdates() {
        apiClient.disconnect();
    }

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if(location != null) {
                callback.gotLocation(location);
            }
        }
    };

    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            LocationRequest locationRequest = LocationRequest.create();
            // Intervals of 0 ms ask for updates as fast as the provider can supply them.
            locationRequest.setInterval(0L);
            // priority 100: high accuracy
            locationRequest.setFastestInterval(0L)
                    .setPriority(100);

            // checkSelfPermission returns 0 for granted, so updates are requested when either fine
            // or coarse location is granted; with both denied the method returns and the callback
            // is never invoked.
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != 0 &&
                    androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != 0 ) {
                return;
            }

            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationListener);
        }

        @Override
        public void onConnectionSuspended(int i) {

        }
    };

    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
        }
    };
}
