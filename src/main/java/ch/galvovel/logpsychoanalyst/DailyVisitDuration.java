package ch.galvovel.logpsychoanalyst;

/**
 * Keeps, day by day, the number of visits and their summed duration, to draw the daily mean visit
 * duration.
 */
public class DailyVisitDuration {

	/**
	 * Each visit counts one visit, and its duration in milliseconds is added to the size.
	 */
	private StatisticElementFullUpdater stat_el_full_updater = new StatisticElementFullUpdater();

	private DailyActivityStorage daily_activity_storage = new DailyActivityStorage("Visit duration");

	public DailyVisitDuration() {
		stat_el_full_updater.nbr_visits = 1;
		stat_el_full_updater.nbr_pages = 0;
		stat_el_full_updater.nbr_hits = 0;
	}

	/**
	 * Adds a visit of the given duration (ms) to the day of date (ms).
	 */
	public void addVisit(long date, long duration) {
		stat_el_full_updater.size = duration;
		daily_activity_storage.update(date, stat_el_full_updater);
	}

	public DailyActivityStorage getDailyActivityStorage() {
		return daily_activity_storage;
	}

	/**
	 * The daily mean visit duration in seconds; 0 for a day without visits.
	 */
	public StatisticElementArrayGetter getter = new StatisticElementArrayGetter() {
		public String getValueName() { return "Mean visit duration"; }

		public double[] getValues(DailyActivityStorage das, long first_date, long last_date) {
			StatisticElement[] full = das.getRange(first_date, last_date);
			double[] durations = new double[full.length];
			for (int i = 0; i < durations.length; i++) {
				HTTPStatisticElement el = (HTTPStatisticElement)full[i];
				if (el.nbr_visits != 0)
					durations[i] = (double)el.size / el.nbr_visits / 1000.0;
			}
			return durations;
		}
	};

}
