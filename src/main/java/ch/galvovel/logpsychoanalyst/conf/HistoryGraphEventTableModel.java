package ch.galvovel.logpsychoanalyst.conf;

import ch.galvovel.logpsychoanalyst.HistoryGraphEvent;
import ch.galvovel.logpsychoanalyst.Host;

import java.awt.Color;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * This model is the <b>model</b> for the history graph events table. The three columns (name,
 * date, colour) are edited in place: the table picks the Calendar and Color renderers and editors
 * by column class.
 */
public class HistoryGraphEventTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 3960744316252372153L;

	/**
	 * A vector with all the events to show in the view. Each slot is a HistoryGraphEvent
	 */
	Vector events = new Vector();

	/**
	 * The host whose events are edited
	 */
	Host host = null;

	/**
	 * removes a row from the view and the <b>directly linked</b> Vector of data
	 */
	public void removeRow(int row) {
		events.remove(row);
		fireTableRowsDeleted(row, row);
	}

	public HistoryGraphEvent getHistoryGraphEvent(int index) {
		return (HistoryGraphEvent) events.elementAt(index);
	}

	public void addHistoryGraphEvent(HistoryGraphEvent event) {
		events.add(event);
		fireTableDataChanged();
	}

	public String getColumnName(int col) {
		switch (col) {
		case 0:	return "Name";
		case 1:	return "Date";
		case 2:	return "Color";
		default:	return "[bad column index]";
		}
	}

	/**
	 * CalendarRenderer/CalendarEditor and ColorRenderer/ColorEditor are registered for these
	 * classes, so the date column must hold a non-null Calendar in every row.
	 */
	public Class getColumnClass(int col) {
		switch (col) {
		case 1:	return Calendar.class;
		case 2:	return Color.class;
		default:	return String.class;
		}
	}

	public int getColumnCount() {
		return 3;
	}

	public int getRowCount() {
		return events.size();
	}

	/**
	 * Every cell is edited in place.
	 */
	public boolean isCellEditable(int row, int col) {
		return true;
	}

	public Object getValueAt(int row, int col) {
		HistoryGraphEvent event = (HistoryGraphEvent) events.elementAt(row);
		switch (col) {
		case 0:	return event.getName();
		case 1:	return event.getCalendar();
		case 2:	return event.getColorAsColor();
		default:	return "[bad column index]";
		}
	}

	/**
	 * Writes the edited cell straight into the event, which the host shares until ask() copies
	 * the rows back.
	 */
	public void setValueAt(Object value, int row, int col) {
		HistoryGraphEvent event = (HistoryGraphEvent) events.elementAt(row);
		switch (col) {
		case 0:	event.setName((String) value); break;
		case 1:	event.setDateAsCalendar((Calendar) value); break;
		case 2:	event.setColorAsColor((Color) value); break;
		}
		fireTableCellUpdated(row, col);
	}

	/**
	 * The rows become a copy of the host's list, so adding or removing rows here leaves the
	 * host's own list unchanged. h must not be null.
	 */
	public void setHost(Host h) {
		host = h;
		events.clear();
		Enumeration e = host.getHistoryGraphEvent().elements();
		while (e.hasMoreElements()) {
			events.add(e.nextElement());
		}
		fireTableDataChanged();
	}
}
