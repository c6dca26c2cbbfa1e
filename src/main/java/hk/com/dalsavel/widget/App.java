/*
 * Keeps the widget's shared state for the whole process and draws every home-screen widget
 * instance from it. onCreate creates the WidgetData store and builds the reusable PendingIntents
 * for the widget's buttons. It also registers a screen on/off receiver and starts
 * UpdateDateService and NewsWeatherService, and the receiver starts both again each time the
 * screen turns on. The setters only forward data into WidgetData. updateWidget then reads that
 * data back to rebuild a RemoteViews for each widget id, so a redraw happens only when
 * updateWidget is called after the data changes.
 */
package hk.com.dalsavel.widget;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import hk.com.dalsavel.widget.utils.Utils;
import hk.com.dalsavel.widget.xml.AppsMessage;
import hk.com.dalsavel.widget.xml.FeedMessage;
import hk.com.dalsavel.widget.xml.Message;
import hk.com.dalsavel.widget.xml.PhoneNewsMessage;
import hk.com.dalsavel.widget.xml.PromotionMessage;

import java.util.List;

/**
 * The class to maintain global data
 */
public class App extends Application
{
    /**
     * Log tag used by this class and by CalendarActivity.
     */
    public static final String TAG = "CityLinkWidget";
    public static final String[] INFO_FILES = { "info.xml" };

    /**
     * Pages opened in the browser when the weather condition image or the logo is tapped; both are
     * wrapped once in onCreate through makeBrowserIntent.
     */
    private static final String sObservatoryUrl = "http://m.weather.gov.hk/";
    private static final String sCitylinkUrl = "http://www.widget-vendor.example/";

    /**
     * Every data setter and updateWidget delegate to this object, so it must exist before any of
     * them runs; onCreate creates it before starting the services.
     */
    private WidgetData mWidgetData;
    private Typeface mCalendarDayTypeface = null;
    /**
     * A negative value means the display density has not been read yet, because a real density is
     * always positive; getDensity fills it on first use.
     */
    private float mDensity = -1;
    /**
     * Starts true, because the process is assumed to start with the screen on; after that only the
     * screen receiver and setScreenOn change it.
     */
    private boolean mScreenOn = true;
    private BroadcastReceiver mStickyReceiver;

    /**
     * The two schedule intents are only stored and handed back here, never created by this class,
     * so they stay null until some caller sets them.
     */
    private PendingIntent mDateSchedulePendingIntent = null;
    private PendingIntent mNewsSchedulePendingIntent = null;
    /**
     * Stays 0 until a caller records a fetch time.
     */
    private long mLastGetNewsTime = 0;
    private PendingIntent mNextPagePendingIntent = null;
    private PendingIntent mPrevPagePendingIntent = null;
    private PendingIntent mRefreshPendingIntent = null;
    private PendingIntent mTabPhonePendingIntent = null;
    private PendingIntent mTabNewsPendingIntent = null;
    private PendingIntent mTabFinancePendingIntent = null;
    private PendingIntent mCalendarPendingIntent = null;
    private PendingIntent mWeatherPendingIntent = null;
    private PendingIntent mCitylinkPendingIntent = null;
    /**
     * Bound to the news area when there is no message to show, so that a tap does not open the
     * link of a message drawn earlier.
     */
    private PendingIntent mNoOpIntent = null;

