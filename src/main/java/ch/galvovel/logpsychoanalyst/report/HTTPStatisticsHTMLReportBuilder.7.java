package ch.galvovel.logpsychoanalyst.report;
import ch.galvovel.logpsychoanalyst.DailyActivityStorage;
import ch.galvovel.logpsychoanalyst.HistoryGraphEvent;
import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.StatisticElementArrayGetter;
import ch.galvovel.logpsychoanalyst.StatisticsTable;

import java.awt.Color;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import org.jrobin.graph.LinearInterpolator;
import org.jrobin.graph.RrdGraph;
import org.jrobin.graph.RrdGraphDef;

/**
 * Builds HTML fragments and PNG charts for HTTP statistics and writes the extra images and detail
 * pages into the report directory.
 */
public class HTTPStatisticsHTMLReportBuilder implements ReportBuilder {
	/**
	 * writeGraphic uses its own local palette instead of this one.
	 */
	Color[] colors = new Color[] { Color.RED, Color.GREEN, Color.BLUE,
			Color.BLACK, Color.CYAN, Color.GRAY, Color.ORANGE.darker(),
			Color.MAGENTA, Color.GREEN.darker().darker(), Color.PINK };

	public GregorianCalendar[] timestamps_days = null;

	/**
	 * -1 means no average has been set yet.
	 */
	private double avg_pages_per_visit = -1;

	public Host host;

	/* ********************************************************************* *
	 * Generic methods                                                       *
	 * ********************************************************************* */

