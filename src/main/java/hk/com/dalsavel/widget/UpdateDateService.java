/*
 * Refreshes the widgets' date display and manages a daily repeating alarm that runs this same
 * service again. Each run first updates the date and redraws, but only when widget ids exist. It
 * then reconciles the alarm with the PendingIntent stored on the application object, which is the
 * shared record of whether the alarm is active. The alarm is cancelled when there are no widgets
 * or the screen is off, and started when the screen is on and nothing is stored. makePendingIntent
 * builds the intent the alarm fires.
 */
package hk.com.dalsavel.widget;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

public class UpdateDateService extends IntentService {

  /**********************************************************************
   * Constants.
   *********************************************************************/
  private static long REPEAT_PERIOD = AlarmManager.INTERVAL_DAY;
  
  /**********************************************************************
   * Constructor(s).
   *********************************************************************/
  public UpdateDateService() {
    super("UpdateDateService");
  }
  
  /**********************************************************************
   * Override method.
   *********************************************************************/
  @Override
  protected void onHandleIntent(Intent intent) {
    App singleton = (App) this.getApplication();
    int[] widgetIds = singleton.getWidgetIds();
    int widgetIdsLen = widgetIds.length;
    boolean isScreenOn = singleton.isScreenOn();
    
    Log.d(App.TAG, "UpdateDateService " + widgetIdsLen);
    
    if (widgetIdsLen > 0) {
      singleton.updateDate();
      singleton.updateWidget(widgetIds, false);
      Log.d(App.TAG, "updateWidget, Ids " + widgetIdsLen);
    }
    
    PendingIntent pi = singleton.getDateSchedulePendingIntent();
    // The stored intent is cleared after cancelling because it doubles as the "alarm active" flag;
    // if it stayed set, the start branch below could never run again.
    if (widgetIdsLen == 0 && pi != null) { // No more widget, stop scheduling
      AlarmManager am = (AlarmManager) this.getSystemService(ALARM_SERVICE);
      am.cancel(pi);
      singleton.setDateSchedulePendingIntent(null);
      Log.d(App.TAG, "Stop date schedule");
      
    } else if (!isScreenOn && pi != null) {
      // A screen-off run also stops the alarm; a later run that finds the screen on and no stored
      // intent takes the third branch and starts it again.
      AlarmManager am = (AlarmManager) this.getSystemService(ALARM_SERVICE);
      am.cancel(pi);
      singleton.setDateSchedulePendingIntent(null);
      Log.d(App.TAG, "Stop date schedule");
      
    } else if (isScreenOn && pi == null) {
      AlarmManager am = (AlarmManager) this.getSystemService(ALARM_SERVICE);
      PendingIntent newPi = makePendingIntent();
      
      long startTime = System.currentTimeMillis(); // milliseconds
      // Example: with a day of 86,400,000 ms and now = 5 × 86,400,000 + 3,600,000, the remainder
      // is 3,600,000 and startTime becomes 6 × 86,400,000. If now falls exactly on a boundary, a
      // full day is added.
      startTime += REPEAT_PERIOD - (startTime % REPEAT_PERIOD); // align to the next UTC day boundary
      
      // RTC does not wake the device, and the inexact repeating form lets the system batch the
      // firing time.
      am.setInexactRepeating(AlarmManager.RTC, startTime, REPEAT_PERIOD, newPi);
      singleton.setDateSchedulePendingIntent(newPi);
      Log.d(App.TAG, "Start date schedule " + REPEAT_PERIOD);
    }
  }

  /**********************************************************************
   * Public method. 
   *********************************************************************/
  public PendingIntent makePendingIntent() {
    Intent widgetIntent = new Intent(this, UpdateDateService.class);
    // Request code 0 and the same target intent give a matching PendingIntent on every call, so
    // cancelling any one of them cancels the alarm set with another.
    return PendingIntent.getService(this, 0, widgetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
  }
}
