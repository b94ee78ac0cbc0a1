package com.brilabex.driving.core.telemetry;

import android.content.Context;

import com.brilabex.driving.Driving;
import com.brilabex.driving.core.telemetry.db.TelemetryEntry;
import com.brilabex.driving.core.telemetry.db.User;
import com.brilabex.driving.core.telemetry.db.UserTelemetryEntries;

import i8.Unit;

import java.util.List;

import m8.Continuation;

import w8.Intrinsics;

/**
 * Records app and trip activity for telemetry and schedules its uploading.
 */
public interface TelemetryManager {

	Object getCompletedUserTelemetryEntries(User user, Continuation<? super UserTelemetryEntries> $completion);

	void scheduleUploading(Context context);

	Object delete(List<TelemetryEntry> entries, Continuation<? super Unit> $completion);

	Object getUser(String dk, String device, Continuation<? super User> $completion);

	Object addTripActivity(Continuation<? super Unit> $completion);

	Object addBackgroundActivity(Continuation<? super Unit> $completion);

	Object addForegroundActivity(Continuation<? super Unit> $completion);

	Companion Companion_2 = Companion.$$INSTANCE;

	final class Companion {
		private Companion() {
		}

		/**
		 * Volatile so a thread that reads a non-null value also sees a fully constructed manager.
		 */
		private volatile static TelemetryManager INSTANCE;
		static final Companion $$INSTANCE = new Companion();
		/**
		 * Returns the process-wide manager and creates it on the first call. Once it is set, the
		 * same instance is returned even if test mode changes later.
		 */
		public final TelemetryManager getInstance(Context context) {
			Intrinsics.checkNotNullParameter(context, "context");
			TelemetryManager instance = INSTANCE;
			if (instance == null) {
				synchronized (this) {
					// Test mode gets the no-op fake, so nothing is recorded, deleted or scheduled.
					if (Driving.Companion_2.isTestModeEnabled$driving_lib_gmsProduction()) {
						instance = new TelemetryManagerFake();
					} else {
						instance = new TelemetryManagerImpl(context);
					}
					INSTANCE = instance;
				}
			}

			return instance;
		}
	}
}
