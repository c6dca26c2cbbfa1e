package hk.com.dalsavel.widget;

import android.app.IntentService;
import android.content.Intent;

public class ScrollNextNewsService extends IntentService {
  
  /** Name of the Extra boolean for next msg or prev msg. */  
  public static final String IS_NEXT = "next";
  
  public ScrollNextNewsService() {
    super("ScrollNextNewsService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    App singleton = (App) getApplication();
    // Moves the current tab's page forward, wrapping to the first message, then redraws every
    // widget.
    singleton.cycleMessage(true);
    singleton.updateWidget(singleton.getWidgetIds(), false);
  }
  
}
