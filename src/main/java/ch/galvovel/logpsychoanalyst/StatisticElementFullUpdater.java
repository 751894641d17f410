/*
 * Adds the preset hit, page, size and visit amounts to an HTTPStatisticElement on every update.
 * The fields are set beforehand and stay unchanged, and any other element type causes a
 * ClassCastException.
 */
package ch.galvovel.logpsychoanalyst;

/**
 * Update all statistic attributes of a HTTPStatisticElement
 * 
 */
public class StatisticElementFullUpdater
implements StatisticElementUpdater {
	public long nbr_hits = 0;

	public long nbr_pages = 0;

	public long size = 0;

	public long nbr_visits = 0;


	public void update(StatisticElement element) {
		HTTPStatisticElement el = (HTTPStatisticElement) element;
		el.nbr_hits += nbr_hits;
		el.nbr_pages += nbr_pages;
		el.size += size;
		el.nbr_visits += nbr_visits;
	}

}
