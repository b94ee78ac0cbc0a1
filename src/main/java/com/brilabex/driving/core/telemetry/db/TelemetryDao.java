package com.brilabex.driving.core.telemetry.db;

import i8.Unit;

import java.util.Date;
import java.util.List;

import m8.Continuation;

public interface TelemetryDao {

	Object getSettings(Continuation<? super TelemetrySettings> $completion);

	Object insert(TelemetrySettings telemetrySettings, Continuation<? super Unit> $completion);

	Object insert(TelemetryEntry telemetryEntry, Continuation<? super Long> $completion);

	Object update(TelemetryEntry telemetryEntry, Continuation<? super Unit> $completion);

	Object update(TelemetrySettings telemetrySettings, Continuation<? super Unit> $completion);

	/**
	 * Resolves to the newest entry for the user dated on or after date, or null if there is none.
	 */
	Object getLatestUserTelemetryEntry(long userId, Date date, Continuation<? super TelemetryEntry> $completion);

	/**
	 * Resolves to the user's entries dated strictly before date, so no entry is in both this
	 * result and the latest-entry query.
	 */
	Object getCompletedUserTelemetryEntries(long userId, Date date, Continuation<? super List<TelemetryEntry>> $completion);

	Object delete(TelemetryEntry telemetryEntry, Continuation<? super Unit> $completion);

	Object delete(List<TelemetryEntry> telemetryEntries, Continuation<? super Unit> $completion);
}
