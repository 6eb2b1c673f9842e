/*
 * Shows a library's location on a Google Map in a portrait screen without a title bar. onCreate
 * reads the position text, GPS flag, coordinates and name from the Intent extras, requests the map
 * asynchronously, and connects a GoogleApiClient for fused location updates. onMapReady then
 * enables the my-location layer, hands the marker text to MapMarkerHelper, and centres the camera.
 * It uses the given coordinates, or, when position is "0,0", the device's last GPS fix. The close,
 * map and satellite buttons share one click listener.
 */
package kr.co.obrinex.common.map;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.activity.CommonActivity;
import mapmarker.MapMarkerHelper;

public class LibMapActivity extends CommonActivity implements OnMapReadyCallback, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks, LocationListener {

    private TextView titleView = null;

    private GoogleMap googleMap = null;
    private String markerInfo = null;
    private String positionInfo = null;
    private String useGPS = null;
    private String position = null;
    private String libName = null;
    private String placeName = null;

    private MapFragment mapFragment = null;
    private GoogleApiClient apiClient = null;
    private LocationRequest locationRequest = null;
    private Location currentLocation = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is added, so this call comes before
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lib_map);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // Each extra is read only if present, so a missing key leaves its field null; position is
        // expected as "lat,lng" text for parseLatLng.
        if (bundle.containsKey("positionInfo")) {
            positionInfo = bundle.getString("positionInfo");
        }

        if (bundle.containsKey("useGPS")) {
            useGPS = bundle.getString("useGPS");
        }

        if (bundle.containsKey("position")) {
            position = bundle.getString("position");
        }

        if (bundle.containsKey("libName")) {
            libName = bundle.getString("libName");
        }

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapView);
        // onMapReady is called later on the main thread, and googleMap stays null until then.
        mapFragment.getMapAsync(this);

        findViewById(R.id.btnClose).setOnClickListener(clickListener);
        titleView = (TextView) findViewById(R.id.textTitle);

        Button mapModeButton = (Button) findViewById(R.id.mapMode);
        Button sateModeButton = (Button) findViewById(R.id.sateMode);

        // A place name is derived only when GPS is off ("0") and no coordinates were given
        // ("0,0").
        if (useGPS != null && position != null && useGPS.equals("0") && position.equals("0,0")) {

            // Place name is the segment after the last '|' (and before '/', if present)
            if (positionInfo != null && positionInfo.contains("/")) {
                int addressEndIndex = positionInfo.indexOf("/");
                int addressStartIndex = positionInfo.lastIndexOf("|", addressEndIndex);

                // Example: for "a|b|Hall/x", the '/' is at index 8 and the last '|' before it is
                // at 3, so placeName is "Hall"; with no '|' before the '/', lastIndexOf gives -1
                // and the name starts at index 0.
                placeName = positionInfo.substring(addressStartIndex + 1, addressEndIndex);
            } else if (positionInfo != null && positionInfo.contains("|")) {
                int addressStartIndex = positionInfo.lastIndexOf("|");
                // Example: "a|Hall" gives "Hall".
                placeName = positionInfo.substring(addressStartIndex + 1);
            }
        }

        // The full positionInfo string, not just the place name, is passed to MapMarkerHelper.
        markerInfo = positionInfo;

        if (libName == null || libName.length() == 0) {
            libName = "지도보기";
        }

        mapModeButton.setOnClickListener(clickListener);
        sateModeButton.setOnClickListener(clickListener);

        // buildGoogleApiClient also creates the LocationRequest that fetchLocation uses on
        // connect, so it must run before connect.
        buildGoogleApiClient();
        apiClient.connect();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The null check is needed because onPause can run before onMapReady has set googleMap;
        // the my-location layer is switched off while paused and back on in onResume.
        if (googleMap != null) {
            googleMap.setMyLocationEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (googleMap != null) {
            googleMap.setMyLocationEnabled(true);
        }
    }


    private void buildGoogleApiClient() {
        // The client is built only once; later calls only replace the LocationRequest.
        if (apiClient == null) {
            // enableAutoManage ties the client to this activity's lifecycle and routes unresolved
            // connection failures to this activity's onConnectionFailed.
            apiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        createLocationRequest();
    }

    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setFastestInterval(5000L);
        locationRequest.setInterval(2500L);
        // priority 100: high accuracy
        locationRequest.setPriority(100);
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // This runs only once the client is connected, which fetchLocation requires.
        fetchLocation();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes are only stored in currentLocation; nothing on screen changes here.
        currentLocation = location;
    }

    private void fetchLocation() {
        // getLastLocation can return null when no fix is cached; the request that follows keeps
        // currentLocation updated through onLocationChanged.
        currentLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
    }

    public LatLng parseLatLng(String latLng) {
        // Example: "37.5,127.0" splits into 37.5 and 127.0. Text without a comma leaves one part,
        // so parts[1] throws, and a non-numeric part makes Double.valueOf throw
        // NumberFormatException.
        String[] parts = latLng.split(",");
        return new LatLng(Double.valueOf(parts[0]), Double.valueOf(parts[1]));
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.btnClose) {
                finish();
            } else if (v.getId() == R.id.mapMode) {
                // map type 1: normal
                googleMap.setMapType(1);
            } else if (v.getId() == R.id.mapMode) {
                googleMap.setMapType(1);
            } else if (v.getId() == R.id.sateMode) {
                // The zoom is set to level 16 before switching to satellite.
                googleMap.moveCamera(CameraUpdateFactory.zoomTo(16.0F));
                // map type 2: satellite
                googleMap.setMapType(2);
            }
        }
    };

    public void moveToLatLng(LatLng latLng) {
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
    }

    public void moveToLatLngZoom(LatLng latLng, float level) {
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, level));
    }

    public void showMyLocation() {
        if (googleMap == null) {
            return;
        } else {
            googleMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.getUiSettings().setZoomControlsEnabled(true);

        // The my-location layer and its button are enabled here because onResume may have run
        // while googleMap was still null.
        enableMyLocationControls();

        MapMarkerHelper markerHelper = new MapMarkerHelper(this, googleMap);
        markerHelper.addMarkers(markerInfo);
        // Markers are added before the camera moves.
        updateMapPosition(useGPS, position, placeName, libName);
    }


    private void updateMapPosition(String useGPS, String position, String placeName, String libName) {
        // A null position leaves the camera where the map starts; coordinates other than "0,0"
        // centre the map on them at zoom 14.
        if (position != null && !position.equals("0,0")) {
            showMyLocation();
            titleView.setText(libName);
            moveToLatLngZoom(parseLatLng(position), 14.0f);
        } else if (position != null && position.equals("0,0")) {
            showMyLocation();
            // With no coordinates, zoom 14 is set first and the camera then moves to the last GPS
            // fix, keeping that zoom.
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(14.0F));
            titleView.setText(libName);
            moveToLatLng(getLastKnownLatLng());
        }
    }


    private void enableMyLocationControls() {
        if (googleMap == null) {
            return;
        }

        googleMap.setMyLocationEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
    }


    private LatLng getLastKnownLatLng() {
        // Only the GPS provider's cached fix is used; without one, the map moves to latitude 0,
        // longitude 0.
        LocationManager mgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location lastLocation = mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (lastLocation != null) {
            return new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

        } else {
            return new LatLng(0.0, 0.0);
        }
    }
}
