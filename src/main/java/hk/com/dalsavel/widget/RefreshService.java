/*
 * Forces an immediate refresh. Zeroing the last fetch time makes NewsWeatherService's hourly check
 * pass, and the service then starts both UpdateDateService and NewsWeatherService.
 */
package hk.com.dalsavel.widget;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RefreshService extends IntentService {

    public RefreshService() {
        super("RefreshService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        App app = (App) getApplication();
        // This must happen before NewsWeatherService starts, because that service compares the
        // current time against this value.
        app.setLastGetNewsTime(0L);
        Log.d("MetrotelWidget", "Manual Refresh");
        Context context = getApplicationContext(); 
        startService(new Intent(context, UpdateDateService.class));
        startService(new Intent(context, NewsWeatherService.class));
    }
}
