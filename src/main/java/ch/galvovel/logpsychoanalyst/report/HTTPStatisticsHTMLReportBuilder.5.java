package ch.galvovel.logpsychoanalyst.report;
import ch.galvovel.logpsychoanalyst.DailyActivityStorage;
import ch.galvovel.logpsychoanalyst.DailyActivityStorageOwner;
import ch.galvovel.logpsychoanalyst.HTTPStatisticElement;
import ch.galvovel.logpsychoanalyst.HistoryGraphEvent;
import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.StatisticElement;
import ch.galvovel.logpsychoanalyst.StatisticElementArrayGetter;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import org.jrobin.graph.LinearInterpolator;
import org.jrobin.graph.RrdGraph;
import org.jrobin.graph.RrdGraphDef;

/**
 * This class takes care of writing all the HTML code necessary for displaying a
 * log analysis report
 *
 * @see HTTPStatisticElement
 */
public class HTTPStatisticsHTMLReportBuilder implements ReportBuilder {
    /**
     * Must be set before the yearly graphs are drawn, since its history events become vertical
     * rules and legend entries.
     */
    public Host host;

    /**
     * Series colors in legend order. The first year graph reserves the last entry for the total
     * line.
     */
    Color[] colors = {Color.RED,
                      Color.GREEN,
                      Color.BLUE,
                      Color.BLACK,
                      Color.CYAN,
                      Color.GRAY,
                      Color.ORANGE.darker(),
                      Color.MAGENTA,
                      Color.GREEN.darker().darker(),
                      Color.PINK
    };

