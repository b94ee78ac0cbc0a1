/*
 * Tracks a Bluetooth headset's connection and audio state and reports them through four abstract
 * callbacks. The constructor registers ACL receivers and runs a one-shot profile query, so an
 * already-connected device and its saved mode are known at once. start() requests a long-lived
 * headset proxy; when it arrives, the listener registers headset receivers and, if a headset is
 * connected, posts a loop on the given Handler that calls startVoiceRecognition once a second, at
 * most ten times, until audio connects or the headset disconnects. stop(), or loss of the proxy,
 * cancels the loop, unregisters the headset receiver and closes the proxy.
 */
package com.brilabex.aura.feature.sound.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.brilabex.aura.BrilabexApplication;
import com.brilabex.aura.settings.SettingsShared;

import java.util.List;

public abstract class BluetoothHeadsetUtils {

	private static final String TAG = "BluetoothHeadsetUtils";

	private Context mContext;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothHeadset mBluetoothHeadset;
	/**
	 * Last device reported by a broadcast or proxy query; it is the target of voice-recognition
	 * calls and the key for saved modes, and may be null.
	 */
	private BluetoothDevice mConnectedHeadset;
	private BluetoothHeadsetPreferences mPreferences;
	private Handler mHandler;

	private long mScoErrorCheckTime = 0;
	private boolean mIsDeviceConnected = false;
	/**
	 * Loaded from preferences when a device connects and set to 0 on ACL disconnect.
	 */
	private int mCurrentMode;
	private int mSettingsBtMode;

	private boolean mHeadsetReceiverOn = false;
	/**
	 * Created during field initialization, so it exists before startBluetooth11 hands it to
	 * getProfileProxy.
	 */
	private BluetoothProfile.ServiceListener mHeadsetProfileListener = getBluetoothProfileServiceListener();

