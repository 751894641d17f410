package ch.galvovel.tools;

import org.jfree.data.general.DefaultPieDataset;
import org.jfree.util.SortOrder;

/**
 * A pie dataset whose sections can be put in order of their values.
 */
public class SortablePieDataset extends DefaultPieDataset {

	/**
	 * Sorts the sections by their values, the largest first.
	 */
	public void sortByValues() {
		sortByValues(SortOrder.DESCENDING);
	}
}
