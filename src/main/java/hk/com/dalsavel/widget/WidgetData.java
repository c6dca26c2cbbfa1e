/*
 * Holds everything the widget draws: date text, lunar calendar line and day name, today's note,
 * three message lists each with its own current page, the app list with icons, weather text and
 * resource ids, and a promotion. Setters take freshly fetched data. The feed setters keep only the
 * first ten items and reset that tab's page. cycleMessage moves the selected tab's page around a
 * ring, and the getters expose the state for drawing. Tab indexes 0, 1 and 2 map to the phone
 * news, news and finance lists in cycleMessage, getPage and getTabMessage alike.
 */
package hk.com.dalsavel.widget;

import android.graphics.Bitmap;

import hk.com.dalsavel.widget.db.Db;
import hk.com.dalsavel.widget.utils.LunarCalendar;
import hk.com.dalsavel.widget.utils.ResResolver;
import hk.com.dalsavel.widget.utils.Utils;
import hk.com.dalsavel.widget.xml.AppsMessage;
import hk.com.dalsavel.widget.xml.FeedMessage;
import hk.com.dalsavel.widget.xml.Message;
import hk.com.dalsavel.widget.xml.PhoneNewsMessage;
import hk.com.dalsavel.widget.xml.PromotionMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class WidgetData {

  /**********************************************************************
   * Class variables
   *********************************************************************/
  private static final SimpleDateFormat sMonthDf = new SimpleDateFormat("MMM yyyy", Locale.US);
  private static final SimpleDateFormat sWeekdayDf = new SimpleDateFormat("EEE", Locale.US);
  private static final SimpleDateFormat sDbDf = new SimpleDateFormat("yyyyMMdd");
  
  /**********************************************************************
   * Member variables
   *********************************************************************/
  private String mMonthInfo = "";
  /**
   * It starts at 1, so getDateDigit1 and getDateDigit2 give digit resources 0 and 1 before
   * updateDate first runs.
   */
  private int mDateInfo = 1;
  private String mWeekdayInfo = "";
  private String mCalendarInfo = "";
  private String mNotes = "";
  private List<Message> mYahooNewsMessages = null;
  private int mNewsPage = 0;
  private List<Message> mYahooFinanceMessages = null;
  private int mFinancePage = 0;
  private List<Message> mPhoneNewsMessages = null;
  private int mPhonePage = 0;
  private List<AppsMessage> mAppsMessages = null;
  private List<Bitmap> mAppsIcons = null;
  /**
   * Tab 0, 1 or 2 selects the phone news, news or finance list. Any other value makes cycleMessage
   * do nothing.
   */
  private int mTab = 0;
  private String mTemperatureHumidity = "";
  private int mWeatherConditionRes = 0;
  /**
   * null means no warnings, mirroring WeatherInfo.weatherWarnings.
   */
  private int[] mWeatherWarningRes = null;
  private PromotionMessage mPromotionMessage = null;
  
  /**********************************************************************
   * Public Methods.
   *********************************************************************/
  public void updateDate(App app) {
    Calendar cal = Calendar.getInstance();
    String newMonthInfo = sMonthDf.format(cal.getTime()).toUpperCase();
    int newDateInfo = cal.get(Calendar.DATE);
    
    // The weekday, lunar text and database day name are recomputed only when the month text or day
    // of month changes. The else branch still re-reads today's note on every call.
    if (!newMonthInfo.equals(mMonthInfo) || (newDateInfo != mDateInfo)) {
      mWeekdayInfo = sWeekdayDf.format(cal.getTime()).toUpperCase();
      mMonthInfo = newMonthInfo;
      mDateInfo = newDateInfo;
      
      int year = cal.get(Calendar.YEAR);
      // Calendar.MONTH is zero-based, so January becomes 1 before the lunar conversion.
      int month = cal.get(Calendar.MONTH) + 1;
      int day = cal.get(Calendar.DATE);
      // Elements 0, 1 and 2 of the result feed the lunar year, month and day text below.
      long[] lunar = LunarCalendar.calElement(year, month, day);

      String lunarDateInfo = LunarCalendar.getChinaMonth((int) lunar[1]) +
          LunarCalendar.getChinaDay((int) lunar[2]); 
      String lunarYearStr = LunarCalendar.cyclical((int) lunar[0]);
      String lunarAnimalStr = LunarCalendar.AnimalsYear((int) lunar[0]);
      String lunarYearInfo = lunarYearStr + "年 (" + lunarAnimalStr + ")";
      
      // A new database handle is opened and closed within this call for the two reads.
      Db db = new Db(app);
      db.open();
      int todayDbDate = Utils.getTodayDbDate();
      String daynameInfo = db.getDaynameInfoForWidget(todayDbDate);
      String notes = db.getNote(todayDbDate);
      db.close();
      
      mCalendarInfo = lunarYearInfo + " " + lunarDateInfo + "  " + 
          ((daynameInfo == null) ? "" : daynameInfo);
      // A null note is replaced by a fixed Chinese message saying there are no calendar entries
      // today.
      mNotes = (notes == null) ? "今日沒有任何行事曆" : notes;
      
    } else {
      Db db = new Db(app);
      db.open();
      String notes = db.getNote(Utils.getTodayDbDate());
      db.close();
      mNotes = (notes == null) ? "今日沒有任何行事曆" : notes;
    }
  }
  
  public void setWeatherInfo(WeatherInfo w) {
    // Example: temperature "25" and humidity "80" give "25C,  80%". When both are missing, it
    // shows "--C,  --%".
    mTemperatureHumidity = w.temperature + "C,  " + w.humidity + "%";
    
    // A cartoon number of -1, meaning not found, is still passed to the resolver.
    mWeatherConditionRes = ResResolver.getWeatherConditionsRes(w.weatherCartoon);
    int[] warnings = w.weatherWarnings;
    if (warnings != null) {
      mWeatherWarningRes = new int[warnings.length];
      for (int i = 0; i < warnings.length; ++i) {
        mWeatherWarningRes[i] = ResResolver.getWeatherWarningRes(warnings[i]);
      }
    } else {
      mWeatherWarningRes = null;
    }
  }

  /**
   * Both lists are stored by reference, not copied.
   */
  public void setAppsMessage(List<AppsMessage> appsMessages, List<Bitmap> appIcons) {
    mAppsMessages = appsMessages;
    mAppsIcons = appIcons;
  }
  
  public void cycleMessage(boolean isNext) {
    // Only the page of the currently selected tab moves. A null or empty list leaves the page
    // unchanged, which also avoids a modulo by zero.
    switch (mTab) {
    case 0:
      if (mPhoneNewsMessages != null && !mPhoneNewsMessages.isEmpty()) {
        int len = mPhoneNewsMessages.size();
        // Example with len 10: previous from page 0 gives (0 + 10 - 1) % 10 = 9, and next from 9
        // gives 0. Adding len before subtracting keeps the result non-negative.
        mPhonePage = isNext ? (mPhonePage + 1) % len : (mPhonePage + len - 1) % len;
      }
      break;
    case 1:
      if (mYahooNewsMessages != null && !mYahooNewsMessages.isEmpty()) {
        int len = mYahooNewsMessages.size();
        mNewsPage = isNext ? (mNewsPage + 1) % len : (mNewsPage + len - 1) % len;
      }
      break;
    case 2:
      if (mYahooFinanceMessages != null && !mYahooFinanceMessages.isEmpty()) {
        int len = mYahooFinanceMessages.size();
        mFinancePage = isNext ? (mFinancePage + 1) % len : (mFinancePage + len - 1) % len;
      }
      break;
    }
  }
  
  public void setYahooNewsMessages(List<FeedMessage> messages) {
    // Copies at most the first ten items and resets the page, so a page index from an earlier,
    // longer list is not reused.
    ArrayList<Message> first10Msgs = new ArrayList<Message>(Math.min(10, messages.size()));
    for (int i = 0; i < messages.size() && i < 10; ++i) {
      first10Msgs.add(messages.get(i));
    }
    
    mYahooNewsMessages = first10Msgs;
    mNewsPage = 0;
  }
  
  public void setYahooFinanceMessages(List<FeedMessage> messages) {
    ArrayList<Message> first10Msgs = new ArrayList<Message>(Math.min(10, messages.size()));
    for (int i = 0; i < messages.size() && i < 10; ++i) {
      first10Msgs.add(messages.get(i));
    }
    
    mYahooFinanceMessages = first10Msgs;
    mFinancePage = 0;
  }
  
  /**
   * Uses the same ten-item cap and page reset as the feed setters, applied to the phone news
   * items.
   */
  public void setPhoneNewsMessages(List<PhoneNewsMessage> messages) {
    ArrayList<Message> first10Msgs = new ArrayList<Message>(Math.min(10, messages.size()));
    for (int i = 0; i < messages.size() && i < 10; ++i) {
      first10Msgs.add(messages.get(i));
    }
    
    mPhoneNewsMessages = first10Msgs;
    mPhonePage = 0;
  }
  
  public String getMonthInfo() {
    return mMonthInfo;
  }
  
  public String getWeekdayInfo() {
    return mWeekdayInfo;
  }
  
  public List<Bitmap> getAppsIcons() {
    return mAppsIcons;
  }
  
  public String getCalendarInfo() {
    return mCalendarInfo;
  }
  
  public int getTab() {
    return mTab;
  }
  
  /**
   * Returns the stored page even when the tab's list is null. Unknown tabs give 0.
   */
  public int getPage(int tab) {
    int result;
    switch (tab) {
    case 0:
      result = mPhonePage;
      break;
    case 1:
      result = mNewsPage;
      break;
    case 2:
      result = mFinancePage;
      break;
    default:
      result = 0;
    }
    return result;
  }
  
  /**
   * A null list or unknown tab yields null. Otherwise List.get throws if page is not below the
   * list size.
   */
  public Message getTabMessage(int tab, int page) {
    Message message = null;
    switch (tab) {
    case 0:
      message = (mPhoneNewsMessages == null) ? null : mPhoneNewsMessages.get(page);
      break;
    case 1:
      message = (mYahooNewsMessages == null) ? null : mYahooNewsMessages.get(page);
      break;
    case 2:
      message = (mYahooFinanceMessages == null) ? null : mYahooFinanceMessages.get(page);
      break;
    }
    return message;
  }
  
  public List<Message> getYahooNewsMessages() {
    return mYahooNewsMessages;
  }
  
  public List<Message> getYahooFinanceMessages() {
    return mYahooFinanceMessages;
  }
  
  public List<Message> getPhoneNewsMessages() {
    return mPhoneNewsMessages;
  }
  
  public List<AppsMessage> getAppsMessages() {
    return mAppsMessages;
  }
  
  public String getNotes() {
    return mNotes;
  }
  
  public String getTemperatureHumidity() {
    return mTemperatureHumidity;
  }
  
  public int getWeatherConditionRes() {
    return mWeatherConditionRes;
  }
  
  public int[] getWeatherWarningRes() {
    return mWeatherWarningRes;
  }
  
  /**
   * Example: date 7 gives the digit resource for 0 here and 7 from getDateDigit2, while date 23
   * gives 2 and 3.
   */
  public int getDateDigit1() {
    return (mDateInfo < 10)
        ? ResResolver.getCalendarDigitRes(0)
        : ResResolver.getCalendarDigitRes(mDateInfo / 10);
  }

  public int getDateDigit2() {
    return ResResolver.getCalendarDigitRes(mDateInfo % 10);
  }
  
  /**
   * No range check is made. A value outside 0 to 2 makes cycleMessage a no-op and getTabMessage
   * return null.
   */
  public void setTab(int tab) {
    mTab = tab;
  }
  
  public void setPromotionMessage(PromotionMessage message) {
    mPromotionMessage = message;
  }
  
  public PromotionMessage getPromotionMessage() {
    return mPromotionMessage;
  }
}
