/*
 * Updater that adds one hit to an HTTPStatisticElement each time update is called.
 */
package ch.galvovel.logpsychoanalyst;

public class HitIncrementer implements StatisticElementUpdater {
	
	public void update(StatisticElement element) {
		HTTPStatisticElement el = (HTTPStatisticElement)element;
		el.nbr_hits++;
	}
	
}
