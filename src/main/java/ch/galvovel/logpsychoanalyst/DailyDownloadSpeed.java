package ch.galvovel.logpsychoanalyst;

/**
 * Keeps, day by day, the number of visits with a known download speed and the sum of their speeds,
 * to draw the daily mean download speed.
 */
public class DailyDownloadSpeed {

	/**
	 * Each visit counts one visit, and its speed in bytes/s is added to the size.
	 */
	private StatisticElementFullUpdater stat_el_full_updater = new StatisticElementFullUpdater();

	private DailyActivityStorage daily_activity_storage = new DailyActivityStorage("Download speed");

	public DailyDownloadSpeed() {
		stat_el_full_updater.nbr_visits = 1;
		stat_el_full_updater.nbr_pages = 0;
		stat_el_full_updater.nbr_hits = 0;
	}

	/**
	 * Adds a visit with the given download speed (bytes/s) to the day of date (ms).
	 */
	public void addVisit(long date, float download_speed) {
		stat_el_full_updater.size = Math.round(download_speed);
		daily_activity_storage.update(date, stat_el_full_updater);
	}

	public DailyActivityStorage getDailyActivityStorage() {
		return daily_activity_storage;
	}

	/**
	 * The daily mean download speed in bytes/s; 0 for a day without visits.
	 */
	public StatisticElementArrayGetter getter_download_speed = new StatisticElementArrayGetter() {
		public String getValueName() { return "Mean download speed"; }

		public double[] getValues(DailyActivityStorage das, long first_date, long last_date) {
			StatisticElement[] full = das.getRange(first_date, last_date);
			double[] speeds = new double[full.length];
			for (int i = 0; i < speeds.length; i++) {
				HTTPStatisticElement el = (HTTPStatisticElement)full[i];
				if (el.nbr_visits != 0)
					speeds[i] = (double)el.size / el.nbr_visits;
			}
			return speeds;
		}
	};

}
