/*
 * Shows a month calendar whose day data comes from the Db table for that month's date range.
 * onCreate builds the weekday header, wires a gesture detector to the CalendarView and opens the
 * Db helper; drawDates then queries the month and hands the results to the view. A horizontal
 * fling moves mCurrentMonth forward or back one month and redraws it. A tap on a day cell opens
 * CalendarDetailActivity with that date, and onResume redraws the month kept in mCurrentMonth.
 */
package hk.com.dalsavel.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.com.dalsavel.widget.component.CalendarView;
import hk.com.dalsavel.widget.db.DayInfo;
import hk.com.dalsavel.widget.db.Db;
import hk.com.dalsavel.widget.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * The calendar activity
 */
public class CalendarActivity extends Activity
{
    /**
     * The week starts on Sunday; index 0 is the column drawHeader colors as a holiday.
     */
    private static final String[] sWeekDays = { "SUN", "MON", "TUE", "WED", "THR", "FRI", "SAT" };

    private static final int headTextSizeDip = 16;

    /** The month strings */
    public static final String[] sMonths = { "January", "February", "March", "April", "May", "June", "July", "August",
            "September", "October", "November", "December" };

    private CalendarView mCalendarView;
    private Db mDb;
    private GestureDetector mGestureDetector;
    /**
     * Kept for the life of the activity, so returning from the detail screen redraws the same
     * month; drawDates and the fling handler both change it in place.
     */
    private Calendar mCurrentMonth = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar);

        // The view must be found before setupGesture, which attaches the touch listener to it.
        mCalendarView = findViewById(R.id.calendar_area);
        setupGesture();

        drawHeader();

        // Created before the first drawDates, which opens and closes this Db around its query.
        mDb = new Db(this);

        if (mCurrentMonth == null)
        {
            mCurrentMonth = Calendar.getInstance();
        }
        drawDates(mCurrentMonth);
    }

    private void setupGesture()
    {
        App app = (App) getApplication();
        mGestureDetector = new GestureDetector(this, new CalendarGestureListener(app.getDensity()));
        mGestureDetector.setIsLongpressEnabled(true);
        View.OnTouchListener gestureListener = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                mGestureDetector.onTouchEvent(event);
                // Returning true claims every touch on the calendar view, so taps and flings reach
                // only the gesture detector.
                return true;
            }
        };
        mCalendarView.setOnTouchListener(gestureListener);
    }

    @Override
    protected void onResume()
    {
        // Redraws on each resume, so data changed on another screen is queried again for the month
        // already shown.
        if (mCurrentMonth == null)
        {
            mCurrentMonth = Calendar.getInstance();
        }
        drawDates(mCurrentMonth);

        super.onResume();
    }

    private void drawHeader()
    {
        LinearLayout calendarHead = findViewById(R.id.calendar_head);
        // Seven equal-weight text views make seven columns of the same width, one for each entry
        // of sWeekDays.
        for (int i = 0; i < 7; i++)
        {
            TextView tv = new TextView(this);
            tv.setText(sWeekDays[i]);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, headTextSizeDip);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setGravity(Gravity.CENTER);
            if (i == 0)
            {
                tv.setTextColor(getResources().getColor(R.color.holiday_color));
            }
            else
            {
                tv.setTextColor(getResources().getColor(R.color.weekday_color));
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            layoutParams.weight = 1;
            calendarHead.addView(tv, layoutParams);
        }
    }

    /**
     * Sets the title and draws the days of the month of the given calendar.
     * The calendar is left on the last day of that month.
     *
     * @param cal
     *            - the calendar holding the month to draw
     */
    private void drawDates(Calendar cal)
    {
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        setTitle(sMonths[month] + " " + year);

        // The yyyyMMdd format turns a date into an int that grows with the date, so the month can
        // be queried as an inclusive range. For June, day 1 gives fromDate; adding a month reaches
        // July 1, and taking away a day gives June 30 for toDate. The calendar is left on that
        // last day.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        cal.set(Calendar.DATE, 1);
        int fromDate = Integer.parseInt(df.format(cal.getTime()));
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.DATE, -1);
        int toDate = Integer.parseInt(df.format(cal.getTime()));
        mDb.open();
        List<DayInfo> dayInfoList = mDb.getInfoForCalendar(fromDate, toDate);
        mDb.close();
        // The view receives the calendar set to the month's last day, together with the rows found
        // for the month.
        mCalendarView.updateMonth(cal, dayInfoList);
    }

    private class CalendarGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        private final float FLING_MIN_DISTANCE;
        private final float FLING_MIN_VELOCITY;

        public CalendarGestureListener(float density)
        {
            // Both fling thresholds are converted with Utils.getDip from the application's
            // density.
            FLING_MIN_DISTANCE = Utils.getDip(150, density);
            FLING_MIN_VELOCITY = Utils.getDip(400, density);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            Log.d(App.TAG, "onFling " + velocityX + " " + velocityY + " " + (e1.getX() - e2.getX()));
            // A start x greater than the end x means the finger moved left, which shows the next
            // month; the horizontal speed must also pass the threshold.
            if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY)
            {
                // Left swipe
                mCurrentMonth.add(Calendar.MONTH, 1);
                drawDates(mCurrentMonth);
            }
            else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY)
            {
                // Right swipe
                mCurrentMonth.add(Calendar.MONTH, -1);
                drawDates(mCurrentMonth);
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            // The view maps the tap point to a date, and only a value above 0 opens the detail
            // screen with that value passed as the date extra.
            int date = mCalendarView.getDate(e.getX(), e.getY());
            Log.d(App.TAG, "onSingleTapUp " + e.getX() + " " + e.getY() + " " + date);
            if (date > 0)
            {
                Intent i = new Intent(CalendarActivity.this, CalendarDetailActivity.class);
                i.putExtra(CalendarDetailActivity.DATE_EXTRA_KEY, date);
                startActivity(i);
            }
            return super.onSingleTapUp(e);
        }
    }
}
