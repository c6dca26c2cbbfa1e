/*
 * Loads calendar info into the database from bundled asset files or from a URL, passing each
 * stream through CalendarInfoHandler. I/O and parse errors are logged and swallowed for each
 * source, so one bad asset does not stop the ones after it. Only the URL path records the
 * last-update date, and only after Xml.parse returns normally.
 */
package hk.com.dalsavel.widget.xml;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Xml;

import hk.com.dalsavel.widget.App;
import hk.com.dalsavel.widget.InformationSourceException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.xml.sax.SAXException;

public class CalendarInfoParser {

	public static void initData(String[] dataFiles, Context context,
			SQLiteDatabase db) {
		// Files are parsed in array order; because the handler upserts, a later file overwrites
		// rows for the same dates.
		for (int i = 0; i < dataFiles.length; i++) {
			Log.d(App.TAG, "parsing " + dataFiles[i]);
			initFile(dataFiles[i], context, db);
		}
	}

	private static void initFile(String file, Context context, SQLiteDatabase db) {
		InputStream is = null;
		try {
			is = context.getAssets().open(file);
			// false: bundled assets do not count as a fresh update, so the last-update date is
			// left alone.
			parseInputStream(is, db, false);
		} catch (IOException e) {
			Log.w(App.TAG, "Error reading " + file + " "
					+ e.getMessage());
		} catch (InformationSourceException e) {
			Log.w(App.TAG, "Error parsing " + file + " "
					+ e.getMessage());
		}
		// Runs after either catch block; because it is not in a finally, it runs only when parsing
		// ends normally or with a caught exception.
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				Log.w(App.TAG, "Error closing " + file + " "
						+ e.getMessage());
			}
		}
	}

	public static void update(String url, int connectTimeout, SQLiteDatabase db) {
		InputStream is = null;
		try {
			URL feedUrl = new URL(url);
			URLConnection conn = feedUrl.openConnection();
			// Only the connection is time-limited; reads from the stream have no timeout set.
			conn.setConnectTimeout(connectTimeout);
			is = conn.getInputStream();
			parseInputStream(is, db, true);
		} catch (MalformedURLException e) {
			Log.w(App.TAG, "Invalid URL " + e.getMessage());
		} catch (IOException e) {
			Log.w(App.TAG, "Network Connection Error "
					+ e.getMessage());
		} catch (InformationSourceException e) {
			Log.w(App.TAG, "Error parsing " + e.getMessage());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.w(App.TAG,
							"Error closing " + url + " " + e.getMessage());
				}
			}
		}
	}

	private static void parseInputStream(InputStream is, SQLiteDatabase db,
			boolean updateLastUpdateTime) throws InformationSourceException {
		CalendarInfoHandler handler = new CalendarInfoHandler(db);
		try {
			// Decodes the stream as UTF-8 and sends all SAX events to handler, which writes to db
			// as items end.
			Xml.parse(is, Xml.Encoding.UTF_8, handler);
			if (updateLastUpdateTime) {
				// Reached only when the parse succeeds, so a failed feed keeps the previous
				// last-update date.
				handler.updateLastUpdateDate();
			}
		} catch (IOException e) {
			// Both IOException and SAXException are wrapped, so callers handle a single checked
			// type.
			throw new InformationSourceException("Parse Error", e);
		} catch (SAXException e) {
			throw new InformationSourceException("SAX Error", e);
		}
	}
}
