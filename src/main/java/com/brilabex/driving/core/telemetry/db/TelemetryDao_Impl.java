/*
 * Implements the telemetry data access over a Room database for two tables, telemetry entries and
 * telemetry settings. The constructor builds insert, delete and update adapters whose bind methods
 * map object fields onto positional SQL parameters, and each write method runs one adapter inside
 * its own transaction through CoroutinesRoom.execute. Read methods bind a user id and a date
 * cutoff to a pooled query, then rebuild entries column by column, nesting device fields inside
 * ClientInfo. Dates travel as millisecond timestamps through one shared Converters instance, and
 * booleans as 1 or 0.
 */
package com.brilabex.driving.core.telemetry.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class TelemetryDao_Impl implements TelemetryDao {
	  /**
	   * Every adapter and query runs against this one database; the adapters are bound to it at
	   * construction.
	   */
	  private final RoomDatabase __db;
	  
	  /**
	   * Writes with INSERT OR REPLACE, so an entry whose id already exists overwrites that row
	   * instead of failing.
	   */
	  private final EntityInsertionAdapter<TelemetryEntry> __insertionAdapterOfTelemetryEntry;
	  
	  private final EntityInsertionAdapter<TelemetrySettings> __insertionAdapterOfTelemetrySettings;
	  
	  /**
	   * Deletes match on id alone; every other field of the passed entry is ignored.
	   */
	  private final EntityDeletionOrUpdateAdapter<TelemetryEntry> __deletionAdapterOfTelemetryEntry;
	  
	  /**
	   * Updates rewrite every column of the row whose id equals the entry's id.
	   */
	  private final EntityDeletionOrUpdateAdapter<TelemetryEntry> __updateAdapterOfTelemetryEntry;
	  
	  private final EntityDeletionOrUpdateAdapter<TelemetrySettings> __updateAdapterOfTelemetrySettings;
	  
	  public TelemetryDao_Impl(RoomDatabase __db) {
	    this.__db = __db;
	    // nullif(?, 0) inserts an id of 0 as NULL rather than 0, so an entry that was never saved
	    // is not stored under key 0, while any nonzero id, combined with OR REPLACE, overwrites
	    // the row holding that id.
	    this.__insertionAdapterOfTelemetryEntry = new EntityInsertionAdapter<TelemetryEntry>(__db) {
	          @Override
	          public String createQuery() {
	            return "INSERT OR REPLACE INTO `telemetry_entries` (`id`,`user_id`,`date`,`has_trip_recorded`,`has_foreground_activity`,`has_background_activity`,`lib_version`,`app_version`,`device_model`,`os_platform`,`os_version`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
	          }
	          
	          @Override
	          public void bind(SupportSQLiteStatement stmt, TelemetryEntry value) {
	            stmt.bindLong(1, value.getId());
	            stmt.bindLong(2, value.getUserId());
	            final Long _tmp;
	            // A null date becomes a null timestamp and is bound as SQL NULL rather than 0.
	            _tmp = __converters.dateToTimestamp(value.getDate());
	            if (_tmp == null) {
	              stmt.bindNull(3);
	            } else {
	              stmt.bindLong(3, _tmp);
	            }
	            final int _tmp_1;
	            // Flags are stored as 1 or 0; the readers below treat any nonzero value as true.
	            _tmp_1 = value.getTripRecorded() ? 1 : 0;
	            stmt.bindLong(4, _tmp_1);
	            final int _tmp_2;
	            _tmp_2 = value.getForegroundActivity() ? 1 : 0;
	            stmt.bindLong(5, _tmp_2);
	            final int _tmp_3;
	            _tmp_3 = value.getBackgroundActivity() ? 1 : 0;
	            stmt.bindLong(6, _tmp_3);
	            final ClientInfo _tmpClientInfo;
	            _tmpClientInfo = value.getClientInfo();
	            // The nested ClientInfo and DeviceInfo are flattened into columns 7 to 11; when
	            // either object is null, all of its columns are bound as NULL, so every parameter
	            // receives a value on each bind.
	            if (_tmpClientInfo != null) {
	              if (_tmpClientInfo.getLibVersion() == null) {
	                stmt.bindNull(7);
	              } else {
	                stmt.bindString(7, _tmpClientInfo.getLibVersion());
	              }
	              if (_tmpClientInfo.getAppVersion() == null) {
	                stmt.bindNull(8);
	              } else {
	                stmt.bindString(8, _tmpClientInfo.getAppVersion());
	              }
	              final DeviceInfo _tmpDeviceInfo;
	              _tmpDeviceInfo = _tmpClientInfo.getDevice();
	              if (_tmpDeviceInfo != null) {
	                if (_tmpDeviceInfo.getDeviceModel() == null) {
	                  stmt.bindNull(9);
	                } else {
	                  stmt.bindString(9, _tmpDeviceInfo.getDeviceModel());
	                }
	                if (_tmpDeviceInfo.getOsPlatform() == null) {
	                  stmt.bindNull(10);
	                } else {
	                  stmt.bindString(10, _tmpDeviceInfo.getOsPlatform());
	                }
	                if (_tmpDeviceInfo.getOsVersion() == null) {
	                  stmt.bindNull(11);
	                } else {
	                  stmt.bindString(11, _tmpDeviceInfo.getOsVersion());
	                }
	              } else {
	                stmt.bindNull(9);
	                stmt.bindNull(10);
	                stmt.bindNull(11);
	              }
	            } else {
	              stmt.bindNull(7);
	              stmt.bindNull(8);
	              stmt.bindNull(9);
	              stmt.bindNull(10);
	              stmt.bindNull(11);
	            }
	          }
	        };
	    // Unlike the entry insert, the settings id is bound as given with no nullif, so an id of 0
	    // is stored as 0, and a second insert with the same id replaces the existing row.
	    this.__insertionAdapterOfTelemetrySettings = new EntityInsertionAdapter<TelemetrySettings>(__db) {
	          @Override
	          public String createQuery() {
	            return "INSERT OR REPLACE INTO `telemetry_settings` (`id`,`send_on_mobile`,`send_in_roaming`) VALUES (?,?,?)";
	          }
	          
	          @Override
	          public void bind(SupportSQLiteStatement stmt, TelemetrySettings value) {
	            stmt.bindLong(1, value.getId());
	            final int _tmp;
	            _tmp = value.getSendOnMobileData() ? 1 : 0;
	            stmt.bindLong(2, _tmp);
	            final int _tmp_1;
	            _tmp_1 = value.getSendInRoaming() ? 1 : 0;
	            stmt.bindLong(3, _tmp_1);
	          }
	        };
	    // Binds only the id, which is the single parameter of the DELETE.
	    this.__deletionAdapterOfTelemetryEntry = new EntityDeletionOrUpdateAdapter<TelemetryEntry>(__db) {
	          @Override
	          public String createQuery() {
	            return "DELETE FROM `telemetry_entries` WHERE `id` = ?";
	          }
	          
	          @Override
	          public void bind(SupportSQLiteStatement stmt, TelemetryEntry value) {
	            stmt.bindLong(1, value.getId());
	          }
	        };
	    // UPDATE OR ABORT also sets id, but parameter 12 in the WHERE clause carries the same id,
	    // so the key never changes. An entry whose id matches no row updates nothing, and a
	    // constraint violation aborts the statement.
	    this.__updateAdapterOfTelemetryEntry = new EntityDeletionOrUpdateAdapter<TelemetryEntry>(__db) {
	          @Override
	          public String createQuery() {
	            return "UPDATE OR ABORT `telemetry_entries` SET `id` = ?,`user_id` = ?,`date` = ?,`has_trip_recorded` = ?,`has_foreground_activity` = ?,`has_background_activity` = ?,`lib_version` = ?,`app_version` = ?,`device_model` = ?,`os_platform` = ?,`os_version` = ? WHERE `id` = ?";
	          }
	          
	          @Override
	          public void bind(SupportSQLiteStatement stmt, TelemetryEntry value) {
	            stmt.bindLong(1, value.getId());
	            stmt.bindLong(2, value.getUserId());
	            final Long _tmp;
	            _tmp = __converters.dateToTimestamp(value.getDate());
	            if (_tmp == null) {
	              stmt.bindNull(3);
	            } else {
	              stmt.bindLong(3, _tmp);
	            }
	            final int _tmp_1;
	            _tmp_1 = value.getTripRecorded() ? 1 : 0;
	            stmt.bindLong(4, _tmp_1);
	            final int _tmp_2;
	            _tmp_2 = value.getForegroundActivity() ? 1 : 0;
	            stmt.bindLong(5, _tmp_2);
	            final int _tmp_3;
	            _tmp_3 = value.getBackgroundActivity() ? 1 : 0;
	            stmt.bindLong(6, _tmp_3);
	            final ClientInfo _tmpClientInfo;
	            _tmpClientInfo = value.getClientInfo();
	            if (_tmpClientInfo != null) {
	              if (_tmpClientInfo.getLibVersion() == null) {
	                stmt.bindNull(7);
	              } else {
	                stmt.bindString(7, _tmpClientInfo.getLibVersion());
	              }
	              if (_tmpClientInfo.getAppVersion() == null) {
	                stmt.bindNull(8);
	              } else {
	                stmt.bindString(8, _tmpClientInfo.getAppVersion());
	              }
	              final DeviceInfo _tmpDeviceInfo;
	              _tmpDeviceInfo = _tmpClientInfo.getDevice();
	              if (_tmpDeviceInfo != null) {
	                if (_tmpDeviceInfo.getDeviceModel() == null) {
	                  stmt.bindNull(9);
	                } else {
	                  stmt.bindString(9, _tmpDeviceInfo.getDeviceModel());
	                }
	                if (_tmpDeviceInfo.getOsPlatform() == null) {
	                  stmt.bindNull(10);
	                } else {
	                  stmt.bindString(10, _tmpDeviceInfo.getOsPlatform());
	                }
	                if (_tmpDeviceInfo.getOsVersion() == null) {
	                  stmt.bindNull(11);
	                } else {
	                  stmt.bindString(11, _tmpDeviceInfo.getOsVersion());
	                }
	              } else {
	                stmt.bindNull(9);
	                stmt.bindNull(10);
	                stmt.bindNull(11);
	              }
	            } else {
	              stmt.bindNull(7);
	              stmt.bindNull(8);
	              stmt.bindNull(9);
	              stmt.bindNull(10);
	              stmt.bindNull(11);
	            }
	            // The WHERE id value, taken from the same entry as parameter 1.
	            stmt.bindLong(12, value.getId());
	          }
	        };
	    // Same pattern as the entry update: id is written to itself, and parameter 4 selects the
	    // row.
	    this.__updateAdapterOfTelemetrySettings = new EntityDeletionOrUpdateAdapter<TelemetrySettings>(__db) {
	          @Override
	          public String createQuery() {
	            return "UPDATE OR ABORT `telemetry_settings` SET `id` = ?,`send_on_mobile` = ?,`send_in_roaming` = ? WHERE `id` = ?";
	          }
	          
	          @Override
	          public void bind(SupportSQLiteStatement stmt, TelemetrySettings value) {
	            // Positions 1 to 3 follow the SET list; position 4 is the WHERE id.
	            stmt.bindLong(1, value.getId());
	            final int _tmp;
	            _tmp = value.getSendOnMobileData() ? 1 : 0;
	            stmt.bindLong(2, _tmp);
	            final int _tmp_1;
	            _tmp_1 = value.getSendInRoaming() ? 1 : 0;
	            stmt.bindLong(3, _tmp_1);
	            stmt.bindLong(4, value.getId());
	          }
	        };
	  }

	/**
	 * Runs on Room's executor with the inTransaction flag set. If handle throws,
	 * setTransactionSuccessful is skipped, and endTransaction in the finally block rolls the
	 * delete back before the exception reaches the caller.
	 */
	@Override
	public Object delete(TelemetryEntry telemetryEntry, Continuation<? super Unit> $completion) {
		return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
			@Override
			public Unit call() {
				TelemetryDao_Impl.this.__db.beginTransaction();

				Unit _result;
				try {
					__deletionAdapterOfTelemetryEntry.handle(telemetryEntry);
					TelemetryDao_Impl.this.__db.setTransactionSuccessful();
					_result = Unit.INSTANCE;
				} finally {
					TelemetryDao_Impl.this.__db.endTransaction();
				}

				return _result;
			}
		}, $completion);
	}

	@Override
	public Object delete(List<TelemetryEntry> telemetryEntries, Continuation<? super Unit> $completion) {
		return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
			@Override
			public Unit call() {
				TelemetryDao_Impl.this.__db.beginTransaction();

				Unit _result;
				try {
					__deletionAdapterOfTelemetryEntry.handleMultiple(telemetryEntries);
					TelemetryDao_Impl.this.__db.setTransactionSuccessful();
					_result = Unit.INSTANCE;
				} finally {
					TelemetryDao_Impl.this.__db.endTransaction();
				}

				return _result;
			}
		}, $completion);
	}

	@Override
	public Object getCompletedUserTelemetryEntries(long userId, Date date, Continuation<? super List<TelemetryEntry>> $completion) {
		final String _sql = "SELECT * FROM telemetry_entries WHERE user_id=? AND date<?";
		// The statement comes from Room's pool with two argument slots and is handed back by
		// release() in the finally block below.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
		_statement.bindLong(1, userId);
		final Long _tmp;
		_tmp = __converters.dateToTimestamp(date);
		if (_tmp == null) {
			_statement.bindNull(2);
		} else {
			_statement.bindLong(2, _tmp);
		}
		final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
		// Reads pass false for inTransaction, so no transaction is opened around the query.
		return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<TelemetryEntry>>() {
			@Override
			public List<TelemetryEntry> call() {
				final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
				try {
					// Column positions are looked up by name once, before the loop; a column
					// absent from the result throws here instead of misreading rows later.
					final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
					final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
					final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
					final int _cursorIndexOfTripRecorded = CursorUtil.getColumnIndexOrThrow(_cursor, "has_trip_recorded");
					final int _cursorIndexOfForegroundActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "has_foreground_activity");
					final int _cursorIndexOfBackgroundActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "has_background_activity");
					final int _cursorIndexOfLibVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "lib_version");
					final int _cursorIndexOfAppVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "app_version");
					final int _cursorIndexOfDeviceModel = CursorUtil.getColumnIndexOrThrow(_cursor, "device_model");
					final int _cursorIndexOfOsPlatform = CursorUtil.getColumnIndexOrThrow(_cursor, "os_platform");
					final int _cursorIndexOfOsVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "os_version");
					// Sized to the row count; when no rows match, the caller gets an empty list,
					// never null.
					final List<TelemetryEntry> _result = new ArrayList<TelemetryEntry>(_cursor.getCount());
					while (_cursor.moveToNext()) {
						final TelemetryEntry _item;
						final long _tmpId;
						_tmpId = _cursor.getLong(_cursorIndexOfId);
						final long _tmpUserId;
						_tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
						final Date _tmpDate;
						final Long _tmp_1;
						// A NULL date column is kept as a null Date instead of being read as 0.
						if (_cursor.isNull(_cursorIndexOfDate)) {
							_tmp_1 = null;
						} else {
							_tmp_1 = _cursor.getLong(_cursorIndexOfDate);
						}
						_tmpDate = __converters.fromTimestamp(_tmp_1);
						final boolean _tmpTripRecorded;
						final int _tmp_2;
						_tmp_2 = _cursor.getInt(_cursorIndexOfTripRecorded);
						_tmpTripRecorded = _tmp_2 != 0;
						final boolean _tmpForegroundActivity;
						final int _tmp_3;
						_tmp_3 = _cursor.getInt(_cursorIndexOfForegroundActivity);
						_tmpForegroundActivity = _tmp_3 != 0;
						final boolean _tmpBackgroundActivity;
						final int _tmp_4;
						_tmp_4 = _cursor.getInt(_cursorIndexOfBackgroundActivity);
						_tmpBackgroundActivity = _tmp_4 != 0;
						final String _tmpLibVersion;
						if (_cursor.isNull(_cursorIndexOfLibVersion)) {
							_tmpLibVersion = null;
						} else {
							_tmpLibVersion = _cursor.getString(_cursorIndexOfLibVersion);
						}
						final String _tmpAppVersion;
						if (_cursor.isNull(_cursorIndexOfAppVersion)) {
							_tmpAppVersion = null;
						} else {
							_tmpAppVersion = _cursor.getString(_cursorIndexOfAppVersion);
						}
						final String _tmpDeviceModel;
						if (_cursor.isNull(_cursorIndexOfDeviceModel)) {
							_tmpDeviceModel = null;
						} else {
							_tmpDeviceModel = _cursor.getString(_cursorIndexOfDeviceModel);
						}
						final String _tmpOsPlatform;
						if (_cursor.isNull(_cursorIndexOfOsPlatform)) {
							_tmpOsPlatform = null;
						} else {
							_tmpOsPlatform = _cursor.getString(_cursorIndexOfOsPlatform);
						}
						final String _tmpOsVersion;
						if (_cursor.isNull(_cursorIndexOfOsVersion)) {
							_tmpOsVersion = null;
						} else {
							_tmpOsVersion = _cursor.getString(_cursorIndexOfOsVersion);
						}
						// ClientInfo and DeviceInfo are always rebuilt, even when all of their
						// columns are NULL, so an entry stored with a null ClientInfo reads back
						// as a ClientInfo whose fields are null, not as null.
						final DeviceInfo _tmpDevice = new DeviceInfo(_tmpDeviceModel, _tmpOsPlatform, _tmpOsVersion);
						final ClientInfo _tmpClientInfo = new ClientInfo(_tmpLibVersion, _tmpAppVersion, _tmpDevice);
						_item = new TelemetryEntry(_tmpId, _tmpUserId, _tmpDate, _tmpTripRecorded, _tmpForegroundActivity, _tmpBackgroundActivity, _tmpClientInfo);
						_result.add(_item);
					}
					return _result;
				} finally {
					// Closing the cursor and releasing the pooled statement happen in finally, so
					// both run even when mapping a row throws.
					_cursor.close();
					_statement.release();
				}
			}
		}, $completion);
	}

	@Override
	public Object getLatestUserTelemetryEntry(long userId, Date date, Continuation<? super TelemetryEntry> $completion) {
		// Picks the row with the highest id among the user's entries dated at or after the cutoff,
		// so the most recently inserted entry wins, not the one with the latest date. The result
		// is null when nothing matches.
		final String _sql = "SELECT * FROM telemetry_entries WHERE user_id=? AND date>=? ORDER BY id DESC LIMIT 1";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
		_statement.bindLong(1, userId);
		final Long _tmp;
		_tmp = __converters.dateToTimestamp(date);
		if (_tmp == null) {
			_statement.bindNull(2);
		} else {
			_statement.bindLong(2, _tmp);
		}
		final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
		return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<TelemetryEntry>() {
			@Override
			public TelemetryEntry call() {
				final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
				try {
					final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
					final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
					final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
					final int _cursorIndexOfTripRecorded = CursorUtil.getColumnIndexOrThrow(_cursor, "has_trip_recorded");
					final int _cursorIndexOfForegroundActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "has_foreground_activity");
					final int _cursorIndexOfBackgroundActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "has_background_activity");
					final int _cursorIndexOfLibVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "lib_version");
					final int _cursorIndexOfAppVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "app_version");
					final int _cursorIndexOfDeviceModel = CursorUtil.getColumnIndexOrThrow(_cursor, "device_model");
					final int _cursorIndexOfOsPlatform = CursorUtil.getColumnIndexOrThrow(_cursor, "os_platform");
					final int _cursorIndexOfOsVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "os_version");
					final TelemetryEntry _result;
					// Only the first row is read; the LIMIT 1 in the query means there is at most
					// one.
					if (_cursor.moveToFirst()) {
						final long _tmpId;
						_tmpId = _cursor.getLong(_cursorIndexOfId);
						final long _tmpUserId;
						_tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
						final Date _tmpDate;
						final Long _tmp_1;
						if (_cursor.isNull(_cursorIndexOfDate)) {
							_tmp_1 = null;
						} else {
							_tmp_1 = _cursor.getLong(_cursorIndexOfDate);
						}
						_tmpDate = __converters.fromTimestamp(_tmp_1);
						final boolean _tmpTripRecorded;
						final int _tmp_2;
						_tmp_2 = _cursor.getInt(_cursorIndexOfTripRecorded);
						_tmpTripRecorded = _tmp_2 != 0;
						final boolean _tmpForegroundActivity;
						final int _tmp_3;
						_tmp_3 = _cursor.getInt(_cursorIndexOfForegroundActivity);
						_tmpForegroundActivity = _tmp_3 != 0;
						final boolean _tmpBackgroundActivity;
						final int _tmp_4;
						_tmp_4 = _cursor.getInt(_cursorIndexOfBackgroundActivity);
						_tmpBackgroundActivity = _tmp_4 != 0;
						final String _tmpLibVersion;
						if (_cursor.isNull(_cursorIndexOfLibVersion)) {
							_tmpLibVersion = null;
						} else {
							_tmpLibVersion = _cursor.getString(_cursorIndexOfLibVersion);
						}
						final String _tmpAppVersion;
						if (_cursor.isNull(_cursorIndexOfAppVersion)) {
							_tmpAppVersion = null;
						} else {
							_tmpAppVersion = _cursor.getString(_cursorIndexOfAppVersion);
						}
						final String _tmpDeviceModel;
						if (_cursor.isNull(_cursorIndexOfDeviceModel)) {
							_tmpDeviceModel = null;
						} else {
							_tmpDeviceModel = _cursor.getString(_cursorIndexOfDeviceModel);
						}
						final String _tmpOsPlatform;
						if (_cursor.isNull(_cursorIndexOfOsPlatform)) {
							_tmpOsPlatform = null;
						} else {
							_tmpOsPlatform = _cursor.getString(_cursorIndexOfOsPlatform);
						}
						final String _tmpOsVersion;
						if (_cursor.isNull(_cursorIndexOfOsVersion)) {
							_tmpOsVersion = null;
						} else {
							_tmpOsVersion = _cursor.getString(_cursorIndexOfOsVersion);
						}
						final DeviceInfo _tmpDevice = new DeviceInfo(_tmpDeviceModel, _tmpOsPlatform, _tmpOsVersion);
						final ClientInfo _tmpClientInfo = new ClientInfo(_tmpLibVersion, _tmpAppVersion, _tmpDevice);
						_result = new TelemetryEntry(_tmpId, _tmpUserId, _tmpDate, _tmpTripRecorded, _tmpForegroundActivity, _tmpBackgroundActivity, _tmpClientInfo);
					} else {
						_result = null;
					}
					return _result;
				} finally {
					_cursor.close();
					_statement.release();
				}
			}
		}, $completion);
	}

	@Override
	public Object getSettings(Continuation<? super TelemetrySettings> $completion) {
		final String _sql = "SELECT * FROM telemetry_settings LIMIT 1";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
		final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
		return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<TelemetrySettings>() {
			@Override
			public TelemetrySettings call() {
				final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
				try {
					final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
					final int _cursorIndexOfSendOnMobileData = CursorUtil.getColumnIndexOrThrow(_cursor, "send_on_mobile");
					final int _cursorIndexOfSendInRoaming = CursorUtil.getColumnIndexOrThrow(_cursor, "send_in_roaming");
					final TelemetrySettings _result;
					if (_cursor.moveToFirst()) {
						final long _tmpId;
						_tmpId = _cursor.getLong(_cursorIndexOfId);
						final boolean _tmpSendOnMobileData;
						final int _tmp;
						_tmp = _cursor.getInt(_cursorIndexOfSendOnMobileData);
						// Any nonzero integer reads as true, matching the 1/0 written by the
						// settings adapters.
						_tmpSendOnMobileData = _tmp != 0;
						final boolean _tmpSendInRoaming;
						final int _tmp_1;
						_tmp_1 = _cursor.getInt(_cursorIndexOfSendInRoaming);
						_tmpSendInRoaming = _tmp_1 != 0;
						_result = new TelemetrySettings(_tmpId, _tmpSendOnMobileData, _tmpSendInRoaming);
					} else {
						_result = null;
					}
					return _result;
				} finally {
					_cursor.close();
					_statement.release();
				}
			}
		}, $completion);
	}

	@Override
	public Object insert(TelemetryEntry telemetryEntry, Continuation<? super Long> $completion) {
		return CoroutinesRoom.execute(this.__db, true, new Callable<Long>() {
			@Override
			public Long call() {
				TelemetryDao_Impl.this.__db.beginTransaction();

				// Assigned inside try; if the insert throws, endTransaction rolls back and the
				// exception propagates, so no value is returned.
				Long _result;
				try {
					_result = __insertionAdapterOfTelemetryEntry.insertAndReturnId(telemetryEntry);
					TelemetryDao_Impl.this.__db.setTransactionSuccessful();
				} finally {
					TelemetryDao_Impl.this.__db.endTransaction();
				}

				return _result;
			}
		}, $completion);
	}

	@Override
	public Object insert(TelemetrySettings telemetrySettings, Continuation<? super Unit> $completion) {
		return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
			@Override
			public Unit call() {
				TelemetryDao_Impl.this.__db.beginTransaction();

				Unit _result;
				try {
					__insertionAdapterOfTelemetrySettings.insert(telemetrySettings);
					TelemetryDao_Impl.this.__db.setTransactionSuccessful();
					_result = Unit.INSTANCE;
				} finally {
					TelemetryDao_Impl.this.__db.endTransaction();
				}

				return _result;
			}
		}, $completion);
	}

	@Override
	public Object update(TelemetryEntry telemetryEntry, Continuation<? super Unit> $completion) {
		return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
			@Override
			public Unit call() {
				TelemetryDao_Impl.this.__db.beginTransaction();

				Unit _result;
				try {
					__updateAdapterOfTelemetryEntry.handle(telemetryEntry);
					TelemetryDao_Impl.this.__db.setTransactionSuccessful();
					_result = Unit.INSTANCE;
				} finally {
					TelemetryDao_Impl.this.__db.endTransaction();
				}

				return _result;
			}
		}, $completion);
	}

	@Override
	public Object update(TelemetrySettings telemetrySettings, Continuation<? super Unit> $completion) {
		return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
			@Override
			public Unit call() {
				TelemetryDao_Impl.this.__db.beginTransaction();

				Unit _result;
				try {
					__updateAdapterOfTelemetrySettings.handle(telemetrySettings);
					TelemetryDao_Impl.this.__db.setTransactionSuccessful();
					_result = Unit.INSTANCE;
				} finally {
					TelemetryDao_Impl.this.__db.endTransaction();
				}

				return _result;
			}
		}, $completion);
	}

	  /**
	   * Instance field initializers run before the constructor body, and the adapters only read
	   * this field when binding, so declaring it after the constructor still works.
	   */
	  private final Converters __converters = new Converters();
	  
	  /**
	   * Empty because Converters is created directly in this class rather than supplied from
	   * outside.
	   */
	  public static List<Class<?>> getRequiredConverters() {
	    return Collections.emptyList();
	  }
}
