package ch.galvovel.logpsychoanalyst;

import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Keeps one StatisticElement per calendar day. It is created before any date range is known, so it
 * grows as days arrive. Days are counted by local calendar date, so a DST change moves no day.
 */
public class DailyActivityStorage {

	private static final long MS_PER_DAY = 86400000L;

	private String name = null;
	private String short_name = null;

	/** The template every new day is cloned from */
	private StatisticElement empty_activity = new HTTPStatisticElement();

	/** HashTable: (key = Long local day number, data = StatisticElement of that day) */
	private Hashtable ht_days = new Hashtable();

	public DailyActivityStorage() {
	}

	public DailyActivityStorage(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Used for the pie and bar keys: the short name when one is set, else the name, never null.
	 */
	public String getShortName() {
		if (short_name != null) return short_name;
		if (name != null) return name;
		return "";
	}

	public void setShortName(String short_name) {
		this.short_name = short_name;
	}

	/**
	 * Sets the element each new day is cloned from. getRange returns arrays of its class.
	 */
	public void setEmptyActivity(StatisticElement empty_activity) {
		this.empty_activity = empty_activity;
	}

	/**
	 * Number of the local calendar day holding the date (ms since 1970).
	 */
	private static long getDay(long date) {
		return Math.floorDiv(date + TimeZone.getDefault().getOffset(date), MS_PER_DAY);
	}

	/**
	 * Gets the element of that day, creating it from the template if needed.
	 */
	private StatisticElement getDayElement(long day) {
		Long key = new Long(day);
		StatisticElement el = (StatisticElement)ht_days.get(key);
		if (el == null) {
			el = (StatisticElement)empty_activity.clone();
			ht_days.put(key, el);
		}
		return el;
	}

	/**
	 * Applies the updater to the element of the day holding the date (ms).
	 */
	public void update(long date, StatisticElementUpdater updater) {
		updater.update(getDayElement(getDay(date)));
	}

	/**
	 * Adds every day of the other storage into this one. A day missing here starts as a clone of
	 * this storage's template, so every element stays of the template's class.
	 */
	public void merge(DailyActivityStorage das) {
		Enumeration e = das.ht_days.keys();
		while (e.hasMoreElements()) {
			Long key = (Long)e.nextElement();
			getDayElement(key.longValue()).merge((StatisticElement)das.ht_days.get(key));
		}
	}

	/**
	 * One element per calendar day from the day of first_date to the day of last_date, both
	 * included. A day without activity gets a clone of the template. The array's component type is
	 * the template's class.
	 */
	public StatisticElement[] getRange(long first_date, long last_date) {
		long first_day = getDay(first_date);
		int nbr_days = (int)Math.max(0, getDay(last_date) - first_day + 1);
		StatisticElement[] range = (StatisticElement[])Array.newInstance(empty_activity.getClass(), nbr_days);
		for (int i = 0; i < nbr_days; i++) {
			StatisticElement el = (StatisticElement)ht_days.get(new Long(first_day + i));
			range[i] = (el != null) ? el : (StatisticElement)empty_activity.clone();
		}
		return range;
	}

	public StatisticElement[] getRange(Calendar first_date, Calendar last_date) {
		return getRange(first_date.getTimeInMillis(), last_date.getTimeInMillis());
	}

}
