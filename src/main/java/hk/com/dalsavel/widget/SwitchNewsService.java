package hk.com.dalsavel.widget;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

/**
 * Handles each queued intent by logging, asking the application object to select tab 1 (the news
 * list in WidgetData's tab lookups), then redrawing every widget id it reports.
 */
public class SwitchNewsService extends IntentService{
  
  public SwitchNewsService() {
    super("SwitchNewsService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Log.d(App.TAG, "Tab News");
    App singleton = (App) getApplication();
    singleton.switchTab(1);
    singleton.updateWidget(singleton.getWidgetIds(), false);
  }
}
