/*
 * Holds the HTTP traffic counters for one statistic element: hits, pages, prints, bytes and
 * visits, plus a last-hit timestamp. Callers raise the counters directly or through the inc
 * methods and combine elements with merge. The static comparators sort elements so the largest
 * counter comes first. The static StatisticElementArrayGetter instances take one counter from each
 * element that a DailyActivityStorage returns for a date range, either as a plain series or
 * averaged per weekday.
 */
package ch.galvovel.logpsychoanalyst;

import java.util.Calendar;
import java.util.Comparator;

public class HTTPStatisticElement implements StatisticElement {

	public long nbr_hits = 0;                 // number of hits on the website
	public long nbr_pages = 0;                // number of pages visited
	public long nbr_prints = 0;               // number of pages printed
	public long size = 0;                     // size transmitted
	public long nbr_visits = 0;     

	/**
	 * Set by setDate and raised by merge; reset sets it back to 0.
	 */
	public long last_hit_date;

	/**
	 * Kept by reset and shared, not copied, by clone.
	 */
	public Object user_object = null;         // optional object attached to this element

	public HTTPStatisticElement() {
	}

	public HTTPStatisticElement(Object user_object) {
		this.user_object = user_object;
	}

	/**
	 * Merges another value. Adds up all the counts,and keeps the latest date
	 */
	public void merge(StatisticElement e) {
		HTTPStatisticElement element = (HTTPStatisticElement)e;
		nbr_hits += element.nbr_hits;
		nbr_pages += element.nbr_pages;
		nbr_prints += element.nbr_prints;
		size += element.size;
		nbr_visits += element.nbr_visits;
		if(element.last_hit_date>last_hit_date) last_hit_date = element.last_hit_date;
	}

	/**
	 * Sets every counter and the date to zero but keeps user_object, so a reset element stays tied
	 * to the same attached object.
	 */
	public void reset() {
		nbr_hits = 0;
		nbr_pages = 0;
		size = 0;
		nbr_visits = 0;
		last_hit_date = 0;
		nbr_prints = 0;
	}

	/**
	 * Both index-based accessors throw on every call at this level; callers that need them must
	 * use a subclass that overrides them.
	 */
	public long getValue(int index) {
		throw new RuntimeException(" should be implemented by subclasses");
	}

	public long getTotal(int index) {
		throw new RuntimeException(" should be implemented by subclasses");
	}

	public void setDate(long date_long) {
		this.last_hit_date = date_long;
	}


	public long getDate() {
		return last_hit_date;
	}

	/**
	 * Copies the hit, page, visit and print counts, the date and the user object.
	 * The size is not copied.
	 */
	public Object clone() {
		HTTPStatisticElement e = new HTTPStatisticElement();
		e.nbr_hits = nbr_hits;
		e.nbr_pages = nbr_pages;
		e.nbr_visits = nbr_visits;
		e.nbr_prints = nbr_prints;
		e.last_hit_date = last_hit_date;
		e.user_object = user_object;
		return e;
	}


	public String getName() { return null; }

	/**
	 * The parameter is ignored here; returns getName().
	 */
	public String getName(String param) {
		return getName();
	}

	public Object getUserObject() {
		return user_object;
	}

	public void incHits() {
		nbr_hits++;
	}

	public void incPages() {
		nbr_pages++;
	}

	public void incPrints() {
		nbr_prints++;
	}

	public void incSize(long size) {
		this.size += size;
	}


	/**
	 * The output is visits/pages/hits/size/date, in that order, and leaves out prints; for example
	 * 3 visits, 10 pages, 42 hits, 2048 bytes and date 0 give "3/10/42/2048/0".
	 */
	public String toString() {
		return new StringBuffer().append(nbr_visits).append("/").append(nbr_pages).append("/")
		.append(nbr_hits).append("/").append(size).append("/").append(last_hit_date).toString();
	}



	/**
	 * Sorts by pages, largest first, and breaks ties on hits, largest first; the differences are
	 * cast to int to form the result.
	 */
	public static final Comparator COMPARATOR_PAGES = new Comparator() {
		public int compare(Object o1, Object o2) {
			HTTPStatisticElement e1 = (HTTPStatisticElement)o1;
			HTTPStatisticElement e2 = (HTTPStatisticElement)o2;
			long ecart = e2.nbr_pages - e1.nbr_pages;
			if(ecart==0) return (int)(e2.nbr_hits - e1.nbr_hits);
			else return (int)ecart;
		}
	};

	/**
	 * Sorts by hit count, largest first.
	 */
	public static final Comparator COMPARATOR_HITS = new Comparator() {
		public int compare(Object o1, Object o2) {
			HTTPStatisticElement e1 = (HTTPStatisticElement)o1;
			HTTPStatisticElement e2 = (HTTPStatisticElement)o2;
			long delta_hits = e2.nbr_hits - e1.nbr_hits;
			return (int)delta_hits;
		}
	};

