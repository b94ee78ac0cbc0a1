package com.brilabex.aura.feature.gps;

import android.content.Context;
import android.location.LocationManager;

class LowGpsFeatureBase extends LowGpsFeature {
	private boolean mIsExternalGpsConnected = false;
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
		return mLocationManager != null && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	@Override
	public void onExternalGpsConnected() {
		mIsExternalGpsConnected = true;
		open();
	}

	@Override
	public void onExternalGpsDisconnected() {
		mIsExternalGpsConnected = false;
		close();
	}

	@Override
	public void open() {
		// onExternalGpsConnected sets the flag before calling open, so that call never starts the
		// service. While a log is playing, open does nothing.
		if (mLocationLogPlayer == null && !mIsExternalGpsConnected)
			LocationService.startService(mContext);
	}

	@Override
	public void playLocationProviderLog(String filename, int startLine) {
		// If start fails the player is dropped, so a later open can start the service again.
		mLocationLogPlayer = new LocationLogPlayer(filename, startLine);
		if (!mLocationLogPlayer.start())
			mLocationLogPlayer = null;
	}

	@Override
	public void stopLocationProviderLog() {
		if (mLocationLogPlayer != null) {
			mLocationLogPlayer.stop();
			mLocationLogPlayer = null;
		}
	}
}
