/*
 * Counts granted, denied and error validation results as a statistic element. Three static getters
 * turn a date range of daily elements into one series per counter, and a comparator orders
 * elements by granted count. getData exposes the three counts through a static buffer shared by
 * all instances.
 */
package ch.galvovel.logpsychoanalyst;

import java.util.Comparator;

public class TerminalValidationStatus
implements StatisticElement
{
	public long nbr_granted = 0;
	
	public long nbr_denied = 0;
	
	public long nbr_error = 0;
	
	//
	// Statistic element array getters
	//
	public final static StatisticElementArrayGetter GETTER_GRANTED = new StatisticElementArrayGetter() {

		public String getValueName() {
			return "granted";
		}

		// Every element returned by getRange is cast to TerminalValidationStatus, so the storage
		// must hold this type. The series has one value per element, in the order the elements are
		// returned.
		public double[] getValues(DailyActivityStorage das, long first_date, long last_date) {
			StatisticElement[] elements = das.getRange(first_date, last_date);
			double[] values = new double[elements.length];
			for (int i = 0; i < elements.length; i++) {
				TerminalValidationStatus el = (TerminalValidationStatus) elements[i];
				values[i] = el.nbr_granted;
			}
			return values;
		}
		
	};

	
	/**
	 * Same pattern as GETTER_GRANTED, but it reads nbr_denied.
	 */
	public final static StatisticElementArrayGetter GETTER_DENIED = new StatisticElementArrayGetter() {

		public String getValueName() {
			return "denied";
		}

		public double[] getValues(DailyActivityStorage das, long first_date, long last_date) {
			StatisticElement[] elements = das.getRange(first_date, last_date);
			double[] values = new double[elements.length];
			for (int i = 0; i < elements.length; i++) {
				TerminalValidationStatus el = (TerminalValidationStatus) elements[i];
				values[i] = el.nbr_denied;
			}
			return values;
		}
		
	};

	
	/**
	 * Same pattern as GETTER_GRANTED, but it reads nbr_error.
	 */
	public final static StatisticElementArrayGetter GETTER_ERROR = new StatisticElementArrayGetter() {

		public String getValueName() {
			return "error";
		}

		public double[] getValues(DailyActivityStorage das, long first_date, long last_date) {
			StatisticElement[] elements = das.getRange(first_date, last_date);
			double[] values = new double[elements.length];
			for (int i = 0; i < elements.length; i++) {
				TerminalValidationStatus el = (TerminalValidationStatus) elements[i];
				values[i] = el.nbr_error;
			}
			return values;
		}
		
	};

	
	private static String[] self_data_names = { "granted", "denied", "error" };
	
	private static double[] self_data = new double[3];

	
	//
	// STatistic element Comparators
	//
	public final static Comparator COMPARATOR_GRANTED = new Comparator() {
		// Sorts in ascending order of nbr_granted.
		public int compare(Object o1, Object o2) {
			TerminalValidationStatus t1 = (TerminalValidationStatus) o1;
			TerminalValidationStatus t2 = (TerminalValidationStatus) o2;
			return (int)(t1.nbr_granted - t2.nbr_granted);
		}
	};


	//
	// StatisticElement interface
	//
	public double[] getData() {
		// Writes into the static buffer shared by all instances, so each call overwrites earlier
		// results.
		self_data[0] = nbr_granted;
		self_data[1] = nbr_denied;
		self_data[2] = nbr_error;
		return self_data;
	}

	public String[] getDataNames() {
		return self_data_names;
	}

	public int[][] getDataGroups() {
		return new int[][] { { 0, 1, 2 } };
	}

	public void merge(StatisticElement e) {
		TerminalValidationStatus ts = (TerminalValidationStatus) e;
		this.nbr_granted = ts.nbr_granted;
		this.nbr_denied = ts.nbr_denied;
		this.nbr_error = ts.nbr_error;
	}

	public void reset() {
		this.nbr_granted = 0;
		this.nbr_denied = 0;
		this.nbr_error = 0;
	}

	public Object clone() {
		// Returns a new, independent instance with all three counters copied.
		TerminalValidationStatus el = new TerminalValidationStatus();
		el.nbr_granted = this.nbr_granted;
		el.nbr_denied = this.nbr_denied;
		el.nbr_error = this.nbr_error;
		return el;
	}

	public String toString() {
		throw new RuntimeException("not yet implemented");
	}

}
