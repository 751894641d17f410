/*
 * Two static getters turn a date range of daily statistics into per-day ratios, hits per visit and
 * pages per visit, for display under the names their getValueName returns.
 */
package ch.galvovel.logpsychoanalyst;

/** Computes information on the visit's characteristics
 */
public class VisitCharacteristics {
	//**************************************
	//         HITS PER VISIT
	//**************************************
	public static StatisticElementArrayGetter getter_hits_per_visit = new StatisticElementArrayGetter() {
		public String getValueName() {return "Mean hits per visit";}
		// Returns one value per element from getRange, and each element must be an
		// HTTPStatisticElement. Days with no visits keep the array default of 0.0. Example: 12
		// hits over 4 visits gives 3.0.
		public double[] getValues(DailyActivityStorage das, long first_date, long last_date) {
			StatisticElement  full[] = das.getRange(first_date, last_date);		
			double hits_per_visit[] = new double[full.length];
			HTTPStatisticElement el;
			for (int i=0; i<hits_per_visit.length; i++) { 
				el = (HTTPStatisticElement)full[i];
				if (el.nbr_visits != 0)
					hits_per_visit[i] = (double)el.nbr_hits / (double)el.nbr_visits;
			}
			return hits_per_visit;
		}
	};
	
	//**************************************
	//         PAGES PER VISIT
	//**************************************
	public static StatisticElementArrayGetter getter_pages_per_visit = new StatisticElementArrayGetter() {
		public String getValueName() {return "Mean pages per visit";}
		// Works the same way as hits per visit, with pages as the numerator: 10 pages over 4
		// visits gives 2.5.
		public double[] getValues(DailyActivityStorage das, long first_date, long last_date) {
			StatisticElement  full[] = das.getRange(first_date, last_date);		
			double pages_per_visit[] = new double[full.length];
			HTTPStatisticElement el;
			for (int i=0; i<pages_per_visit.length; i++) { 
				el = (HTTPStatisticElement)full[i];
				if (el.nbr_visits != 0)
					pages_per_visit[i] = (double)el.nbr_pages / (double)el.nbr_visits;
			}
			return pages_per_visit;
		}
	};
}
