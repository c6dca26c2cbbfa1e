/*
 * Robolectric tests of the two feeds read by NewsWeatherService that change stored state: the
 * calendar feed, whose days go into the info table, and the version notification feed. Each test
 * writes feed files through Host and places a widget so the services run. It then reopens the Db
 * to check what was stored and asks the notification shadow what was posted.
 */
package hk.com.dalsavel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;

import hk.com.dalsavel.widget.db.DayInfo;
import hk.com.dalsavel.widget.db.Db;
import hk.com.dalsavel.widget.utils.Utils;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedSyncTest {
    private static final String CALENDAR = "www.metrotel-android.example/chineseyear_rss.php";
    private static final String NOTIFICATION = "www.metrotel.example/RSS/notification_rss.php";

    /**
     * Each argument is a date and a name separated by one space, so a name containing a space
     * would be cut there; every day gets holiday 1 and fixed can and cant texts.
     */
    private static String days(String... dateAndName) {
        StringBuilder sb = new StringBuilder("<items>");
        for (String d : dateAndName) {
            String[] p = d.split(" ");
            sb.append("<item><date>").append(p[0]).append("</date><info_can>can</info_can><info_cant>cant</info_cant>")
              .append("<holiday>1</holiday><dayname>").append(p[1]).append("</dayname></item>");
        }
        return sb.append("</items>").toString();
    }

    /**
     * Opens a Db for one query and closes it in finally, even when the query throws.
     */
    private static List<DayInfo> info(Host h, int from, int to) {
        Db db = new Db(h.app).open();
        try {
            return db.getInfoForCalendar(from, to);
        } finally {
            db.close();
        }
    }

    @Test
    public void syncAddsTheFeedsDaysToTheInfoTable() throws Exception {
        Host h = new Host();
        // A third day, with an empty holiday element and no info_can or info_cant, is spliced in
        // before the closing tag.
        h.feed(CALENDAR, days("2027-01-01 元旦", "2027-02-06 年初一").replace("</items>",
                "<item><date>2027-02-07</date><holiday></holiday><dayname>年初二</dayname></item></items>"));
        h.place();
        List<DayInfo> synced = info(h, 20270101, 20271231);
        assertEquals(3, synced.size());
        assertEquals(20270206, synced.get(1).date);
        assertEquals("年初一", synced.get(1).dayname);
        assertTrue(synced.get(1).isHoliday);
        // An empty holiday element reads as not a holiday.
        assertFalse(synced.get(2).isHoliday);
        Db db = new Db(h.app).open();
        // A successful sync records today as the last update date.
        assertEquals(Utils.getTodayDbDate(), db.getLastUpdateDate());
        db.close();
    }

    @Test
    public void syncRunsOnlyEveryThreeDaysAndUpdatesDaysItHas() throws Exception {
        Host h = new Host();
        h.feed(CALENDAR, days("2027-01-01 元旦"));
        h.place();
        h.feed(CALENDAR, days("2026-12-25 聖誕", "2027-03-01 新日"));
        h.start(NewsWeatherService.class);
        // A second run within the interval does not read the changed feed, so the new day is
        // absent.
        assertEquals(0, info(h, 20270301, 20270301).size());

        // Backdating the single last_update row by four days puts the next run past the three-day
        // limit.
        Calendar fourDaysAgo = Calendar.getInstance();
        fourDaysAgo.add(Calendar.DATE, -4);
        Db db = new Db(h.app).open();
        ContentValues last = new ContentValues();
        last.put("date", Utils.toDbDateInt(fourDaysAgo.get(Calendar.YEAR), fourDaysAgo.get(Calendar.MONTH) + 1,
                fourDaysAgo.get(Calendar.DATE)));
        db.getDb().update("last_update", last, "_id=1", null);
        db.close();
        h.start(NewsWeatherService.class);
        assertEquals(1, info(h, 20270301, 20270301).size());
        // The date keeps a single row and takes its name from the new feed.
        List<DayInfo> christmas = info(h, 20261225, 20261225);
        assertEquals(1, christmas.size());
        assertEquals("聖誕", christmas.get(0).dayname);
    }

    @Test
    public void newerVersionIsNotifiedOnceWithItsLink() throws Exception {
        Host h = new Host();
        h.feed(NOTIFICATION, "<notification><version>4</version><message>Update now</message>"
                + "<link>http://notice.example/</link></notification>");
        h.place();
        NotificationManager nm = h.app.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // A version the app has not seen posts one notification; its text comes from message,
        // tapping it opens link, and it clears itself when tapped.
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Metrotel", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Update now", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals("http://notice.example/", shadowOf(n.contentIntent).getSavedIntent().getDataString());

        // With version 4 stored, rerunning on the same feed and then on an older version posts
        // nothing, and the stored version stays 4.
        nm.cancelAll();
        h.start(NewsWeatherService.class);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        h.feed(NOTIFICATION, "<notification><version>3</version><message>Older</message></notification>");
        h.start(NewsWeatherService.class);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        Db db = new Db(h.app).open();
        assertEquals(4, db.getSystemUpdateDateAndVersion()[1]);
        db.close();
        // a pretty-printed version, with white space around the number
        h.feed(NOTIFICATION, "<notification>\n  <version>\n    5\n  </version>\n  <message>Newer</message>\n  <link>http://notice.example/5</link>\n</notification>");
        // The version is trimmed before it is compared, so 5 counts as newer and is notified.
        h.start(NewsWeatherService.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }
}
