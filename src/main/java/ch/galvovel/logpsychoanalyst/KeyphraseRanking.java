/*
 * Records a keyphrase's rank per day in a DailyActivityStorage and turns the stored sums into a
 * mean rank for each day in a range.
 */
package ch.galvovel.logpsychoanalyst;

/**
 * Represents the ranking evolution of a keyphrase.
 */ 
public class KeyphraseRanking{

	/**
	 * A single updater is shared by all instances; addVisit sets its size just before each update.
	 */
	static StatisticElementFullUpdater stat_el_full_updater;
	static {
		stat_el_full_updater = new StatisticElementFullUpdater();
		stat_el_full_updater.nbr_visits = 1;
		stat_el_full_updater.nbr_pages = 0;
		stat_el_full_updater.nbr_hits = 0;
	}

	public DailyActivityStorage total_rank_per_day;

	public String keyphrase;
	
	public KeyphraseRanking(String keyphrase){
		this();
		this.keyphrase = keyphrase;
	}
	
	public KeyphraseRanking(){
		keyphrase = null;
		total_rank_per_day = new DailyActivityStorage();
	}
	
	public void addVisit(long date, int rank){
		stat_el_full_updater.size = rank;
		total_rank_per_day.update(date, stat_el_full_updater);
	}

	/**
	 * Each day's mean is size divided by nbr_visits. For example, a day holding size 8 over 2
	 * visits gives 4. A day with no visits gets Integer.MAX_VALUE, so it ranks after every real
	 * mean.
	 */
	public HTTPStatisticElement[] getMeanRank(long date_start, long date_stop){
		HTTPStatisticElement full[] = (HTTPStatisticElement[])total_rank_per_day.getRange(date_start, date_stop);
		HTTPStatisticElement mean_rank_per_day[] = new HTTPStatisticElement[full.length];
		for(int i=0; i<mean_rank_per_day.length; i++) {
			mean_rank_per_day[i] = new HTTPStatisticElement();
			if (full[i].nbr_visits != 0) mean_rank_per_day[i].nbr_visits = full[i].size / full[i].nbr_visits;
			else mean_rank_per_day[i].nbr_visits = Integer.MAX_VALUE;
		}
		return mean_rank_per_day;
	}
	
}
