/*
 * A two-column table model listing the name and type of each data source of one Host. setHost
 * copies the host's sources into a local Vector. removeRow and addDataSource change only that copy
 * and fire table events.
 */
package ch.galvovel.logpsychoanalyst.conf;

import ch.galvovel.logpsychoanalyst.DataSource;
import ch.galvovel.logpsychoanalyst.Host;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class DataSourceTableModel extends AbstractTableModel {
	private static final long serialVersionUID = -9124735847374179151L;
	Vector datasources	= new Vector();
	Host host = null;

	public void removeRow(int row){
		datasources.remove(row);
		fireTableRowsDeleted(row,row);
	}

	public DataSource getDataSource(int index){
		return (DataSource) datasources.elementAt(index);
	}
	
	public void addDataSource(DataSource ds){
		datasources.add(ds);
		fireTableDataChanged();
	}

	public String getColumnName(int col){
		switch(col){
		case 0:	return "Name";
		case 1:	return "Type";
		default:	return "[bad column index]";
		}
	}

	public int getColumnCount(){
		return 2;
	}

	public int getRowCount(){
		// With no host set, the table shows no rows even if the Vector holds entries.
		if(host == null)
			return 0;
		return datasources.size();
	}

	public Object getValueAt(int row, int col){
		if(host == null)
			return "null host";

		DataSource ds = (DataSource) datasources.elementAt(row);
		// A null entry shows "null" in both columns.
		if(ds == null)
			return "null";
		switch(col){
		case 0:	return ds.getSourceName();
		case 1:	return ds.getType();
		default:		return "[bad column index]";
		}
	}

	public void setHost(Host h){
		host = h;
		// Clears before copying, so switching hosts never mixes entries; no table event is fired
		// here.
		datasources.clear();
		Enumeration e = host.getDataSource().elements();
		while(e.hasMoreElements())
			datasources.add(e.nextElement());
	}
}
