package rs.lib.time;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The moment a view shows: now (live), or a chosen day or time. Changes take effect on apply().
 */
public class Moment {
	private TimeZone myTimeZone = TimeUtil.UTC;
	private boolean myIsLive = true;
	private long myChosenMs;
	/**
	 * Until apply() is called, the moment is the time of creation.
	 */
	private long myTimeMs = System.currentTimeMillis();

	public TimeZone getTimeZone() {
		return myTimeZone;
	}

	public void setTimeZone(TimeZone zone) {
		myTimeZone = zone;
	}

	public boolean isLive() {
		return myIsLive;
	}

	public void setLive() {
		myIsLive = true;
	}

	/**
	 * The noon of the day.
	 */
	public void setLocalDay(Date day) {
		// The day is read in the moment's time zone, so the same Date may fall on another day than
		// in UTC.
		Calendar calendar = TimeUtil.calendar(day.getTime(), myTimeZone);
		calendar.set(Calendar.HOUR_OF_DAY, 12);
		setLocalTime(calendar.getTime());
	}

	public void setLocalTime(Date time) {
		// Choosing a time leaves live mode; setLive() goes back to it.
		myIsLive = false;
		myChosenMs = time.getTime();
	}

	public void apply() {
		// A live moment reads the clock only here, so the time stays fixed between apply() calls.
		myTimeMs = myIsLive ? System.currentTimeMillis() : myChosenMs;
	}

	public Date getLocalTime() {
		return new Date(myTimeMs);
	}

	public long getLocalTimeMs() {
		return myTimeMs;
	}

	/**
	 * "day" from 6 to 18 o'clock, else "night".
	 */
	public String getDayPart() {
		// Reads the applied time, in the moment's zone.
		int hour = TimeUtil.calendar(myTimeMs, myTimeZone).get(Calendar.HOUR_OF_DAY);
		// 6:00 counts as day; 5:59 and 18:00 count as night.
		return hour >= 6 && hour < 18 ? "day" : "night";
	}
}
