/*
 * SAX handler that collects per-day calendar info from XML and upserts it into the info table. All
 * text goes into one builder that every start and end tag clears. A date start tag creates a new
 * Info; its end tag packs the date and adds that Info to the list. The info_can, info_cant,
 * holiday and dayname end tags then fill whichever Info was created last. Each item end tag writes
 * the list to the database, and updateLastUpdateDate is a separate call made after the parse.
 */
package hk.com.dalsavel.widget.xml;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import hk.com.dalsavel.widget.App;
import hk.com.dalsavel.widget.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CalendarInfoHandler extends DefaultHandler {
	public static final String DATE = "date";
	public static final String INFO_CANT = "info_cant";
	public static final String INFO_CAN = "info_can";
	public static final String HOLIDAY = "holiday";
	public static final String DAYNAME = "dayname";
	public static final String ITEM = "item";

	private List<Info> mInfoList = null;
	private Info mCurrentInfo = null;
	private StringBuilder builder;
	private SQLiteDatabase mDb;

	public CalendarInfoHandler(SQLiteDatabase db) {
		mDb = db;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		builder.append(ch, start, length);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// Created here, so characters and startElement depend on startDocument running first,
		// which SAX ensures.
		builder = new StringBuilder();
		mInfoList = new ArrayList<Info>();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		if (localName.equalsIgnoreCase(DATE)) {
			mCurrentInfo = new Info();
		}
		// Cleared at every tag boundary, so the value an end tag sees is only the text since the
		// last start or end tag.
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		if (localName.equalsIgnoreCase(DATE)) {
			if (mCurrentInfo != null) {
				// A date not in yyyy-MM-dd form throws a RuntimeException, which is not a
				// SAXException, so it is not wrapped the way parse errors are.
				mCurrentInfo.date = Utils.citylinkDateStrToDbDate(builder
						.toString());
				mInfoList.add(mCurrentInfo);
			}
		} else if (localName.equalsIgnoreCase(INFO_CAN)) {
			if (mCurrentInfo != null) {
				mCurrentInfo.can = builder.toString();
			}
		} else if (localName.equalsIgnoreCase(INFO_CANT)) {
			if (mCurrentInfo != null) {
				mCurrentInfo.cant = builder.toString();
			}
		} else if (localName.equalsIgnoreCase(HOLIDAY)) {
			if (mCurrentInfo != null) {
				// Empty text keeps the default 0. Non-numeric text fails the parse as a
				// SAXException, which the parser callers catch and log.
				String holiday = builder.toString().trim();
				try {
					mCurrentInfo.holiday = holiday.length() == 0 ? 0 : Integer.parseInt(holiday);
				} catch (NumberFormatException e) {
					throw new SAXException("holiday " + holiday, e);
				}
			}
		} else if (localName.equalsIgnoreCase(DAYNAME)) {
			if (mCurrentInfo != null) {
				String dayname = builder.toString();
				if (Utils.isEmptyString(dayname)) {
					// A blank or whitespace-only name is stored as null, so the column gets NULL
					// rather than an empty string.
					mCurrentInfo.dayname = null;
				} else {
					mCurrentInfo.dayname = dayname;
				}
			}
		} else if (localName.equalsIgnoreCase(ITEM)) {
			// mInfoList is never cleared, so each item end writes every Info collected since
			// startDocument. Entries written before become updates through exists.
			writeToDb();
		}
		builder.setLength(0);
	}

	/**
	 * Upserts each Info by date: it updates the row if one exists and inserts one otherwise. last
	 * keeps the highest date, and it is used only in the log line.
	 */
	private void writeToDb() {
		if (mInfoList.size() == 0) {
			Log.d(App.TAG, "No info to update");
			return;
		}
		int last = 0;
		for (Info info : mInfoList) {
			ContentValues values = new ContentValues();
			values.put("dayname", info.dayname);
			values.put("holiday", info.holiday);
			values.put("can", info.can);
			values.put("cant", info.cant);
			if (exists(info.date)) {
				// The int date goes straight into the where clause, for example "date=20120307".
				mDb.update("info", values, "date=" + info.date, null);
			} else {
				// The date is added only on insert; an update leaves the matched row's date as it
				// is.
				values.put("date", info.date);
				mDb.insert("info", null, values);
			}
			if (info.date > last) {
				last = info.date;
			}
		}
		Log.d(App.TAG, "Updated info up to " + last);
	}

	public void updateLastUpdateDate() {
		ContentValues values = new ContentValues();
		values.put("date", Utils.getTodayDbDate());
		// Updates only the row with _id 1. If that row is missing, no rows change and nothing is
		// inserted.
		mDb.update("last_update", values, "_id=1", null);
	}

	private boolean exists(int date) {
		// Only _id is selected because all that matters is whether a row exists for the date.
		Cursor cur = mDb.query("info", new String[]{"_id"}, "date=?", new String[] { String.valueOf(date)},
				null, null, null);
		try {
			// moveToFirst is false on an empty result, which means there is no row for this date.
			return cur.moveToFirst();
		} finally {
			cur.close();
		}
	}

	private static class Info {
		/**
		 * Stays -1 until the date end tag sets it. holiday stays 0 when its element is missing or
		 * empty.
		 */
		int date = -1;
		String can = null;
		String cant = null;
		int holiday = 0;
		String dayname = null;
	}
}