	/**
	 * Sorts by visits, largest first, then by hits, then by most recent last_hit_date.
	 */
	public static final Comparator COMPARATOR_VISITS = new Comparator() {
		public int compare(Object o1, Object o2) {
			HTTPStatisticElement u1 = (HTTPStatisticElement)o1;
			HTTPStatisticElement u2 = (HTTPStatisticElement)o2;
			int r = (int)(u2.nbr_visits - u1.nbr_visits);
			if(r==0) {
				int delta_hits = (int)(u2.nbr_hits - u1.nbr_hits);
				// millisecond differences do not fit in an int, compare as longs
				if(delta_hits == 0) return Long.compare(u2.last_hit_date, u1.last_hit_date);
				else return delta_hits;
			} else {
				return r;
			}
		}
	};

	/**
	 * Sorts the most recent date first, in whole seconds: dates of 1500 and 1999 both divide to 1
	 * and so compare equal.
	 */
	public static final Comparator COMPARATOR_DATE = new Comparator() {
		public int compare(Object o1, Object o2) {
			HTTPStatisticElement u1 = (HTTPStatisticElement)o1;
			HTTPStatisticElement u2 = (HTTPStatisticElement)o2;
			return (int)(u2.last_hit_date/1000 - u1.last_hit_date/1000);
		}
	};




	/**
	 * Each plain getter returns an array the same length as the range from das.getRange, with
	 * element i's counter at index i converted to double; every element in the range must be an
	 * HTTPStatisticElement or the cast fails.
	 */
	public static final StatisticElementArrayGetter getter_hits = new StatisticElementArrayGetter() {
		public String getValueName() { return "Hits"; }

		public double[] getValues(DailyActivityStorage das, long first_date, long last_date) {
			StatisticElement[] full = das.getRange(first_date,last_date);
			double[] hits = new double[full.length];
			for(int i=0;i<hits.length;i++) {
				HTTPStatisticElement el = (HTTPStatisticElement)full[i];
				hits[i] = el.nbr_hits;
			}
			return hits;
		}
	};

	public static final StatisticElementArrayGetter getter_pages = new StatisticElementArrayGetter() {
		public String getValueName() { return "Pages"; }

		public double[] getValues(DailyActivityStorage das, long first_date, long last_date) {
			StatisticElement[] full = das.getRange(first_date,last_date);
			double[] pages = new double[full.length];
			for(int i=0;i<pages.length;i++) {
				HTTPStatisticElement el = (HTTPStatisticElement)full[i];
				pages[i] = el.nbr_pages;
			}
			return pages;
		}
	};


	public static final StatisticElementArrayGetter getter_visits = new StatisticElementArrayGetter() {
		public String getValueName() { return "Visits"; }

		public double[] getValues(DailyActivityStorage das, long first_date, long last_date) {
			StatisticElement[] full = das.getRange(first_date,last_date);
			double[] visits = new double[full.length];
			for(int i=0;i<visits.length;i++) {
				HTTPStatisticElement el = (HTTPStatisticElement)full[i];
				visits[i] = el.nbr_visits;
			}
			return visits;
		}
	};

	public static final StatisticElementArrayGetter getter_sizes = new StatisticElementArrayGetter() {
		public String getValueName() { return "Download"; }

		public double[] getValues(DailyActivityStorage das, long first_date, long last_date) {
			StatisticElement[] full = das.getRange(first_date,last_date);
			double[] sizes = new double[full.length];
			for(int i=0;i<sizes.length;i++) {
				HTTPStatisticElement el = (HTTPStatisticElement)full[i];
				sizes[i] = el.size;
			}
			return sizes;
		}
	};  


