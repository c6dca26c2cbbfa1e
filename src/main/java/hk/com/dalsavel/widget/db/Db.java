/*
 * Wraps a SQLite file holding one note per date, per-date almanac and holiday info, and two
 * one-row bookkeeping tables. Callers create a Db, call open() before any query, and call close()
 * when done. Dates are yyyyMMdd ints, pasted straight into the where clauses. On first creation
 * the info table is loaded through CalendarInfoParser.initData, and getInfoForCalendar hands
 * CalendarView its date-sorted DayInfo list.
 */
package hk.com.dalsavel.widget.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import hk.com.dalsavel.widget.App;
import hk.com.dalsavel.widget.utils.Utils;
import hk.com.dalsavel.widget.xml.CalendarInfoParser;

import java.util.ArrayList;
import java.util.List;

public class Db {

   /**
    * Raising this triggers onUpgrade, which keeps the data only for a step from 2 to 3.
    */
   private static final int DATABASE_VERSION = 3;
   
   private static final String DATABASE_NAME = "note.db";
   
   private static final String CREATE_NOTES_TABLE =
           "create table notes (" +
           "  _id integer primary key, " +
           " date integer, " +   // yyyyMMdd
           " content text"
           + ")";
   
   private static final String CREATE_INFO_TABLE =
           "create table info (" +
           "  _id integer primary key, " +
           " date integer, " +   // yyyyMMdd
           " can text, " +
           " cant text, " +
           " dayname text, " +
           " holiday integer"
           + ")";
   
   private static final String CREATE_LAST_UPDATE_TIME_TABLE =
           "create table last_update (" +
           "  _id integer primary key, " +
           " date integer" +
           ")";
   
   private static final String CREATE_SYSTEM_NOTIFICATION_TABLE =
           "create table system_notification (" +
           "  _id integer primary key, " +
           " date integer, " +
           " version integer" +
           ")";
   
   /**
    * Fallback yyyyMMdd value for when a bookkeeping row or info data is missing. It is also the
    * value seeded into the single rows on creation.
    */
   private static final int MIN_START_DATE = 20100101;
   
   private final Context mCtx;
   
   private DbHelper mDbHelper;
   private SQLiteDatabase mDb;
   
   /**
    * SQLiteOpenHelper calls onCreate or onUpgrade from getWritableDatabase in open(), depending on
    * the version stored in the file.
    */
   private static class DbHelper extends SQLiteOpenHelper {
      
      private Context mContext;
      
      public DbHelper(Context context) {
         super(context, DATABASE_NAME, null, DATABASE_VERSION);
         mContext = context;
      }

      @Override
      public void onCreate(SQLiteDatabase db) {
         Log.w(App.TAG, "Creating Database from clean state");
         
         db.execSQL(CREATE_NOTES_TABLE);
         db.execSQL(CREATE_INFO_TABLE);
         db.execSQL(CREATE_LAST_UPDATE_TIME_TABLE);
         db.execSQL(CREATE_SYSTEM_NOTIFICATION_TABLE);
         
         // Seeds row _id 1 so getLastUpdateDate finds a value.
         db.execSQL("insert into last_update (_id, date) values (1, 20100101)");
         
         // updateSystemUpdateDateAndVersion only updates _id=1, so this row must exist for that
         // call to change anything.
         db.execSQL("insert into system_notification (_id, date, version) values (1, 20100101, 0)");
         
         // initialize database
         CalendarInfoParser.initData(App.INFO_FILES, mContext, db);
         
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         // Only the step from 2 to 3 is done in place. Any other pair of versions drops every
         // table, notes included, and rebuilds them from scratch.
         if (oldVersion == 2 && newVersion == 3) {
            db.execSQL(CREATE_SYSTEM_NOTIFICATION_TABLE);
            db.execSQL("insert into system_notification (_id, date, version) values (1, 20100101, 0)");
         } else {
            Log.w(App.TAG, "Upgrading database from version " + oldVersion + " to " + newVersion +
                    ", which will destroy all old data");

            db.execSQL("DROP TABLE IF EXISTS notes");
            db.execSQL("DROP TABLE IF EXISTS info");
            db.execSQL("DROP TABLE IF EXISTS last_update");
            db.execSQL("DROP TABLE IF EXISTS system_notification");
            // Recreates the tables, seeds the single rows again and reloads the info data.
            onCreate(db);
         }
      }
   }

   public Db(Context ctx) {
      mCtx = ctx;
   }

   /**
    * Creates the helper and opens the database for writing; every other method uses mDb and needs
    * this call first.
    */
   public Db open() {
      mDbHelper = new DbHelper(mCtx);
      mDb = mDbHelper.getWritableDatabase();
      return this;
   }
   
   public SQLiteDatabase getDb() {
      return mDb;
   }

   public void close() {
      mDb.close();
      mDbHelper.close();
   }
   
