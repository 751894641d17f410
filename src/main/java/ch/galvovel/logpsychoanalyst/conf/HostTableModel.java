/*
 * Shows the shared static host list ConfigParser.configs as a one-column table of domain names.
 * Adding and removing go through ConfigParser first and then fire table events, so the table reads
 * that list directly and holds no copy.
 */
package ch.galvovel.logpsychoanalyst.conf;

import ch.galvovel.logpsychoanalyst.ConfigParser;
import ch.galvovel.logpsychoanalyst.Host;

import javax.swing.table.AbstractTableModel;

/**
 * A table model for displaying Host domain names
 *
 */
public class HostTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 4215120323200074589L;

	public HostTableModel() {
		super();
	}
	
	/**
	 * row must be an index into ConfigParser.configs; the deletion event is fired only after the
	 * host is removed.
	 */
	public void removeRow(int row) {
		ConfigParser.removeHost(row);
		this.fireTableRowsDeleted(row, row);
	}
	
	/**
	 * Fires a full data change because the new host's position in configs is not known here.
	 */
	public void addRow(Host h) {
		ConfigParser.addHost(h);
		this.fireTableDataChanged();
	}
	
	// TableModel implementation
	
	public String getColumnName(int col) {
		switch (col) {
			case 0: return "Domain name";
			default: return "[bad column index]";
		}
	}

	public int getColumnCount() {
		return 1;
	}

	public int getRowCount() {
		return ConfigParser.configs.size();
	}

	/**
	 * The row indexes ConfigParser.configs directly; any column other than 0 gets a placeholder
	 * string.
	 */
	public Object getValueAt(int row, int col) {
		Host h = (Host) ConfigParser.configs.elementAt(row);
		switch (col) {
			case 0: return h.getDomainName();
			default: return "[bad column index]";
		}
	}
	
}
