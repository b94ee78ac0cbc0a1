/*
 * Converts between Date and millisecond timestamps so dates can be stored as numbers in the
 * database; null passes through unchanged in both directions.
 */
package com.brilabex.driving.core.telemetry.db;

import java.util.Date;

public final class Converters {
	public final Date fromTimestamp(Long value) {
		Date date;
		if (value != null) {
			date = new Date(value);
		} else {
			date = null;
		}

		return date;
	}

	public final Long dateToTimestamp(Date date) {
		Long timestamp;
		if (date != null) {
			timestamp = date.getTime();
		} else {
			timestamp = null;
		}

		return timestamp;
	}
}
