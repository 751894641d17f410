/*
 * Renders a statistic element as HTML for one named table column.
 */
package ch.galvovel.logpsychoanalyst;

public interface HTMLTableCellRenderer {
	public String render(StatisticElement element);
	public String getColumnName();
	public String getID();
}
