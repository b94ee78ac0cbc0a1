/*
 * Runs the device GPS through LocationService: open starts the service and close stops it.
 * Connecting an external GPS stops the service, and disconnecting it starts the service again.
 * While a location log is playing, open does not start the service.
 */
package com.brilabex.aura.feature.gps;

import android.content.Context;
import android.location.LocationManager;

class LowGpsFeatureBase extends LowGpsFeature {
	private boolean mIsExternalGpsConnected = false;
	/**
	 * Non-null only while a log is playing.
	 */
	private LocationLogPlayer mLocationLogPlayer;

	protected LowGpsFeatureBase() {this.mLocationLogPlayer = null;}

	protected LowGpsFeatureBase(Context context) {
		super(context);
		this.mLocationLogPlayer = null;
	}

	@Override
	public void close() {
		LocationService.stopService(mContext);
	}

	@Override
	public boolean isEnabled() {
		// True only when the system GPS provider is enabled; a null manager gives false.
		return mLocationManager != null && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	@Override
	public void onExternalGpsConnected() {
		mIsExternalGpsConnected = true;
		close();
	}

	@Override
	public void onExternalGpsDisconnected() {
		mIsExternalGpsConnected = false;
		open();
	}

	@Override
	public void open() {
		// While an external GPS is connected or a log is playing, open does nothing.
		if (mLocationLogPlayer == null && !mIsExternalGpsConnected)
			LocationService.startService(mContext);
	}

	@Override
	public void playLocationProviderLog(String filename, int startLine) {
		mLocationLogPlayer = new LocationLogPlayer(filename, startLine);
		// If the player fails to start, the field is reset to null so that open can start the
		// service again.
		if (!mLocationLogPlayer.start())
			mLocationLogPlayer = null;
	}

	@Override
	public void stopLocationProviderLog() {
		// Stops and drops the player; open is not called here, so the service is not restarted.
		if (mLocationLogPlayer != null) {
			mLocationLogPlayer.stop();
			mLocationLogPlayer = null;
		}
	}
}
