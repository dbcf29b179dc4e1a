package com.sollenia.android.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.sollenia.android.calendar.widget.WidgetDrawTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: Robolectric creates App from the manifest; this opens the launcher screen, places one widget of
 * each provider, delivers APPWIDGET_UPDATE and writes PNGs of the screen and the widgets under target/.
 * Run with: mvn -q test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram extends TestStatics {
    /**
     * Order matters: the launcher is drawn first, then the widget worker gets its Looper before
     * any update is delivered, then every update settles before any widget is drawn.
     */
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        png(Robolectric.buildActivity(InfoActivity.class, launch).setup().get().getWindow().getDecorView(), "launcher");

        // This must come before the broadcasts, because updates apply RemoteViews on the worker
        // and a list adapter needs a Looper there.
        prepareWidgetWorker(app);

        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        Class<?>[] providers = {WidgetProvider.class, WidgetProviderMonth.class, WidgetProviderAgenda.class};
        // Ids start at 1 and index providers as id - 1, so widget n belongs to providers[n - 1].
        // The drawing loop below relies on the same mapping.
        for (int id = 1; id <= providers.length; id++) {
            ComponentName provider = new ComponentName(app, providers[id - 1]);
            shadowOf(widgets).bindAppWidgetId(id, provider);
            // The data keeps Robolectric from also delivering this explicit broadcast to the other providers' filters.
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, Uri.parse("widget:" + id)).setComponent(provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        }
        // Without this, getViewFor could return a widget whose update is still queued on the main
        // looper or on the worker.
        awaitWidgetUpdates(app);
        for (int id = 1; id <= providers.length; id++) {
            png(shadowOf(widgets).getViewFor(id), "widget_" + providers[id - 1].getSimpleName());
        }
    }

    /**
     * A view that has not been laid out (width or height 0) gets 360 px in that direction. It is
     * measured and laid out at exactly that size before drawing. The target directory must already
     * exist, because FileOutputStream does not create it.
     */
    private static void png(View view, String name) throws Exception {
        int width = view.getWidth() > 0 ? view.getWidth() : 360;
        int height = view.getHeight() > 0 ? view.getHeight() : 360;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        WidgetDrawTest.preDraw(view);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFF5F7F9F); // the home screen's wallpaper behind the widget
        view.draw(canvas);
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file);
    }
}
