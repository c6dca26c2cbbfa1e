package hk.com.dalsavel.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The home-screen widget. Placing or updating it starts the same two services as App.onCreate;
 * they draw every placed widget and keep the schedules.
 */
public class WidgetProvider extends AppWidgetProvider {

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    context.startService(new Intent(context, UpdateDateService.class));
    context.startService(new Intent(context, NewsWeatherService.class));
  }
}
