package ch.galvovel.tools;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.jfree.data.category.DefaultCategoryDataset;

/**
 * A category dataset whose columns can be put in order of one row's values.
 */
public class SortableCategoryDataset extends DefaultCategoryDataset {

	/**
	 * Orders the columns by the values of the given row, the largest first.
	 * The rows keep their order. A missing value counts as the smallest.
	 *
	 * @param rowKey the key of the row whose values set the order.
	 */
	public void sort(String rowKey) {
		final int row = getRowIndex(rowKey);
		if (row < 0) return;
		List row_keys = new Vector(getRowKeys());
		Vector column_keys = new Vector(getColumnKeys());
		final Number[][] values = new Number[row_keys.size()][column_keys.size()];
		for (int r = 0; r < row_keys.size(); r++)
			for (int c = 0; c < column_keys.size(); c++)
				values[r][c] = getValue(r, c);

		Vector order = new Vector();
		for (int c = 0; c < column_keys.size(); c++) order.add(Integer.valueOf(c));
		Collections.sort(order, new Comparator() {
			public int compare(Object o1, Object o2) {
				Number v1 = values[row][((Integer) o1).intValue()];
				Number v2 = values[row][((Integer) o2).intValue()];
				double d1 = v1 == null ? Double.NEGATIVE_INFINITY : v1.doubleValue();
				double d2 = v2 == null ? Double.NEGATIVE_INFINITY : v2.doubleValue();
				return Double.compare(d2, d1);
			}
		});

		clear();
		for (int i = 0; i < order.size(); i++) {
			int c = ((Integer) order.get(i)).intValue();
			for (int r = 0; r < row_keys.size(); r++)
				addValue(values[r][c], (Comparable) row_keys.get(r), (Comparable) column_keys.get(c));
		}
	}
}