    /**
     * Writes two PNG picturess representing a HTTPStatisticElement[], one with
     * the number of accesses, pages and hits (filename), the other with the bandwith (filename2).
     *
     */
    public void writeImageStatisticElementArray(GregorianCalendar[] timestamps,
                                                HTTPStatisticElement[] stats,
                                                String filename,
                                                String filename2,
                                                boolean normalized,
                                                int[] nbr_activity_days)
    {
        double[] nbr_visits = new double[stats.length + 1];
        double[] nbr_pages = new double[stats.length + 1];
        double[] nbr_hits = new double[stats.length + 1];
        double[] size = new double[stats.length + 1];
        if (normalized)
        {
            HTTPStatisticElement max_values = new HTTPStatisticElement();
            for (int i = 0; i < stats.length; i++)
            {
                HTTPStatisticElement s = stats[i];
                if (s.nbr_visits > max_values.nbr_visits)
                {
                    max_values.nbr_visits = s.nbr_visits;
                }
                if (s.nbr_hits > max_values.nbr_hits)
                {
                    max_values.nbr_hits = s.nbr_hits;
                }
                if (s.nbr_pages > max_values.nbr_pages)
                {
                    max_values.nbr_pages = s.nbr_pages;
                }
                if (s.size > max_values.size)
                {
                    max_values.size = s.size;
                }
            }
            // Each series is scaled by its own maximum, so its peak becomes 1.0. A maximum of zero
            // turns 0 / 0.0 into NaN for that series.
            for (int i = 0; i < timestamps.length - 1; i++)
            {
                nbr_visits[i] = (stats[i].nbr_visits) / (double) max_values.nbr_visits;
                nbr_pages[i] = (stats[i].nbr_pages) / (double) max_values.nbr_pages;
                nbr_hits[i] = (stats[i].nbr_hits) / (double) max_values.nbr_hits;
                size[i] = (stats[i].size) / (double) max_values.size;
            }
        }
        else
        {
            int sum_nbr_activity_days = 0;
            for (int i = 0; i < nbr_activity_days.length; i++)
            {
                sum_nbr_activity_days += nbr_activity_days[i];
            }
            // Non-normalized values become averages per activity day, using the sum of all
            // nbr_activity_days entries as the divisor. A zero sum yields Infinity or NaN.
            double factor = sum_nbr_activity_days;
            for (int i = 0; i < timestamps.length - 1; i++)
            {
                nbr_visits[i] = (stats[i].nbr_visits) / factor;
                nbr_pages[i] = (stats[i].nbr_pages) / factor;
                nbr_hits[i] = (stats[i].nbr_hits) / factor;
                size[i] = (stats[i].size) / factor;
            }
        }
        // The extra last point repeats the first so the curve closes the cycle. With 24 elements
        // and 25 timestamps, index 24 gets the value of index 0. This needs timestamps.length to
        // be at most stats.length + 1.
        nbr_visits[timestamps.length - 1] = nbr_visits[0];
        nbr_pages[timestamps.length - 1] = nbr_pages[0];
        nbr_hits[timestamps.length - 1] = nbr_hits[0];
        size[timestamps.length - 1] = size[0];
        try
        {
            LinearInterpolator linear_visits = new LinearInterpolator(timestamps, nbr_visits);
            LinearInterpolator linear_pages = new LinearInterpolator(timestamps, nbr_pages);
            LinearInterpolator linear_hits = new LinearInterpolator(timestamps, nbr_hits);
            LinearInterpolator linear_size = new LinearInterpolator(timestamps, size);
            RrdGraphDef gDef = new RrdGraphDef(timestamps[0], timestamps[timestamps.length - 1]);
            gDef.setTitle("Visits, pages & hits");
            gDef.setTimeAxisLabel("hours of the day");
            gDef.datasource("linear1", linear_visits);
            gDef.datasource("linear2", linear_pages);
            gDef.datasource("linear3", linear_hits);

            gDef.setShowSignature(false); // No time/signatur at the top right
            // Base 1000 scales the counts with decimal prefixes. The size graph below uses 1024
            // for bytes.
            gDef.setBaseValue(1000);
            gDef.line("linear1", Color.RED, "visits");
            gDef.line("linear2", Color.GREEN, "pages");
            gDef.line("linear3", Color.BLUE, "hits");

            // Now, we create PNG graph...
            RrdGraph graph = new RrdGraph(gDef);
            graph.saveAsPNG(filename, 366, 150);

            // Create RrdGraphDef objetct for the second picture
            gDef = new RrdGraphDef(timestamps[0], timestamps[timestamps.length - 1]);
            gDef.setTitle("Downloaded data");
            gDef.setTimeAxisLabel("hours of the day");
            gDef.setVerticalLabel("size [bytes]");
            gDef.datasource("linear4", linear_size);

            gDef.setShowSignature(false); // No time/signatur at the top right
            gDef.setBaseValue(1024);
            gDef.line("linear4", Color.BLACK, null);

            // Now, we create PNG graph...
            graph = new RrdGraph(gDef);
            graph.saveAsPNG(filename2, 366, 150);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // These lengths must agree with the arrays built above, and printing them helps trace
            // index or interpolation errors.
            System.out.println("nbr_visits.length=" + nbr_visits.length);
            System.out.println("timestamps.length=" + timestamps.length);
        }
    }

    /**
     * Smooths values in place over groups of nbr_values points. A count of 0 or 1 leaves the array
     * unchanged.
     */
    public void collect(double[] values, int nbr_values, boolean sliding_window)
    {
        if (nbr_values > 1)
        {
            if (sliding_window)
            {
                // Middle value approximation: take X points, sum them up and allocate the average value
                double[] values_bak = new double[values.length];
                // Averages read from this copy so that points already smoothed in this pass do not
                // feed into later windows.
                System.arraycopy(values, 0, values_bak, 0, values.length);
                // The first and last n/2 entries keep their raw values because a full window does
                // not fit around them.
                for (int i = nbr_values / 2; i < values_bak.length - nbr_values / 2; i++)
                {
                    double sum = 0;
                    int nbr_null_values = 0;
                    // The window covers j from i - n/2 up to i + n/2 - 1. An even n reads exactly
                    // n values (n = 14 reads i-7 .. i+6), while an odd n reads n - 1 values but
                    // still divides by n.
                    for (int j = i - nbr_values / 2; j < i + nbr_values / 2; j++)
                    {
                        sum += values_bak[j];
                        if ((int) values_bak[j] == 0) nbr_null_values++;
                    }
                    values[i] = sum / nbr_values;
                }
            }
            else
            {
                // Step approximation: take X points, sum them up, and allocate the average value to all of them.
                for (int i = 0; i < values.length - nbr_values; i += nbr_values)
                {
                    double mean_value = 0;
                    for (int j = 0; j < nbr_values; j++)
                    {
                        mean_value += values[i + j];
                    }
                    for (int j = 0; j < nbr_values; j++)
                    {
                        values[i + j] = mean_value / nbr_values;
                    }
                }
            }
        }
    }