    @Override
    public void onCreate()
    {
        // Registered first, so screen changes are caught from process start.
        registerScreenStateReceiver();
        mWidgetData = new WidgetData();
        // Every service intent uses request code 0 and flags 0, yet each stays a distinct
        // PendingIntent because each names a different component class.
        mNextPagePendingIntent = PendingIntent.getService(this, 0, new Intent(this, ScrollNextNewsService.class), 0);
        mPrevPagePendingIntent = PendingIntent.getService(this, 0, new Intent(this, ScrollPrevNewsService.class), 0);
        mRefreshPendingIntent = PendingIntent.getService(this, 0, new Intent(this, RefreshService.class), 0);
        mTabPhonePendingIntent = PendingIntent.getService(this, 0, new Intent(this, SwitchMobileService.class), 0);
        mTabNewsPendingIntent = PendingIntent.getService(this, 0, new Intent(this, SwitchNewsService.class), 0);
        mTabFinancePendingIntent = PendingIntent.getService(this, 0, new Intent(this, SwitchFinanceService.class), 0);
        mCalendarPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, CalendarActivity.class), 0);
        mWeatherPendingIntent = makeBrowserIntent(sObservatoryUrl);
        mCitylinkPendingIntent = makeBrowserIntent(sCitylinkUrl);
        mNoOpIntent = PendingIntent.getService(this, 0, new Intent(this, NoOpService.class), 0);
        super.onCreate();

        // Starts the date update and the news/weather fetch at process start; the screen-on branch
        // of the receiver starts the same pair.
        startService(new Intent(this, UpdateDateService.class));
        startService(new Intent(this, NewsWeatherService.class));
    }

    /**
     * Return the AppWidgetIds so that we can update them
     * 
     * @return the AppWidgetIds
     */
    public int[] getWidgetIds()
    {
        // Returns the ids of all placed instances of WidgetProvider; with none placed the array is
        // empty, and updateWidget then does nothing.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        return appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(), WidgetProvider.class));
    }

    /**
     * Request the WidgetData to get the latest date information
     */
    public void updateDate()
    {
        mWidgetData.updateDate(this);
    }

    public long getLastGetNewsTime()
    {
        return mLastGetNewsTime;
    }

    public void setLastGetNewsTime(long lastGetNewsTime)
    {
        mLastGetNewsTime = lastGetNewsTime;
    }

    /**
     * Like the other data setters, this only stores into WidgetData and does not redraw;
     * updateWidget must be called afterwards for the widget to change.
     */
    public void setYahooNewsMessages(List<FeedMessage> messages)
    {
        mWidgetData.setYahooNewsMessages(messages);
    }

    public void setYahooFinanceMessages(List<FeedMessage> messages)
    {
        mWidgetData.setYahooFinanceMessages(messages);
    }

    public void setPhoneNewsMessages(List<PhoneNewsMessage> messages)
    {
        mWidgetData.setPhoneNewsMessages(messages);
    }

    public void setAppsMessages(List<AppsMessage> messages, List<Bitmap> appIcons)
    {
        // The icon list is read back by index alongside the messages, so icon i belongs to message
        // i.
        mWidgetData.setAppsMessage(messages, appIcons);
    }

    public void setWeatherInfo(WeatherInfo weatherInfo)
    {
        mWidgetData.setWeatherInfo(weatherInfo);
    }

    /**
     * Set promotion message to be displayed
     * 
     * @param message
     *            the promotion message
     */
    public void setPromotionMessage(PromotionMessage message)
    {
        mWidgetData.setPromotionMessage(message);
    }

    public PendingIntent getDateSchedulePendingIntent()
    {
        return mDateSchedulePendingIntent;
    }

    public void setDateSchedulePendingIntent(PendingIntent dateSchedulePendingIntent)
    {
        mDateSchedulePendingIntent = dateSchedulePendingIntent;
    }

    public PendingIntent getNewsSchedulePendingIntent()
    {
        return mNewsSchedulePendingIntent;
    }

    public void setNewsSchedulePendingIntent(PendingIntent newsSchedulePendingIntent)
    {
        mNewsSchedulePendingIntent = newsSchedulePendingIntent;
    }

    public boolean isScreenOn()
    {
        return mScreenOn;
    }

    public void setScreenOn(boolean screenOn)
    {
        mScreenOn = screenOn;
    }

    public Typeface getCalendarDayTypeface()
    {
        // The font asset is loaded on the first call and cached, so later calls reuse the same
        // Typeface.
        if (mCalendarDayTypeface == null)
        {
            mCalendarDayTypeface = Typeface.createFromAsset(getAssets(), "fonts/impact.ttf");
        }
        return mCalendarDayTypeface;
    }

    public float getDensity()
    {
        if (mDensity < 0)
        {
            // Read once from the display metrics and cached for dip and for the calendar gesture
            // thresholds.
            mDensity = getResources().getDisplayMetrics().density;
        }
        return mDensity;
    }

    public int dip(int dipUnit)
    {
        // Converts a dip value with Utils.getDip using the cached density.
        return Utils.getDip(dipUnit, getDensity());
    }

    private void registerScreenStateReceiver()
    {
        final IntentFilter ioff = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        final IntentFilter ion = new IntentFilter(Intent.ACTION_SCREEN_ON);

        // One receiver serves both actions, so any action other than screen-off reaching it is
        // treated as screen-on.
        mStickyReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                Log.d(TAG, action);
                if (Intent.ACTION_SCREEN_OFF.equals(action))
                {
                    // Screen off only records the state; nothing is stopped here.
                    setScreenOn(false);
                }
                else
                {
                    // When the screen turns on, the date and the news/weather data are refreshed
                    // by starting both services again.
                    setScreenOn(true);
                    startService(new Intent(context, UpdateDateService.class));
                    startService(new Intent(context, NewsWeatherService.class));
                }
            }
        };

        // The same receiver object is registered twice, once for each filter, because each
        // IntentFilter holds only one action.
        registerReceiver(mStickyReceiver, ioff);
        registerReceiver(mStickyReceiver, ion);
    }

    /**
     * Request the WidgetData to switch to another tab
     * 
     * @param tab
     *            the tabId
     */
    public void switchTab(int tab)
    {
        mWidgetData.setTab(tab);
    }

    /**
     * Request the WidgetData to display the message
     * 
     * @param isNext
     *            true if switch to next message, otherwise false
     */
    public void cycleMessage(boolean isNext)
    {
        mWidgetData.cycleMessage(isNext);
    }

    /**
     * Update the widget with it's ids
     * 
     * @param widgetIds
     *            the id of the widget to update
     * @param loading
     *            whether this is a loading update
     */
    public void updateWidget(int[] widgetIds, boolean loading)
    {
        // Builds a complete RemoteViews for each id, because updateAppWidget replaces the whole
        // widget view. Every area is therefore set on each pass, including explicit hiding and
        // clearing, so that nothing depends on a previous update. When loading is true the weather
        // text shows placeholders and the condition image is hidden.
        WidgetData wd = mWidgetData;
        int len = widgetIds.length;
        for (int i = 0; i < len; i++)
        {
            // Create news and update info area
            RemoteViews remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

            // Set click actions
            remoteView.setOnClickPendingIntent(R.id.left_arrow_image_mask, mPrevPagePendingIntent);
            remoteView.setOnClickPendingIntent(R.id.right_arrow_image_mask, mNextPagePendingIntent);
            remoteView.setOnClickPendingIntent(R.id.refresh_image, mRefreshPendingIntent);
            remoteView.setOnClickPendingIntent(R.id.calendar_digit1, mCalendarPendingIntent);
            remoteView.setOnClickPendingIntent(R.id.calendar_digit2, mCalendarPendingIntent);
            remoteView.setOnClickPendingIntent(R.id.calendar_month, mCalendarPendingIntent);
            remoteView.setOnClickPendingIntent(R.id.today_notes, mCalendarPendingIntent);
            remoteView.setOnClickPendingIntent(R.id.weather_condition_image, mWeatherPendingIntent);
            remoteView.setOnClickPendingIntent(R.id.logo_image, mCitylinkPendingIntent);
            remoteView.setOnClickPendingIntent(R.id.mobile_tab_background_mask, mTabPhonePendingIntent);
            remoteView.setOnClickPendingIntent(R.id.news_tab_background_mask, mTabNewsPendingIntent);
            remoteView.setOnClickPendingIntent(R.id.finance_tab_background_mask, mTabFinancePendingIntent);

            // Set up date
            remoteView.setTextViewText(R.id.calendar_month, wd.getMonthInfo());
            remoteView.setTextViewText(R.id.calendar_weekday, wd.getWeekdayInfo());
            remoteView.setImageViewResource(R.id.calendar_digit1, wd.getDateDigit1());
            remoteView.setImageViewResource(R.id.calendar_digit2, wd.getDateDigit2());
            if (loading)
            {
                remoteView.setTextViewText(R.id.weather_info, "--C, --%");
            }
            else
            {
                remoteView.setTextViewText(R.id.weather_info, wd.getTemperatureHumidity());
            }

            remoteView.setTextViewText(R.id.calendar_lunar_info, wd.getCalendarInfo());
            remoteView.setTextViewText(R.id.today_notes, wd.getNotes());
            // A resource id of 0 means there is no condition image, so the image is hidden both
            // while loading and when there is no weather condition.
            if (!loading && wd.getWeatherConditionRes() != 0)
            {
                remoteView.setViewVisibility(R.id.weather_condition_image, View.VISIBLE);
                remoteView.setImageViewResource(R.id.weather_condition_image, wd.getWeatherConditionRes());
            }
            else
            {
                // Hide weather condition if no weather condition image is
                // available, it's either loading or there is no weather condition
                remoteView.setViewVisibility(R.id.weather_condition_image, View.INVISIBLE);
            }

            // Show weather warning images
            remoteView.setViewVisibility(R.id.weather_warning_image_0, View.INVISIBLE);
            remoteView.setViewVisibility(R.id.weather_warning_image_1, View.INVISIBLE);
            remoteView.setViewVisibility(R.id.weather_warning_image_2, View.INVISIBLE);
            int[] weatherWarningRes = wd.getWeatherWarningRes();
            if (weatherWarningRes != null)
            {
                int len2 = weatherWarningRes.length;
                if (len2 > 0)
                {
                    remoteView.setViewVisibility(R.id.weather_warning_image_0, View.VISIBLE);
                    remoteView.setImageViewResource(R.id.weather_warning_image_0, weatherWarningRes[0]);
                }
                if (len2 > 1)
                {
                    remoteView.setViewVisibility(R.id.weather_warning_image_1, View.VISIBLE);
                    remoteView.setImageViewResource(R.id.weather_warning_image_1, weatherWarningRes[1]);
                }
                if (len2 > 2)
                {
                    remoteView.setViewVisibility(R.id.weather_warning_image_2, View.VISIBLE);
                    remoteView.setImageViewResource(R.id.weather_warning_image_2, weatherWarningRes[2]);
                }
            }

            // Display news
            int tab = wd.getTab();
            int page = wd.getPage(tab);
            Message message = wd.getTabMessage(tab, page);
            if (message != null)
            {
                remoteView.setTextViewText(R.id.news_title_text, message.getTitle());
                remoteView.setTextViewText(R.id.news_content_text, message.getDescription());
                remoteView.setOnClickPendingIntent(R.id.news_area, makeBrowserIntent(message.getLink()));
            }
            else
            {
                remoteView.setTextViewText(R.id.news_title_text, "");
                remoteView.setTextViewText(R.id.news_content_text, "");
                remoteView.setOnClickPendingIntent(R.id.news_area, mNoOpIntent);
            }

            // Display tab (0 = mobile, 1 = news, 2 = finance)
            switch (tab)
            {
                case 0:
                    remoteView.setImageViewResource(R.id.mobile_tab_background, R.drawable.green_bar);
                    remoteView.setImageViewResource(R.id.news_tab_background, R.drawable.grey_bar);
                    remoteView.setImageViewResource(R.id.finance_tab_background, R.drawable.grey_bar);
                    remoteView.setTextColor(R.id.mobile_tab_button,
                            (getResources().getColor(R.color.active_tab_text_color)));
                    remoteView.setTextColor(R.id.news_tab_button,
                            (getResources().getColor(R.color.inactive_tab_text_color)));
                    remoteView.setTextColor(R.id.finance_tab_button,
                            (getResources().getColor(R.color.inactive_tab_text_color)));
                    break;
                case 1:
                    remoteView.setImageViewResource(R.id.mobile_tab_background, R.drawable.grey_bar);
                    remoteView.setImageViewResource(R.id.news_tab_background, R.drawable.green_bar);
                    remoteView.setImageViewResource(R.id.finance_tab_background, R.drawable.grey_bar);
                    remoteView.setTextColor(R.id.mobile_tab_button,
                            (getResources().getColor(R.color.inactive_tab_text_color)));
                    remoteView.setTextColor(R.id.news_tab_button,
                            (getResources().getColor(R.color.active_tab_text_color)));
                    remoteView.setTextColor(R.id.finance_tab_button,
                            (getResources().getColor(R.color.inactive_tab_text_color)));
                    break;
                case 2:
                    remoteView.setImageViewResource(R.id.mobile_tab_background, R.drawable.grey_bar);
                    remoteView.setImageViewResource(R.id.news_tab_background, R.drawable.grey_bar);
                    remoteView.setImageViewResource(R.id.finance_tab_background, R.drawable.green_bar);
                    remoteView.setTextColor(R.id.mobile_tab_button,
                            (getResources().getColor(R.color.inactive_tab_text_color)));
                    remoteView.setTextColor(R.id.news_tab_button,
                            (getResources().getColor(R.color.inactive_tab_text_color)));
                    remoteView.setTextColor(R.id.finance_tab_button,
                            (getResources().getColor(R.color.active_tab_text_color)));
                    break;
            }

            // Show apps
            List<AppsMessage> appsMessages = wd.getAppsMessages();
            if (appsMessages != null)
            {
                int len2 = appsMessages.size();
                if (len2 > 0)
                {
                    AppsMessage appsMessage = appsMessages.get(0);
                    remoteView.setTextViewText(R.id.app_desc_0, appsMessage.getAppName());
                    Bitmap icon = wd.getAppsIcons().get(0);
                    if (icon != null)
                    {
                        remoteView.setImageViewBitmap(R.id.app_image_0, icon);
                    }
                    else
                    {
                        remoteView.setImageViewResource(R.id.app_image_0, 0);
                    }
                    PendingIntent linkIntent = makeBrowserIntent(appsMessage.getAppLink());
                    remoteView.setOnClickPendingIntent(R.id.app_desc_0, linkIntent);
                    remoteView.setOnClickPendingIntent(R.id.app_image_0, linkIntent);
                }
                if (len2 > 1)
                {
                    AppsMessage appsMessage = appsMessages.get(1);
                    remoteView.setTextViewText(R.id.app_desc_1, appsMessage.getAppName());
                    Bitmap icon = wd.getAppsIcons().get(1);
                    if (icon != null)
                    {
                        remoteView.setImageViewBitmap(R.id.app_image_1, icon);
                    }
                    else
                    {
                        remoteView.setImageViewResource(R.id.app_image_1, 0);
                    }
                    PendingIntent linkIntent = makeBrowserIntent(appsMessage.getAppLink());
                    remoteView.setOnClickPendingIntent(R.id.app_desc_1, linkIntent);
                    remoteView.setOnClickPendingIntent(R.id.app_image_1, linkIntent);
                }
                if (len2 > 2)
                {
                    AppsMessage appsMessage = appsMessages.get(2);
                    remoteView.setTextViewText(R.id.app_desc_2, appsMessage.getAppName());
                    Bitmap icon = wd.getAppsIcons().get(2);
                    if (icon != null)
                    {
                        remoteView.setImageViewBitmap(R.id.app_image_2, icon);
                    }
                    else
                    {
                        remoteView.setImageViewResource(R.id.app_image_2, 0);
                    }
                    PendingIntent linkIntent = makeBrowserIntent(appsMessage.getAppLink());
                    remoteView.setOnClickPendingIntent(R.id.app_desc_2, linkIntent);
                    remoteView.setOnClickPendingIntent(R.id.app_image_2, linkIntent);
                }
                if (len2 > 3)
                {
                    AppsMessage appsMessage = appsMessages.get(3);
                    remoteView.setTextViewText(R.id.app_desc_3, appsMessage.getAppName());
                    Bitmap icon = wd.getAppsIcons().get(3);
                    if (icon != null)
                    {
                        remoteView.setImageViewBitmap(R.id.app_image_3, icon);
                    }
                    else
                    {
                        remoteView.setImageViewResource(R.id.app_image_3, 0);
                    }
                    PendingIntent linkIntent = makeBrowserIntent(appsMessage.getAppLink());
                    remoteView.setOnClickPendingIntent(R.id.app_desc_3, linkIntent);
                    remoteView.setOnClickPendingIntent(R.id.app_image_3, linkIntent);
                }
            }

            // Show promotion messages
            PromotionMessage promotionMessage = wd.getPromotionMessage();
            // The promotion line is shown with its text and link when a message exists, and hidden
            // otherwise.
            if (promotionMessage != null)
            {
                remoteView.setViewVisibility(R.id.promotion_info, View.VISIBLE);
                remoteView.setTextViewText(R.id.promotion_info, promotionMessage.getMessage());
                PendingIntent linkIntent = makeBrowserIntent(promotionMessage.getLink());
                remoteView.setOnClickPendingIntent(R.id.promotion_info, linkIntent);
            }
            else
            {
                remoteView.setViewVisibility(R.id.promotion_info, View.INVISIBLE);
            }

            // Finally, update the widget
            appWidgetManager.updateAppWidget(widgetIds[i], remoteView);
        }
    }

    private PendingIntent makeBrowserIntent(String url)
    {
        // Create the uri and intent to show the url in browser
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(this, 0, intent, 0);
    }
}
