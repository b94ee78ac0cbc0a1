/*
 * Room database declaring the DAOs for telemetry data and users; Room builds the concrete
 * subclass.
 */
package com.brilabex.driving.core.telemetry.db;

import androidx.room.RoomDatabase;

public abstract class TelemetryDatabase extends RoomDatabase {
	public abstract TelemetryDao telemetryDao();

	public abstract UserDao userDao();
}
