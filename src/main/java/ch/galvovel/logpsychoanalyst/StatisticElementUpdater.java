/*
 * Callback that applies some change to the statistic element it is given.
 */
package ch.galvovel.logpsychoanalyst;

public interface StatisticElementUpdater {

	void update(StatisticElement statisticElement);

}
