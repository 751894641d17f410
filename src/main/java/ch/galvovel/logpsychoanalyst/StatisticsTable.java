package ch.galvovel.logpsychoanalyst;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * The rows live in this Hashtable. The sorted row list is cached until resetTotal or sort replaces
 * it.
 */
public class StatisticsTable extends Hashtable {
	private static final long serialVersionUID = -591266532989897972L;
	// Name of the table to be displayed in the menu
	protected String name = null;

	// Name of the image resource used in the left menu representant the table
	protected String icon = null;

	// Name of the HTML file containing the help of the table
	protected String help = null;

	// Column definition
	protected String columns = "VPHBD";

	// Name of the HTML file containing more details about a row of the table.
	// The name of the request html page is used as the key of the table
	protected String details = null;

	// Name of the HTML file containing information about an unknown value in
	// the table. For example, with visiting cards (it's usually all the visits
	// that are unknown since we don't know who is visiting) or the OS (due to
	// the J2ME fashion of missing user-agents or illegal user-agents)
	protected String unknown = null;

	// Name of the first column
	protected String first_column_name = null;

	// Column names
	// TODO: to be finished and used!
	protected String[] column_name = new String[10];

	// The number of top rows to display in the summary pages
	public int nbr_displayed_rows_in_summary = 10;

	// Row sorted
	private ArrayList array_list = null;

	// Comparator used to sort the array
	private Comparator comp = null;

	// Filter
	// TODO: name, tests, sorting strategy...
	private StatisticElementFilter filter = null;


	// Constructor
	public StatisticsTable(String table_name, String first_column_name,
			StatisticElementFilter filter) {
		this.setName(table_name);
		this.filter = filter;
		this.first_column_name = first_column_name;
		column_name[0] = first_column_name;
	}

	public StatisticsTable(String table_name, String first_column_name,
			Comparator comp) {
		this.setName(table_name);
		this.comp = comp;
		this.first_column_name = first_column_name;
		column_name[0] = first_column_name;
	}

	// Filter
	public StatisticElementFilter getStatisticElementFilter() {
		return this.filter;
	}

	// Name
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	// Icon
	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIcon() {
		return this.icon;
	}

	// Help
	public void setHelp(String help) {
		this.help = help;
	}

	public String getHelp() {
		return this.help;
	}

	// Details
	public void setDetails(String details) {
		this.details = details;
	}

	public String getDetails() {
		return this.details;
	}

	// Unknown
	public void setUnknown(String unknown) {
		this.unknown = unknown;
	}

	public String getUnknown() {
		return this.unknown;
	}

	// Columns
	public void setColumns(String columns) {
		this.columns = columns;
	}

	public String getColumns() {
		return this.columns;
	}

	// Colum names
	public String getFirstColumnName() {
		return this.first_column_name;
	}

	/**
	 * index must be between 0 and 9, the size of column_name. Index 0 holds the first column name.
	 */
	public void setColumnName(int index, String name) {
		this.column_name[index] = name;
	}

	public String getColumnName(int index) {
		return this.column_name[index];
	}

	/**
	 * Drops only the cached sorted list. After rows change, call this or the next getArrayList or
	 * getTotalTop gives the old order.
	 */
	public void resetTotal() {
		array_list = null;
	}

	public ArrayList getArrayList() {
		if (array_list == null)
			sort();
		return array_list;
	}

	/**
	 * The total is a clone of one row reset to zero, so it has the rows' concrete class, and every
	 * row is then merged into it.
	 */
	public HTTPStatisticElement getTotal() {
		if (values().size() == 0)
			return new HTTPStatisticElement();
		HTTPStatisticElement total = (HTTPStatisticElement) ((HTTPStatisticElement) values()
				.iterator().next()).clone();
		total.reset();
		Iterator e = values().iterator();
		while (e.hasNext()) {
			HTTPStatisticElement el = (HTTPStatisticElement) e.next();
			total.merge(el);
		}
		return total;
	}

	/**
	 * Sums only the first nbr_displayed_rows_in_summary rows of the sorted list. With 25 rows and
	 * the default 10, the top 10 are summed.
	 */
	public HTTPStatisticElement getTotalTop() {
		if (array_list == null)
			sort();
		if (values().size() == 0)
			return new HTTPStatisticElement();
		HTTPStatisticElement total_top = (HTTPStatisticElement) ((HTTPStatisticElement) values()
				.iterator().next()).clone();
		total_top.reset();
		Iterator e = array_list.iterator();
		for (int i = 0; e.hasNext() && i < nbr_displayed_rows_in_summary; i++) {
			HTTPStatisticElement el = (HTTPStatisticElement) e
					.next();
			total_top.merge(el);
		}
		return total_top;
	}

	public void setComparator(Comparator comp) {
		this.comp = comp;
	}

	/**
	 * Without a comparator, rows are ordered by visits.
	 */
	public void sort() {
		if (this.comp != null)
			sort(this.comp);
		else
			sort(HTTPStatisticElement.COMPARATOR_VISITS);
	}

	/**
	 * Sorts a copy of the values and replaces the cache. The table itself is not changed.
	 */
	public void sort(Comparator comp) {
		array_list = new ArrayList(values());
		Collections.sort(array_list, comp);
	}
}
