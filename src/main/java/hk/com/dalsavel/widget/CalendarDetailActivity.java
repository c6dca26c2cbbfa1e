/*
 * Shows the detail screen for one day. The title joins the solar date with its lunar-calendar
 * form, two text views show the almanac's suitable and unsuitable entries, and a lined note field
 * holds that day's note. The day comes in as an int under the "date" extra. onCreate reads it and
 * calls updateData, which creates mDb. saveNote later reuses that same mDb on pause, so saving
 * depends on updateData having run with a positive date.
 */
package hk.com.dalsavel.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import hk.com.dalsavel.widget.component.LinedEditText;
import hk.com.dalsavel.widget.db.AlmanacInfo;
import hk.com.dalsavel.widget.db.Db;
import hk.com.dalsavel.widget.utils.LunarCalendar;
import hk.com.dalsavel.widget.utils.Utils;

public class CalendarDetailActivity extends Activity {
    public static final String DATE_EXTRA_KEY = "date";
    /**
     * -1 means no day was passed in; only values above zero are treated as a day to load or save.
     */
    private int mDate = -1;
    private LinedEditText mNoteEdit;
    private TextView mDetailSuitable;
    private TextView mDetailUnsuitable;
    private Db mDb;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_detail);
        mNoteEdit = findViewById(R.id.detail_note_edit);
        mDetailSuitable = findViewById(R.id.detail_suitable);
        mDetailUnsuitable = findViewById(R.id.detail_unsuitable);
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // A missing key keeps -1, so updateData shows nothing from the database.
            mDate = extras.getInt(DATE_EXTRA_KEY, -1);
        }
        updateData();
    }
    private void updateData() {
        // With no positive date, the views keep their layout defaults and mDb stays null.
        if (mDate > 0) {
            updateTitle();
            mDb = new Db(this);
            mDb.open();
            AlmanacInfo almanac = mDb.getAlmanacInfo(mDate);
            String note = mDb.getNote(mDate);
            // The connection is closed straight after reading; saveNote opens it again on the same
            // Db object.
            mDb.close();
            if (almanac != null) {
            mDetailSuitable.setText(almanac.suitable);
            mDetailUnsuitable.setText(almanac.unsuitable);
            } else {
                mDetailSuitable.setText("");
                mDetailUnsuitable.setText("");
            }
            // A day with no stored note shows an empty field, so editing starts blank rather than
            // keeping old text.
            if (note != null) {
                mNoteEdit.setText(note);
            } else {
                mNoteEdit.setText("");
            }
        }
        Window window = getWindow();
        // Keeps the soft keyboard hidden on entry, even though the note field can be edited.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    private void updateTitle() {
        // fromDbDate gives year, month and day at indices 0, 1 and 2; the month is 1-based, so it
        // is reduced by one to index sMonths.
        int[] ymd = Utils.fromDbDate(mDate);
        String solar = ymd[2] + " " + CalendarActivity.sMonths[ymd[1] - 1] + " " + ymd[0];
        // The first three values returned give the lunar year, month and day used to build the
        // lunar part of the title.
        long[] ld = LunarCalendar.calElement(ymd[0], ymd[1], ymd[2]);
        String sY = LunarCalendar.cyclical((int)ld[0]);
        String sA = LunarCalendar.AnimalsYear((int)ld[0]);
        String sM = LunarCalendar.getChinaMonth((int)ld[1]);
        String sD = LunarCalendar.getChinaDay((int)ld[2]);
        String lunar = sY + "年(" + sA + ") 農曆" + sM + sD;
       
        setTitle(solar + " " + lunar);
    }
    @Override
    protected void onPause() {
        // Saving before super.onPause stores the note whenever the user leaves the screen, whether
        // by back, home or another app.
        saveNote();
        super.onPause();
    }
    
    private void saveNote() {
        // Opened without a date, there is no day to save to and mDb was never made.
        if (mDate <= 0) {
            return;
        }
        String note = mNoteEdit.getText().toString();
        mDb.open();
        mDb.saveNote(note, mDate);
        mDb.close();
        // UpdateDateService is started only when the saved day is today; notes for other days are
        // just written.
        if (Utils.getTodayDbDate() == mDate) {
            startService(new Intent(this, UpdateDateService.class));
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
}
