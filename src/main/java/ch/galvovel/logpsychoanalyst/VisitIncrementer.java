/*
 * Updater that adds one visit to an element, which must be an HTTPStatisticElement.
 */
package ch.galvovel.logpsychoanalyst;

public class VisitIncrementer implements StatisticElementUpdater {
	
	/** Increments the visit counter */
	public void update(StatisticElement element) {
		HTTPStatisticElement el = (HTTPStatisticElement)element;
		el.nbr_visits++;
	}
}
