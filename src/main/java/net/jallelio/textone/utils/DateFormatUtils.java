/*
 * Formats dates for display, either as a full short date and time or as a relative label chosen by
 * how long ago the date was.
 */
package net.jallelio.textone.utils;

import android.content.res.Resources;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.jallelio.textone.R;

public class DateFormatUtils {
	
	private static final long HOURS_WEEK = 60 * 60 * 24 * 1000L * 7; // one week in milliseconds
	
	private static final long HOURS_TWO_DAY = 60*60*24*1000L * 2;
	
	private static final long HOURS_ONE_DAY = 60*60*24*1000;
	
	private static final long ONE_MIN = 60 * 1000;
	
	private static final long NOW = ONE_MIN * 5;
	
	public static String getFullFormat(final Date date) {
		final DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		return format.format(date);
	}
	
	public static String getEstimatedDuration(final Resources resources, final Date date) {
		String leftTimeText;
		final Date now  = new Date();
		// The age is now minus date in milliseconds. A future date gives a negative age, which
		// falls under the 5-minute branch and shows "now".
		final long leftTime = now.getTime() - date.getTime();
		// Only weekday names are compared. Within 24 hours, equal names mean the same calendar
		// day.
		final boolean is_the_same_day = new SimpleDateFormat("EEEE", Locale.getDefault()).format(date)
				.equals(new SimpleDateFormat("EEEE", Locale.getDefault()).format(now));
		// Under 5 minutes shows "now"; under a day on the same day shows the time; under two days
		// shows "yesterday"; under a week shows the weekday; anything older shows the short date.
		// Example: 20 hours ago on the previous evening fails the same-day check and shows
		// "yesterday".
		if(leftTime < NOW) { // less than 5min ago
			leftTimeText = resources.getString(R.string.now);
		} else if (leftTime< HOURS_ONE_DAY && is_the_same_day) { // 1 day display hour
			leftTimeText = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
		} else if( leftTime < HOURS_TWO_DAY ) { // 2 day yesterday
			leftTimeText = resources.getString(R.string.yesterday);
		} else if (leftTime < HOURS_WEEK) { // if more than 2 day display day until one week
			leftTimeText = new SimpleDateFormat("EEEE", Locale.getDefault()).format(date);
		} else { // display date
			leftTimeText = DateFormat.getDateInstance(DateFormat.SHORT).format(date);
		}
		return leftTimeText;
	}

}