    /**
     * Writes a PNG pictures representing an ArrayList coming from an ArrayList, for one year of visits representation in a normalized manner.
     *
     */
    public void writeImageStatisticElementArrayYearVisits(GregorianCalendar[] timestamps,
                                                          ArrayList stats,
                                                          String filename,
                                                          boolean normalized,
                                                          StatisticElementArrayGetter getter)
    {
        // Uses the default width of 366 pixels.
        writeImageStatisticElementArrayYearVisits(timestamps, stats, filename, normalized, 366, getter);
    }

    /**
     * Writes a PNG pictures representing an ArrayList coming from an ArrayList, for one year of visits representation in a normalized manner.
     *
     */
    public void writeImageStatisticElementArrayYearVisits(GregorianCalendar[] timestamps,
                                                          ArrayList stats,
                                                          String filename,
                                                          boolean normalized,
                                                          int figure_width,
                                                          StatisticElementArrayGetter getter)
    {
        int sizes = stats.size();
        int length = colors.length;
        int nbr_values = timestamps.length;
        double[][] normalized_visits = new double[stats.size()][nbr_values];
        for (int i = 0; i < stats.size(); i++)
        {
            DailyActivityStorage fam = ((DailyActivityStorageOwner) stats.get(i)).getDailyActivityStorage();
            normalized_visits[i] = getter.getValues(fam, timestamps[0].getTimeInMillis(), timestamps[timestamps.length - 1].getTimeInMillis());
            // Smoothing happens before the totals are summed, so percentages compare smoothed
            // series. The second variant smooths after normalizing.
            collect(normalized_visits[i], 14, true);
        }

        double[] max_visits = new double[nbr_values];
        for (int i = 0; i < stats.size(); i++)
            for (int j = 0; j < max_visits.length; j++)
            {
                // This holds the total of all series for each day, summed after smoothing. It is
                // the denominator for the percentages and the data for the "Total visits" line.
                max_visits[j] += normalized_visits[i][j];
            }

        if (normalized)
        {
            for (int i = 0; i < stats.size(); i++)
                for (int j = 0; j < max_visits.length; j++)
                    normalized_visits[i][j] = Math.min(99.9, (normalized_visits[i][j] * 100) / (Math.max(1, max_visits[j])));
        }

        try
        {
            RrdGraphDef gDef = new RrdGraphDef(timestamps[0], timestamps[timestamps.length - 1]);
            if (normalized)
            {
                gDef.setTitle("% of visits per day");
                gDef.setVerticalLabel("% of visits");
            }
            else
            {
                gDef.setTitle("number of visits per day");
                gDef.setVerticalLabel("number of visits");
            }
            gDef.setTimeAxisLabel("days of the year");
            for (int i = 0; i < stats.size(); i++)
            {
                gDef.datasource("lin" + i, new LinearInterpolator(timestamps, normalized_visits[i]));
            }
            gDef.setShowSignature(false); // No time/signatur at the top right
            gDef.setBaseValue(1000);
            // Get maximal length of HistoryGraphEvent's name
            int max_event_name_len = 0;
            for (int i = 0; i < host.getHistoryGraphEvent().size(); i++)
            {
                HistoryGraphEvent ev = (HistoryGraphEvent) host.getHistoryGraphEvent().elementAt(i);
                max_event_name_len = Math.max(max_event_name_len, ev.getName().length());
            }

            String spaces = "                                                        ";
            String spaces_required;
            if (max_event_name_len != 0)
            {
                // Pads the "Events:" header so it ends three columns past the longest event name.
                // A longest name of 10 characters gives 6 spaces.
                spaces_required = spaces.substring(0, max_event_name_len - "Events:".length() + 3);
            }
            else spaces_required = spaces;
            gDef.comment("Legend:" + "@L" + "Events:" + spaces_required + "@r");

            // Events
            int nbr_displayed_events = 0;
            // The last color is kept for the "Total visits" line, so at most colors.length - 1
            // (nine) series and nine events get legend rows.
            int max_legend_lines = colors.length-1;
            // Each iteration writes one legend row: a series name on the left and an event name on
            // the right. When one side has run out, a line break keeps both columns aligned.
            for (int i = 0; i < Math.max(stats.size(), host.getHistoryGraphEvent().size()); i++)
            {
                if ((i < stats.size()) && (i < max_legend_lines))
                {
                    DailyActivityStorage fam = ((DailyActivityStorageOwner) stats.get(i)).getDailyActivityStorage();
                    gDef.line("lin" + i, colors[i], fam.getName() + "@L");
                }
                if ((i < host.getHistoryGraphEvent().size()) && (nbr_displayed_events < max_legend_lines))
                {
                    HistoryGraphEvent ev = (HistoryGraphEvent) host.getHistoryGraphEvent().elementAt(i);
                    // Get the difference d betwen the event date and the startdate of the graph (x)
                    //  If d = x: the event happens exatly at the beginning of the graph
                    //  If d > x: the event happens during the graph
                    //  If d < x: the event happended before the beginning of the graph. -> Don't display it
                    int d = (int) (ev.getCalendar().getTimeInMillis() / (1000L * 60L * 60L * 24L));
                    int x = (int) (timestamps[0].getTimeInMillis() / (1000L * 60L * 60L * 24L));
                    int index = d - x;
                    if ((index >= 0) && (index < timestamps.length))
                    {
                        // Each event name is padded to the longest name so the right-aligned
                        // entries line up.
                        gDef.vrule(timestamps[index], ev.getColorAsColor(), ev.getName() + spaces.substring(0, max_event_name_len - ev.getName().length()) + "@r", 2);
                        nbr_displayed_events++;
                    }
                    else gDef.comment("\n");
                }
                else if (i < max_legend_lines) gDef.comment("\n");
            }
            if (!normalized)
            {
                // Picks the color right after the last plotted series, but never beyond the last
                // color.
                int index = Math.min(stats.size(), colors.length - 1);
                gDef.datasource("lin" + index, new LinearInterpolator(timestamps, max_visits));
                gDef.line("lin" + index, colors[index], "Total visits\n", 2);
            }
            else
            {
                gDef.comment("\n");
            }
            //  Generate image
            if (figure_width==0) figure_width = 366;
            int figure_height = 200;
            String date_format = "MMMyy";
            // Label step in days is days per pixel, rounded, plus one for the wider "MMMyy"
            // labels. 366 days at 366 pixels give 2, while 100 days give 0 + 1 = 1. Labels are
            // centered only when the step is 1.
            int major_grid_step = (int) Math.round(timestamps.length/(double)figure_width);
            if (date_format.length()>3) major_grid_step++;
    	    gDef.setTimeAxis(Calendar.DAY_OF_MONTH,1,
    	             							Calendar.DAY_OF_MONTH,major_grid_step,
    	             							date_format,
    	             							(major_grid_step==1)?true:false);

            RrdGraph graph = new RrdGraph(gDef, true);
            graph.saveAsPNG(filename, figure_width, figure_height);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes a PNG pictures representing an ArrayList coming from an ArrayList, for one year of visists representation in a normalized manner.
     *
     */
    public void writeImageStatisticElementArrayYearVisits2(GregorianCalendar[] timestamps, ArrayList stats, String filename, boolean normalized)
    {
        int sizes = stats.size();
        int length = colors.length;
        int nbr_values = timestamps.length;
        double[][] normalized_visits = new double[stats.size()][nbr_values];
        double[][] max_visits = new double[stats.size()][nbr_values];
        for (int i = 0; i < stats.size(); i++)
        {
            DailyActivityStorage fam = ((DailyActivityStorageOwner) stats.get(i)).getDailyActivityStorage();
            StatisticElement[] visits = fam.getRange(timestamps[0], timestamps[timestamps.length - 1]);
            for (int j = 0; j < nbr_values; j++)
            {
                // Reads visits[j] for every timestamp, so getRange must return at least
                // timestamps.length elements, each an HTTPStatisticElement.
                HTTPStatisticElement el = (HTTPStatisticElement) visits[j];
                normalized_visits[i][j] = el.getValue(1);
                max_visits[i][j] = el.getTotal(1);
            }
        }

        if (normalized)
        {
            for (int i = 0; i < stats.size(); i++)
                for (int j = 0; j < nbr_values; j++)
                    normalized_visits[i][j] = Math.min(99.9, (normalized_visits[i][j] * 100) / (Math.max(1, max_visits[i][j])));
        }
        for (int i = 0; i < stats.size(); i++)
        {
            // Smoothing runs after the percentages are computed, so the curves average values that
            // were already capped at 99.9.
            collect(normalized_visits[i], 14, true);
        }
        try
        {
            RrdGraphDef gDef = new RrdGraphDef(timestamps[0], timestamps[timestamps.length - 1]);
            if (normalized)
            {
                gDef.setTitle("% of visits per day");
                gDef.setVerticalLabel("% of visits");
            }
            else
            {
                gDef.setTitle("number of visits per day");
                gDef.setVerticalLabel("number of visits");
            }
            gDef.setTimeAxisLabel("days of the year");
            for (int i = 0; i < stats.size(); i++)
            {
                gDef.datasource("lin" + i, new LinearInterpolator(timestamps, normalized_visits[i]));
            }
            gDef.setShowSignature(false); // No time/signatur at the top right
            gDef.setBaseValue(1000);
            // Get maximal length of HistoryGraphEvent's name
            int max_event_name_len = 0;
            for (int i = 0; i < host.getHistoryGraphEvent().size(); i++)
            {
                HistoryGraphEvent ev = (HistoryGraphEvent) host.getHistoryGraphEvent().elementAt(i);
                max_event_name_len = Math.max(max_event_name_len, ev.getName().length());
            }

            String spaces = "                                                        ";
            String spaces_required;
            if (max_event_name_len != 0)
            {
                spaces_required = spaces.substring(0, max_event_name_len - "Events:".length() + 3);
            }
            else spaces_required = spaces;
            gDef.comment("Legend:" + "@L" + "Events:" + spaces_required + "@r");
            // Only the first colors.length - 1 series get a line. An event is shown only next to a
            // series row, so events beyond the number of plotted series are never drawn.
            for (int i = 0; (i < stats.size()) && (i < colors.length - 1); i++)
            {
                DailyActivityStorage fam = ((DailyActivityStorageOwner) stats.get(i)).getDailyActivityStorage();
                gDef.line("lin" + i, colors[i], fam.getName() + "@L");

                if (i < host.getHistoryGraphEvent().size())
                {
                    HistoryGraphEvent ev = (HistoryGraphEvent) host.getHistoryGraphEvent().elementAt(i);
                    // Get the difference d betwen the event date and the startdate of the graph (x)
                    //  If d = x: the event happens exatly at the beginning of the graph
                    //  If d > x: the event happens during the graph
                    //  If d < x: the event happended before the beginning of the graph. -> Don't display it
                    int d = (int) (ev.getCalendar().getTimeInMillis() / (1000L * 60L * 60L * 24L));
                    int x = (int) (timestamps[0].getTimeInMillis() / (1000L * 60L * 60L * 24L));
                    int index = d - x;
                    if ((index >= 0) && (index < timestamps.length))
                        gDef.vrule(timestamps[index], ev.getColorAsColor(), ev.getName() + spaces.substring(0, max_event_name_len - ev.getName().length()) + "@r", 2);
                    else gDef.comment("\n");
                }
                else gDef.comment("\n");
            }

            //  Generate image
            int figure_width = 366;
            int figure_height = 200;
            String date_format = "MMMyy";
            int major_grid_step = (int) Math.round(timestamps.length/(double)figure_width);
            if (date_format.length()>3) major_grid_step++;
    	    gDef.setTimeAxis(Calendar.DAY_OF_MONTH,1,
            	             	    Calendar.DAY_OF_MONTH,major_grid_step,
            	             	    date_format,
            	             	    (major_grid_step==1)?true:false);

            RrdGraph graph = new RrdGraph(gDef, true);
            graph.saveAsPNG(filename, figure_width, figure_height);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
