/*
 * Holds counts of terminals in three states, precomm, comm and decomm, as a statistic element
 * whose values are exposed as named data.
 */
package ch.galvovel.logpsychoanalyst;

public class TerminalStatus
implements StatisticElement {
	public long nbr_precomm = 0;

	public long nbr_comm = 0;

	public long nbr_decom = 0;

	private static String[] self_data_names = { "precomm", "comm", "decomm" };

	private static double[] self_data = new double[3];


	// StatisticElement interface
	public double[] getData() {
		// Fills and returns one static array shared by every instance. Each call overwrites the
		// previous result, so copy the values before calling again.
		self_data[0] = nbr_precomm;
		self_data[1] = nbr_comm;
		self_data[2] = nbr_decom;
		return self_data;
	}

	public String[] getDataNames() {
		return self_data_names;
	}

	public int[][] getDataGroups() {
		// A single group holding all three values.
		return new int[][] { { 0, 1, 2 } };
	}

	public void merge(StatisticElement e) {
		TerminalStatus ts = (TerminalStatus) e;
		this.nbr_precomm = ts.nbr_precomm;
		this.nbr_comm = ts.nbr_comm;
		this.nbr_decom = ts.nbr_decom;
	}

	public void reset() {
		this.nbr_precomm = 0;
		this.nbr_comm = 0;
		this.nbr_decom = 0;
	}

	public Object clone() {
		throw new RuntimeException("not yet implemented");
	}

	public String toString() {
		throw new RuntimeException("not yet implemented");
	}

}
