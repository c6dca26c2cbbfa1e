/*
 * Robolectric tests of the home-screen widget as Host places and drives it: today's date, lunar
 * line and note, the daily and hourly alarms and how the screen turning off and on affects them,
 * the weather and warning icons, the news tabs and paging, the apps row, the promotion line and
 * the links that taps open. Each test writes the pages it needs through Host.feed before placing
 * the widget, then reads the widget's views back by id. Taps run whatever services they start
 * before the result is checked.
 */
package hk.com.dalsavel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import hk.com.dalsavel.widget.db.Db;
import hk.com.dalsavel.widget.utils.Utils;
import hk.com.dalsavel.widget.xml.FeedMessage;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Host.feed paths: the host and path of each page the services read, without the scheme.
     */
    private static final String WEATHER = "www.weather.gov.hk/textonly/forecast/englishwx.htm";
    private static final String WARNINGS = "www.weather.gov.hk/textonly/warning/warn.htm";
    private static final String NEWS = "hk.news.yahoo.com/rss/hong-kong";
    private static final String FINANCE = "hk.news.yahoo.com/rss/business";
    private static final String PHONE = "www.metrotel.example/RSS/news_rss.php";
    private static final String APPS = "www.metrotel-android.example/apps_rss.php";
    private static final String PROMOTION = "www.metrotel.example/RSS/prmotion_rss.php";

    @Test
    public void showsTodayWithLunarLineDayNameAndNote() throws Exception {
        Host h = new Host();
        // Gives today a day name and a note before the widget is placed, so the first update shows
        // both.
        Db db = new Db(h.app).open();
        ContentValues info = new ContentValues();
        info.put("date", Utils.getTodayDbDate());
        info.put("dayname", "測試日");
        db.getDb().insert("info", null, info);
        db.saveNote("買菜", Utils.getTodayDbDate());
        db.close();

        h.place();
        Date now = new Date();
        // Month and weekday are the US short names, upper-cased.
        assertEquals(new SimpleDateFormat("MMM yyyy", Locale.US).format(now).toUpperCase(), h.text(R.id.calendar_month));
        assertEquals(new SimpleDateFormat("EEE", Locale.US).format(now).toUpperCase(), h.text(R.id.calendar_weekday));
        // The day is split into two digit images, so a day below 10 shows cal0 first.
        int day = Integer.parseInt(new SimpleDateFormat("d").format(now));
        assertEquals(DIGITS[day / 10], h.image(R.id.calendar_digit1));
        assertEquals(DIGITS[day % 10], h.image(R.id.calendar_digit2));
        // Stem-branch year, animal in parentheses, lunar month and day, then two spaces and
        // today's day name; the text itself is the failure message.
        assertTrue(h.text(R.id.calendar_lunar_info), h.text(R.id.calendar_lunar_info)
                .matches("[甲乙丙丁戊己庚辛壬癸][子丑寅卯辰巳午未申酉戌亥]年 \\(.\\) .+月[初十廿二三][一二三四五六七八九十]  測試日"));
        assertEquals("買菜", h.text(R.id.today_notes));
    }

    private static final int[] DIGITS = { R.drawable.cal0, R.drawable.cal1, R.drawable.cal2, R.drawable.cal3,
        R.drawable.cal4, R.drawable.cal5, R.drawable.cal6, R.drawable.cal7, R.drawable.cal8, R.drawable.cal9 };

    @Test
    public void noNoteTextIsTheSameOnEveryUpdateOfTheDay() throws Exception {
        Host h = new Host();
        // Creating the widget calls onUpdate, which starts UpdateDateService first, so the first
        // started intent is that service's.
        h.widgetId = shadowOf(h.manager).createWidget(WidgetProvider.class, R.layout.widget);
        Intent first = shadowOf(h.app).getNextStartedService();
        // Runs that one service alone, before NewsWeatherService; run() below then handles the
        // rest, and the note line must not change.
        Robolectric.buildIntentService(UpdateDateService.class, first).create().handleIntent();
        assertEquals("今日沒有任何行事曆", h.text(R.id.today_notes));
        h.run();
        assertEquals("今日沒有任何行事曆", h.text(R.id.today_notes));
    }

    @Test
    public void dailyAlarmIsSetWhileWidgetsExistAndTheScreenIsOn() throws Exception {
        Host h = new Host();
        // With no widget placed, neither this run nor a direct start of UpdateDateService sets the
        // daily alarm.
        h.run();
        h.start(UpdateDateService.class);
        assertNull(alarm(h, UpdateDateService.class));

        h.place();
        ShadowAlarmManager.ScheduledAlarm daily = alarm(h, UpdateDateService.class);
        // A non-waking alarm repeating every 24 hours, first due at an exact multiple of a day
        // since the epoch, a UTC midnight, still in the future.
        assertEquals(AlarmManager.RTC, daily.type);
        assertEquals(86400000L, daily.interval);
        assertEquals(0, daily.triggerAtTime % 86400000L);
        assertTrue(daily.triggerAtTime > System.currentTimeMillis());

        // After the screen goes off, the next run of the service cancels the daily alarm.
        screen(h, Intent.ACTION_SCREEN_OFF);
        h.start(UpdateDateService.class);
        assertNull(alarm(h, UpdateDateService.class));
    }

    @Test
    public void hourlyNewsScheduleStopsWithTheScreenAndScreenOnRerunsBothServices() throws Exception {
        Host h = new Host().place();
        ShadowAlarmManager.ScheduledAlarm hourly = alarm(h, NewsWeatherService.class);
        assertEquals(3600000L, hourly.interval);
        // The hourly alarm is due one hour after getLastGetNewsTime.
        assertEquals(h.app.getLastGetNewsTime() + 3600000L, hourly.triggerAtTime);

        screen(h, Intent.ACTION_SCREEN_OFF);
        // Turning the screen off starts no service by itself; the next news run removes the hourly
        // alarm.
        assertNull(shadowOf(h.app).getNextStartedService());
        h.start(NewsWeatherService.class);
        assertNull(alarm(h, NewsWeatherService.class));

        screen(h, Intent.ACTION_SCREEN_ON);
        // Turning the screen on starts both services, the date one first.
        assertEquals(UpdateDateService.class.getName(), shadowOf(h.app).getNextStartedService().getComponent().getClassName());
        assertEquals(NewsWeatherService.class.getName(), shadowOf(h.app).getNextStartedService().getComponent().getClassName());
    }

    private static void screen(Host h, String action) {
        h.app.sendBroadcast(new Intent(action));
        // sendBroadcast only queues delivery; idling the main looper runs the receivers before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowAlarmManager.ScheduledAlarm alarm(Host h, Class<?> service) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) h.app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Alarms are matched by the component of the intent their PendingIntent wraps; the
            // first match is returned, or null if there is none.
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(service.getName())) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void showsWeatherWithConditionAndWarnings() throws Exception {
        Host h = new Host();
        // Weather lines are read as label : value; 21.5 and 80 become "21.5C,  80%", and cartoon
        // No. 60 selects the c60 image.
        h.feed(WEATHER, "Air temperature : 21.5 degrees Celsius\nRelative Humidity : 80 per cent\nWeather Cartoon : No. 60 - Cloudy\n");
        // Each line between Warning Codes and --> is a code, shown as the w image of that number;
        // codes fill the slots in order, and a slot left over is hidden.
        h.feed(WARNINGS, "<html>\n<!--Warning Codes\n3\n12\n-->\n</html>\n");
        h.place();
        assertEquals("21.5C,  80%", h.text(R.id.weather_info));
        assertEquals(R.drawable.c60, h.image(R.id.weather_condition_image));
        assertEquals(R.drawable.w3, h.image(R.id.weather_warning_image_0));
        assertEquals(R.drawable.w12, h.image(R.id.weather_warning_image_1));
        assertEquals(View.INVISIBLE, h.view(R.id.weather_warning_image_2).getVisibility());
    }

    @Test
    public void weatherPagesMissingValuesAndExtraWarnings() throws Exception {
        Host h = new Host();
        h.feed(WEATHER, "Weather Cartoon : No.52 - Sunny\n");
        h.feed(WARNINGS, "<!--Warning Codes\n1\n2\n3\n4\n-->\n");
        h.place();
        // Missing temperature and humidity show as --, and No.52 without a space still gives c52.
        assertEquals("--C,  --%", h.text(R.id.weather_info));
        assertEquals(R.drawable.c52, h.image(R.id.weather_condition_image));
        // Four codes fill the slots in order, so the third slot holds w3.
        assertEquals(R.drawable.w3, h.image(R.id.weather_warning_image_2));

        // no cartoon of a known code and no warnings: both hidden
        h.feed(WEATHER, "Air temperature : 15 degrees Celsius\nWeather Cartoon : No. 55 - Unknown\n");
        h.feed(WARNINGS, "<html>no warnings</html>");
        // Tapping refresh fetches again at once, whatever the time since the last fetch.
        h.tap(R.id.refresh_image);
        assertEquals("15C,  --%", h.text(R.id.weather_info));
        // A cartoon code with no matching image hides the condition image.
        assertEquals(View.INVISIBLE, h.view(R.id.weather_condition_image).getVisibility());
        // A page without a code block hides the first warning slot.
        assertEquals(View.INVISIBLE, h.view(R.id.weather_warning_image_0).getVisibility());

        // a page that fails keeps the weather shown before
        h.feed(WARNINGS, null);
        h.feed(WEATHER, "Air temperature : 30 degrees Celsius\n");
        h.tap(R.id.refresh_image);
        // The warnings page now answers 404, so the new 30 degrees are not shown: a failed page
        // keeps the whole previous weather.
        assertEquals("15C,  --%", h.text(R.id.weather_info));

        // CR LF line ends, then an empty code block
        h.feed(WARNINGS, "<!--Warning Codes\r\n5\r\n-->\r\n");
        h.tap(R.id.refresh_image);
        // CR LF line ends are read like LF: code 5 is found, and the temperature held back before
        // now shows.
        assertEquals("30C,  --%", h.text(R.id.weather_info));
        assertEquals(R.drawable.w5, h.image(R.id.weather_warning_image_0));
        h.feed(WARNINGS, "<!--Warning Codes\n\n-->\n");
        h.feed(WEATHER, "Air temperature : 31 degrees Celsius\n");
        h.tap(R.id.refresh_image);
        // An empty code block is not a failure: the new temperature shows and the warning slot is
        // hidden.
        assertEquals("31C,  --%", h.text(R.id.weather_info));
        assertEquals(View.INVISIBLE, h.view(R.id.weather_warning_image_0).getVisibility());
    }

    @Test
    public void newsTabsSwitchPageAndOpenTheItem() throws Exception {
        Host h = new Host();
        h.feed(PHONE, "<news><item><title>P1</title><link>http://phone.example/1</link><content>phone one</content>"
                + "<pic_link>http://phone.example/1.png</pic_link></item></news>");
        h.feed(NEWS, Host.rss("N1", "N2", "N3"));
        h.feed(FINANCE, Host.rss("F1"));
        h.place();
        // The phone news tab is the one shown after placing.
        assertEquals("P1", h.text(R.id.news_title_text));
        assertEquals("phone one", h.text(R.id.news_content_text));

        // Tapping a tab's mask switches the page shown and the tab bars' images.
        h.tap(R.id.news_tab_background_mask);
        assertEquals("N1", h.text(R.id.news_title_text));
        assertEquals("about N1", h.text(R.id.news_content_text));
        assertEquals(R.drawable.green_bar, h.image(R.id.news_tab_background));
        assertEquals(R.drawable.grey_bar, h.image(R.id.mobile_tab_background));
        // The right arrow moves to the next item, and tapping the news area opens the link of the
        // item now shown.
        h.tap(R.id.right_arrow_image_mask);
        Intent open = h.tap(R.id.news_area);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://news.example/N2", open.getDataString());

        h.tap(R.id.finance_tab_background_mask);
        assertEquals("F1", h.text(R.id.news_title_text));
        h.tap(R.id.news_tab_background_mask);
        // Each tab keeps its own position, so returning to news shows the second item again.
        assertEquals("N2", h.text(R.id.news_title_text));
    }

    @Test
    public void newsDatesAreReadWhateverTheDefaultLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // A null parent means FeedMessage is loaded again from target/classes rather than taken
        // from the test's own loader.
        Locale.setDefault(Locale.TRADITIONAL_CHINESE);
        // a loader of its own, so the date format is made under that locale, as on such a device
        try (URLClassLoader loader = new URLClassLoader(new URL[] { new File("target/classes").toURI().toURL() }, null)) {
            Object message = loader.loadClass(FeedMessage.class.getName()).getConstructor().newInstance();
            // Reflection is needed because the class from the new loader is a different type; an
            // exception from setDate fails the test through invoke.
            message.getClass().getMethod("setDate", String.class).invoke(message, "Wed, 16 Dec 2026 08:00:00 +0800");
        } finally {
            // The default locale is restored in finally, so later tests run under the usual one.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void newsKeepsTheFirstTenAndPagesWrap() throws Exception {
        Host h = new Host();
        // Twelve items are served, but only the first ten are kept, as the wrap below shows.
        h.feed(NEWS, Host.rss("N1", "N2", "N3", "N4", "N5", "N6", "N7", "N8", "N9", "N10", "N11", "N12"));
        h.place();
        h.tap(R.id.news_tab_background_mask);
        // Left from the first item wraps to the tenth, and right from there wraps back to the
        // first.
        h.tap(R.id.left_arrow_image_mask);
        assertEquals("N10", h.text(R.id.news_title_text));
        h.tap(R.id.right_arrow_image_mask);
        assertEquals("N1", h.text(R.id.news_title_text));
        // paging one tab leaves the others' pages alone
        h.tap(R.id.mobile_tab_background_mask);
        // Switching to the phone tab and back leaves the news tab on its first item.
        h.tap(R.id.news_tab_background_mask);
        assertEquals("N1", h.text(R.id.news_title_text));
    }

    @Test
    public void appsRowShowsFourAppsWithTheirIconsAndLinks() throws Exception {
        Host h = new Host();
        StringBuilder apps = new StringBuilder("<apps>");
        // Five apps for four slots; the fourth app's icon ends with no image, as the check below
        // shows.
        String[] icons = { "bus", "tides", "notes", "missing", "bus" };
        for (int i = 0; i < 5; i++) {
            apps.append("<item><app_name>App").append(i).append("</app_name><app_icon_link>http://www.metrotel-android.example/icons/")
                .append(icons[i]).append(".png</app_icon_link><app_link>http://apps.example/").append(i).append("</app_link></item>");
        }
        h.feed(APPS, apps.append("</apps>").toString());
        h.place();
        assertEquals("App0", h.text(R.id.app_desc_0));
        assertEquals("App3", h.text(R.id.app_desc_3));
        // A fetched icon is shown as a bitmap, while one that cannot be loaded leaves the image
        // empty.
        assertTrue(((ImageView) h.view(R.id.app_image_0)).getDrawable() instanceof BitmapDrawable);
        assertNull(((ImageView) h.view(R.id.app_image_3)).getDrawable());
        // Both the icon and the name open the app's link.
        assertEquals("http://apps.example/2", h.tap(R.id.app_image_2).getDataString());
        assertEquals("http://apps.example/0", h.tap(R.id.app_desc_0).getDataString());
    }

    @Test
    public void promotionLineShowsBothMessagesAndOpensItsLink() throws Exception {
        Host h = new Host();
        h.feed(PROMOTION, "<promotion><message>Offer</message><message2>until Friday</message2>"
                + "<link>http://offer.example/</link></promotion>");
        h.place();
        assertEquals(View.VISIBLE, h.view(R.id.promotion_info).getVisibility());
        // message and message2 are joined by a newline.
        assertEquals("Offer\nuntil Friday", h.text(R.id.promotion_info));
        assertEquals("http://offer.example/", h.tap(R.id.promotion_info).getDataString());
    }

    @Test
    public void noPromotionHidesTheLine() throws Exception {
        Host h = new Host();
        // Removing the page makes it answer 404.
        h.feed(PROMOTION, null);
        h.place();
        // Without a promotion the line is hidden.
        assertEquals(View.INVISIBLE, h.view(R.id.promotion_info).getVisibility());
    }

    @Test
    public void refreshFetchesAtOnceWhileARerunWithinTheHourDoesNot() throws Exception {
        Host h = new Host();
        h.feed(PHONE, "<news><item><title>old</title><link>http://phone.example/old</link></item></news>");
        h.place();
        h.feed(PHONE, "<news><item><title>new</title><link>http://phone.example/new</link></item></news>");
        // A run within the hour of the last fetch does not fetch again, so the old title stays;
        // the refresh tap then fetches at once.
        h.start(NewsWeatherService.class);
        assertEquals("old", h.text(R.id.news_title_text));
        h.tap(R.id.refresh_image);
        assertEquals("new", h.text(R.id.news_title_text));
    }

    @Test
    public void weatherAndLogoOpenTheirSitesAndAnEmptyNewsAreaDoesNothing() throws Exception {
        Host h = new Host();
        h.feed(FINANCE, null);
        h.place();
        // The weather image and the logo each open a fixed site.
        assertEquals("http://m.weather.gov.hk/", h.tap(R.id.weather_condition_image).getDataString());
        assertEquals("http://www.widget-vendor.example/", h.tap(R.id.logo_image).getDataString());
        h.tap(R.id.finance_tab_background_mask);
        // With the finance page missing, its tab shows an empty title.
        assertEquals("", h.text(R.id.news_title_text));
        h.view(R.id.news_area).performClick();
        // A tap on the empty news area goes to NoOpService and opens no activity.
        assertEquals(NoOpService.class.getName(), shadowOf(h.app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(h.app).getNextStartedActivity());
    }
}
