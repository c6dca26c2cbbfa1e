package hk.com.dalsavel.widget;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

/**
 * Handles each queued intent by logging, asking the application object to select tab 0 (the phone
 * news list in WidgetData's tab lookups), then redrawing every widget id it reports.
 */
public class SwitchMobileService extends IntentService{
  
  public SwitchMobileService() {
    super("SwitchMobileService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Log.d(App.TAG, "Tab Mobile");
    App singleton = (App) getApplication();
    singleton.switchTab(0);
    singleton.updateWidget(singleton.getWidgetIds(), false);
  }
}