	/**
	 * The weekday getters share one method. They add each day's counter into a slot chosen by
	 * weekday, divide each slot by the number of days that fell into it, and copy slot 0 into slot
	 * 7.
	 */
	public static final StatisticElementArrayGetter getter_visits_weekdays = new StatisticElementArrayGetter() {
		public String getValueName() { return "Visits per weekday"; }

		public double[] getValues(DailyActivityStorage das, long first_date, long last_date) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(first_date);
			int first_day_of_week = c.getFirstDayOfWeek();  // depends on the default locale
			int first_weekday = c.get(Calendar.DAY_OF_WEEK); // weekday for the first element.

			StatisticElement[] full = das.getRange(first_date,last_date);
			// The array has 8 slots, but the modulo below gives only 0 to 6, so slot 7 is filled
			// only by the copy at the end.
			double[] weekday_visits = new double[8];
			int[] weekday_count = new int[8];
			// Element i is treated as the day i days after first_date, so its weekday is
			// first_weekday moved forward by i.
			for(int i=0;i<full.length;i++) {
				HTTPStatisticElement el = (HTTPStatisticElement)full[i];
				// make sure the weekday_index is correct. Be careful, should be always positive !
				int weekday_index = (2*Calendar.SATURDAY + i + first_weekday - first_day_of_week + 1)%Calendar.SATURDAY; 
				weekday_visits[weekday_index] += el.nbr_visits;
				weekday_count[weekday_index]++;
			}
			// Slot 7 is skipped here because it holds nothing yet; a slot that received no days
			// keeps its sum of 0 and is not divided.
			for(int i=0;i<weekday_visits.length-1;i++) {
				int nbr_days = weekday_count[i];
				if(nbr_days!=0) weekday_visits[i] /= nbr_days;
			}
			// Slots 0 and 7 both end up with the average for the last day of the week.
			weekday_visits[weekday_visits.length-1] = weekday_visits[0];
			return weekday_visits;
		}
	};


	public static final StatisticElementArrayGetter getter_pages_weekdays = new StatisticElementArrayGetter() {
		public String getValueName() { return "Pages per weekday"; }

		public double[] getValues(DailyActivityStorage das, long first_date, long last_date) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(first_date);
			int first_day_of_week = c.getFirstDayOfWeek();  // depends on the default locale
			int first_weekday = c.get(Calendar.DAY_OF_WEEK); // weekday for the first element.

			StatisticElement[] full = das.getRange(first_date,last_date);
			double[] weekday_pages = new double[8];
			int[] weekday_count = new int[8];
			for(int i=0;i<full.length;i++) {
				HTTPStatisticElement el = (HTTPStatisticElement)full[i];
				// make sure the weekday_index is correct. Be careful, should be always positive !
				int weekday_index = (2*Calendar.SATURDAY + i + first_weekday - first_day_of_week + 1)%Calendar.SATURDAY; 
				weekday_pages[weekday_index] += el.nbr_pages;
				weekday_count[weekday_index]++;
			}
			for(int i=0;i<weekday_pages.length-1;i++) {
				int nbr_days = weekday_count[i];
				if(nbr_days!=0) weekday_pages[i] /= nbr_days;
			}
			weekday_pages[weekday_pages.length-1] = weekday_pages[0];
			return weekday_pages;
		}
	};


	public static final StatisticElementArrayGetter getter_hits_weekdays = new StatisticElementArrayGetter() {
		public String getValueName() { return "Hits per weekday"; }

		public double[] getValues(DailyActivityStorage das, long first_date, long last_date) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(first_date);
			int first_day_of_week = c.getFirstDayOfWeek();  // depends on the default locale
			int first_weekday = c.get(Calendar.DAY_OF_WEEK); // weekday for the first element.

			StatisticElement[] full = das.getRange(first_date,last_date);
			double[] weekday_hits = new double[8];
			int[] weekday_count = new int[8];
			for(int i=0;i<full.length;i++) {
				HTTPStatisticElement el = (HTTPStatisticElement)full[i];
				// make sure the weekday_index is correct. Be careful, should be always positive !
				int weekday_index = (2*Calendar.SATURDAY + i + first_weekday - first_day_of_week + 1)%Calendar.SATURDAY; 
				weekday_hits[weekday_index] += el.nbr_hits;
				weekday_count[weekday_index]++;
			}
			for(int i=0;i<weekday_hits.length-1;i++) {
				int nbr_days = weekday_count[i];
				if(nbr_days!=0) weekday_hits[i] /= nbr_days;
			}
			weekday_hits[weekday_hits.length-1] = weekday_hits[0];
			return weekday_hits;
		}
	};


	public static final StatisticElementArrayGetter getter_sizes_weekdays = new StatisticElementArrayGetter() {
		public String getValueName() { return "Download per weekday"; }

		public double[] getValues(DailyActivityStorage das, long first_date, long last_date) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(first_date);
			int first_day_of_week = c.getFirstDayOfWeek();  // depends on the default locale
			int first_weekday = c.get(Calendar.DAY_OF_WEEK); // weekday for the first element.

			StatisticElement[] full = das.getRange(first_date,last_date);
			double[] weekday_sizes = new double[8];
			int[] weekday_count = new int[8];
			for(int i=0;i<full.length;i++) {
				HTTPStatisticElement el = (HTTPStatisticElement)full[i];
				// make sure the weekday_index is correct. Be careful, should be always positive !
				int weekday_index = (2*Calendar.SATURDAY + i + first_weekday - first_day_of_week + 1)%Calendar.SATURDAY; 
				// Bytes are summed per weekday and then averaged by day count, the same way as the
				// other counters.
				weekday_sizes[weekday_index] += el.size;
				weekday_count[weekday_index]++;
			}
			for(int i=0;i<weekday_sizes.length-1;i++) {
				int nbr_days = weekday_count[i];
				if(nbr_days!=0) weekday_sizes[i] /= nbr_days;
			}
			weekday_sizes[weekday_sizes.length-1] = weekday_sizes[0];
			return weekday_sizes;
		}
	};


}
