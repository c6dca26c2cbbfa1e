/*
 * Runs once for each intent it receives, doing nothing when no network is active. When widgets
 * exist, the screen is on and an hour has passed since the last fetch, it runs six downloads in
 * parallel; each stores its result in App, and then the widgets are redrawn. Next, in separate Db
 * open/close cycles, it fetches missing calendar data and checks for a system notification to
 * post. Last, it starts or cancels the repeating alarm, whose PendingIntent comes from
 * makePendingIntent, so every tick delivers a new intent back to this service.
 */
package hk.com.dalsavel.widget;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import hk.com.dalsavel.widget.db.Db;
import hk.com.dalsavel.widget.utils.Utils;
import hk.com.dalsavel.widget.xml.AppsMessage;
import hk.com.dalsavel.widget.xml.AppsParser;
import hk.com.dalsavel.widget.xml.CalendarInfoParser;
import hk.com.dalsavel.widget.xml.FeedMessage;
import hk.com.dalsavel.widget.xml.FeedParser;
import hk.com.dalsavel.widget.xml.PhoneNewsMessage;
import hk.com.dalsavel.widget.xml.PhoneNewsParser;
import hk.com.dalsavel.widget.xml.PromotionMessage;
import hk.com.dalsavel.widget.xml.PromotionParser;
import hk.com.dalsavel.widget.xml.SystemNotificationHandler;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class NewsWeatherService extends IntentService {
    private static final String YAHOO_NEWS_RSS = "https://hk.news.yahoo.com/rss/hong-kong";
    private static final String YAHOO_FINANCE_RSS = "https://hk.news.yahoo.com/rss/business";
    private static final String CITYLINK_PHONE_NEWS_XML = "http://www.metrotel.example/RSS/news_rss.php";
    private static final String CITYLINK_DATA_PREFIX = "http://www.metrotel-android.example/chineseyear_rss.php?date=";
    private static final String CITYLINK_SYSTEM_NOTIFICATION_PREFIX = "http://www.metrotel.example/RSS/notification_rss.php?";
    private static final String CITYLINK_APPS_XML = "http://www.metrotel-android.example/apps_rss.php";
    private static final String CITYLINK_PROMOTIONAL_OFFER_XML = "http://www.metrotel.example/RSS/prmotion_rss.php";
    /**
     * 8000 ms, passed to every individual download below.
     */
    private static final int HTTP_TIMEOUT = 1000 * 8;
    /**
     * Seconds to wait for all pool tasks before the widget is redrawn with whatever App holds by
     * then.
     */
    private static final int HTTP_EXECUTOR_TIMEOUT = 30;
    /**
     * Serves both as the minimum gap between content fetches and as the alarm's repeat interval.
     */
    private static long NEWS_REPEAT_PERIOD = AlarmManager.INTERVAL_HOUR;
    private static int SYSTEM_NOTIFICATION_REPEAT_PERIOD = 1;
    /**
     * Calendar data is requested only when today's Db date exceeds the last update date by more
     * than this.
     */
    private static int CALENDAR_DATA_REPEAT_PERIOD = 3;
    public NewsWeatherService() {
        super("NewsWeatherService");
    }

    /**
     * Pairs a source code with a success flag; each pool task returns one.
     */
    private static class HttpResult {
        public static final int WEATHER = 1;
        public static final int YAHOO = 2;
        public static final int FINANCE = 3;
        public static final int PHONE = 4;
        public static final int APPS = 5;
        public static final int PROMOTION = 6;
        int type;
        boolean status;
        public HttpResult(int type, boolean status) {
            this.type = type;
            this.status = status;
        }
    }
    
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        final App app = (App) getApplication();
        // The widget count controls both whether content is fetched and whether the alarm is
        // cancelled.
        int[] widgetIds = app.getWidgetIds();
        int numIds = widgetIds.length;
        // Read once, so every decision below uses this single snapshot of the screen state.
        boolean screenOn = app.isScreenOn();
        long now = System.currentTimeMillis();
        // With no network, nothing else runs, including the alarm logic, so an existing alarm
        // keeps firing.
        if (!networkAvailable()) {
            Log.d("MetrotelWidget", "Network unavailable");
        } else {
            // Example: last fetch at T gives no fetch at T+59 min and a fetch at T+60 min; a last
            // time of 0, as set by RefreshService, always passes.
            if (numIds > 0 && screenOn && now >= app.getLastGetNewsTime() + NEWS_REPEAT_PERIOD) {
                // updateWidget is called with true before the downloads and with false after them,
                // bracketing the refresh.
                app.updateWidget(widgetIds, true);
                // Six threads, one per submitted task, so all sources download at once.
                ExecutorService pool = Executors.newFixedThreadPool(6);
                
                
                pool.submit(new Callable<HttpResult>() {
                    
                    @Override
                    public HttpResult call() {
                        HttpResult result;
                        // Each task catches its own exception, so one failing source never stops
                        // the others; on failure the App setter is not called and the previous
                        // value stays.
                        try {
                            Log.d("MetrotelWidget", "Getting from weather.gov.hk");
                            WeatherInfo wi = WeatherSource.obtain(HTTP_TIMEOUT);
                            app.setWeatherInfo(wi);
                            result = new HttpResult(HttpResult.WEATHER, true);
                        } catch (Exception e) {
                            Log.e("MetrotelWidget", e.getMessage());
                            result = new HttpResult(HttpResult.WEATHER, false);
                        }
                        return result;
                    }
                });
                pool.submit(new Callable<HttpResult>() {
                    
                    @Override
                    public HttpResult call() {
                        HttpResult result;
                        try {
                            Log.d("MetrotelWidget", "Getting from yahoo news");
                            List<FeedMessage> messages = FeedParser.parse(
                                    YAHOO_NEWS_RSS, HTTP_TIMEOUT);
                            app.setYahooNewsMessages(messages);
                            result = new HttpResult(HttpResult.YAHOO, true);
                        } catch (Exception e) {
                            Log.e("MetrotelWidget", e.getMessage());
                            result = new HttpResult(HttpResult.YAHOO, false);
                        }
                        return result;
                    }
                });
                pool.submit(new Callable<HttpResult>() {
                    
                    @Override
                    public HttpResult call() {
                        HttpResult result;
                        try {
                            Log.d("MetrotelWidget", "Getting from yahoo finance");
                            List<FeedMessage> messages = FeedParser.parse(
                                    YAHOO_FINANCE_RSS, HTTP_TIMEOUT);
                            app.setYahooFinanceMessages(messages);
                            result = new HttpResult(HttpResult.FINANCE, true);
                        } catch (Exception e) {
                            Log.e("MetrotelWidget", e.getMessage());
                            result = new HttpResult(HttpResult.FINANCE, false);
                        }
                        return result;
                    }
                });
                pool.submit(new Callable<HttpResult>() {
                    
                    @Override
                    public HttpResult call() {
                        HttpResult result;
                        try {
                            Log.d("MetrotelWidget", "Getting from metrotel phone news");
                            List<PhoneNewsMessage> messages = PhoneNewsParser.parse(
                                    CITYLINK_PHONE_NEWS_XML, HTTP_TIMEOUT, NewsWeatherService.this);
                            app.setPhoneNewsMessages(messages);
                            result = new HttpResult(HttpResult.PHONE, true);
                        } catch (Exception e) {
                            Log.e("MetrotelWidget", e.getMessage());
                            result = new HttpResult(HttpResult.PHONE, false);
                        }
                        return result;
                    }
                });
                pool.submit(new Callable<HttpResult>() {
                    
                    @Override
                    public HttpResult call() {
                        HttpResult result;
                        try {
                            Log.d("MetrotelWidget", "Getting from metrotel app news");
                            List<AppsMessage> messages = AppsParser.parse(
                                    CITYLINK_APPS_XML, HTTP_TIMEOUT, NewsWeatherService.this);
                            // A null list clears both the apps and their icons in App.
                            if (messages != null) {
                                // Icons are kept in the same order as the messages, so image i
                                // belongs to message i.
                                List<Bitmap> images = new ArrayList<Bitmap>(messages.size());
                                for (int i = 0; i < messages.size(); i++) {
                                    // Icons download one after another inside this task, each with
                                    // its own 8 s timeout; many apps can make this task outlast
                                    // the 30 s wait.
                                    Bitmap im = Utils.getImageFromUrl(messages.get(i).getAppIconLink(), HTTP_TIMEOUT);
                                    images.add(im);
                                }
                                app.setAppsMessages(messages, images);
                            } else {
                                app.setAppsMessages(null, null);
                            }
                            
                            result = new HttpResult(HttpResult.APPS, true);
                        } catch (Exception e) {
                            Log.e("MetrotelWidget", e.getMessage());
                            result = new HttpResult(HttpResult.APPS, false);
                        }
                        return result;
                    }
                });
                pool.submit(new Callable<HttpResult>() {
                    
                    @Override
                    public HttpResult call() throws Exception {
                        HttpResult result;
                        try {
                            Log.d("MetrotelWidget", "Getting from metrotel promotional offer");
                            PromotionMessage message = PromotionParser.parse(
                                    CITYLINK_PROMOTIONAL_OFFER_XML, HTTP_TIMEOUT, NewsWeatherService.this);
                             app.setPromotionMessage(message);
                             result = null;
                        } catch (Exception e) {
                            Log.e("MetrotelWidget", e.getMessage());
                            result = new HttpResult(HttpResult.PROMOTION, false);
                        }
                        return result;
                    }
                });
                // Stops new submissions; tasks already submitted keep running.
                pool.shutdown();
                try {
                    // Its boolean result is not checked, so a task still running after 30 seconds
                    // can finish and write to App after the redraw below.
                    pool.awaitTermination(HTTP_EXECUTOR_TIMEOUT, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Log.e("MetrotelWidget", "Error waiting for http request to finish " + e.getMessage());
                }
                // Records the start time, not the finish time, and does so even if every source
                // failed, so the next fetch comes one period after this one began.
                app.setLastGetNewsTime(now);
                // Widget ids are read again so that widgets added during the downloads are redrawn
                // too.
                app.updateWidget(app.getWidgetIds(), false);
                Log.d("MetrotelWidget", "updateWidget, Ids " + numIds);
            }
            // The calendar step runs on every intent with a network, whether or not content was
            // fetched.
            Db db = new Db(this);
            
            try {
                db.open();
                try {
                    int currDate = Utils.getTodayDbDate();
                    int lastUpdateDate = db.getLastUpdateDate();
                    // Example: last update 10 and today 14 gives 13 < 14, so it fetches; with
                    // today 13, 13 < 13 is false and nothing is fetched.
                    if (lastUpdateDate +
                        CALENDAR_DATA_REPEAT_PERIOD < currDate) {
                        int maxInfoDate = db.getMaxInfoDate();
                        Date dateStart = Utils.datefromDbDate(maxInfoDate, new Date());
                        // The request starts the day after the newest stored entry, so days
                        // already held are not requested again.
                        Date updateFromDate = Utils.addOneDay(dateStart);
                        String url = CITYLINK_DATA_PREFIX + Utils.formatCitylinkDate(updateFromDate);
                                   
                        Log.d("MetrotelWidget", "Getting from metrotel calendar data " + url);   
                        // The parser writes straight into the underlying database while it is
                        // open; the finally block closes it even if parsing throws.
                        CalendarInfoParser.update(url, HTTP_TIMEOUT, db.getDb());
                    }
                } finally {
                    db.close();
                }
            } catch (Exception e) {
                Log.w("MetrotelWidget", "Error in Get Calendar Data " + e.getMessage());
            }
            db = new Db(this);
            try {
                db.open();
                try {
                    int currDate = Utils.getTodayDbDate();
                    // Only the stored version is passed on; the update date read here is not used
                    // further below.
                    int[] dateAndVersion = db.getSystemUpdateDateAndVersion();
                    int updateDate = dateAndVersion[0];
                    int version = dateAndVersion[1];
                    // The device model and OS release are URL-encoded into the query string.
                    String details = String.format("device=%s&version=%s", 
                            URLEncoder.encode(Build.MODEL, "UTF-8"), 
                            URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8"));
                    String url = CITYLINK_SYSTEM_NOTIFICATION_PREFIX + details;
                    Log.d("MetrotelWidget", "Getting from metrotel system notification " + url);
                    // Given the db and the stored version, the handler returns a message and URL
                    // pair, or null when there is nothing to show.
                    String[] m = SystemNotificationHandler.handle(url, HTTP_TIMEOUT, db, version);
                    if (m != null) {
                        String message = m[0];
                        String messageUrl = m[1];
                        Log.d("MetrotelWidget", "Notification Message: " + message + 
                                " " + messageUrl);
                        NotificationManager nm = 
                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        PendingIntent pendingIntent = makeBrowserIntent(messageUrl);
                        Notification notification = new Notification.Builder(this)
                                .setSmallIcon(R.drawable.question_mark)
                                .setTicker(message)
                                .setWhen(System.currentTimeMillis())
                                .setContentTitle("Metrotel")
                                .setContentText(message)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true)
                                .build();
                            // A fixed id of 0 means a newer notification replaces any earlier one
                            // from this service.
                            nm.notify(0, notification);
                    } else {
                        Log.d("MetrotelWidget", "No Notification Message");
                    }
                } finally {
                    db.close();
                }
            } catch (Exception e) {
                Log.w("MetrotelWidget", "Error in Get System Notification " + e.getMessage());
            }
            
            PendingIntent pendingIntent = app.getNewsSchedulePendingIntent();
            
            // An alarm that is held is cancelled and forgotten when there are no widgets or the
            // screen is off; a new one is started whenever the screen is on and none is held;
            // otherwise nothing changes.
            if (numIds == 0 && pendingIntent != null) {
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
                app.setNewsSchedulePendingIntent(null);
                Log.d("MetrotelWidget", "Stop news schedule");
            } else if (!screenOn && pendingIntent != null) {
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
                app.setNewsSchedulePendingIntent(null);
                Log.d("MetrotelWidget", "Stop news schedule");
            } else if (screenOn && pendingIntent == null) {
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                PendingIntent p = makePendingIntent();
                // The first tick is one period after the last fetch, e.g. a fetch at T gives a
                // first alarm at T+1 h; RTC does not wake a sleeping device.
                long firstTime = 
                    app.getLastGetNewsTime() + NEWS_REPEAT_PERIOD;
                // Inexact repeating lets the system shift and batch ticks, so the hourly spacing
                // is approximate.
                alarmManager.setInexactRepeating(AlarmManager.RTC, 
                        firstTime, NEWS_REPEAT_PERIOD, p);
                app.setNewsSchedulePendingIntent(p);
                Log.d("MetrotelWidget", "Start news schedule " + NEWS_REPEAT_PERIOD);
            }
        }
    }
    
    private boolean networkAvailable() {
        ConnectivityManager cm = 
            (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // No active network, meaning null, counts as unavailable.
        NetworkInfo n = cm.getActiveNetworkInfo();
        if (n != null) {
            return n.isAvailable();
        }
        return false;
    }
    
    public PendingIntent makePendingIntent() {
        Intent active = new Intent(this, NewsWeatherService.class);
        // Request code 0 and FLAG_UPDATE_CURRENT make repeated calls match the same PendingIntent,
        // which lets AlarmManager.cancel find a stored one.
        return PendingIntent.getService(this, 0, active, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    private PendingIntent makeBrowserIntent(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping the notification opens its URL; FLAG_ACTIVITY_NEW_TASK is required to start an
        // activity from a service context.
        return PendingIntent.getActivity(this, 0, i, 0);
      }
}
