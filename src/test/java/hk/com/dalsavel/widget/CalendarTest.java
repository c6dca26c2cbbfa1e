/*
 * Robolectric tests of the calendar side of the app: the database of days, almanac entries and
 * notes, the lunar conversions and names in LunarCalendar, the month grid's layout, colours and
 * touch handling, and the day detail screen's note saving. Touch input is simulated by dispatching
 * MotionEvents straight to the grid, and drawing is checked by a Canvas subclass that records
 * calls instead of painting. Each test opens and closes its own Db, drives activities through
 * ActivityController and drives the widget through Host.
 */
package hk.com.dalsavel.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import hk.com.dalsavel.widget.component.CalendarView;
import hk.com.dalsavel.widget.db.DayInfo;
import hk.com.dalsavel.widget.db.Db;
import hk.com.dalsavel.widget.utils.LunarCalendar;
import hk.com.dalsavel.widget.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    @Test
    public void firstOpenBuildsTheDbFromInfoXml() {
        Db db = new Db(RuntimeEnvironment.getApplication()).open();
        // Date bounds are yyyymmdd integers, and the checks on index 1 assume the rows come back
        // in ascending date order.
        List<DayInfo> days = db.getInfoForCalendar(20260101, 20261231);
        assertEquals(10, days.size());
        assertEquals(20260217, days.get(1).date);
        assertEquals("農曆年初一", days.get(1).dayname);
        assertTrue(days.get(1).isHoliday);
        assertEquals("祭祀 祈福", db.getAlmanacInfo(20260217).suitable);
        assertEquals("破土", db.getAlmanacInfo(20260217).unsuitable);
        db.close();
    }

    @Test
    public void lunarDatesAndNames() {
        assertArrayEquals(new long[] { 2026, 1, 1 }, LunarCalendar.calElement(2026, 2, 17));
        // The day before the lunar new year still belongs to the previous lunar year, in its
        // twelfth month.
        assertArrayEquals(new long[] { 2025, 12, 29 }, LunarCalendar.calElement(2026, 2, 16));
        assertArrayEquals(new long[] { 2012, 2, 15 }, LunarCalendar.calElement(2012, 3, 7));
        // 2025 has a leap sixth month, from 25 July
        assertArrayEquals(new long[] { 2025, 6, 8 }, LunarCalendar.calElement(2025, 8, 1));
        // floorMod(2026 - 4, 60) is 42; 42 % 10 picks the third stem and 42 % 12 the seventh
        // branch.
        assertEquals("丙午", LunarCalendar.cyclical(2026));
        assertEquals("馬", LunarCalendar.AnimalsYear(2026));
        // 1984 - 4 is 1980, a multiple of 60, so it gives the first pair of the cycle.
        assertEquals("甲子", LunarCalendar.cyclical(1984));
        // floorMod(2031 - 4, 12) is 11, the last animal in the table.
        assertEquals("豬", LunarCalendar.AnimalsYear(2031));
        assertEquals("正月", LunarCalendar.getChinaMonth(1));
        assertEquals("十一月", LunarCalendar.getChinaMonth(11));
        assertEquals("十二月", LunarCalendar.getChinaMonth(12));
        // Covers both sides of each ten: 20 and 30 go through the number helper, while 19 and 29
        // take the 十 or 廿 prefix.
        String[] days = { "初一", "初十", "十一", "十九", "二十", "廿一", "廿九", "三十" };
        int[] numbers = { 1, 10, 11, 19, 20, 21, 29, 30 };
        for (int i = 0; i < days.length; i++) {
            assertEquals(days[i], LunarCalendar.getChinaDay(numbers[i]));
        }
    }

    @Test
    public void monthScreenSwipesAndOpensTheTappedDay() {
        // setup runs the activity through create, start and resume, so the current month is
        // already shown.
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        // Kept at day 1 so that DAY_OF_WEEK gives the column of the month's first day, and the
        // month arithmetic below stays on day 1.
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DATE, 1);
        assertEquals(CalendarActivity.sMonths[month.get(Calendar.MONTH)] + " " + month.get(Calendar.YEAR),
                activity.getTitle().toString());
        CalendarView grid = activity.findViewById(R.id.calendar_area);
        // The tap coordinates below treat this 700 by 600 size as 7 columns and 6 rows of 100
        // pixels.
        layout(grid, 700, 600);
        assertTapsOpenOnlyItsDays(activity, grid, month);

        // A swipe to the left moves forward one month; each swipe to the right below moves back
        // one.
        swipe(grid, 600, 50, 50);
        month.add(Calendar.MONTH, 1);
        assertEquals(CalendarActivity.sMonths[month.get(Calendar.MONTH)] + " " + month.get(Calendar.YEAR),
                activity.getTitle().toString());
        assertTapsOpenOnlyItsDays(activity, grid, month);
        swipe(grid, 50, 600, 50);
        swipe(grid, 50, 600, 50);
        month.add(Calendar.MONTH, -2);
        assertEquals(CalendarActivity.sMonths[month.get(Calendar.MONTH)] + " " + month.get(Calendar.YEAR),
                activity.getTitle().toString());
        assertTapsOpenOnlyItsDays(activity, grid, month);
    }

    /** Draws the grid and taps all 42 cells: the month's days open in order, the other cells nothing. */
    private static void assertTapsOpenOnlyItsDays(CalendarActivity activity, CalendarView grid, Calendar month) {
        grid.draw(new Canvas(Bitmap.createBitmap(700, 600, Bitmap.Config.ARGB_8888)));
        // DAY_OF_WEEK is 1 for Sunday, so a month starting on a Tuesday gives first = 2, for a
        // grid with Sunday in column 0.
        int first = month.get(Calendar.DAY_OF_WEEK) - 1;
        // For such a month with 31 days, last = 2 + 31 - 1 = 32.
        int last = first + month.getActualMaximum(Calendar.DAY_OF_MONTH) - 1;
        for (int cell = 0; cell < 42; cell++) {
            // Taps the centre of the cell: cell 9 is column 2, row 1, at x 250 and y 150.
            swipe(grid, cell % 7 * 100 + 50, cell % 7 * 100 + 50, cell / 7 * 100 + 50);
            // getNextStartedActivity removes the intent it returns, so each check sees only what
            // this tap started.
            Intent detail = shadowOf(activity).getNextStartedActivity();
            if (cell < first || cell > last) {
                assertNull("cell " + cell, detail);
            } else {
                assertEquals(CalendarDetailActivity.class.getName(), detail.getComponent().getClassName());
                // The date extra is the yyyymmdd of day cell - first + 1; cell 9 with first = 2 is
                // day 8.
                assertEquals(Utils.toDbDateInt(month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1,
                        cell - first + 1), detail.getIntExtra("date", 0));
            }
        }
    }

    /**
     * Measures with EXACTLY specs and lays out at the origin, so the view takes the given size
     * without a parent.
     */
    private static void layout(View v, int width, int height) {
        v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, width, height);
    }

    /** A finger from fromX to toX across the row at y; the same x twice is a tap. */
    private static void swipe(View v, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        // All events share down time t; the move at the midpoint is sent only for a real swipe, so
        // a tap is just down and up at one point.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        if (fromX != toX) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void gridPlacesDaysUnderTheirWeekdaysWithHolidaysSundaysAndToday() {
        // Built straight from the application context, with no activity, and given its month
        // through updateMonth.
        CalendarView grid = new CalendarView(RuntimeEnvironment.getApplication());
        DayInfo christmas = new DayInfo();
        christmas.date = 20261225;
        christmas.dayname = "聖誕節";
        christmas.isHoliday = true;
        Calendar december = Calendar.getInstance();
        december.set(2026, Calendar.DECEMBER, 1);
        grid.updateMonth(december, List.of(christmas));
        layout(grid, 700, 600);
        Map<String, Integer> colours = new HashMap<String, Integer>();
        List<Float> highlighted = new ArrayList<Float>();
        grid.draw(recorder(colours, highlighted));

        // 1 December 2026 is a Tuesday
        assertEquals(20261201, grid.getDate(250, 50));
        // (50, 150) is column 0, row 1, cell 7; with the first in column 2 that is day 7 - 2 + 1 =
        // 6, a Sunday.
        assertEquals(20261206, grid.getDate(50, 150));
        // (450, 450) is cell 32, day 31, the month's last.
        assertEquals(20261231, grid.getDate(450, 450));
        // Cell 0 comes before the first day, and the next two points lie left of and below the
        // grid; each gives -1.
        assertEquals(-1, grid.getDate(50, 50));
        assertEquals(-1, grid.getDate(-1, 50));
        assertEquals(-1, grid.getDate(50, 650));
        int holiday = RuntimeEnvironment.getApplication().getResources().getColor(R.color.holiday_color);
        int weekday = RuntimeEnvironment.getApplication().getResources().getColor(R.color.weekday_color);
        // The map holds the last colour drawn for each string: the holiday's number and name, and
        // Sunday the 6th, take the holiday colour, while Monday the 7th and a lunar month label
        // take the weekday colour.
        assertEquals(holiday, (int) colours.get("25"));
        assertEquals(holiday, (int) colours.get("聖誕節"));
        assertEquals(holiday, (int) colours.get("6"));
        assertEquals(weekday, (int) colours.get("7"));
        assertEquals(weekday, (int) colours.get("十一月"));

        Calendar today = Calendar.getInstance();
        // Drops the rectangles of the first draw, so only the current month's highlight is
        // compared.
        highlighted.clear();
        grid.updateMonth(Calendar.getInstance(), new ArrayList<DayInfo>());
        grid.draw(recorder(colours, highlighted));
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DATE, 1);
        // For a month whose first is a Tuesday (3) and today the 10th, cell is 3 - 2 + 10 = 11:
        // column 4, row 1, a rectangle at (400, 100).
        int cell = first.get(Calendar.DAY_OF_WEEK) - 2 + today.get(Calendar.DATE);
        // Exactly one rectangle is expected, so the grid draws no other rectangle.
        assertEquals(List.of((float) (cell % 7) * 100, (float) (cell / 7) * 100), highlighted);
    }

    /** A canvas that records the colour of each text and the corners of each rectangle drawn. */
    private static Canvas recorder(Map<String, Integer> colours, List<Float> rects) {
        // Overriding drawText and drawRect keeps them from painting; every other drawing call goes
        // to the bitmap as usual.
        return new Canvas(Bitmap.createBitmap(700, 600, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                colours.put(text, paint.getColor());
            }

            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                rects.add(left);
                rects.add(top);
            }
        };
    }

    @Test
    public void dayDetailShowsTheDayAndSavesItsNote() throws Exception {
        ActivityController<CalendarDetailActivity> c = detail(20261225);
        // The title joins the English date with the lunar year's stem-branch name, its animal and
        // the lunar month and day.
        assertEquals("25 December 2026 丙午年(馬) 農曆十一月十七", c.get().getTitle().toString());
        assertEquals("會親友", ((TextView) c.get().findViewById(R.id.detail_suitable)).getText().toString());
        assertEquals("破土", ((TextView) c.get().findViewById(R.id.detail_unsuitable)).getText().toString());
        ((EditText) c.get().findViewById(R.id.detail_note_edit)).setText("聚餐");
        // Drains the services started so far, so the check after pause sees only what pausing
        // starts.
        while (shadowOf(c.get()).getNextStartedService() != null) {
            // the services the app started
        }
        c.pause();
        // Saving a note for a day other than today starts no service.
        assertNull(shadowOf(c.get()).getNextStartedService());
        // Reopening the same date shows the note, so pause stored it.
        c = detail(20261225);
        assertEquals("聚餐", ((EditText) c.get().findViewById(R.id.detail_note_edit)).getText().toString());
        // opened without a date, leaving it saves nothing and does not fail
        Robolectric.buildActivity(CalendarDetailActivity.class).setup().pause();
    }

    @Test
    public void todaysNoteRefreshesTheWidgetAndBlankDeletesIt() throws Exception {
        // The widget is placed first so that there is a view whose note line can be read.
        Host h = new Host().place();
        int today = Utils.getTodayDbDate();
        ActivityController<CalendarDetailActivity> c = detail(today);
        ((EditText) c.get().findViewById(R.id.detail_note_edit)).setText("看醫生");
        // Pausing saves today's note and starts a widget update, which run() then carries out.
        c.pause();
        h.run();
        assertEquals("看醫生", h.text(R.id.today_notes));

        c = detail(today);
        ((EditText) c.get().findViewById(R.id.detail_note_edit)).setText("  \n");
        c.pause();
        h.run();
        assertEquals("今日沒有任何行事曆", h.text(R.id.today_notes));
        Db db = new Db(h.app).open();
        // Blank text deletes the row rather than storing an empty note.
        assertNull(db.getNote(today));
        db.close();
    }

    private static ActivityController<CalendarDetailActivity> detail(int date) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalendarDetailActivity.class);
        intent.putExtra(CalendarDetailActivity.DATE_EXTRA_KEY, date);
        // setup drives the activity to the resumed state with the date in DATE_EXTRA_KEY.
        return Robolectric.buildActivity(CalendarDetailActivity.class, intent).setup();
    }

    @Test
    public void saveNoteKeepsOneNoteADay() {
        Db db = new Db(RuntimeEnvironment.getApplication()).open();
        db.saveNote("one", 20260301);
        // A second save for the same date replaces the first.
        db.saveNote("two", 20260301);
        assertEquals("two", db.getNote(20260301));
        // Counts the rows in the notes table for the date, which proves an update rather than an
        // extra insert.
        assertEquals(1, DatabaseUtils.queryNumEntries(db.getDb(), "notes", "date=?", new String[] { "20260301" }));
        // An empty string deletes the day's note.
        db.saveNote("", 20260301);
        assertNull(db.getNote(20260301));
        db.close();
    }
}