	private BroadcastReceiver mHeadsetBroadcastReceiver = new BroadcastReceiver() {

		@TargetApi(11)
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Any other action is treated as an audio-state change; the receiver is registered
			// only for the connection-state and audio-state actions.
			if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {

				int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE,
						BluetoothHeadset.STATE_DISCONNECTED);

				Log.d(TAG, "\n" + "Action = " + action + "\n" + "State = "
						+ state);

				if (state == BluetoothHeadset.STATE_CONNECTED) {
					// A new connection starts the retry loop, which keeps asking the headset for
					// voice recognition until the audio-connected broadcast arrives.
					mConnectedHeadset = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					mIsCountDownOn = true;
					startCountDown11();
					onHeadsetConnected();
					Log.d(TAG, "Start count down");
				} else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
					// Stopping the loop here prevents further startVoiceRecognition calls for a
					// device that is gone.
					if (mIsCountDownOn) {
						mIsCountDownOn = false;
						stopCountDown11();
					}
					mConnectedHeadset = null;
					onHeadsetDisconnected();
					Log.d(TAG, "Headset disconnected");
				}

			} else {
				int state = intent.getIntExtra(
						BluetoothHeadset.EXTRA_STATE,
						BluetoothHeadset.STATE_AUDIO_DISCONNECTED);

				Log.d(TAG, "\n" + "Action = " + action + "\n" + "State = "
						+ state);

				if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
					Log.d(TAG, "\n" + "Headset audio connected");
					// Audio is up, so the remaining retries are cancelled.
					if (mIsCountDownOn) {
						mIsCountDownOn = false;
						stopCountDown11();
					}
					onScoAudioConnected();
				} else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
					if (mBluetoothHeadset != null) {
						mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
					}
					onScoAudioDisconnected();
					Log.d(TAG, "Headset audio disconnected");
				}
			}
		}
	};

	// ///////////////////////////////////////////////////////////
	// ////////////// count down timer (10 seconds)
	// ////////////////////////////////////////////////////////

	private boolean mIsCountDownOn;
	private boolean mIsStarted;
	private int mCountDownCount;
	private Runnable mCountDownRun11 = new Runnable() {

		@TargetApi(11)
		@Override
		public void run() {

			// Post-decrement: from 10, attempts run for counts 10 down to 1, so there are at most
			// ten tries one second apart; the eleventh run sees 0, clears the flag and ends the
			// loop.
			if (mCountDownCount-- > 0 && mIsCountDownOn) {
				try {
					if (mBluetoothHeadset != null) {
						mBluetoothHeadset.startVoiceRecognition(mConnectedHeadset);
					}
				} catch (SecurityException securityException) {
					BrilabexApplication.logException(securityException);
				}
				Log.d(TAG, "onTick startVoiceRecognition");
				// Reposts itself; the loop ends only through the else branch or removeCallbacks in
				// stopCountDown11.
				mHandler.postDelayed(this, 1000);
			} else {
				mIsCountDownOn = false;
				Log.d(TAG, "\n" + "onFinish fail to connect to headset audio");
			}
		}
	};

	private BroadcastReceiver mAclBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// ACL events are link-level and fire for any remote device; the saved mode for that
			// device's address becomes the current mode.
			if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
				Log.d(TAG, "BluetoothDevice.ACTION_ACL_CONNECTED");
				mIsDeviceConnected = true;
				mConnectedHeadset = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				if (mConnectedHeadset != null) {
					mCurrentMode = mPreferences.getDeviceMode(mConnectedHeadset.getAddress());
					Log.d(TAG, mConnectedHeadset.getName() + " connected. Mode is " + mCurrentMode);
				}

			} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				Log.d(TAG, "BluetoothDevice.ACTION_ACL_DISCONNECTED");
				mCurrentMode = 0;
				mIsDeviceConnected = false;
			}
			mScoErrorCheckTime = 0;
		}
	};


	public BluetoothHeadsetUtils(Context context, Handler handler) {
		mContext = context;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
		mPreferences = new BluetoothHeadsetPreferences(context);

		SettingsShared settings = SettingsShared.getInstance();
		mSettingsBtMode = settings == null ? 0 : settings.getInt(2);

		// One receiver registered twice with separate filters, so both actions reach the same
		// onReceive.
		mContext.registerReceiver(mAclBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
		mContext.registerReceiver(mAclBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));

		mCurrentMode = 0;

		// One-shot query, so isDeviceConnected and getCurrentMode are correct before any ACL
		// broadcast arrives.
		tryDiscoverConnectedHeadset();
	}

	private BluetoothProfile.ServiceListener getBluetoothProfileServiceListener() {
		return new BluetoothProfile.ServiceListener() {

			@TargetApi(11)
			@Override
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
				Log.d(TAG, "Profile listener onServiceConnected");
				mBluetoothHeadset = (BluetoothHeadset) proxy;

				List<BluetoothDevice> connectedDevices = mBluetoothHeadset.getConnectedDevices();

				// Only the first connected device is used.
				if (connectedDevices.size() > 0) {
					mConnectedHeadset = connectedDevices.get(0);
					if (mConnectedHeadset != null) {
						Log.d(TAG, "Connected device: " + mConnectedHeadset.getAddress());
					}
					onHeadsetConnected();
					mIsCountDownOn = true;
					startCountDown11();
					Log.d(TAG, "Start count down");
				}

				// Headset receivers are registered only after the proxy exists, because the
				// audio-disconnect branch calls through it; mHeadsetReceiverOn lets
				// stopBluetooth11 unregister exactly once.
				mContext.registerReceiver(mHeadsetBroadcastReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
				mContext.registerReceiver(mHeadsetBroadcastReceiver, new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));


				mHeadsetReceiverOn = true;
			}

			@Override
			public void onServiceDisconnected(int profile) {
				Log.d(TAG, "Profile listener onServiceDisconnected");
				// This runs the same teardown as stop(), but mIsStarted stays true, so a later
				// start() does not request a new proxy.
				stopBluetooth11();
			}
		};
	}


	@TargetApi(11)
	private boolean startBluetooth11() {
		Log.d(TAG, "startBluetooth11");
		// True only when an adapter exists and getProfileProxy accepted the request; the proxy
		// itself arrives later in onServiceConnected.
		return mBluetoothAdapter != null &&
				mHeadsetProfileListener != null &&
				mBluetoothAdapter.getProfileProxy(mContext, mHeadsetProfileListener, BluetoothProfile.HEADSET);
	}

	private void startCountDown11() {
		mIsCountDownOn = true;
		mCountDownCount = 10;
		mHandler.post(mCountDownRun11);
	}

	private void stopCountDown11() {
		mIsCountDownOn = false;
		// Removes any pending post, so the loop stops even partway through the countdown.
		mHandler.removeCallbacks(mCountDownRun11);
	}

	private void tryDiscoverConnectedHeadset() {
		if (mBluetoothAdapter != null) {
			// A separate short-lived listener: it reads the connected devices and closes its own
			// proxy right away, leaving mBluetoothHeadset untouched.
			mBluetoothAdapter.getProfileProxy(mContext, new BluetoothProfile.ServiceListener() {
				@TargetApi(11)
				@Override
				public void onServiceConnected(int profile, BluetoothProfile proxy) {
					BluetoothHeadset headset = (BluetoothHeadset) proxy;

					List<BluetoothDevice> connectedDevices = headset.getConnectedDevices();

					if (connectedDevices.size() > 0) {
						mIsDeviceConnected = true;
						mConnectedHeadset = connectedDevices.get(0);

						if (mConnectedHeadset != null) {
							mCurrentMode = mPreferences.getDeviceMode(mConnectedHeadset.getAddress());
							Log.d(TAG, mConnectedHeadset.getName() + " connected. Headset mode is " + mCurrentMode);
						}
					}
					mBluetoothAdapter.closeProfileProxy(profile, proxy);
				}

				@Override
				public void onServiceDisconnected(int profile) {

				}
			}, BluetoothProfile.HEADSET);
		}
	}

	public boolean isDeviceConnected() {
		return mIsDeviceConnected;
	}

	public int getCurrentMode() {
		return mCurrentMode;
	}

	/**
	 * Kept for the connected headset, which gets it back when it connects again.
	 */
	public void setCurrentMode(int mode) {
		// With no connected device, the mode changes only in memory and is replaced at the next
		// ACL event.
		mCurrentMode = mode;
		if (mConnectedHeadset != null)
			mPreferences.setDeviceMode(mConnectedHeadset.getAddress(), mode);
	}

	public boolean start() {
		// Prevents a second proxy request; if the request fails, mIsStarted stays false and a
		// later start() tries again.
		if (!mIsStarted) {
			mIsStarted = startBluetooth11();
		}
		return mIsStarted;
	}

	public void stop() {
		if (mIsStarted) {
			mIsStarted = false;
			stopBluetooth11();
		}
	}

	@TargetApi(11)
	protected void stopBluetooth11() {
		Log.d(TAG, "stopBluetooth11");
		if (mIsCountDownOn) {
			mIsCountDownOn = false;
			stopCountDown11();
		}
		if (mBluetoothHeadset != null) {
			// Voice recognition is stopped through the proxy before that proxy is closed and
			// cleared.
			mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
			if (mHeadsetReceiverOn) {
				mContext.unregisterReceiver(mHeadsetBroadcastReceiver);
				mHeadsetReceiverOn = false;
			}
			mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET,
					mBluetoothHeadset);
			mBluetoothHeadset = null;
		}
	}

	/**
	 * Called when the audio-state broadcast reports audio connected, after any pending retries are
	 * cancelled.
	 */
	public abstract void onScoAudioConnected();

	/**
	 * Called when audio disconnects, after voice recognition is stopped on the current headset.
	 */
	public abstract void onScoAudioDisconnected();

	/**
	 * Called on a connection-state broadcast, and also from the proxy listener when a headset is
	 * already connected at start.
	 */
	public abstract void onHeadsetConnected();

	/**
	 * Called on a connection-state disconnect, after the loop stops and mConnectedHeadset is
	 * cleared; ACL disconnects do not call it.
	 */
	public abstract void onHeadsetDisconnected();
}
