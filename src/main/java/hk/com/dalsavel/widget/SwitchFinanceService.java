/*
 * Handles each queued intent by logging, asking the application object to select tab 2 (the
 * finance list in WidgetData's tab lookups), then redrawing every widget id it reports.
 */
package hk.com.dalsavel.widget;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class SwitchFinanceService extends IntentService{
  
  public SwitchFinanceService() {
    super("SwitchFinanceService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Log.d(App.TAG, "Tab Finance");
    App singleton = (App) getApplication();
    singleton.switchTab(2);
    singleton.updateWidget(singleton.getWidgetIds(), false);
  }
}
