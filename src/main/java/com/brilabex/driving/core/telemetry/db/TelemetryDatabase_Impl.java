/*
 * Opens the SQLite file behind the telemetry store, creates its three tables and hands out the
 * DAOs. createOpenHelper wires a version-1 delegate into the configured open-helper factory.
 * onOpen keeps the opened connection and starts invalidation tracking over the same three tables.
 * clearAllTables empties all three tables. Each DAO is built at most once per database object and
 * shares it.
 */
package com.brilabex.driving.core.telemetry.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room's implementation of TelemetryDatabase, written the way Room generates it (Room finds it by
 * name). Schema version 1; the identity hash is stored in room_master_table so Room notices a
 * database with another schema.
 */
public final class TelemetryDatabase_Impl extends TelemetryDatabase {
	/**
	 * Written into room_master_table when the tables are created, and passed to RoomOpenHelper as
	 * both the expected hash and the legacy hash.
	 */
	private static final String IDENTITY_HASH = "5d3b4f3c8a1e4e6f9d7b2a6c1e0f9a44";

	private volatile TelemetryDao _telemetryDao;

	private volatile UserDao _userDao;

	@Override
	protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
		// 1 is the schema version. getAutoMigrations below returns no automatic migrations.
		final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
			@Override
			public void createAllTables(SupportSQLiteDatabase db) {
				// Booleans are stored as INTEGER NOT NULL columns holding 0 or 1. ClientInfo and
				// its DeviceInfo are spread over the five nullable TEXT columns. AUTOINCREMENT
				// keeps SQLite from reusing the id of a deleted entry.
				db.execSQL("CREATE TABLE IF NOT EXISTS `telemetry_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_id` INTEGER NOT NULL, `date` INTEGER, `has_trip_recorded` INTEGER NOT NULL, `has_foreground_activity` INTEGER NOT NULL, `has_background_activity` INTEGER NOT NULL, `lib_version` TEXT, `app_version` TEXT, `device_model` TEXT, `os_platform` TEXT, `os_version` TEXT)");
				// There is no AUTOINCREMENT here: the caller sets the id, and TelemetrySettings
				// fixes it at 1.
				db.execSQL("CREATE TABLE IF NOT EXISTS `telemetry_settings` (`id` INTEGER PRIMARY KEY NOT NULL, `send_on_mobile` INTEGER NOT NULL, `send_in_roaming` INTEGER NOT NULL)");
				db.execSQL("CREATE TABLE IF NOT EXISTS `users` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_id` TEXT NOT NULL, `client_id` TEXT NOT NULL)");
				// The master table holds the identity hash, so a later open can compare schemas.
				db.execSQL(RoomMasterTable.CREATE_QUERY);
				db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
			}

			@Override
			public void dropAllTables(SupportSQLiteDatabase db) {
				// The tables declare no foreign keys, so the drop order does not matter.
				db.execSQL("DROP TABLE IF EXISTS `telemetry_entries`");
				db.execSQL("DROP TABLE IF EXISTS `telemetry_settings`");
				db.execSQL("DROP TABLE IF EXISTS `users`");
			}

			@Override
			public void onCreate(SupportSQLiteDatabase db) {
			}

			@Override
			public void onOpen(SupportSQLiteDatabase db) {
				// mDatabase is RoomDatabase's handle on the open connection. Invalidation tracking
				// is set up again on each open.
				mDatabase = db;
				internalInitInvalidationTracker(db);
			}

			@Override
			public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
				return new RoomOpenHelper.ValidationResult(true, null);
			}
		}, IDENTITY_HASH, IDENTITY_HASH);
		final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
				.name(config.name)
				.callback(_openCallback)
				.build();
		return config.sqliteOpenHelperFactory.create(_sqliteConfig);
	}

	@Override
	protected InvalidationTracker createInvalidationTracker() {
		// Both maps are empty because there are no views and no shadow tables. Only the three
		// table names are observed.
		return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "telemetry_entries", "telemetry_settings", "users");
	}

	@Override
	public void clearAllTables() {
		// Deleting every row can be slow, so this refuses to run on the main thread unless the
		// database allows it.
		super.assertNotMainThread();
		final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
		try {
			// One transaction covers all three deletes, so either every table is emptied or none
			// is.
			super.beginTransaction();
			_db.execSQL("DELETE FROM `telemetry_entries`");
			_db.execSQL("DELETE FROM `telemetry_settings`");
			_db.execSQL("DELETE FROM `users`");
			super.setTransactionSuccessful();
		} finally {
			super.endTransaction();
			// This runs even when a delete failed. The checkpoint writes WAL content back into the
			// main file before VACUUM.
			_db.query("PRAGMA wal_checkpoint(FULL)").close();
			// SQLite does not allow VACUUM inside a transaction, so it is skipped while an outer
			// transaction is still open.
			if (!_db.inTransaction()) {
				_db.execSQL("VACUUM");
			}
		}
	}

	@Override
	protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
		final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
		// Each DAO lists the type converters it needs; UserDao_Impl lists none.
		_typeConvertersMap.put(TelemetryDao.class, TelemetryDao_Impl.getRequiredConverters());
		_typeConvertersMap.put(UserDao.class, UserDao_Impl.getRequiredConverters());
		return _typeConvertersMap;
	}

	@Override
	public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
		return new HashSet<>();
	}

	@Override
	public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
		return new ArrayList<>();
	}

	@Override
	public TelemetryDao telemetryDao() {
		// The volatile read avoids locking once the DAO exists. The second check inside the lock
		// stops two threads from building two instances.
		if (_telemetryDao != null) {
			return _telemetryDao;
		}
		synchronized (this) {
			if (_telemetryDao == null) {
				_telemetryDao = new TelemetryDao_Impl(this);
			}
			return _telemetryDao;
		}
	}

	@Override
	public UserDao userDao() {
		// Uses the same lazy creation as telemetryDao, giving one instance per database.
		if (_userDao != null) {
			return _userDao;
		}
		synchronized (this) {
			if (_userDao == null) {
				_userDao = new UserDao_Impl(this);
			}
			return _userDao;
		}
	}
}
