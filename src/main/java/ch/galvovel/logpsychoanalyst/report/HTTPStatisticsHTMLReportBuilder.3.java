package ch.galvovel.logpsychoanalyst.report;
import ch.galvovel.logpsychoanalyst.DailyActivityStorage;
import ch.galvovel.logpsychoanalyst.DailyActivityStorageOwner;
import ch.galvovel.logpsychoanalyst.HTTPStatisticElement;
import ch.galvovel.logpsychoanalyst.RecognizedPlugin;
import ch.galvovel.logpsychoanalyst.StatisticElement;
import ch.galvovel.logpsychoanalyst.StatisticElementArrayGetter;
import ch.galvovel.logpsychoanalyst.StatisticsTable;
import ch.galvovel.logpsychoanalyst.logformat.LogFormat;
import ch.galvovel.tools.PiePlot3D2;
import ch.galvovel.tools.SortableCategoryDataset;
import ch.galvovel.tools.SortablePieDataset;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.ui.RectangleInsets;

public class HTTPStatisticsHTMLReportBuilder implements ReportBuilder {


    /**
     * Creates sorted stacked bar diagram
     */
    public void writeBarReport(Calendar last_date, int nbr_days, ArrayList stats, String filename, int width, int height) {
        Calendar first_date = (Calendar) last_date.clone();
        first_date.add(Calendar.DAY_OF_YEAR, -nbr_days);
        SortableCategoryDataset dataset = new SortableCategoryDataset();
        String[] series_names = new String[]{"Installed", "Installed (predicted)", "Uninstalled (predicted)", "Uninstalled"};

        for (int i = 0; i < Math.min(10, stats.size()); i++) {
            DailyActivityStorage fam = ((DailyActivityStorageOwner) stats.get(i)).getDailyActivityStorage();

            // Get accumulated statistics from date
            StatisticElement[] visits = fam.getRange(first_date, last_date);

            // Accumulate visit statistics
            RecognizedPlugin total = new RecognizedPlugin();

            // Accumulate
            for (int k = 0; k < visits.length; k++)
                total.merge((HTTPStatisticElement) visits[k]);

            // Compute stacked
            long count;
            for (int j = 1; j <= 4; j++) {
                count = total.getValue(j);
                dataset.addValue((double) (count * 100) / (total.nbr_visits + total.nbr_pages + total.nbr_hits), series_names[j - 1], fam.getShortName());
            }
        }

        // Sort "Installed" value
        dataset.sort(series_names[0]);

        JFreeChart chart = ChartFactory.createBarChart(null, null, "Value", dataset, PlotOrientation.VERTICAL, true, false, false);
        chart.getLegend().setItemFont(new Font("SansSerif", Font.PLAIN, 9));
        chart.setBackgroundPaint(java.awt.Color.white);

        CategoryPlot plot = (CategoryPlot) chart.getCategoryPlot();
        plot.setBackgroundPaint(Color.lightGray);
        plot.setDomainGridlinePaint(Color.white);
        plot.setDomainGridlinesVisible(true);
        plot.setRangeGridlinePaint(Color.white);

        StackedBarRenderer rend = new StackedBarRenderer();
        rend.setSeriesPaint(3, Color.RED);               // Not available
        rend.setSeriesPaint(2, new Color(180, 60, 60));  // predicted lost
        rend.setSeriesPaint(1, new Color(60, 180, 60));  // predicted gain
        rend.setSeriesPaint(0, Color.GREEN);             // Available
        plot.setRenderer(rend);

        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

        BarRenderer renderer = (BarRenderer) plot.getRenderer();
        renderer.setDrawBarOutline(false);

        CategoryAxis domainAxis = plot.getDomainAxis();
        domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 6.0));

        BufferedImage bimg = chart.createBufferedImage(width, height);
        ((java.awt.Graphics2D) bimg.getGraphics()).setBackground(new java.awt.Color(102, 102, 102));
        chart.draw((java.awt.Graphics2D) bimg.getGraphics(), new java.awt.geom.Rectangle2D.Double(1, 1, width, height));
        try {
            javax.imageio.ImageIO.write(bimg, "PNG", new File(filename));
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Generates a histogram plot
     * @param data Data to be displayed
     * @param filename File name
     * @param width Width
     * @param height Height
     * @param nbr_bins Number of bins
     */
    public void writeHist(double[] data, String filename, int width, int height, int nbr_bins) {
        HistogramDataset dataset = new HistogramDataset();
        dataset.addSeries(new Double(1), data, nbr_bins);

        JFreeChart chart = ChartFactory.createHistogram(
                null, "Inter-Visit Interval [h]", null, dataset,
                PlotOrientation.VERTICAL, false, false, false);
        if (chart.getLegend() != null)
            chart.getLegend().setItemFont(new Font("SansSerif", Font.PLAIN, 9));
        chart.setBackgroundPaint(new java.awt.Color(255, 255, 255, 255));

        XYPlot plot = (XYPlot) chart.getXYPlot();
        plot.setBackgroundPaint(Color.lightGray);
        plot.setDomainGridlinePaint(Color.white);
        plot.setDomainGridlinesVisible(true);
        plot.setRangeGridlinePaint(Color.white);

        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

        BufferedImage bimg = chart.createBufferedImage(width, height);
        ((java.awt.Graphics2D) bimg.getGraphics()).setBackground(new java.awt.Color(102, 102, 102));
        chart.draw((java.awt.Graphics2D) bimg.getGraphics(), new java.awt.geom.Rectangle2D.Double(1, 1, width, height));
        try {
            javax.imageio.ImageIO.write(bimg, "PNG", new File(filename));
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates pi-chart report
     */
    public void writePieReport(Calendar last_date, int nbr_days, ArrayList stats, String filename, int width, int height, StatisticElementArrayGetter getter) {
        Calendar first_date = (Calendar) last_date.clone();
        first_date.add(Calendar.DAY_OF_YEAR, -nbr_days);
        SortablePieDataset dataset = new SortablePieDataset();
        for (int i = 0; i < Math.min(10, stats.size()); i++) {
            DailyActivityStorage fam = ((DailyActivityStorageOwner) stats.get(i)).getDailyActivityStorage();
            // Get accumulated statistics from date
            double[] values = getter.getValues(fam, first_date.getTimeInMillis(), last_date.getTimeInMillis());
            // Sum up values
            int total_values = 0;
            for (int j = 0; j < values.length; j++)
                total_values += values[j];
            if (total_values > 0)
                dataset.setValue(fam.getShortName(), new Double(total_values));
        }
        // Sort by values
        dataset.sortByValues();

        // Create Plot
        PiePlot3D2 plot = new PiePlot3D2(dataset);
        plot.setInsets(new RectangleInsets(-1, -1, 0, 0));                               // use all space
        plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0}: {2}"));
        boolean legend = false;
        JFreeChart chart = new JFreeChart(
                null,
                JFreeChart.DEFAULT_TITLE_FONT,
                plot,
                legend);

        plot.setLabelFont(new Font("SansSerif", Font.PLAIN, 10));
        plot.setNoDataMessage("No data available");
        plot.setCircular(false);
        plot.setLabelGap(0.02);
        plot.setForegroundAlpha(0.95f);
        plot.setDepthFactor(0.1);
        plot.setMaximumLabelWidth(0.3);
        plot.setStartAngle(70);
        plot.setBackgroundPaint(new Color(238, 238, 238));

        BufferedImage bimg = chart.createBufferedImage(width, height);
        ((java.awt.Graphics2D) bimg.getGraphics()).setBackground(new java.awt.Color(102, 102, 102));
        chart.draw((java.awt.Graphics2D) bimg.getGraphics(), new java.awt.geom.Rectangle2D.Double(1, 1, width, height));
        try {
            javax.imageio.ImageIO.write(bimg, "PNG", new File(filename));
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the HTML report page for the given <PARAM table>
     * @param table Table data
     * @param limit_table_size - true if only a subset of table elements are displayed
     * @param columns Columns
     * @param filename_details - if not null then it defines a file name where additional details can be displayed (Insert into a header line at the table)
     * @param filename_unknown - if not null then it defines a file name where information about unknown items are displayed (Insert into a header line at the table)
     * @param filename_help - if not null then it defines a file name for a help topic (Insert into a header line at the table)
     * @return HTML code
     */
    public String makeReportTable(
            StatisticsTable table,
            boolean limit_table_size,
            String columns,
            String filename_details,
            String filename_unknown,
            String filename_help) {
        return makeReportTable(table, limit_table_size, columns, filename_details, filename_unknown, filename_help, "");
    }

    /**
     * Creates the HTML report page for the given <PARAM table>
     * @param table Table data
     * @param limit_table_size - true if only a subset of table elements are displayed
     * @param columns - selection string: Specifies the colums which should be displayed in the table
     * @param filename_details - if not null then it defines a file name where additional details can be displayed (Insert into a header line at the table)
     * @param filename_unknown - if not null then it defines a file name where information about unknown items are displayed (Insert into a header line at the table)
     * @param filename_help - if not null then it defines a file name for a help topic (Insert into a header line at the table)
     * @param footnotes Text for footnotes
     * @return HTML code
     */
    public String makeReportTable(
            StatisticsTable table,
            boolean limit_table_size,
            String columns,
            String filename_details,
            String filename_unknown,
            String filename_help,
            String footnotes) {
        StringBuffer result = new StringBuffer();

        // Sort table
        table.sort();

        // Get total
        table.getTotal();
        table.getTotalTop();

        // Heading
        result.append("<p>");
        result.append("<table class=\"reporttable\">");
        result.append("<tr><td class=\"tabletitle\">&nbsp;" + table.getName() + " " + ((table.nbr_displayed_rows_in_summary > 0) && limit_table_size ? "(Top " + table.nbr_displayed_rows_in_summary + ")" : ""));
        if (filename_details != null)
            result.append("&nbsp;&nbsp;&nbsp;-&nbsp;&nbsp;&nbsp;<a href=\"" + filename_details + "\">" + "<img src=\"images/details.png\" border=0>" + " Details</a>");
        if (filename_unknown != null)
            result.append("&nbsp;&nbsp;&nbsp;-&nbsp;&nbsp;&nbsp;<a href=" + filename_unknown + ">" + "<img alt=\"Displays details about unknown informations\" src=\"images/unknown.png\" style=\"border: 0px solid ; width: 16px; height: 16px;\" align=\"middle\">" + " Unknown</a>");
        result.append("</td><td align=right>");
        if (filename_help != null)
            result.append("<a href=help/" + filename_help + "><img border=0 src=images/help.png></a>");
        result.append("</td></tr>");
        result.append("<tr><td colspan=3>"); // Enclose table next row
        // Table
        result.append(makeTable(table, limit_table_size, columns, filename_details, filename_unknown, filename_help, footnotes));
        // Last line and close
        result.append("</td></tr></table>");
        return result.toString();
    }

    /**
     * Creates the HTML table for the given <PARAM table>
     * @param table Content table
     * @param limit_table_size - true if only a subset of table elements are displayed
     * @param columns - selection string: Specifies the colums which should be displayed in the table
     * @param filename_details - if not null then it defines a file name where additional details can be displayed (Insert into a header line at the table)
     * @param filename_unknown - if not null then it defines a file name where information about unknown items are displayed (Insert into a header line at the table)
     * @param filename_help - if not null then it defines a file name for a help topic (Insert into a header line at the table)
     * @param footnotes - Text which should be displayed as page footer
     * @return HTML code
     */
    public String makeTable(
            StatisticsTable table,
            boolean limit_table_size,
            String columns,
            String filename_details,
            String filename_unknown,
            String filename_help,
            String footnotes) {

        StringBuffer result = new StringBuffer();
        int percent_graphic_bar_width = 70;
        int percent_graphic_bar_height = 5;
        boolean use_graphic_bar = true;

        // Sort table
        table.sort();

        // Get total
        HTTPStatisticElement total = table.getTotal();
        HTTPStatisticElement total_top = table.getTotalTop();

        // Write table
        result.append("<table id=\"t_" + table.getName().replaceAll(" ", "_").toLowerCase() + "\" width=100% class=\"sortable\">");    // convert string to lower case valid id for JavaScript
        result.append("  <tr>");
        String str_others = "Other: " + Math.max(0, table.size() - table.nbr_displayed_rows_in_summary) + " " + table.getFirstColumnName().toLowerCase() + " (";
        String str_totals = "Total: " + table.size() + " " + table.getFirstColumnName().toLowerCase() + " (";
        result.append("    <th>" + table.getFirstColumnName() + "</th>");
        for (int i = 0; i < columns.length(); i++) {
            char c = columns.charAt(i);
            switch (c) {
                case 'D':
                    result.append("<th>Last Visit Date</th>");
                    break;
                case 'V':
                    result.append("<th>Visits</th>");
                    if (i > 0) {
                        str_others += ",";
                        str_totals += ",";
                    }
                    str_others += " " + (total.nbr_visits - total_top.nbr_visits) + " visits";
                    str_totals += " " + total.nbr_visits + " visits";
                    break;
                case 'H':
                    result.append("<th>Hits</th>");
                    if (i > 0) {
                        str_others += ",";
                        str_totals += ",";
                    }
                    str_others += " " + (total.nbr_hits - total_top.nbr_hits) + " hits";
                    str_totals += " " + total.nbr_hits + " hits";
                    break;
                case 'P':
                    result.append("<th>Pages</th>");
                    if (i > 0) {
                        str_others += ",";
                        str_totals += ",";
                    }
                    str_others += " " + (total.nbr_pages - total_top.nbr_pages) + " pages";
                    str_totals += " " + total.nbr_pages + " pages";
                    break;
                case 'B':
                    result.append("<th>Bandwidth</th>");
                    if (i > 0) {
                        str_others += ",";
                        str_totals += ",";
                    }
                    str_others += " " + longToDownloadQuantity(total.size - total_top.size);
                    str_totals += " " + longToDownloadQuantity(total.size);
                    break;
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    int index = Integer.parseInt("" + c);
                    result.append("<th>" + table.getColumnName(index) + "</th>");
                    if (i > 0) {
                        str_others += ",";
                        str_totals += ",";
                    }
                    str_others += " " + (total.getValue(index) - total_top.getValue(index));
                    str_totals += " " + total.getValue(index);
                    break;
            }
        }
        str_others += ").<br>";
        str_totals += ").";
        result.append("  </tr>");

        Iterator e = table.getArrayList().iterator();
        for (int j = 0; ((j < table.nbr_displayed_rows_in_summary) || (!limit_table_size)) && e.hasNext(); j++) {
            HTTPStatisticElement elem = (HTTPStatisticElement) e.next();
            result.append("<tr><td>" + elem.getName(filename_unknown) + "</td>");
            // Cycle all other columns to insert values now
            for (int i = 0; i < columns.length(); i++) {
                char c = columns.charAt(i);
                switch (c) {
                    case 'D':
                        result.append("<td>" + (elem.getDate() != 0 ? LogFormat.df.format(new Date(elem.getDate())) : "?") + "</td>");
                        break;
                    case 'V':
                        result.append("<td align=right>" + elem.nbr_visits + "&nbsp;&nbsp;&nbsp;(" + (((total.nbr_visits != 0) ? ((elem.nbr_visits * 100) / total.nbr_visits) : 0)) + "%)" + (use_graphic_bar ? "<br><img width=" + ((total.nbr_visits != 0) ? (elem.nbr_visits * percent_graphic_bar_width / total.nbr_visits) : 0) + " height=" + percent_graphic_bar_height + " src=images/bar_green_horiz.png>" : "") + "</td>");
                        break;
                    case 'H':
                        result.append("<td align=right>" + elem.nbr_hits + "&nbsp;&nbsp;&nbsp;(" + (((total.nbr_hits != 0) ? ((elem.nbr_hits * 100) / total.nbr_hits) : 0)) + "%)" + (use_graphic_bar ? "<br><img width=" + ((total.nbr_hits != 0) ? (elem.nbr_hits * percent_graphic_bar_width / total.nbr_hits) : 0) + " height=" + percent_graphic_bar_height + " src=images/bar_green_horiz.png>" : "") + "</td>");
                        break;
                    case 'P':
                        result.append("<td align=right>" + elem.nbr_pages + "&nbsp;&nbsp;&nbsp;(" + (((total.nbr_pages != 0) ? ((elem.nbr_pages * 100) / total.nbr_pages) : 0)) + "%)" + (use_graphic_bar ? "<br><img width=" + (((total.nbr_pages != 0) ? (elem.nbr_pages * percent_graphic_bar_width / total.nbr_pages) : 0)) + " height=" + percent_graphic_bar_height + " src=images/bar_green_horiz.png>" : "") + "</td>");
                        break;
                    case 'B':
                        result.append("<td align=right>" + longToDownloadQuantity(elem.size) + "&nbsp;&nbsp;&nbsp;(" + (((total.size != 0) ? ((elem.size * 100) / total.size) : 0)) + "%)" + (use_graphic_bar ? "<br><img width=" + (((total.size != 0) ? (elem.size * percent_graphic_bar_width / total.size) : 0)) + " height=" + percent_graphic_bar_height + " src=images/bar_green_horiz.png>" : "") + "</td>");
                        break;
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        int index = Integer.parseInt("" + c);
                        long value = elem.getValue(index);
                        result.append("<td align=right>" + value + "&nbsp;&nbsp;&nbsp;(" + ((elem.getTotal(index) != 0) ? value * 100 / elem.getTotal(index) : 0) + "%)" + (use_graphic_bar ? "<br><img width=" + ((elem.getTotal(index) != 0) ? value * percent_graphic_bar_width / elem.getTotal(index) : 0) + " height=" + percent_graphic_bar_height + " src=images/bar_green_horiz.png>" : "") + "</td>");

                }
            }
            result.append("</tr>");
        }
        result.append("</table><p>");
        if (limit_table_size)
            result.append(str_others);
        result.append(str_totals + footnotes);
        return result.toString();
    }

}
