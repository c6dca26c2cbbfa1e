/*
 * Draws one month as a grid of 6 rows by 7 columns, with the day number above a lunar-date label
 * in each cell, and records which date each cell holds so a touch point can be mapped back to a
 * date. updateMonth stores the month and its DayInfo list and asks for a redraw. onDraw sizes the
 * cells on the first draw, then doDraw walks the cells in order, fills mDateGrid and calls drawDay
 * for each day of the month. getDate reads mDateGrid, so it reflects only the month drawn last.
 * The three paints are shared by all cells and recolored for each one.
 */
package hk.com.dalsavel.widget.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import hk.com.dalsavel.widget.App;
import hk.com.dalsavel.widget.R;
import hk.com.dalsavel.widget.db.DayInfo;
import hk.com.dalsavel.widget.utils.LunarCalendar;
import hk.com.dalsavel.widget.utils.Utils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class CalendarView extends View {
   
   /**
    * Pixel offsets mixed into the baseline distances in init: the lunar text goes below the cell
    * center and the day number above it.
    */
   private static final int LUNAR_FROM_CENTER = 6;
   private static final int DAY_FROM_CENTER = -6;
   
   /**
    * Text sizes in dip, turned into pixels by App.dip in init.
    */
   private static final int sDaySizeDip = 20;
   private static final int sLunarSizeDip = 12;
   
   /**
    * Must hold ascending dates inside the shown month, because doDraw matches entries in a single
    * forward pass.
    */
   private List<DayInfo> mDayInfoList;
   
   /**
    * Distances from a cell's vertical center to the day baseline (subtracted) and to the two lunar
    * baselines (added).
    */
   private int mDayPosFromCenter;
   private int mLunarPosFromCenter;
   private int mLunarPos2FromCenter;
   
   // the bounds of the calendar-grid
   private Rect mBitmapRect = new Rect();
   
   /**
    * -1 means not measured yet; onDraw fills both on the first draw only.
    */
   private int mCellWidth = -1;
   private int mCellHeight = -1;
   
   private Paint mDayPaint;
   private Paint mLunarPaint;
   private Paint mBackgroundPaint;
   
   /**
    * Read by doDraw for its year and month; only the year and month matter here.
    */
   private Calendar mMonth;
   
   // given the coordinate, return the date
   private int[] mDateGrid;
   
   public CalendarView(Context context) {
      super(context);
      init(context);
   }

   public CalendarView(Context context, AttributeSet attrs) {
      super(context, attrs);
      init(context);
   }
   
   /**
    * Builds the paints and works out the baseline offsets once, from the font metrics at the
    * chosen text sizes.
    */
   private final void init(Context context) {
      App app = (App) context.getApplicationContext();
      
      mDayPaint = new Paint();
      mDayPaint.setAntiAlias(true);
      mDayPaint.setColor(getResources().getColor(R.color.weekday_color));
      mDayPaint.setTextAlign(Paint.Align.CENTER);
      mDayPaint.setTextSize(app.dip(sDaySizeDip));
      mDayPaint.setTypeface(app.getCalendarDayTypeface());
      // descent() is positive, so with a descent of 5 the offset is 5 - 6 = -1, and the day
      // baseline lands 1 px below the cell center.
      mDayPosFromCenter = (int) mDayPaint.descent() + DAY_FROM_CENTER;
      
      mLunarPaint = new Paint();
      mLunarPaint.setAntiAlias(true);
      mLunarPaint.setColor(getResources().getColor(R.color.weekday_color));
      mLunarPaint.setTextAlign(Paint.Align.CENTER);
      mLunarPaint.setTextSize(app.dip(sLunarSizeDip));
      // ascent() is negative, so with an ascent of -11 the first lunar baseline sits 11 + 6 = 17
      // px below the center.
      mLunarPosFromCenter = (int) -mLunarPaint.ascent() + LUNAR_FROM_CENTER;
      // The second lunar line sits one more text height lower; with an ascent of -11 and a descent
      // of 3 this gives 22 + 6 + 3 = 31 px.
      mLunarPos2FromCenter = (int) (-mLunarPaint.ascent() * 2) + LUNAR_FROM_CENTER + (int) mLunarPaint.descent();
      
      mBackgroundPaint = new Paint();
      
      // Each slot holds a yyyyMMdd int from Utils.toDbDateInt; -1 marks a cell with no date, which
      // getDate passes back.
      mDateGrid = new int[42];   // 6 rows x 7 cols
      Arrays.fill(mDateGrid, -1);
   }
   
   /**
    * set the month to show with its day infos, and redraw
    */
   public void updateMonth(Calendar month, List<DayInfo> dayInfoList) {
      mMonth = month;
      mDayInfoList = dayInfoList;
      
      // Drawing happens later in onDraw; nothing is drawn here.
      invalidate();
   }
   
   /**
    * Takes the spec sizes whatever their mode, so the view fills whatever room its parent offers.
    */
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // get real size
      setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                           MeasureSpec.getSize(heightMeasureSpec));
   }
   
   @Override
   protected void onDraw(Canvas canvas) {
      // Because the sizes are set only here, the cell grid keeps the dimensions of the first draw.
      if (mCellHeight == -1 || mCellWidth == -1) {
         drawingCalc(this.getWidth(), this.getHeight());
      }
      
      doDraw(canvas);
      
      super.onDraw(canvas);
   }
   
   /**
    * Runs row by row over 42 cells. Cells before the weekday of the 1st and after the last day
    * draw nothing and keep -1 in mDateGrid.
    */
   private void doDraw(Canvas canvas) {
      // Cells outside the shown month keep no date from the month drawn before.
      Arrays.fill(mDateGrid, -1);
      final Calendar cal = mMonth;
      final int monthYear = cal.get(Calendar.YEAR);
      // Calendar.MONTH is zero-based; adding 1 gives the 1 to 12 month that LunarCalendar and
      // Utils.toDbDateInt take.
      final int month = cal.get(Calendar.MONTH) + 1;
      // Worked out before cal is moved below, while it still holds the shown year and month.
      final int today = getToday(cal);
      
      // first day of week in current month
      cal.set(Calendar.DAY_OF_MONTH, 1);
      // Calendar.SUNDAY is 1, so this value lines up with col, which runs 1 to 7 from Sunday. For
      // example, a month starting on Wednesday gives 4, so day 1 goes in cell index 3.
      final int monthBeginningCell = cal.get(Calendar.DAY_OF_WEEK);
      
      // Moving to the 1st of the next month and back one day gives the last day: 29 for a
      // leap-year February.
      cal.add(Calendar.MONTH, 1);
      cal.add(Calendar.DAY_OF_MONTH, -1);
      final int lastDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
      
      // preMonth holds until the column of the 1st is reached; postMonth is set after the last
      // day, and from then on no cell is drawn.
      boolean preMonth = true;
      boolean postMonth = false;
      int dayOfMonth = 1;
      
      // Index into mDayInfoList. It only moves forward when an entry's date equals the current
      // day.
      int curDayInfo = 0;
      
      // In portrait, long labels are split over two lines (see below).
      final boolean isLandscape = this.getWidth() > this.getHeight();
      
      for (int row = 0; row < 6; row++) {
         for (int col = 1; col <= 7; col++) {
            if (preMonth && col == monthBeginningCell) {
               preMonth = false;
            }
            
            if (!preMonth && !postMonth) {
               // this day is inside month
               String dayStr = String.valueOf(dayOfMonth);
               
               String lunarStr;
               // Index 2 of the result is used as the lunar day and index 1 as the lunar month.
               long[] lunarElement = LunarCalendar.calElement(monthYear, month, dayOfMonth);
               int lunarDay = (int) lunarElement[2];
               // On the first lunar day the label shows the lunar month name instead of the day.
               if (lunarDay == 1) {
                  // the lunar date is the first in the month
                  lunarStr = LunarCalendar.getChinaMonth( (int) lunarElement[1] );
               } else {
                  lunarStr = LunarCalendar.getChinaDay(lunarDay);
               }
               
               // Column 1 is Sunday (Calendar.SUNDAY == 1), which is always drawn in the holiday
               // color.
               boolean holiday = col == 1;   // Sunday
               
               // today is -1 outside the current month, so no day of the month matches.
               boolean running = dayOfMonth == today;
               
               // stores the mapping
               int dbDate = Utils.toDbDateInt(monthYear, month, dayOfMonth);
               // Cell index is row * 7 + (col - 1); for example, row 2, col 5 gives slot 18.
               mDateGrid[row * 7 + col - 1] = dbDate;
               
               // apply holiday flag and day name from the database info
               if (curDayInfo < mDayInfoList.size()) {
                  DayInfo dayInfo = mDayInfoList.get(curDayInfo);
                  if (dayInfo.date == dbDate) {
                     // A day counts as a holiday if it is a Sunday or the database flags it, and a
                     // database day name replaces the lunar label.
                     holiday = holiday | dayInfo.isHoliday;
                     if (dayInfo.dayname != null) {
                        lunarStr = dayInfo.dayname;
                     }
                     
                     curDayInfo++;
                  }
               }
               
               String lunarStr2 = null;
               // Portrait labels longer than 3 characters are halved, and the second half takes
               // the extra character. For example, a 5-character label breaks at 2, giving 2 and 3
               // characters.
               if (!isLandscape && lunarStr.length() > 3) {
                  int breakingPoint = lunarStr.length() / 2;
                  lunarStr2 = lunarStr.substring(breakingPoint);
                  lunarStr = lunarStr.substring(0, breakingPoint);
               }
               
               drawDay(canvas, row, col - 1, dayStr, lunarStr, lunarStr2, holiday,
                       running, false);
               
               dayOfMonth++;
               
               // past the last day of the month
               if (dayOfMonth > lastDayOfMonth) {
                  // This stops all later cells, including the rest of this row.
                  postMonth = true;
               }
            }
         }
      }
   }

   /**
    * Sets the colors on every call because the paints are shared, so a holiday cell's color would
    * otherwise carry over into the next cell.
    */
   private void drawDay(Canvas canvas, int row, int col,
      String day, String lunar, String lunar2, boolean holiday,
      boolean running, boolean hasNotes) {
      
      // The cell rectangle comes from multiplying row and col by the cell size worked out in
      // drawingCalc.
      int top = row * mCellHeight;
      int bottom = top + mCellHeight;
      int left = col * mCellWidth;
      int right = left + mCellWidth;
      
      int xCenter = (left + right) / 2;
      int yCenter = (top + bottom) / 2;
      
      int dayPos = yCenter - mDayPosFromCenter;
      
      int lunarPos = yCenter + mLunarPosFromCenter;
      
      if (holiday) {
         mDayPaint.setColor(getResources().getColor(R.color.holiday_color));
         mLunarPaint.setColor(getResources().getColor(R.color.holiday_color));
      } else {
         mDayPaint.setColor(getResources().getColor(R.color.weekday_color));
         mLunarPaint.setColor(getResources().getColor(R.color.weekday_color));
      }
      
      if (running) {
         mBackgroundPaint.setColor(getResources().getColor(R.color.today_background_color));
         // The today background is painted before the text so the text stays on top.
         canvas.drawRect(left, top, right, bottom, mBackgroundPaint);
      }
      
      if (day != null) {
         canvas.drawText(day, xCenter, dayPos, mDayPaint);
      }
      
      if (lunar != null) {
         canvas.drawText(lunar, xCenter, lunarPos, mLunarPaint);
      }
      
      // The second line is drawn only for labels split in portrait mode.
      if (lunar2 != null) {
         int lunar2Pos = yCenter + mLunarPos2FromCenter;
         canvas.drawText(lunar2, xCenter, lunar2Pos, mLunarPaint);
      }
   }
   
   /**
    * Integer division leaves the remainder unused at the right and bottom; a width of 500 gives
    * cells 71 px wide and 3 spare pixels.
    */
   private void drawingCalc(int width, int height) {
      mCellHeight = height / 6;
      mCellWidth = width / 7;
      
      mBitmapRect.top = 0;
      mBitmapRect.bottom = height;
      mBitmapRect.left = 0;
      mBitmapRect.right = width;
   }
   
   /**
    * return day of month, if today is in that month, else -1
    */
   private int getToday(Calendar cal) {
      // Compares year and month against the current device time.
      Calendar today = Calendar.getInstance();
      return (today.get(Calendar.YEAR) == cal.get(Calendar.YEAR) &&
              today.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
              ? today.get(Calendar.DAY_OF_MONTH)
              : -1);
   }
   
   /**
    * Maps a point to a cell by dividing by the cell size. It returns the yyyyMMdd value stored
    * there by the last draw, or -1. For example, with 70x60 cells the point (150, 130) gives col
    * 2, row 2 and slot 16.
    */
   public int getDate(float x, float y) {
      if (x < 0 || y < 0) {
         return -1;
      }
      
      int row = (int) (y / mCellHeight);
      int col = (int) (x / mCellWidth);
      // Points in the spare pixels past the grid, or below it, fall outside 6x7 and get -1.
      if (row < 6 && col < 7) {
         return mDateGrid[row * 7 + col];
      }
      
      return -1;
   }

}
