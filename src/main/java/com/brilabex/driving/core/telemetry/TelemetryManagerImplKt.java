/*
 * Holds a helper that tells whether stored telemetry settings match the current configuration.
 */
package com.brilabex.driving.core.telemetry;

import com.brilabex.driving.Configuration;
import com.brilabex.driving.core.telemetry.db.TelemetrySettings;

public final class TelemetryManagerImplKt {
	private static final String WORKER_NAME = "UploadTelemetryWorker";

	/**
	 * True only when both the mobile-data flag and the roaming flag match; for example, stored
	 * mobile true against configured false gives false.
	 */
	static final boolean conforms(TelemetrySettings settings, Configuration configuration) {
		return settings.getSendOnMobileData() == configuration.getSendOnMobileData()
				&& settings.getSendInRoaming() == configuration.getSendInRoaming();
	}
}
