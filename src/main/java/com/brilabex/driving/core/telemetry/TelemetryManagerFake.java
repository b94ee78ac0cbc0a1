package com.brilabex.driving.core.telemetry;

import android.content.Context;

import com.brilabex.driving.core.telemetry.db.TelemetryEntry;
import com.brilabex.driving.core.telemetry.db.User;
import com.brilabex.driving.core.telemetry.db.UserTelemetryEntries;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import java.util.List;

import kotlin.coroutines.Continuation;

import kotlin.jvm.internal.Intrinsics;

/**
 * No-op implementation used in test mode.
 */
public final class TelemetryManagerFake implements TelemetryManager {
	@Override
	public Object addBackgroundActivity(Continuation<? super Unit> $completion) {
		return Unit.INSTANCE;
	}

	@Override
	public Object addForegroundActivity(Continuation<? super Unit> $completion) {
		return Unit.INSTANCE;
	}

	@Override
	public Object addTripActivity(Continuation<? super Unit> $completion) {
		return Unit.INSTANCE;
	}

	@Override
	public Object delete(List<TelemetryEntry> telemetryEntries, Continuation<? super Unit> $completion) {
		return Unit.INSTANCE;
	}

	@Override
	public Object getCompletedUserTelemetryEntries(User user, Continuation<? super UserTelemetryEntries> $completion) {
		// Ignores the given user and returns entries for a new placeholder User built from zero
		// and empty strings, with an empty entry list, so callers never get null here.
		return new UserTelemetryEntries(new User(0L, "", ""), CollectionsKt.emptyList());
	}

	@Override
	public Object getUser(String userId, String clientId, Continuation<? super User> $completion) {
		// Always null, so callers see no user for any id pair.
		return null;
	}

	@Override
	public void scheduleUploading(Context context) {
		// The only check in this class: throws if context is null, then schedules nothing.
		Intrinsics.checkNotNullParameter(context, "context");
	}
}
