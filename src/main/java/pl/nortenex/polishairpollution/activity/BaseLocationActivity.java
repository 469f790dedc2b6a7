/*
 * Base activity that keeps a current device location and passes each non-null fix to
 * StationRegistry and to subclasses through onLocationReady. On create it takes the location from
 * saved state first, then from StationRegistry, then from AppPrefs, and it builds a Google API
 * client that connects in onStart and disconnects in onStop. Once connected with permission, it
 * reads the last fused location and starts periodic updates. onPause stops those updates and
 * onResume restarts them. Subclasses get permission and settings outcomes through
 * onLocationEnabled and onLocationDenied, and can call requestLocationPermission and
 * requestLocationSettings.
 */
package pl.nortenex.polishairpollution.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.LocationServices;

import pl.nortenex.polishairpollution.AppPrefs;
import pl.nortenex.polishairpollution.util.StationRegistry;
import pl.nortenex.polishairpollution.dialog.LocationPermissionDialog;

public abstract class BaseLocationActivity extends AppCompatActivity
	implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener {
	/**
	 * Built lazily by whichever of startLocationUpdates or requestLocationSettings runs first, so
	 * both share one request. requestLocationSettings always sets it to high accuracy.
	 */
	private LocationRequest locationRequest;
	private GoogleApiClient apiClient;

	protected Location location;

	/**
	 * Gates the automatic start of updates in onConnected and resumeLocationUpdates. The shown
	 * code only ever sets it to true.
	 */
	private boolean updatesEnabled = true;
	/**
	 * True while updates are registered, which keeps resumeLocationUpdates from registering twice.
	 * It is saved across recreation.
	 */
	private boolean requestingUpdates;

	/**
	 * Reads back the two keys written by onSaveInstanceState. A missing key leaves the field's
	 * current value.
	 */
	private void restoreState( Bundle savedInstanceState ) {

		if( savedInstanceState != null ) {
			if( savedInstanceState.keySet().contains( "is_requesting_updates_now" ) )
				requestingUpdates = savedInstanceState.getBoolean( "is_requesting_updates_now" );

			if( savedInstanceState.keySet().contains( "location" ) )
				location = savedInstanceState.getParcelable( "location" );
		}
	}

	/**
	 * Null fixes are ignored, so this method never resets location to null and onLocationReady
	 * fires only with a real fix.
	 */
	private void updateLocation( Location newLocation ) {
		if( newLocation != null ) {
			location = newLocation;
			StationRegistry.setLocation( location );
			onLocationReady();
		}
	}

	private void showAskAgainDialog() {
		// Shows the dialog on the main thread after a 200 ms delay instead of directly inside the
		// permission callback.
		new Handler().postDelayed( new Runnable() {
			@Override
			public void run() {
				LocationPermissionDialog.newInstance().show( getSupportFragmentManager(), "askAgainLocation" );
			}
		}, 200 );
	}

	/**
	 * Reached only after hasLocationPermission passes in onConnected or after a grant arrives in
	 * onRequestPermissionsResult.
	 */
	@SuppressWarnings( {"MissingPermission"} )
	private void fetchLastLocation() {

		updateLocation( LocationServices.FusedLocationApi.getLastLocation( apiClient ) );
	}

	private void loadLastKnownLocation() {
		updateLocation( AppPrefs.getLastLocation( this ) );
	}

	/**
	 * Returns whether Play services are usable. When they are not and the error is
	 * user-resolvable, it shows the system error dialog with request code 2404. onCreate ignores
	 * the returned value.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		int result = api.isGooglePlayServicesAvailable( this );
		boolean success = true;

		if( result != ConnectionResult.SUCCESS ) {
			success = false;
			if( api.isUserResolvableError( result ) ) {
				api.getErrorDialog( this, result, 2404 ).show();
			}
		}

		return success;
	}

	private void startLocationUpdates() {

		// Balanced-power request that asks for an update every 30 s and accepts them no faster
		// than every 10 s. It is only created if requestLocationSettings has not already made one.
		if( locationRequest == null ) {
			locationRequest = LocationRequest.create();
			locationRequest.setPriority( LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY );
			locationRequest.setInterval( 30000 );
			locationRequest.setFastestInterval( 10000 );
		}
			// Without permission nothing is registered and requestingUpdates stays false, so a
			// later resume tries again.
			if( hasLocationPermission() ) {
				LocationServices.FusedLocationApi.requestLocationUpdates( apiClient, locationRequest, this );
				requestingUpdates = true;
			}
	}

	/**
	 * Needs a connected client. Before connection, onConnected starts the updates itself.
	 */
	private void resumeLocationUpdates() {
		if( apiClient.isConnected() && updatesEnabled && !requestingUpdates ) {
			startLocationUpdates();
		}
	}

	private void stopLocationUpdates() {
		// The IllegalStateException thrown when the client is not connected is swallowed, so
		// onPause always clears the flag.
		try {
			LocationServices.FusedLocationApi.removeLocationUpdates( apiClient, this );
		}
		catch( IllegalStateException ignored ) {
		}
		requestingUpdates = false;
	}

	@Override
	public void onLocationChanged( Location location ) {
		updateLocation( location );
	}

	@Override
	public void onConnectionFailed( ConnectionResult result ) {

	}

	/**
	 * A grant of either fine or coarse location counts.
	 */
	protected boolean hasLocationPermission() {
		return ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED
			|| ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Asks the settings API whether device settings satisfy a high-accuracy request, with the
	 * dialog forced to show. When settings are satisfied, onLocationEnabled runs. When they are
	 * resolvable, the system dialog starts with request code 888 and its answer arrives in
	 * onActivityResult. When they are unavailable, nothing happens.
	 */
	protected void requestLocationSettings() {
		// A new request is high accuracy with a 30 s interval and a 15 s fastest interval. An
		// existing request only has its priority raised.
		if( locationRequest == null ) {
			locationRequest = LocationRequest.create();
			locationRequest.setPriority( LocationRequest.PRIORITY_HIGH_ACCURACY );
			locationRequest.setInterval( 30000 );
			locationRequest.setFastestInterval( 15000 );
		}
			else {
				locationRequest.setPriority( LocationRequest.PRIORITY_HIGH_ACCURACY );
			}

			LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
			builder.addLocationRequest( locationRequest );
			builder.setAlwaysShow( true );

			LocationServices.SettingsApi.checkLocationSettings( apiClient, builder.build() ).setResultCallback( new ResultCallback<LocationSettingsResult>() {
				@Override
				public void onResult( LocationSettingsResult result ) {
					Status status = result.getStatus();
					switch( status.getStatusCode() ) {
						case LocationSettingsStatusCodes.SUCCESS:
							onLocationEnabled();
							break;
						case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
							break;

						case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
							// If the resolution cannot be launched, neither onLocationEnabled nor
							// onLocationDenied is called.
							try {status.startResolutionForResult(BaseLocationActivity.this, 888 );}
							catch( IntentSender.SendIntentException ignored ) {}

							break;
					}
				}
			} );
	}

	public abstract void onLocationReady();

	protected abstract void onLocationEnabled();

	protected abstract void onLocationDenied();

	protected void requestLocationPermission() {
		ActivityCompat.requestPermissions( this, new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
		}, 9999 );
	}

	@Override
	public void onConnectionSuspended( int id ) {}

	@Override
	public void onConnected( Bundle bundle ) {
		if( hasLocationPermission() ) {
			fetchLastLocation();
			if( updatesEnabled ) {
				startLocationUpdates();
			}
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Request code 888 belongs to the settings resolution dialog, where RESULT_OK means the
		// user turned the settings on.
		if( requestCode == 888 ) {
			if( resultCode == Activity.RESULT_OK ) {
				onLocationEnabled();
			}
			else {
				onLocationDenied();
			}
		}
		else {
			super.onActivityResult( requestCode, resultCode, data );
		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		checkPlayServices();
		restoreState( savedInstanceState );

		// The fallback from AppPrefs goes through updateLocation, so it also triggers
		// onLocationReady during onCreate.
		if( location == null ) {
			location = StationRegistry.getLocation();
			if( location == null ) {
				loadLastKnownLocation();
			}
		}

		if( apiClient == null ) {
			GoogleApiClient.Builder builder = new GoogleApiClient.Builder( this );

			builder.addConnectionCallbacks( this );
			builder.addOnConnectionFailedListener( this );
			builder.addApi( LocationServices.API );

			apiClient = builder.build();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopLocationUpdates();
		AppPrefs.saveLastLocation( this );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		switch( requestCode ) {
			case 9999:
				if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					fetchLastLocation();
					updatesEnabled = true;
					resumeLocationUpdates();
					// The settings check runs only when no fix exists yet. onLocationEnabled is
					// called right after regardless, so it can run a second time when that check
					// succeeds.
					if( location == null ) {
						requestLocationSettings();
					}
					onLocationEnabled();
				}
				else {
					showAskAgainDialog();
					onLocationDenied();
				}
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		resumeLocationUpdates();
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {

		// These keys must match the ones read in restoreState.
		outState.putBoolean( "is_requesting_updates_now", requestingUpdates );
		outState.putParcelable( "location", location );

		super.onSaveInstanceState( outState );
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Connecting is asynchronous, and onConnected fires later once the client is ready.
		apiClient.connect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if( apiClient.isConnected() ) {
			apiClient.disconnect();
		}
	}
}
