/*
 * Shows a five-page swipeable tutorial without a title bar, each page an image with a title and
 * text, and reports analytics as the user moves through it. The pager's adapter builds a
 * PageFragment for each position from fixed resource ids, and the fragment reads those ids back
 * from its arguments when it inflates its view. The indicator is bound to the pager, and its
 * listener sends a screen hit for each selected page plus one "Passed" event on the last page,
 * guarded by the passed flag. onStart and onStop set and clear the tracker's screen name from the
 * current page path.
 */
package com.sollenia.android.calendar;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollenia.android.calendar.helper.AnalyticsTracker2;
import com.sollenia.android.calendar.utils.UnderlinePageIndicator;

public class TutorialActivity extends FragmentActivity
{
	private ViewPager pager;
	/**
	 * Starts false in each new activity instance and is set once the last page is selected, so
	 * "Passed" is sent at most once per instance.
	 */
	private boolean passed;

	private String getPagePath()
	{
		// Uses the pager's current index, so on the third page the path is "/welcome/tutorial/2";
		// pager must already be assigned by onCreate before this is called.
		return "/welcome/tutorial" + "/" + pager.getCurrentItem();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must come before setContentView, since Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_tutorial);

		pager = findViewById(R.id.viewPager);
		// The adapter gets its fragment manager from getSupportFragmentManager(); pages are built
		// by the adapter on demand.
		pager.setAdapter(new TutorialPagerAdapter(getSupportFragmentManager()));

		UnderlinePageIndicator indicator = findViewById(R.id.pageIndicator);
		indicator.setViewPager(pager);
		indicator.setOnPageChangeListener(new OnPageChangeListener()
		{

			@Override
			public void onPageSelected(int position)
			{
				// The path comes from the pager's current item, not from the position argument.
				AnalyticsTracker2.getInstance().screenNameHit(getPagePath()).send();

                // Reaching the last page counts as passing the tutorial
                if (position == pager.getAdapter().getCount() - 1 && !passed)
                {
	                // With getCount() returning 5, this runs when position is 4; the flag check
	                // keeps it from firing again when the user swipes back and forth.
	                AnalyticsTracker2.getInstance().event("Misc", "Info", "Passed").send();
	                passed = true;
                }
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		App.getApp(this).flushLog();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Start and stop each use the page shown at that moment, so onStop clears the path of the
		// page the user is on when leaving.
		AnalyticsTracker2.getInstance().setScreenName(getPagePath(), false);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		AnalyticsTracker2.getInstance().clearScreenName(getPagePath());
	}

	/**
	 * Kept public and static with its data in an arguments bundle, so the framework can recreate
	 * it through the no-argument constructor and restore the same page.
	 */
	public static class PageFragment extends Fragment
	{
		private static final String ARG_IMAGE_ID = "ARG_IMAGE_ID";
		private static final String ARG_TITLE_ID = "ARG_TITLE_ID";
		private static final String ARG_TEXT_ID = "ARG_TEXT_ID";
		private static final String ARG_SHOW_SWIPE = "ARG_SHOW_SWIPE";

		public static Fragment newInstance(int imageId, int titleId, int textId, boolean showSwipe)
		{
			Fragment result = new PageFragment();

			Bundle args = new Bundle();
			args.putInt(ARG_IMAGE_ID, imageId);
			args.putInt(ARG_TITLE_ID, titleId);
			args.putInt(ARG_TEXT_ID, textId);
			args.putBoolean(ARG_SHOW_SWIPE, showSwipe);

			// Stores the arguments on the fragment; onCreateView reads them back through
			// getArguments().
			result.setArguments(args);

			return result;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View result = null;

            // With no container there is no parent to inflate into, and the method returns null so
            // no view is created.
            if (container != null)
			{
				// attachToRoot is false because the pager adds the returned view to the container
				// itself.
				result = inflater.inflate(R.layout.tutorial_page, container, false);

				ImageView imageView = result.findViewById(R.id.imageView);
				imageView.setImageResource(getArguments().getInt(ARG_IMAGE_ID));

				TextView titleView = result.findViewById(R.id.titleTextView);
				titleView.setText(getArguments().getInt(ARG_TITLE_ID));

				TextView textView = result.findViewById(R.id.textView);
				textView.setText(getArguments().getInt(ARG_TEXT_ID));

				View swipeText = result.findViewById(R.id.swipeToContinueTextView);
				// Every page the adapter builds passes false, so the swipe hint is hidden on all
				// five pages.
				swipeText.setVisibility(getArguments().getBoolean(ARG_SHOW_SWIPE) ? View.VISIBLE : View.GONE);
			}

			return result;
		}
	}

	/**
	 * FragmentPagerAdapter keeps created pages in the fragment manager, so getItem runs only when
	 * no fragment exists yet for a position.
	 */
	private static class TutorialPagerAdapter extends FragmentPagerAdapter
	{
		public TutorialPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public int getCount()
		{
			// Must match the number of cases in getItem(int); the activity treats position count
			// minus one as the last page.
			return 5;
		}

		@Override
		public Fragment getItem(int position)
		{
			Fragment result;

			switch (position)
			{
				case 0:
				{
					result = PageFragment.newInstance(R.drawable.tutorial_next_month, R.string.tutorial_next_month_title, R.string.tutorial_next_month_text, false);
					break;
				}
				case 1:
				{
					result = PageFragment.newInstance(R.drawable.tutorial_prev_month, R.string.tutorial_prev_month_title, R.string.tutorial_prev_month_text, false);
					break;
				}
				case 2:
				{
					result = PageFragment.newInstance(R.drawable.tutorial_curr_month, R.string.tutorial_curr_month_title, R.string.tutorial_curr_month_text, false);
					break;
				}
				case 3:
				{
					result = PageFragment.newInstance(R.drawable.tutorial_open_cal, R.string.tutorial_open_cal_title, R.string.tutorial_open_cal_text, false);
					break;
				}
				case 4:
				{
					result = PageFragment.newInstance(R.drawable.tutorial_settings, R.string.tutorial_settings_title, R.string.tutorial_settings_text, false);
					break;
				}
				default:
					// Reached only for a position outside 0 to 4, which the pager does not request
					// while getCount() is 5.
					throw new RuntimeException("No page for position " + position);
			}

			return result;
		}
	}
}
