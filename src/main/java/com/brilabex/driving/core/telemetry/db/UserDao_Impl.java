/*
 * Runs the queries on the users table through Room's coroutine support. insert binds a User to a
 * prepared INSERT inside a write transaction and returns the new row id. getUser runs a read that
 * is cancelled with its coroutine and maps at most one row back to a User.
 */
package com.brilabex.driving.core.telemetry.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

/**
 * Room's implementation of UserDao, written the way Room generates it. An id of 0 lets SQLite
 * choose the row id.
 */
public final class UserDao_Impl implements UserDao {
	private final RoomDatabase __db;

	private final EntityInsertionAdapter<User> __insertionAdapterOfUser;

	public UserDao_Impl(RoomDatabase __db) {
		this.__db = __db;
		this.__insertionAdapterOfUser = new EntityInsertionAdapter<User>(__db) {
			@Override
			public String createQuery() {
				// nullif(?, 0) sends NULL for an id of 0, so User(0, "u1", "c1") gets the next
				// AUTOINCREMENT id. A non-zero id that already exists makes OR ABORT fail the
				// insert with an exception.
				return "INSERT OR ABORT INTO `users` (`id`,`user_id`,`client_id`) VALUES (nullif(?, 0),?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, User value) {
				stmt.bindLong(1, value.getId());
				stmt.bindString(2, value.getUserId());
				stmt.bindString(3, value.getClientId());
			}
		};
	}

	@Override
	public Object insert(User user, Continuation<? super Long> $completion) {
		// true marks this as a transaction, so Room runs it on its transaction dispatcher.
		return CoroutinesRoom.execute(this.__db, true, new Callable<Long>() {
			@Override
			public Long call() {
				__db.beginTransaction();
				try {
					Long _result = __insertionAdapterOfUser.insertAndReturnId(user);
					__db.setTransactionSuccessful();
					return _result;
				} finally {
					// If setTransactionSuccessful was never reached, as after a thrown insert,
					// endTransaction rolls the insert back.
					__db.endTransaction();
				}
			}
		}, $completion);
	}

	@Override
	public Object getUser(String userId, String clientId, Continuation<? super User> $completion) {
		final String _sql = "SELECT * FROM users WHERE user_id=? AND client_id=? LIMIT 1";
		// 2 is the number of bind arguments in the query.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
		_statement.bindString(1, userId);
		_statement.bindString(2, clientId);
		// Cancelling the calling coroutine also cancels the running query.
		final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
		return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<User>() {
			@Override
			public User call() {
				final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
				try {
					final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
					final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
					final int _cursorIndexOfClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "client_id");
					// Only the first row is read. If there is no row, the result is null.
					if (_cursor.moveToFirst()) {
						return new User(_cursor.getLong(_cursorIndexOfId), _cursor.getString(_cursorIndexOfUserId), _cursor.getString(_cursorIndexOfClientId));
					}
					return null;
				} finally {
					// The cursor is closed and the statement released back to Room's pool on every
					// path, including a thrown lookup.
					_cursor.close();
					_statement.release();
				}
			}
		}, $completion);
	}

	/**
	 * No type converters are needed: every column maps directly to a long or a string.
	 */
	public static List<Class<?>> getRequiredConverters() {
		return Collections.emptyList();
	}
}
