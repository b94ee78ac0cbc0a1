package com.brilabex.aura.feature.gps;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.brilabex.aura.BrilabexMain;
import com.brilabex.aura.feature.system.LowSystemFeature;
import com.brilabex.aura.settings.SettingsIni;
import com.brilabex.aura.utils.Utils;

import java.util.List;

/**
 * Feeds one listener from either the fused provider through GoogleApiClient or the platform
 * LocationManager providers. bFusedEnabled and bStandardEnabled record which of them
 * stopLocationProvider has to undo.
 */
public class LocationProvidersManager {
	private LocationManager mLocationManager;
	private LocationProvidersListener mLocationListener;
	private GpsStatusProvider mGpsStatusProvider;
	private Context mContext;
	private GoogleApiClient mGoogleApiClient = null;
	private boolean bFusedEnabled = false;
	private boolean bStandardEnabled = false;

	public interface IResultListener {
		abstract void onResult(boolean bResult);
	}

	LocationProvidersManager(Context context, LocationProvidersListener locationListener) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mLocationListener = locationListener;
		mGpsStatusProvider = new GpsStatusProvider(mLocationManager, mLocationListener);
		mContext = context;
	}

	/**
	 * A null context falls back to BrilabexMain's activity. Below API 23 this always returns true; on
	 * API 23 and above it returns false when no context can be found.
	 */
	static boolean locationPermissionsGranted(Context context) {
		if (context == null)
			context = BrilabexMain.getActivity();

		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (context != null &&
				androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Injects xtra and time data to the gps driver directly.
	 *
	 * @return true on success false on failure
	 */
	public static boolean updateAGPSData(Context applicationContext) {
		LocationManager locationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
		// Returns false without sending anything when permission is missing, the manager is absent
		// or the GPS provider is disabled.
		if (!locationPermissionsGranted(applicationContext) || locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			return false;

		boolean xtraInjected = locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", null);
		boolean timeInjected = locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", null);

		// Both commands are always sent, and the result is true only if both report success.
		return xtraInjected && timeInjected;
	}

	void startFusedLocationProvider(final Activity activity, final IResultListener resultListener) {
		// While a client exists and either check on it passes, this returns at once, so a repeated
		// call builds no second client.
		if (mGoogleApiClient != null && (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()))
			return;

		mGoogleApiClient = new GoogleApiClient.Builder(mContext).addApi(LocationServices.API).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnected(Bundle connectionHint) {
				// check if fine location permissions has been granted, if not, let handle this app asking for them
				if (!locationPermissionsGranted(activity)) {
					mGoogleApiClient.disconnect();
					if (BrilabexMain.exists()) {
						LowSystemFeature system = BrilabexMain.getFeature().getSystemFeature();
						system.requestPermission(system.getPermission(Manifest.permission.ACCESS_FINE_LOCATION));
					}
					return;
				}

				LocationRequest locationRequest = LocationRequest.create();
				locationRequest.setInterval(1000L);
				// high accuracy priority
				locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

				com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, mLocationListener);
				// This is set right after updates are requested, so stopLocationProvider knows to
				// remove them. It also means mGoogleApiClient is non-null whenever the flag is
				// true.
				bFusedEnabled = true;

				// check if location is enabled on device
				if (BrilabexMain.exists() && !BrilabexMain.getFeature().getGpsFeature().isEnabled()) {
					// resultListener is reached from onConnected only through this settings check,
					// which runs only while the GPS feature reports disabled.
					LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
					builder.setAlwaysShow(true);
					LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {
						@Override
						public void onResult(LocationSettingsResult result) {
							final Status status = result.getStatus();
							result.getLocationSettingsStates();
							// Any other status code leaves resultListener uncalled.
							switch (status.getStatusCode()) {
								// All location settings are satisfied, so we can initialize fused location provider
								case LocationSettingsStatusCodes.SUCCESS:
									resultListener.onResult(true);
									break;
								// Location settings are not satisfied. But could be fixed by showing the user a dialog.
								case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
									try {
										status.startResolutionForResult(activity, 1001);
									} catch (IntentSender.SendIntentException e) {}
									break;
								// Location settings are not satisfied. However, we have no way to fix the settings,
								// so we use the fallback (standard location provider)
								case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
									resultListener.onResult(false);
									break;
							}
						}
					});
				}
			}

			@Override
			public void onConnectionSuspended(int cause) {
				resultListener.onResult(true);
			}
		}).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
			@Override
			public void onConnectionFailed(ConnectionResult result) {
				resultListener.onResult(false);
			}
		}).build();

		mGoogleApiClient.connect();

		// This depends only on the permission at call time, not on how the asynchronous connection
		// turns out.
		if (locationPermissionsGranted(mContext))
			mGpsStatusProvider.registerGpsStatusCallback();
	}

	void startStandardLocationProvider(boolean forceGps) {
		if (locationPermissionsGranted(mContext)) {
			List<String> providers = mLocationManager.getAllProviders();
			// When Play Services is available and fused is enabled in settings, GPS fixes are left
			// to the fused provider (unless forceGps: fused failed) and only the network provider is registered here. A time and
			// distance of 0 ask for every update.
			boolean hasFusedLocationProvider = Utils.isGooglePlayServicesAvailable(mContext) && SettingsIni.getInstance().getUseFusedLocationProvider();

			if (providers.contains(LocationManager.GPS_PROVIDER) && (forceGps || !hasFusedLocationProvider))
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);

			if (providers.contains(LocationManager.NETWORK_PROVIDER))
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);

			mGpsStatusProvider.registerGpsStatusCallback();
			// Set only when permission was held, so stopLocationProvider skips removeUpdates if
			// this method did nothing.
			bStandardEnabled = true;
		}
	}

	void stopLocationProvider() {
		if (bStandardEnabled) {
			if (locationPermissionsGranted(mContext) && mLocationManager != null)
				mLocationManager.removeUpdates(mLocationListener);

			bStandardEnabled = false;
		}

		if (bFusedEnabled && mGoogleApiClient.isConnected()) {
			com.google.android.gms.location.LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
			mGoogleApiClient.disconnect();
			bFusedEnabled = false;
		} else if (mGoogleApiClient != null && mGoogleApiClient.isConnecting())
			mGoogleApiClient.disconnect();

		// Runs unconditionally, because either start method may have registered the callback.
		mGpsStatusProvider.unregisterGpsStatusCallback();
	}
}