   /**
    * Both bounds are inclusive, and rows come back in ascending date order, which CalendarView's
    * single-pass matching relies on.
    */
   public List<DayInfo> getInfoForCalendar(int startDate, int endDate) {
      Cursor dbCursor = mDb.query("info",
                                  new String[] {"_id", "date", "dayname", "holiday"},
                                  startDate + "<=date and date<=" + endDate,
                                  null, null, null, "date");
      
      try {
         List<DayInfo> dayInfoList = new ArrayList<DayInfo>();
         while (dbCursor.moveToNext()) {
            DayInfo dayInfo = new DayInfo();
            dayInfo.date = dbCursor.getInt(dbCursor.getColumnIndex("date"));
            dayInfo.dayname =
                  dbCursor.getString(dbCursor.getColumnIndex("dayname"));
            // Only a stored 1 counts as a holiday; 0, other values and NULL all read as false.
            dayInfo.isHoliday =
                  dbCursor.getInt(dbCursor.getColumnIndex("holiday")) == 1;
            dayInfoList.add(dayInfo);
         }
         
         return dayInfoList;
      } finally {
         dbCursor.close();
      }
   }
   
   /**
    * return dayname of the given date, if no info is found, return ""
    */
   public String getDaynameInfoForWidget(int date) {
      // A missing row gives "", while a row whose dayname is NULL gives null.
      Cursor dbCursor = mDb.query("info", new String[] {"dayname"},
                                  "date=" + date, null, null, null, null);
      
      try {
         // Only the first matching row is read if a date appears more than once.
         if (dbCursor.moveToFirst()) {
            return dbCursor.getString(dbCursor.getColumnIndex("dayname"));
         }
         
         return "";
      } finally {
         dbCursor.close();
      }
   }
   
   /**
    * return the note.content of the given date, if no note, return null
    */
   public String getNote(int date) {
      Cursor dbCursor = mDb.query("notes", new String[] {"_id", "content"},
                                  "date=" + date, null, null, null, null);
      
      try {
         if (dbCursor.moveToFirst()) {
            return dbCursor.getString(dbCursor.getColumnIndex("content"));
         }
         
         return null;
      } finally {
         dbCursor.close();
      }
   }
   
   /**
    * return the can and cant of the given date, if no info, return null
    */
   public AlmanacInfo getAlmanacInfo(int date) {
      // Each string may be null when its column is NULL; the object is still returned.
      Cursor dbCursor = mDb.query("info", new String[] {"can", "cant"}, "date=" + date,
                                  null, null, null, null);
      
      try {
         if (dbCursor.moveToFirst()) {
            return new AlmanacInfo(
               dbCursor.getString(dbCursor.getColumnIndex("can")),
               dbCursor.getString(dbCursor.getColumnIndex("cant")));
         }
         
         return null;
      } finally {
         dbCursor.close();
      }
   }
   
   /**
    * Always stamps row 1 with today's date; the version is overwritten only when updateVersion is
    * true.
    */
   public void updateSystemUpdateDateAndVersion(boolean updateVersion, int version) {
      ContentValues updateVal = new ContentValues();
      updateVal.put("date", Utils.getTodayDbDate());
      if (updateVersion) {
         updateVal.put("version", version);
      }
      
      mDb.update("system_notification", updateVal, "_id=1", null);
   }
   
   /**
    * return the last update date (dbDate), or the minimum start date if none
    */
   public int getLastUpdateDate() {
      // Reads only the first row; an empty table falls back to MIN_START_DATE.
      Cursor dbCursor = mDb.rawQuery("select date from last_update", null);
      
      try {
         if (dbCursor.moveToFirst()) {
            return dbCursor.getInt(dbCursor.getColumnIndex("date"));
         }
         
         return MIN_START_DATE;
      } finally {
         dbCursor.close();
      }
   }
   
   /**
    * return the date (dbDate format) of last update and the stored version,
    * or default values
    */
   public int[] getSystemUpdateDateAndVersion() {
      // The result is an int array of {date, version}, or {MIN_START_DATE, 0} when the table has
      // no rows.
      Cursor dbCursor = mDb.rawQuery("select date, version from system_notification", null);
      
      try {
         if (dbCursor.moveToFirst()) {
            return new int[] {
               dbCursor.getInt(dbCursor.getColumnIndex("date")),
               dbCursor.getInt(dbCursor.getColumnIndex("version"))
            };
         }
         
         return new int[] {MIN_START_DATE, 0};
      } finally {
         dbCursor.close();
      }
   }
   
   /**
    * Gives the latest date held in info, or MIN_START_DATE when there is none.
    */
   public int getMaxInfoDate() {
      Cursor dbCursor = mDb.rawQuery("select max(date) as maxdate from info", null);
      
      try {
         // max() gives one row even on an empty table, holding NULL.
         if (dbCursor.moveToFirst() && !dbCursor.isNull(dbCursor.getColumnIndex("maxdate"))) {
            return dbCursor.getInt(dbCursor.getColumnIndex("maxdate"));
         }
         
         return MIN_START_DATE;
      } finally {
         dbCursor.close();
      }
   }
   
   /**
    * Content that Utils.isEmptyString reports as empty deletes the date's note. Otherwise it
    * updates the existing note or inserts a new one, so writes made through here keep at most one
    * note per date.
    */
   public void saveNote(String noteContent, int date) {
      if (Utils.isEmptyString(noteContent)) {
         // delete
         mDb.delete("notes", "date=" + date, null);
      } else {
         // save
         ContentValues updateContent = new ContentValues();
         updateContent.put("content", noteContent);
         
         // getNote runs its own query to check whether a row exists, and that decides between
         // update and insert.
         if (this.getNote(date) != null) {
            // update
            mDb.update("notes", updateContent, "date=" + date, null);
         } else {
            // insert
            updateContent.put("date", date);
            // The date column is added only for insert; an update matches on date and changes only
            // the content.
            mDb.insert("notes", null, updateContent);
         }
      }
   }
   
}
