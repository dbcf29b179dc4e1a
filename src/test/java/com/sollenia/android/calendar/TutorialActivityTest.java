/*
 * Opens TutorialActivity and checks its five-page pager, the underline in its page indicator, each
 * page's content and the tracking it sends. The underline's position is measured from pixels:
 * underlineLeft draws the indicator into a bitmap and scans its middle row for the first painted
 * pixel, which relies on the native graphics mode set on the class. Tracking is read back through
 * countEvents and hits.
 */
package com.sollenia.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialActivityTest extends OldHandlersTestBase {

    /** Left edge of the underline: the first x where the indicator paints. */
    private static int underlineLeft(View indicator) {
        Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));
        for (int x = 0; x < bitmap.getWidth(); x++) {
            // Only the middle row is scanned, and a pixel counts as painted when its alpha is
            // non-zero. The method returns -1 if no pixel on that row is painted.
            if (Color.alpha(bitmap.getPixel(x, bitmap.getHeight() / 2)) != 0) return x;
        }
        return -1;
    }

    @Test
    public void showsFivePagesUnderlinesCurrentAndTracksPassedOnce() throws Exception {
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        View indicator = activity.findViewById(R.id.pageIndicator);
        assertEquals(5, pager.getAdapter().getCount());
        // Each of the five pages gets a fifth of the indicator's width, rounded down. For example,
        // 1000 px gives 200 px per page.
        int pageWidth = indicator.getWidth() / 5;
        assertEquals(0, underlineLeft(indicator));

        // Half a swipe to the left moves the underline half a page along.
        pager.beginFakeDrag();
        // A negative drag moves the content left, toward page 1. Half the pager's width gives an
        // offset of 0.5 page, so the underline should start near 100 px in the example above.
        pager.fakeDragBy(-pager.getWidth() / 2f);
        int left = underlineLeft(indicator);
        // Allows 2 px for rounding in the drag and the drawing.
        assertEquals(pageWidth / 2f, left, 2);
        pager.endFakeDrag();

        int[] titles = {R.string.tutorial_next_month_title, R.string.tutorial_prev_month_title,
                R.string.tutorial_curr_month_title, R.string.tutorial_open_cal_title, R.string.tutorial_settings_title};
        for (int page = 0; page < 5; page++) {
            pager.setCurrentItem(page, false);
            // Idling lets the page change reach the indicator before it is drawn. Page 3 with 200
            // px pages should start at 600 within 1 px.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page * pageWidth, underlineLeft(indicator), 1);
            // Finds the page's fragment by the tag form that androidx FragmentPagerAdapter gives
            // its pages.
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + page);
            View view = fragment.getView();
            assertEquals(activity.getString(titles[page]), ((TextView) view.findViewById(R.id.titleTextView)).getText().toString());
            assertNotNull(((ImageView) view.findViewById(R.id.imageView)).getDrawable());
            // The swipe hint stays hidden on every page.
            assertEquals(View.GONE, view.findViewById(R.id.swipeToContinueTextView).getVisibility());
        }
        // After every page has been visited, exactly one Misc/Info event has been counted.
        assertEquals(1, countEvents("Misc", "Info"));
        String lastPage = null;
        for (Map<String, String> hit : hits()) {
            // Keeps the screen name of the last screenview hit, which must be the last page, index
            // 4.
            if ("screenview".equals(hit.get("&t"))) lastPage = hit.get("&cd");
        }
        assertEquals("/welcome/tutorial/4", lastPage);
        // Back and forth to the last page: "Passed" is sent once per screen.
        pager.setCurrentItem(3, false);
        pager.setCurrentItem(4, false);
        assertEquals(1, countEvents("Misc", "Info"));
    }
}
