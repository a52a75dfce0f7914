/*
 * Lets the user pick a point on a Google map and returns it with a readable address to the calling
 * activity, or just shows a point given by the caller. Without a "LATLNG" extra the map centres on
 * the device's last known position, waits for one live fix, and lets taps replace the point.
 * activeLatLng is the shared state: the extra, the fix or a tap writes it, and the OK button reads
 * it. OK reverse-geocodes it on the thread-pool executor, retrying once if the lookup fails with
 * an IOException. It then puts "ADDRESS" and "LATLNG" in the result and finishes.
 */
package com.ralvaza.kamapp.chat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.dialogs.BasicDialog;
import com.ralvaza.kamapp.dialogs.NotifyDialog;
import com.ralvaza.kamapp.utils.PermissionUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationActivity extends BaseActivity implements OnMapReadyCallback {


    /**
     * The point that OK sends. It is null until the extra, the last known location, a fix or a tap
     * sets it. While it is null, OK only shows an error dialog.
     */
    private LatLng activeLatLng = null;

    /**
     * True only when started with a "LATLNG" extra. The map then shows that point, and no tap
     * listeners or location updates are set.
     */
    private boolean toShowLocation = false;

    GoogleMap googleMap;
    /**
     * Marker for the device position, kept so that each new fix can remove the old one before
     * placing its own. Markers placed by taps are not stored here; googleMap.clear() removes them.
     */
    Marker myMarker;

    Geocoder geocoder;

    /**
     * Starts pick mode for a result with request code 8. The context must be an Activity, or the
     * cast throws ClassCastException. The result is built in sendMessage.
     */
    public static void startLocationActivity(Context context) {

        Intent intent = new Intent(context, LocationActivity.class);
        ((Activity) context).startActivityForResult(intent, 8);
    }

    /**
     * Starts view-only mode with startActivity, so no result reaches the caller. The point travels
     * as a parcelable LatLng under "LATLNG".
     */
    public static void startShowLocationActivity(Context context, double latitude, double longitude) {

        Intent intent = new Intent(context, LocationActivity.class);

        intent.putExtra("LATLNG", new LatLng(latitude, longitude));
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        findViewById(R.id.okButton).setOnClickListener(onOkClickedListener);

        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // View-only mode hides the whole button bar, so neither OK nor cancel can be pressed.
        if (getIntent().hasExtra("LATLNG")) {
            toShowLocation = true;
            activeLatLng = getIntent().getParcelableExtra("LATLNG");
            findViewById(R.id.buttonsAll).setVisibility(View.GONE);
        }

        // Uses the default locale, so place names come back in the device's language.
        geocoder = new Geocoder(getActivity(), Locale.getDefault());


        // Looking the fragment up by its "TAG" tag lets a recreated activity reuse the restored
        // map fragment instead of adding a second one.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentByTag("TAG");

        FrameLayout frameLayout = findViewById(R.id.frameForMap);

        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(frameLayout.getId(), mapFragment, "TAG").commit();
        }

        // All map setup waits for onMapReady, because googleMap is null until then.
        mapFragment.getMapAsync(this);
    }


    @Override
    protected void onStop() {
        // Stops the one-shot location request when the activity is no longer visible, so a late
        // fix does not move the map in the background.
        LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (mlocManager != null) {
            mlocManager.removeUpdates(locationListener);
        }
        super.onStop();
    }

    private View.OnClickListener onOkClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


            // Stays null when there is no cached position, no fix has come yet and nothing has
            // been tapped.
            if (activeLatLng == null) {
                NotifyDialog.startInfo(getActivity(), getString(R.string.location_error_title), getString(R.string.location_error_select));
            } else {

                // The spinner is hidden again in onPostExecute of whichever lookup sends the
                // result.
                findViewById(R.id.progressBarLoading).setVisibility(View.VISIBLE);
                new AsyncTask<Void, Void, String>() {


                    @Override
                    protected String doInBackground(Void... params) {

                        try {

                            String addressLine = getString(R.string.location);

                            // Asks for at most one match. An empty list makes get(0) throw
                            // IndexOutOfBoundsException, which returns the generic "location"
                            // text. An IOException falls through to return null, which triggers
                            // the second attempt.
                            List<Address> addresses =
                                    geocoder.getFromLocation(activeLatLng.latitude, activeLatLng.longitude, 1);


                            addressLine = addresses.get(0).getAddressLine(0);
                            String city = addresses.get(0).getLocality();
                            String state = addresses.get(0).getAdminArea();
                            String country = addresses.get(0).getCountryName();

                            // Joins the non-empty parts in order. For example, a line "Main St 1",
                            // no city, state "North" and country "Land" give "Main St 1, North,
                            // Land".
                            String address = "";
                            address = addToStringIfNotEmpty(address, addressLine);
                            address = addToStringIfNotEmpty(address, city);
                            address = addToStringIfNotEmpty(address, state);
                            address = addToStringIfNotEmpty(address, country);

                            return address;
                        } catch (IOException ignored) {
                            ignored.printStackTrace();
                        } catch (IndexOutOfBoundsException e) {
                            return getString(R.string.location);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(String address) {
                        super.onPostExecute(address);

                        // Null comes only from the IOException path, so only that failure is
                        // retried.
                        if (address == null) {
                            tryToGetAddressSecondTime();
                            return;
                        }

                        findViewById(R.id.progressBarLoading).setVisibility(View.GONE);
                        sendMessage(address, activeLatLng);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    /**
     * The second and last lookup. The result starts as the generic "location" text and stays that
     * way if either exception occurs, so this path always sends a result and never retries.
     */
    private void tryToGetAddressSecondTime() {

        new AsyncTask<Void, Void, String>() {


            @Override
            protected String doInBackground(Void... params) {

                String address = getString(R.string.location);

                try {

                    List<Address> addresses =
                            geocoder.getFromLocation(activeLatLng.latitude, activeLatLng.longitude, 1);


                    String addressLine = addresses.get(0).getAddressLine(0);
                    String city = addresses.get(0).getLocality();
                    String state = addresses.get(0).getAdminArea();
                    String country = addresses.get(0).getCountryName();

                    // Cleared so the parts are joined without the generic text in front. If all
                    // four parts are empty, the address sent is "".
                    address = "";
                    address = addToStringIfNotEmpty(address, addressLine);
                    address = addToStringIfNotEmpty(address, city);
                    address = addToStringIfNotEmpty(address, state);
                    address = addToStringIfNotEmpty(address, country);

                } catch (IOException ignored) {
                    ignored.printStackTrace();
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

                return address;
            }

            @Override
            protected void onPostExecute(String address) {
                super.onPostExecute(address);


                findViewById(R.id.progressBarLoading).setVisibility(View.GONE);
                sendMessage(address, activeLatLng);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Appends append to text with ", " between them, skipping a null or empty append. For example,
     * "" + "A" gives "A", then + "B" gives "A, B", then + null leaves "A, B".
     */
    private String addToStringIfNotEmpty(String text, String append) {

        if (!TextUtils.isEmpty(append)) {
            if (TextUtils.isEmpty(text)) {
                text = append;
            } else {
                text += ", " + append;
            }
        }

        return text;
    }

    /**
     * Hands the address and the point back to the activity started through startLocationActivity,
     * then closes this screen.
     */
    private void sendMessage(String address, LatLng activeLatLng) {
        Intent data = new Intent();
        data.putExtra("ADDRESS", address);
        data.putExtra("LATLNG", activeLatLng);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is usable from here, so the loading indicator is hidden.
        findViewById(R.id.progressBarLoading).setVisibility(View.GONE);

        // The blue my-location layer is enabled only when PermissionUtils reports the location
        // permissions as granted.
        if (PermissionUtils.hasPermissions(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            googleMap.setMyLocationEnabled(true);
        }
        googleMap.getUiSettings().setZoomControlsEnabled(true);


        // Stored before the branches below, because gotoOtherLocation, gotoMyLocation and every
        // listener use this field.
        this.googleMap = googleMap;


        if (toShowLocation) {
            gotoOtherLocation();
        } else {

            gotoMyLocation();

            googleMap.setOnMapClickListener(onMapClickListener);
            googleMap.setOnMapLongClickListener(onMapLongClickListener);
        }
    }

    /**
     * The lint warning is suppressed because getLastKnownLocation and requestLocationUpdates run
     * only inside the permission check below.
     */
    @SuppressLint("MissingPermission")
    private void gotoMyLocation() {
        LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With enabledOnly true this is null when no provider is switched on. Without the
        // permissions nothing is shown and no updates are requested.
        final String bestProvider = mlocManager.getBestProvider(new Criteria(), true);
        if (PermissionUtils.hasPermissions(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {

            if (bestProvider != null) {
                // Can be null when no position is cached. The marker then appears only with the
                // first fix.
                Location location = mlocManager.getLastKnownLocation(bestProvider);

                if (myMarker != null) {
                    myMarker.remove();
                }

                if (location != null) {

                    LatLng myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    activeLatLng = myLatLng;
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, 15));
                    myMarker = googleMap.addMarker(new MarkerOptions().position(myLatLng));
                }

                // Asks the chosen provider for updates at most every 400 ms and after at least
                // 1000 m of movement. The listener removes itself after the first fix.
                mlocManager.requestLocationUpdates(bestProvider, 400, 1000, locationListener);
            } else {
                // With every provider off, the dialog's single button closes the activity without
                // setting a result.
                BasicDialog.startOneButtonDialog(this, getString(R.string.gps_disabled_title), getString(R.string.gps_disabled_text))
                        .setOneButtonListener(new BasicDialog.OneButtonDialogListener() {
                            @Override
                            public void onOkClicked(BasicDialog dialog) {
                                dialog.dismiss();
                                finish();
                            }
                        });
            }
        }
    }

    /**
     * Zooms to level 15, as pick mode does. This marker is not kept in myMarker because no fixes
     * arrive in this mode.
     */
    private void gotoOtherLocation() {
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(activeLatLng, 15));
        googleMap.addMarker(new MarkerOptions().position(activeLatLng));
    }

    private GoogleMap.OnMapClickListener onMapClickListener = new GoogleMap.OnMapClickListener() {

        @Override
        public void onMapClick(LatLng latLng) {

            // Removes every marker, including the device marker, so only the tapped point stays
            // visible.
            googleMap.clear();
            googleMap.addMarker(new MarkerOptions().position(latLng));

            activeLatLng = latLng;
            // A picked point ends the wait for a fix, so no fix replaces it.
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        }
    };


    private GoogleMap.OnMapLongClickListener onMapLongClickListener = new GoogleMap.OnMapLongClickListener() {


        @Override
        public void onMapLongClick(LatLng latLng) {
            // Does the same as a single tap, so either gesture picks the point.
            googleMap.clear();
            googleMap.addMarker(new MarkerOptions().position(latLng));

            activeLatLng = latLng;
            // A picked point ends the wait for a fix, so no fix replaces it.
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        }
    };

    /**
     * Registered in gotoMyLocation. It is removed after the first fix, on a tap, or in onStop.
     */
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        // A fix replaces activeLatLng; a tapped point stops the updates, so it is not replaced.
        @Override
        public void onLocationChanged(Location location) {
            if (myMarker != null) {
                myMarker.remove();
            }

            // Uses the same zoom as the initial centring, so the view does not jump in scale when
            // the fix arrives.
            LatLng myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            activeLatLng = myLatLng;
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, 15));
            myMarker = googleMap.addMarker(new MarkerOptions().position(myLatLng));

            LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (mlocManager != null) {
                mlocManager.removeUpdates(this);
            }
        }
    };


}
