package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hk.com.dalsavel.widget.App;
import hk.com.dalsavel.widget.R;
import hk.com.dalsavel.widget.WidgetProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Stand-in for the home screen (the launcher that hosts the widget), and the program's start:
 * places one widget, runs each service that the app starts as Android would, until none is left,
 * prints the widget's texts and writes it as target/widget.png. -Dtaps=id,id fires those views'
 * clicks; an activity so started is created, resumed and written as target/NAME.png, a browser
 * intent is printed with its URL. -Dfeeds=DIR serves DIR instead of stubs/feeds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreen {

    @Test
    public void run() throws Exception {
        FeedServer.start(new File(System.getProperty("feeds", "stubs/feeds")));
        App app = (App) RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
        runServices(app);
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isEmpty()) {
                continue;
            }
            System.out.println("tap " + tap);
            View widget = shadowOf(manager).getViewFor(widgetId);
            widget.findViewById(app.getResources().getIdentifier(tap, "id", app.getPackageName())).performClick();
            runServices(app);
            openActivities(app);
        }
        View widget = shadowOf(manager).getViewFor(widgetId);
        printTexts(widget);
        write(widget, 900, 1100, "widget");
    }

    /** Runs the started services, and those they start, until none is left, as Android would. */
    public static void runServices(Application app) throws Exception {
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends IntentService> type = Class.forName(service.getComponent().getClassName())
                    .asSubclass(IntentService.class);
            Robolectric.buildIntentService(type, service).create().handleIntent().destroy();
        }
    }

    /** Opens the started activities, each written as a PNG; a browser intent is printed. */
    private static void openActivities(App app) throws Exception {
        Intent activity;
        while ((activity = shadowOf(app).getNextStartedActivity()) != null) {
            if (activity.getComponent() == null) {
                System.out.println("browser " + activity.getAction() + " " + activity.getData());
                continue;
            }
            Class<? extends Activity> type = Class.forName(activity.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity shown = Robolectric.buildActivity(type, activity).setup().get();
            System.out.println("activity " + type.getSimpleName() + ": " + shown.getTitle());
            write(shown.getWindow().getDecorView(), 1080, 1920, type.getSimpleName());
        }
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.getId() != View.NO_ID && view.getVisibility() == View.VISIBLE) {
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": "
                    + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void write(View view, int width, int height, String name) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        File file = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }
}
