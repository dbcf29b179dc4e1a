/*
 * Sends named analytics events with optional typed parameters to Firebase Analytics. A caller gets
 * an EventBuilder from newEvent, chains addDouble, addLong or addString to fill a Bundle, then
 * calls log, which passes the name and Bundle to the tracker's FirebaseAnalytics instance.
 * setUserProperty goes straight to the same instance.
 */
package com.sollenia.android.calendar.helper;

import android.content.Context;
import android.os.Bundle;

import app.BundleUtil;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTracker
{
	private FirebaseAnalytics analytics;

	class EventBuilder
	{
		private String eventName;
		private Bundle extras;

		EventBuilder(String eventName)
		{
			this.eventName = eventName;
		}

		private Bundle getExtras()
		{
			// The Bundle is created only when the first parameter is added, so an event with no
			// parameters is logged with a null Bundle.
			if(extras == null)
			{
				extras = new Bundle();
			}

			return extras;
		}

		EventBuilder addDouble(String name, double value)
		{
			getExtras().putDouble(name, value);
			return this;
		}

		EventBuilder addLong(String name, long value)
		{
			getExtras().putLong(name, value);
			return this;
		}

		EventBuilder addString(String name, String value)
		{
			// A null value removes any earlier value under the same name instead of storing null.
			if (value == null)
			{
				getExtras().remove(name);
			}
			else
			{
				getExtras().putString(name, value);
			}

			return this;
		}

		void log()
		{
			logEvent(this);
		}
	}

	AnalyticsTracker(Context context)
	{
		analytics = FirebaseAnalytics.getInstance(context);
	}

	private void logEvent(EventBuilder builder)
	{
		String text = "Event: " + builder.eventName;
		if(builder.extras != null)
		{
			text += ", " + BundleUtil.dump(builder.extras, false);
		}

		analytics.logEvent(builder.eventName, builder.extras);
	}

	EventBuilder newEvent(String eventName)
	{
		return new EventBuilder(eventName);
	}

	void setUserProperty(String name, String value)
	{
		analytics.setUserProperty(name, value);
	}
}
