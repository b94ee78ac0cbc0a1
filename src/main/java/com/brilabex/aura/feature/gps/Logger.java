/*
 * Writes a semicolon-separated CSV log of location fixes, satellite counts and compass readings to
 * a new file named by the current time in the given folder. Every row has 45 columns: a row-type
 * column, a 20-column block for GPS fixes, a 20-column block for fused fixes, two satellite counts
 * and two compass values. Each row kind fills its own columns and leaves the rest empty. The
 * constructor creates the file and writes the header, and each log call then appends one line; if
 * the file can't be created, every log call does nothing.
 */
package com.brilabex.aura.feature.gps;

import android.location.LocationManager;

import com.brilabex.aura.BrilabexApplication;
import com.brilabex.aura.clazz.LocationInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class Logger {
	/**
	 * Null when the file could not be created; logLine checks this and drops the line.
	 */
	private File mFile;
	private String mFolder;

	public Logger(String folder) {
		mFolder = folder;
		prepareFile();
	}

	/**
	 * Returns 20 semicolons (5 * 4), one per column of a provider block, so a row can skip a block
	 * and keep later columns in place.
	 */
	private String getEmptyProviderString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 5 * 4; i++)
			sb.append(';');

		return sb.toString();
	}

	/**
	 * Writes the 20 block fields in header order, each followed by ';'; a null info gives the
	 * empty block instead.
	 */
	private String getString(LocationInfo locInfo) {
		StringBuilder sb = new StringBuilder();

		if (locInfo == null)
			sb.append(getEmptyProviderString());
		else {
			sb.append(locInfo.dLng);
			sb.append(";");
			sb.append(locInfo.dLat);
			sb.append(";");
			sb.append(locInfo.dSpd);
			sb.append(";");
			sb.append(locInfo.dCourse);
			sb.append(";");
			sb.append(locInfo.dAlt);
			sb.append(";");

			sb.append(locInfo.dHorizAccur);
			sb.append(";");
			sb.append(locInfo.dVertAccur);
			sb.append(";");
			sb.append(locInfo.dAccur);
			sb.append(";");
			sb.append(locInfo.dHdop);
			sb.append(";");
			sb.append(locInfo.dVdop);
			sb.append(";");
			sb.append(locInfo.dPdop);
			sb.append(";");

			sb.append(locInfo.nYear);
			sb.append(";");
			sb.append(locInfo.nMonth);
			sb.append(";");
			sb.append(locInfo.nDay);
			sb.append(";");
			sb.append(locInfo.nHour);
			sb.append(";");
			sb.append(locInfo.nMinute);
			sb.append(";");
			sb.append(locInfo.nSecond);
			sb.append(";");

			sb.append(locInfo.nSatNum);
			sb.append(";");
			sb.append(locInfo.nFix);
			sb.append(";");
			sb.append(locInfo.dTime);
			sb.append(";");
		}

		return sb.toString();
	}

	/**
	 * Opens the file in append mode for each line and closes it in finally, so nothing stays open
	 * between calls; on a write failure the error is logged and that line is lost.
	 */
	private void logLine(String line) {
		if (mFile == null)
			return;

		if (!line.endsWith("\n"))
			line = line + '\n';

		FileWriter writer = null;
		try {
			writer = new FileWriter(mFile, true);
			writer.write(line);
			writer.flush();
		} catch (IOException e) {
			BrilabexApplication.logException(e);
		} finally {
			try {
				if (writer != null)
					writer.close();
			} catch (IOException e) {
				BrilabexApplication.logException(e);
			}
		}
	}

	private void prepareFile() {
		final Calendar c = Calendar.getInstance();
		// Calendar.MONTH counts from zero, hence the + 1; the name is the year followed by
		// two-digit month, day, hour, minute and second.
		String fileName = String.format("%d%02d%02d%02d%02d%02d.csv", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
		mFile = new File(mFolder, fileName);

		File dir = mFile.getParentFile();
		if (!dir.exists() && !dir.mkdirs()) {
			mFile = null;
			return;
		}

		try {
			// createNewFile returns false when the file already exists, for example for a second
			// Logger made in the same second for the same folder, and that Logger then logs
			// nothing.
			if (!mFile.createNewFile())
				mFile = null;
		} catch (IOException e) {
			mFile = null;
		}

		if (mFile == null)
			return;

		logLine("Provider;dLng;dLat;dSpd;dCourse;dAlt;dHorizAccur;dVertAccur;dAccur;dHdop;dVdop;dPdop;nYear;nMonth;nDay;nHour;nMinute;nSecond;nSatNum;nFix;lTime;dLng;dLat;dSpd;dCourse;dAlt;dHorizAccur;dVertAccur;dAccur;dHdop;dVdop;dPdop;nYear;nMonth;nDay;nHour;nMinute;nSecond;nSatNum;nFix;lTime;SatsWithNonzeroStrength;SatsInUse;CompassDegrees;CompassAccuracy");
	}

	/**
	 * Both provider blocks and the two satellite columns stay empty, so degrees and accuracy land
	 * in the last two columns.
	 */
	void logCompass(float degrees, float accuracy) {
		StringBuilder sb = new StringBuilder("compass;");
		sb.append(getEmptyProviderString());
		sb.append(getEmptyProviderString());
		sb.append(";");
		sb.append(";");
		sb.append(degrees);
		sb.append(";");
		sb.append(accuracy);
		logLine(sb.toString());
	}

	void logProvider(String provider, LocationInfo location) {
		StringBuilder sb = new StringBuilder(provider);
		sb.append(";");
		// A fix goes into the GPS block only for the gps provider and into the fused block only
		// for the fused provider; any other provider name, such as network, gets two empty blocks.
		sb.append(getString((provider.equals(LocationManager.GPS_PROVIDER) ? location : null)));
		sb.append(getString((provider.equals(LocationProvidersListener.FUSED_LOCATION_PROVIDER) ? location : null)));
		// These three separators leave the satellite and compass columns empty.
		sb.append(";");
		sb.append(";");
		sb.append(";");

		logLine(sb.toString());
	}

	void logSatellites(int satsWithNonzeroStrength, int satsInUse) {
		StringBuilder sb = new StringBuilder("satellite;");
		sb.append(getEmptyProviderString());
		sb.append(getEmptyProviderString());
		// The counts fill the two satellite columns; the trailing separators leave the compass
		// columns empty.
		sb.append(satsWithNonzeroStrength);
		sb.append(";");
		sb.append(satsInUse);
		sb.append(";");
		sb.append(";");

		logLine(sb.toString());
	}
}
