/*
 * Reads a named numeric value, and a matching total, from a statistic element.
 */
package ch.galvovel.logpsychoanalyst;

public interface StatisticElementFilter {

	double getValue(StatisticElement el);

	double getTotal(StatisticElement el);
	
	String getName();

}
