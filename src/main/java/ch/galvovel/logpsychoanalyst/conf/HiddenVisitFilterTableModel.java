package ch.galvovel.logpsychoanalyst.conf;

import ch.galvovel.logpsychoanalyst.HiddenVisitFilter;
import ch.galvovel.logpsychoanalyst.Host;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * This model is the <b>model</b> for the hidden visit filters table
 */
public class HiddenVisitFilterTableModel extends AbstractTableModel {
	private static final long serialVersionUID = -2210967464350916224L;

	/**
	 * A vector with all the filters to show in the view. Each slot is a HiddenVisitFilter
	 */
	Vector filters = new Vector();

	/**
	 * The host whose filters are edited
	 */
	Host host = null;

	/**
	 * removes a row from the view and the <b>directly linked</b> Vector of data
	 */
	public void removeRow(int row) {
		filters.remove(row);
		fireTableRowsDeleted(row, row);
	}

	public HiddenVisitFilter getFilter(int index) {
		return (HiddenVisitFilter) filters.elementAt(index);
	}

	/**
	 * Puts a new filter in the slot of the edited one.
	 */
	public void replaceFilter(int index, HiddenVisitFilter filter) {
		filters.set(index, filter);
		fireTableDataChanged();
	}

	public void addRow(HiddenVisitFilter filter) {
		filters.add(filter);
		fireTableDataChanged();
	}

	public String getColumnName(int col) {
		switch (col) {
		case 0:	return "Name";
		case 1:	return "Type";
		default:	return "[bad column index]";
		}
	}

	public int getColumnCount() {
		return 2;
	}

	public int getRowCount() {
		return filters.size();
	}

	public Object getValueAt(int row, int col) {
		HiddenVisitFilter filter = (HiddenVisitFilter) filters.elementAt(row);
		if (filter == null) return "null";
		switch (col) {
		case 0:	return filter.getName();
		case 1:	return filter.getType();
		default:	return "[bad column index]";
		}
	}

	/**
	 * The rows become a copy of the host's list, so adding, removing or replacing rows here
	 * leaves the host's own list unchanged. h must not be null.
	 */
	public void setHost(Host h) {
		host = h;
		filters.clear();
		Enumeration e = host.getHiddenVisitFilter().elements();
		while (e.hasMoreElements()) {
			filters.add(e.nextElement());
		}
		fireTableDataChanged();
	}
}
