/*
 * Holds stateless helpers for blank-string checks, the yyyyMMdd integer dates used as database
 * keys, dp-to-pixel conversion, and reading text and images from streams. Two shared static
 * SimpleDateFormat instances convert between the yyyy-MM-dd text form and the integer form.
 * toDbDateInt and fromDbDate do the same packing with plain arithmetic and do not use those
 * instances.
 */
package hk.com.dalsavel.widget.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import hk.com.dalsavel.widget.App;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Utils {

	/**
	 * Parses and formats the yyyy-MM-dd text form using the default locale and time zone.
	 */
	private static SimpleDateFormat citylinkDf = new SimpleDateFormat(
			"yyyy-MM-dd");
	/**
	 * Integer date form: the text "20120307" stands for 7 March 2012.
	 */
	private static SimpleDateFormat dbDf = new SimpleDateFormat("yyyyMMdd");

	/**
	 * Strings made only of whitespace count as empty, so " \t" returns true, just as null and ""
	 * do.
	 */
	public static boolean isEmptyString(String str) {
		if (str == null || str.length() == 0) {
			return true;
		}

		for (int i = 0; i < str.length(); i++) {
			if (!Character.isWhitespace(str.charAt(i))) {
				return false;
			}
		}

		return true;
	}

	public static int toDbDateInt(int year, int month, int date) {
		// Packs the parts into yyyyMMdd, so 2012, 3, 7 gives 20120307. Nothing is range-checked,
		// and the month is used as passed, so it must be 1–12 to match dbDf.
		return year * 10000 + month * 100 + date;
	}

	/**
	 * Return year, month, date
	 */
	public static int[] fromDbDate(int dbdate) {
		int[] ymd = new int[3];
		// Reverses toDbDateInt: 20120307 / 10000 = 2012, 201203 % 100 = 3, and 20120307 % 100 = 7.
		ymd[0] = dbdate / 10000;
		ymd[1] = (dbdate / 100) % 100;
		ymd[2] = dbdate % 100;
		return ymd;
	}

	// Converts a dp value to pixels, rounded to the nearest integer
	public static int getDip(int dp, float scale) {
		// For example, 11 dp at scale 1.5 gives 16.5; adding 0.5 makes 17.0, and the cast gives
		// 17.
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * Reads to end of stream in chunks of 4096 chars. The reader is never closed here, so the
	 * caller still owns the stream and must close it.
	 */
	public static String toString(InputStream is, String encoding)
			throws IOException {
		StringBuilder sb = new StringBuilder();
		InputStreamReader r = new InputStreamReader(is, encoding);
		char[] buffer = new char[4096];
		int b;
		while ((b = r.read(buffer)) != -1) {
			// Only the first b chars are new; the rest of the buffer may still hold chars from an
			// earlier read.
			sb.append(buffer, 0, b);
		}
		return sb.toString();
	}

	public static Bitmap getImageFromUrl(String url, int timeout) {
		Bitmap result = null;
		InputStream is = null;
		try {
			URL imgUrl = new URL(url);
			URLConnection conn = imgUrl.openConnection();
			// This limits only the connect phase; no read timeout is set.
			conn.setConnectTimeout(timeout);
			is = conn.getInputStream();
			// decodeStream returns null for data it cannot decode, so callers get null both for a
			// bad image and for an I/O failure.
			result = BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			Log.e(App.TAG, e.getMessage());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.e(App.TAG, e.getMessage());
				}
			}
		}
		return result;
	}

	public static int getTodayDbDate() {
		// Today's date in the default time zone as an integer, for example 20120307.
		return Integer.parseInt(dbDf.format(new Date()));
	}

	public static Date datefromDbDate(int date, Date def) {
		try {
			// If parsing fails, the error is logged and the caller's def is returned, which may be
			// null.
			return dbDf.parse(String.valueOf(date));
		} catch (ParseException e) {
			Log.e(App.TAG, "Wrong date format yyyyMMdd" + date);
		}
		return def;
	}

	public static Date addOneDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Calendar.add rolls over month and year, so 31 December becomes 1 January.
		cal.add(Calendar.DATE, 1);
		return cal.getTime();
	}

	/**
	 * Converts "2012-03-07" to 20120307. Unlike datefromDbDate, bad input throws an unchecked
	 * RuntimeException instead of falling back to a default.
	 */
	public static int citylinkDateStrToDbDate(String dateStr) {
		try {
			Date date = citylinkDf.parse(dateStr);
			return Integer.parseInt(dbDf.format(date));
		} catch (ParseException e) {
			throw new RuntimeException("wrong date format for yyyy-MM-dd "
					+ dateStr);
		}
	}

	public static String formatCitylinkDate(Date date) {
		return citylinkDf.format(date);
	}

}