	public String makeReportBar(GregorianCalendar[] timestamps_days,
			String visitor_type, StatisticsTable table,
			String report_directory, boolean short_form
	) {
		// Make links to visitor details
		// There is a bar of the 30 days and bar of the 7 days
		// There is a history of the statistics
		int[] nbr_days_pie = new int[] { 7, 30 };
		// The id names the generated PNG files and the JavaScript image and checkbox identifiers,
		// so spaces and hyphens become underscores. Example: "robots" with table "Top-Pages" gives
		// "robots_top_pages".
		String id = (visitor_type + "_" + table.getName()).replaceAll(" ", "_")
			.replaceAll("-", "_").toLowerCase();
		int pie_width = 340;
		int pie_height = 207;

		StringBuffer result = new StringBuffer();

		String help_link = null;
		help_link = table.getHelp();
		if (help_link != null) {
			help_link = "help/" + help_link;
		}

		result.append("<p>");

		result.append("<table class=\"reporttable\">");
		result.append("  <tbody>");
		result.append("    <tr>");
		result
				.append("      <td class=\"tabletitle\">&nbsp;"
						+ ((table.getIcon() != null) ? "<img alt=\""
								+ table.getName() + " report"
								+ "\" src=\"images/" + table.getIcon()
								+ "\" style=\"width: 16px; height: 16px;\" align=\"middle\"> "
								: "") + table.getName() + "</td>");
		result.append("      <td align=\"right\">");
		if (help_link != null) {
			result
					.append("     <a href=\""
							+ help_link
							+ "\"><img src=\"images/help.png\" alt=\"Contextual help\" border=\"0\"></a>");
		}
		result.append("    </td></tr>");
		result.append("    <tr>");
		result.append("      <td colspan=\"3\">");
		result.append("      <p align=\"center\">");


		result.append("      <table border=\"0\" cellspacing=\"0\">");

		result.append("        <tbody>");


		// Sorted before the lists are copied, so the bar and history images see the same order as
		// the table.
		table.sort();

		// Row 0 covers 7 days and row 1 covers 30 days. The history cell is emitted only in row 0,
		// with a rowspan covering both rows.
		for (int num_pie = 0; num_pie < nbr_days_pie.length; num_pie++) {
			String bar_filename = id + "bar_" + num_pie + ".png";
			result.append("          <tr>");
				result
						.append("            <td style=\"vertical-align: "
								+ ((num_pie == 0) ? "top" : "bottom")
								+ ";\">");

				result.append("            <table class=\"sortable\" style=\"width: 100%; text-align: left;\" border=\"0\" cellpadding=\"2\" cellspacing=\"2\">");

				result.append("              <tbody>");
				result.append("                <tr>");
				result
						.append("                  <td style=\"vertical-align: top;\">Mean visits over the last "
								+ nbr_days_pie[num_pie] + " days</td>");
				result.append("                </tr>");
				result.append("                <tr>");
				result.append("                  <td style=\"vertical-align: top;\">");
				result
						.append("                  <img alt=\""
								+ table.getName()
								+ " report, bar over "
								+ nbr_days_pie[num_pie]
								+ " days\" src=\""
								+ bar_filename
								+ "\" style=\"width: "
								+ pie_width
								+ "px; height: "
								+ pie_height
								+ "px;\"></td>");
				result.append("                </tr>");
				result.append("              </tbody>");
				result.append("            </table>");
				result.append("            </td>");

			// Write the bar chart image for this period
			writeBarReport(timestamps_days[timestamps_days.length - 1],
					nbr_days_pie[num_pie],
					new ArrayList(table.getArrayList()), report_directory
							+ bar_filename, pie_width, pie_height);

			if (num_pie == 0) {
				String history_filename_norm = id + "_pop_norm.png";
				String history_filename = id + "_pop.png";

				result
						.append("            <td colspan=\"1\" rowspan=\""
								+ nbr_days_pie.length
								+ "\" style=\"vertical-align: top;\">");

				result.append("            <table class=\"sortable\" style=\"width: 100%; text-align: left;\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");

				result.append("              <tbody>");
				result.append("                <tr>");
				result
						.append("                  <td style=\"vertical-align: top;\">History&nbsp;</td>");
				// The checkbox starts checked and swaps the image between the normalized and raw
				// history files. This matches the normalized image set as the initial src below.
				result
						.append("                  <td style=\"vertical-align: top; text-align: right;\">Display in percents <input id=\"cb_"
								+ id
								+ "_pop_img\" checked=\"checked\" onclick='if (cb_"
								+ id
								+ "_pop_img.checked) { "
								+ id
								+ "_pop_img.src=\""
								+ history_filename_norm
								+ "\" } else {"
								+ id
								+ "_pop_img.src=\""
								+ history_filename
								+ "\"}' type=\"checkbox\"><br>");
				result.append("                  </td>");
				result.append("                </tr>");
				result.append("                <tr>");
				result
						.append("                  <td colspan=\"2\" rowspan=\"1\" style=\"vertical-align: top;\"><img name=\""
								+ id
								+ "_pop_img\" src=\""
								+ history_filename_norm
								+ "\"></td>");
				result.append("                </tr>");
				result.append("              </tbody>");
				result.append("            </table>");

				result.append("            </td>");


				// Each writer gets its own copy of the table list.
				writeImageStatisticElementArrayYearVisits2(timestamps_days,
						new ArrayList(table.getArrayList()), report_directory
								+ history_filename, false);
				writeImageStatisticElementArrayYearVisits2(timestamps_days,
						new ArrayList(table.getArrayList()), report_directory
								+ history_filename_norm, true);
			}

			result.append("          </tr>");

		}

		result.append("        </tbody>");

		result.append("      </table>");

		/* statistics and table *
		 *		**********************************************************************************************************************
		 */
		String topX_link = "topX link";
		String details_link = table.getDetails();
		String unknown_link = table.getUnknown();
		String footnotes = "";

		// The visitor type prefix keeps per-visitor detail pages apart in the same report
		// directory.
		if (unknown_link != null) {
			unknown_link = visitor_type + "." + unknown_link;
		}
		if (details_link != null) {
			details_link = visitor_type + "." + details_link;
		}

		// The short form emits only links. The summary table and the details page are written only
		// in the long form.
		if (short_form) {
			result.append("<!-- short form -->");
			result
					.append("<p style=\"text-align:right; position: relative; left: -5px; top: -5px;\">Statistics over the whole report period:&nbsp; ");
			result.append("<a href=\"" + topX_link + "\"><img alt=\"Top "
					+ table.nbr_displayed_rows_in_summary
					+ "\" src=\"images/top10.png"
					+ "\" style=\"border: 0px solid ; width: 16px; height: 16px;\" align=\"middle\">Top "
					+ table.nbr_displayed_rows_in_summary + "</a>");
			if (details_link != null) {
				result
						.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<a href=\""
								+ details_link
								+ "\"><img alt=\"Display the full table and details\" src=\"images/details.png"
								+ "\" style=\"border: 0px solid ; width: 16px; height: 16px;\" align=\"middle\">Details</a>");
			}
			if (unknown_link != null) {
				result
						.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<a href=\""
								+ unknown_link
								+ "\">"
								+ "<img alt=\"Displays details about unknown informations\" src=\"images/unknown.png"
								+ "\" style=\"border: 0px solid ; width: 16px; height: 16px;\" align=\"middle\">"
								+ "Unknow</a>");
			}
			result.append("</p>");
		} else {
			result.append("<!-- long form -->");
			result
					.append("      <table style=\"width: 100%; text-align: left;\" "
							+ "border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
			result.append("        <tbody>");
			result.append("          <tr>");
			result
					.append("            <td style=\"vertical-align: bottom;\">");
			result.append("            <p>Statistics over the whole report period (Top "
							+ table.nbr_displayed_rows_in_summary
							+ ")</p>");
			result.append("            </td>");
			result
					.append("            <td style=\"vertical-align: top; text-align: right;\">");
			if (details_link != null) {
				result
						.append("            <a href=\""
								+ details_link
								+ "\"><img "
								+ "alt=\"Display the full table and details\" src=\"images/details.png"
								+ "\" style=\"border: 0px solid ; width: 16px; height: 16px;\" align=\"middle\">"
								+ "Details</a>");
			}
			if (unknown_link != null) {
				result
						.append("            &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
								+
								 "<a href=\""
								+ unknown_link
								+ "\"><img alt=\"Displays details about unknown informations\" src=\"images/unknown.png"
								+ "\" style=\"border: 0px solid ; width: 16px; height: 16px;\" align=\"middle\">"
								+ "Unknow</a></td>");
			}
			result.append("          </tr>");
			result.append("        </tbody>");
			result.append("      </table>");

			boolean limit_table_size = true;
			result.append(makeTable(table, limit_table_size, table.getColumns(),
					details_link, unknown_link, table.getHelp(), footnotes));

			// The details page is written to report_directory + details_link. A write failure is
			// only printed, and the summary HTML is still returned.
			if (details_link != null) {
	
				StringBuffer result_details = new StringBuffer();
	
				result_details.append(getReportHeader());
	
				result_details.append("<p>");
	
				result_details.append("<table class=\"reporttable\">");
				// "(Top N)" appears only when the summary limit is active and N is above zero.
				result_details.append("<tr><td class=\"tabletitle\">&nbsp;"
						+ table.getName()
						+ " "
						+ ((table.nbr_displayed_rows_in_summary > 0) && limit_table_size ? "(Top "
								+ table.nbr_displayed_rows_in_summary + ")" : "") +
						"");
	
				if (details_link != null) {
					result_details
							.append("&nbsp;&nbsp;&nbsp;-&nbsp;&nbsp;&nbsp;<a href=\""
									+ details_link
									+ "\">"
									+ "<img src=\"images/details.png\" border=0> Details</a>");
				}
				if (unknown_link != null) {
					result_details
							.append("&nbsp;&nbsp;&nbsp;-&nbsp;&nbsp;&nbsp;<a href="
									+ unknown_link
									+ ">"
									+ "<img alt=\"Displays details about unknown informations\" src=\"images/unknown.png"
									+ "\" style=\"border: 0px solid ; width: 16px; height: 16px;\" align=\"middle\">"
									+ " Unknown</a>");
				}
				result_details.append("</td><td align=right>");
	
				if (help_link != null) {
					result_details
							.append("<a href=help/"
									+ help_link
									+ "><img border=0 src=images/help.png></a>");
				}
				result_details.append("</td></tr>");
	
				result_details.append("<tr><td colspan=3>");
				// Unlimited table, with no details link, so the details page does not link to
				// itself.
				result_details.append(makeTable(table, false, table.getColumns(),
						null, unknown_link, help_link, footnotes));
				result_details.append("</td></tr>");
	
				result_details.append("</table>");

				try {
					PrintWriter out = new PrintWriter(new FileWriter(
							report_directory + details_link));
					out.println(new String(result_details));
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		/* end of statistics and table *
		 **********************************************************************************************************************
		 */

		result.append("      </td>");
		result.append("    </tr>");
		result.append("  </tbody>");
		result.append("</table>");

		return new String(result);
	}

	/* ********************************************************************* *
	 * Graphic methods                                                       *
	 * ********************************************************************* */

	public void writeGraphic(GregorianCalendar[] timestamps,
			DailyActivityStorage das, String filename, boolean normalized,
			StatisticElementArrayGetter[] getters, String figure_title,
			String xlabel, String ylabel, int figure_width, int figure_height,
			int nbr_days_smooth) {

		// With no date bounds, the fetched range falls back to the first and last timestamps.
		writeGraphic(timestamps, das, filename, normalized, getters,
				figure_title, xlabel, ylabel, figure_width, figure_height,
				nbr_days_smooth, null, null);
	}

	public void writeGraphic(GregorianCalendar[] timestamps,
			DailyActivityStorage das, String filename, boolean normalized,
			StatisticElementArrayGetter[] getters, String figure_title,
			String xlabel, String ylabel, int figure_width, int figure_height,
			int nbr_days_smooth, GregorianCalendar date_start,
			GregorianCalendar date_stop) {
		// This local palette shadows the field, so line colours here come only from these six.
		Color[] colors = new Color[] { Color.RED, Color.GREEN, Color.BLUE,
				Color.BLACK, Color.CYAN, Color.MAGENTA };

		long first_date = 0;
		if (date_start != null) {
			first_date = date_start.getTimeInMillis();
		} else {
			first_date = timestamps[0].getTimeInMillis();
		}
		long last_date = 0;
		if (date_stop != null) {
			last_date = date_stop.getTimeInMillis();
		} else {
			last_date = timestamps[timestamps.length - 1].getTimeInMillis();
		}

		double[][] values_collected = new double[getters.length][timestamps.length];
		double total_values[] = new double[timestamps.length];
		for (int num_getter = 0; num_getter < getters.length; num_getter++) {
			// Replaces the preallocated row. The loop below reads total_values.length entries, so
			// each getter must return at least timestamps.length values.
			values_collected[num_getter] = getters[num_getter].getValues(das,
					first_date, last_date);

			// Runs on each getter's series before it is added to the totals, so totals and
			// normalized shares are built from the same processed values.
			collect(values_collected[num_getter], nbr_days_smooth, true);

			for (int i = 0; i < total_values.length; i++) {
				total_values[i] += values_collected[num_getter][i];
			}

		}

		// Normalize
		if (normalized) {
			for (int num_getter = 0; num_getter < getters.length; num_getter++) {
				double[] v = values_collected[num_getter];
				for (int i = 0; i < total_values.length; i++) {
					// On a day where every getter's value is zero, this is 0/0 and gives NaN,
					// which is passed to the graph as is.
					v[i] /= total_values[i];
				}
			}
		}

		try {
			// The plotted span always comes from the timestamps array, even when date_start and
			// date_stop narrow the fetched values.
			RrdGraphDef gDef = new RrdGraphDef(timestamps[0],
					timestamps[timestamps.length - 1]);

			for (int num_getter = 0; num_getter < getters.length; num_getter++) {
				gDef.datasource("s" + num_getter, new LinearInterpolator(
						timestamps, values_collected[num_getter]));
			}

			if (figure_title != null) {
				gDef.setTitle(figure_title);
			}
			if (xlabel != null) {
				gDef.setTimeAxisLabel(xlabel);
			}
			if (ylabel != null) {
				gDef.setVerticalLabel(ylabel);
			}

			gDef.setShowSignature(false);
			// Scales the vertical axis in steps of 1000 rather than 1024.
			gDef.setBaseValue(1000.0);

			// History events shown as vertical rules
			/* ********************************************************************** */
			int max_event_name_len = 0;
			for (int i = 0; i < host.getHistoryGraphEvent().size(); i++) {
				HistoryGraphEvent ev = ((HistoryGraphEvent) host
						.getHistoryGraphEvent().elementAt(i));
				max_event_name_len = Math.max(max_event_name_len, ev.getName()
						.length());
			}

			String spaces = "                                                        ";

			String spaces_required = spaces;

			if (max_event_name_len != 0) {
				// Pads the "Events:" header to the longest event name plus 3. A longest name of 10
				// gives 10 - 7 + 3 = 6 spaces. Names of 4 characters or fewer clamp to 0. With no
				// events, the full padding string is kept.
				spaces_required = spaces.substring(0, Math.max(0, max_event_name_len
						- "Events:".length() + 3));
			}

			// Header row of the legend: getter names on the left, event names on the right.
			gDef.comment("Legend:@LEvents:" + spaces_required + "@r");
			// The loop runs over the larger of the getter and event counts, but is capped at
			// colors.length - 1. With the local six-colour palette, that is at most 5 legend rows.
			for (int i = 0; i < Math.max(getters.length, host
					.getHistoryGraphEvent().size())
					&& i < colors.length - 1; i++) {
				if (i < getters.length) {
					gDef.line("s" + i, colors[i], getters[i].getValueName()
							+ "@L");
				}

				if (i < host.getHistoryGraphEvent().size()) {
					// add events
					HistoryGraphEvent ev = ((HistoryGraphEvent) host
							.getHistoryGraphEvent().elementAt(i));
					// Converts both instants to whole days since the epoch by integer division of
					// milliseconds, so the index counts UTC day boundaries. For example, an event
					// two days after timestamps[0] gets index 2 and is drawn at timestamps[2].
					int index = (int) (ev.getCalendar().getTimeInMillis() / (24 * 3600 * 1000))
							- (int) (timestamps[0].getTimeInMillis() / (24 * 3600 * 1000));

					// An event outside the plotted range still emits a newline comment, so the
					// getter lines and event rows of the legend keep the same row count.
					if (index >= 0 && index < timestamps.length) {
						gDef.vrule(timestamps[index], ev.getColorAsColor(), ev
								.getName()
								+ spaces.substring(0, max_event_name_len
										- ev.getName().length()) + "@r", 2);
					} else {
						gDef.comment("\n");
					}

				} else {
					gDef.comment("\n");
				}
			}

			/* ********************************************************************** */

			// Time axis grid depends on the report duration (JRobin time unit codes)
			int report_duration_days = (int) (timestamps[timestamps.length - 1]
					.getTimeInMillis() / 1000 / 60 / 60 / 24)
					- (int) (timestamps[0].getTimeInMillis() / 1000 / 60 / 60 / 24);
			// Reports longer than 8 days get month labels. Reports of 3 to 8 days get weekday
			// labels. Reports of 2 days or fewer keep the JRobin defaults.
			if (report_duration_days > 8) {
				String date_format = "MMMyy";
				// Example: 365 timestamps on a 400 px figure gives round(0.91) = 1, then 2 after
				// the increment below. Because date_format is fixed at "MMMyy", the increment
				// always happens.
				int major_grid_step = (int) Math.round((double) timestamps.length
						/ figure_width);
				if (date_format.length() > 3) {
					major_grid_step++;
				}
				gDef.setTimeAxis(5, 1, 5, major_grid_step,
						date_format, major_grid_step == 1);
			} else if (report_duration_days > 2) {
				gDef.setTimeAxis(2, 24, 3, 1, "EE",
						false);
				gDef.setFirstDayOfWeek(1);
			}

			RrdGraph graph = new RrdGraph(gDef, true);
			graph.saveAsPNG(filename, figure_width, figure_height);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* ********************************************************************* *
	 * Miscellaneous methods                                                 *
	 * ********************************************************************* */

	// Display the number of bytes in the user understand format
	public String longToDownloadQuantity(long bytes) {
		String[] suffix = new String[] { "B", "KB", "MB", "GB", "TB" };
		double number = bytes;
		int index;

		// The loop only divides while the value is strictly above 1024, so exactly 1024 bytes
		// stays "1024.0 B".
		for (index = 0; number > 1024 && index < suffix.length; index++) {
			number /= 1024;
		}

		// Keeps one decimal. For example, 1536 bytes becomes 1.5 and is printed as "1.5 KB".
		return "" + Math.round(number * 10) / 10f + " " + suffix[index];
	}

	public String getReportHeader() {
		return getReportHeader(0);
	}

	public String getReportHeader(int nbr_subdirs) {
		// html
		StringBuffer buffer = new StringBuffer();

		// script
		String str_2dot = "";
		// One "../" per subdirectory level. For example, 2 gives "../../sorttable.js".
		for (int i = 0; i < nbr_subdirs; i++) {
			str_2dot += "../";
		}
		buffer.append("<script type=\"text/javascript\" src=\"" + str_2dot
				+ "sorttable.js\">" + "</script>\n");

		buffer.append("<link rel=\"" + "stylesheet" + "\" href=\"" + str_2dot
				+ "look_and_feel.css" + "\" type=\"" + "text/css" + "\" />");

		return new String(buffer);
	}

	public String booleanToYesNoImageURL(boolean value) {
		if (value) {
			return "<img src=\"images/yes.png\" border=0>";
		} else {
			return "<img src=\"images/no.png\" border=0>";
		}
	}

	public double round(double value, int nbr_digits) {
		double factor = 1;
		// factor is 10 to the nbr_digits. Zero or negative digits leave it at 1, which rounds to a
		// whole number. Example: round(3.14159, 2) gives 3.14.
		for (; nbr_digits > 0; nbr_digits--) {
			factor *= 10;
		}

		return (double) Math.round(value * factor) / factor;
	}

	public void setAveragePagesPerVisit(double avg_pages_per_visit) {
		this.avg_pages_per_visit = avg_pages_per_visit;
	}

	public double getAveragePagesPerVisit() {
		return avg_pages_per_visit;
	}

}
