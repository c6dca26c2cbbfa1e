/*
 * A single date's info row: the yyyyMMdd date, an optional name and a holiday flag.
 */
package hk.com.dalsavel.widget.db;

public class DayInfo {
   public int date;
   public String dayname;
   public boolean isHoliday;
}
