/*
 * Names one value and extracts it day by day from a DailyActivityStorage date range.
 */
package ch.galvovel.logpsychoanalyst;

public interface StatisticElementArrayGetter {
	String getValueName();
	double[] getValues(DailyActivityStorage das, long first_day, long last_day);
}
