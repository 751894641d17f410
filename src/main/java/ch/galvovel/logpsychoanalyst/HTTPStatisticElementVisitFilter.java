/*
 * Exposes an element's visit count as a double for a StatisticElementFilter; getTotal is not
 * supported and throws on every call.
 */
package ch.galvovel.logpsychoanalyst;

public class HTTPStatisticElementVisitFilter implements StatisticElementFilter {
	public double getValue(StatisticElement element) {
		return ((HTTPStatisticElement)element).nbr_visits;
	}
	
	public double getTotal(StatisticElement element) {
		throw new RuntimeException("bug. getTotal in a nonsense for HTTPStatisticElement.");
	}

	public String getName() { return "visits"; }
}
