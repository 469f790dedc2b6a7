package pl.nortenex.polishairpollution.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.e_2;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.f_2;
import com.google.android.gms.common.api.k;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.g_2;

import pl.nortenex.polishairpollution.AppPrefs;
import pl.nortenex.polishairpollution.util.StationRegistry;
import pl.nortenex.polishairpollution.dialog.LocationPermissionDialog;

public abstract class BaseLocationActivity extends e_2
	implements f_2.b_2, f_2.c_2, com.google.android.gms.location.f_2 {
	private LocationRequest locationRequest;
	private f_2 apiClient;

	protected Location location;

	private boolean updatesEnabled = true;
	private boolean requestingUpdates;

	private void restoreState( Bundle savedInstanceState ) {

		if( savedInstanceState != null ) {
			if( savedInstanceState.keySet().contains( "is_requesting_updates_now" ) )
				requestingUpdates = savedInstanceState.getBoolean( "is_requesting_updates_now" );

			if( savedInstanceState.keySet().contains( "location" ) )
				location = savedInstanceState.getParcelable( "location" );
		}
	}

	/**
	 * Null results are ignored, keeping the previous location. Each new one reaches
	 * StationRegistry before onLocationReady runs.
	 */
	private void updateLocation( Location newLocation ) {
		if( newLocation != null ) {
			location = newLocation;
			StationRegistry.setLocation( location );
			onLocationReady();
		}
	}

	private void showAskAgainDialog() {
		// The dialog is posted 200 ms later instead of being shown inside the permission callback.
		new Handler().postDelayed( new Runnable() {
			@Override
			public void run() {
				LocationPermissionDialog.newInstance().a( getSupportFragmentManager(), "askAgainLocation" );
			}
		}, 200 );
	}

	@SuppressWarnings( {"MissingPermission"} )
	private void fetchLastLocation() {

		updateLocation( g_2.d.a( apiClient ) );
	}

	private void loadLastKnownLocation() {
		updateLocation( AppPrefs.getLastLocation( this ) );
	}

	/**
	 * Returns false whenever Play services report anything but SUCCESS. Code 2404 is the dialog's
	 * request code.
	 */
	private boolean checkPlayServices() {
		com.google.android.gms.common.c_2 api = com.google.android.gms.common.c_2.a();
		int result = api.c( this );
		boolean success = true;

		if( result != ConnectionResult.SUCCESS ) {
			success = false;
			if( api.c( result ) ) {
				api.a( this, result, 2404 ).show();
			}
		}

		return success;
	}

	/**
	 * The request is built once and reused. If requestLocationSettings built it first, its values
	 * stay, so whichever method runs first decides them.
	 */
	private void startLocationUpdates() {

		if( locationRequest == null ) {
			locationRequest = LocationRequest.I();
			locationRequest.e( LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY );
			locationRequest.i( 30000 );
			locationRequest.h( 10000 );
		}
			// Without permission the flag stays false, so onResume tries again.
			if( hasLocationPermission() ) {
				g_2.d.a( apiClient, locationRequest, this );
				requestingUpdates = true;
			}
	}

	private void resumeLocationUpdates() {
		// Skipped while already requesting, so updates are never registered twice.
		if( apiClient.d() && updatesEnabled && !requestingUpdates ) {
			startLocationUpdates();
		}
	}

	/**
	 * An IllegalStateException here is swallowed, and the flag is still cleared so the next resume
	 * registers again.
	 */
	private void stopLocationUpdates() {
		try {
			g_2.d.a( apiClient, this );
		}
		catch( IllegalStateException ignored ) {
		}
		requestingUpdates = false;
	}

	@Override
	public void a( Location location ) {
		updateLocation( location );
	}

	@Override
	public void a( ConnectionResult result ) {

	}

	/**
	 * Either fine or coarse location is enough.
	 */
	protected boolean hasLocationPermission() {
		return a.b.i.a.a_2.a( this, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED
			|| a.b.i.a.a_2.a( this, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Raises priority to high accuracy even on an existing request. Request code 888 is matched in
	 * onActivityResult.
	 */
	protected void requestLocationSettings() {
		if( locationRequest == null ) {
			locationRequest = LocationRequest.I();
			locationRequest.e( LocationRequest.PRIORITY_HIGH_ACCURACY );
			locationRequest.i( 30000 );
			locationRequest.h( 15000 );
		}
			else {
				locationRequest.e( LocationRequest.PRIORITY_HIGH_ACCURACY );
			}

			LocationSettingsRequest.a_2 builder = new LocationSettingsRequest.a_2();
			builder.a( locationRequest );
			builder.a( true );

			g_2.e.a( apiClient, builder.a() ).a( new k<LocationSettingsResult>() {
				@Override
				public void a( LocationSettingsResult result ) {
					Status status = result.F();
					switch( status.H() ) {
						case LocationSettingsStatusCodes.SUCCESS:
							onLocationEnabled();
							break;
						// Neither onLocationEnabled nor onLocationDenied is called in this case.
						case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
							break;

						case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
							// A SendIntentException is ignored, and then neither callback fires.
							try {status.a(BaseLocationActivity.this, 888 );}
							catch( IntentSender.SendIntentException ignored ) {}

							break;
					}
				}
			} );
	}

	public abstract void onLocationReady();

	protected abstract void onLocationEnabled();

	protected abstract void onLocationDenied();

	/**
	 * Code 9999 must match onRequestPermissionsResult.
	 */
	protected void requestLocationPermission() {
		android.support.v4.app.a_2.a( this, new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
		}, 9999 );
	}

	@Override
	public void k( int id ) {}

	@Override
	public void n( Bundle bundle ) {
		// Without permission, neither the last location nor updates are requested.
		if( hasLocationPermission() ) {
			fetchLastLocation();
			if( updatesEnabled ) {
				startLocationUpdates();
			}
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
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
		// Restoring first gives the saved location priority over StationRegistry, which in turn
		// beats the last location stored in AppPrefs.
		restoreState( savedInstanceState );

		if( location == null ) {
			location = StationRegistry.getLocation();
			if( location == null ) {
				loadLastKnownLocation();
			}
		}

		if( apiClient == null ) {
			f_2.a_2 builder = new f_2.a_2( this );

			builder.a( ( f_2.b_2 ) this );
			builder.a( ( f_2.c_2 ) this );
			builder.a( g_2.c );

			apiClient = builder.a();
		}
	}

	@Override
	protected void onPause() {
		// Updates stop on every pause and restart in onResume.
		super.onPause();
		stopLocationUpdates();
		AppPrefs.save( this );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		switch( requestCode ) {
			case 9999:
				// Only the first result is checked, which is fine location given the order in
				// requestLocationPermission. An empty array, from a cancelled prompt, counts as a
				// denial.
				if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					fetchLastLocation();
					updatesEnabled = true;
					resumeLocationUpdates();
					// Settings are asked for only while no location is known, but
					// onLocationEnabled fires right away either way.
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

		// Keys must match those read in restoreState.
		outState.putBoolean( "is_requesting_updates_now", requestingUpdates );
		outState.putParcelable( "location", location );

		super.onSaveInstanceState( outState );
	}

	@Override
	protected void onStart() {
		super.onStart();
		apiClient.a();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if( apiClient.d() ) {
			apiClient.b();
		}
	}
}
