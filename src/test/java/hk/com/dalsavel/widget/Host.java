package hk.com.dalsavel.widget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;

import standin.FeedServer;
import standin.HomeScreen;

/**
 * The test's home screen: serves the feeds a test writes (over a copy of stubs/feeds), places the
 * widget and runs what the app starts, as HomeScreen does.
 */
class Host {
    static final Path FEEDS = new File("target/test-feeds").toPath();

    final App app = (App) RuntimeEnvironment.getApplication();
    final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    int widgetId = -1;

    Host() throws Exception {
        if (Files.exists(FEEDS)) {
            try (Stream<Path> old = Files.walk(FEEDS)) {
                old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Path sample = new File("stubs/feeds").toPath();
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, FEEDS.resolve(sample.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        FeedServer.start(FEEDS.toFile());
    }

    /** Writes the file the stand-in answers the URL host/path with; null removes it (404). */
    void feed(String hostPath, String content) throws Exception {
        Path file = FEEDS.resolve(hostPath);
        if (content == null) {
            Files.deleteIfExists(file);
        } else {
            Files.createDirectories(file.getParent());
            Files.write(file, content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** An RSS 2.0 feed with an item per title, linked to http://news.example/TITLE. */
    static String rss(String... titles) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>feed</title>");
        for (String t : titles) {
            sb.append("<item><title>").append(t).append("</title><link>http://news.example/").append(t)
              .append("</link><description>about ").append(t)
              .append("</description><pubDate>Wed, 16 Dec 2026 08:00:00 +0800</pubDate></item>");
        }
        return sb.append("</channel></rss>").toString();
    }

    /** Places one widget and runs the services that start. */
    Host place() throws Exception {
        widgetId = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
        run();
        return this;
    }

    void run() throws Exception {
        HomeScreen.runServices(app);
    }

    /** Starts a service, as its alarm or a tap would, and runs it with what it starts. */
    void start(Class<?> service) throws Exception {
        app.startService(new Intent(app, service));
        run();
    }

    View view(int id) {
        return shadowOf(manager).getViewFor(widgetId).findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    int image(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps a widget view and runs the services the tap starts; returns the activity it starts, or null. */
    Intent tap(int id) throws Exception {
        view(id).performClick();
        run();
        return shadowOf(app).getNextStartedActivity();
    }
}
