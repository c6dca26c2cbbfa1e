package hk.com.dalsavel.widget;

import android.app.IntentService;
import android.content.Intent;

public class ScrollPrevNewsService extends IntentService {
  
  /** Name of the Extra boolean for next msg or prev msg. */  
  public static final String IS_NEXT = "next";
  
  public ScrollPrevNewsService() {
    super("ScrollPrevNewsService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    App singleton = (App) getApplication();
    // Moves the current tab's page back, wrapping to the last message, then redraws every widget.
    singleton.cycleMessage(false);
    singleton.updateWidget(singleton.getWidgetIds(), false);
  }
}
