/*
 * Builds the PhpBB email-collector section of the HTML report. The static initialiser registers
 * one instance with PluginManager. getReport then takes the matching visit detector from the
 * registered visit plugins. It renders the detector's daily visit history into a PNG through the
 * report builder, and pairs that image with an HTML table that gives each counted poster's host,
 * user agent, last visit and post count. Visitor-supplied strings pass through escapeHtml before
 * they enter the table.
 */
package ch.galvovel.logpsychoanalyst.plugins.report;

import ch.galvovel.logpsychoanalyst.DailyActivityStorage;
import ch.galvovel.logpsychoanalyst.HTTPStatisticElement;
import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.IntegerCounter;
import ch.galvovel.logpsychoanalyst.StatisticElementArrayGetter;
import ch.galvovel.logpsychoanalyst.plugins.PluginConfigurator;
import ch.galvovel.logpsychoanalyst.plugins.PluginManager;
import ch.galvovel.logpsychoanalyst.plugins.visit.PhpBbEmailCollectorDetector;
import ch.galvovel.logpsychoanalyst.plugins.visit.PhpBbPosterDetectorElement;
import ch.galvovel.logpsychoanalyst.report.HTTPStatisticsHTMLReportBuilder;

import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Reports visits of PhpBB email collectors
 */
public class PhpBbEmailCollectorReport implements ReportPlugin
{
    static
    {
        // Registration runs once, when the class is initialised; until something loads this class,
        // PluginManager does not know about the plugin.
        PluginManager.registerReportPlugin(new PhpBbEmailCollectorReport());
    }

    /**
     * Overwritten by every getReport call, so it holds the builder from the most recent call.
     */
    HTTPStatisticsHTMLReportBuilder report_builder = null;


    /**
     * Builds the email collector section: a visit graph plus one table row per counted poster.
     * Returns an empty string for the "non-human" visitor type or when the detector is missing or
     * was not used.
     */
    public String getReport(HTTPStatisticsHTMLReportBuilder report_builder, String visitor_type)
    {
        // A null visitor_type throws here; for "non-human" the section is skipped before any
        // plugin lookup or file writing.
        if(visitor_type.equals("non-human")) return "";

        this.report_builder = report_builder;

        PhpBbEmailCollectorDetector cn_tracker = null;

        // Takes the first visit plugin that is a PhpBbEmailCollectorDetector; any later instance
        // of that type is ignored.
        Enumeration e = PluginManager.getVisitPlugins().elements();

        while (e.hasMoreElements())
        {
            Object plugin = e.nextElement();

            if (plugin instanceof PhpBbEmailCollectorDetector)
            {
                cn_tracker = (PhpBbEmailCollectorDetector) plugin;

                break;
            }
        }

        // With no detector, or one whose used flag is false, the method returns an empty string
        // and writes no graph file.
        if (cn_tracker == null || cn_tracker.used == false) return "";

        String result = "";

        DailyActivityStorage das =
                cn_tracker.getDailyActivityStorage();

        String figure_title = "Nombre de visites";

        String figure_xlabel = "Time";
        String figure_ylabel = "";

        String filename = "pbpbb_email_col.png";

        boolean normalized = false;
        int figure_width = 450;
        int figure_height = 150;

        StatisticElementArrayGetter[] getters = new StatisticElementArrayGetter[]
                {
                        HTTPStatisticElement.getter_visits,
                };

        Collection col = cn_tracker.getIntegerCounters();

        String table = "<table border=1 cellspacing=0 cellpadding=0>";
        table += "<tr>";
        table += "<td>Host</td>";
        table += "<td>UserAgent</td>";
        table += "<td>Last visit date</td>";
        table += "<td>Number of posts</td>";
        table += "</tr>";
        Iterator iter = col.iterator();
        while (iter.hasNext())
        {
            IntegerCounter count = (IntegerCounter) iter.next();
            // Each counter's object is cast to PhpBbPosterDetectorElement, so a counter holding
            // any other type throws ClassCastException; count.i is shown as the number of posts.
            PhpBbPosterDetectorElement el = (PhpBbPosterDetectorElement) count.object;
            table += "<tr>" +
                    "<td>" + escapeHtml(el.getHost().getHostName()) + "</td>" +
                    "<td>" + escapeHtml(el.getUserAgent()) + "</td>" +
		            "<td>" + new Date(el.getLastVisitDate()) + "</td>" +
                    "<td>" + count.i + "</td>" +
                    "</tr>\n";
        }
        table += "</table>";

        // The image is written to report_directory plus filename, while the HTML below refers only
        // to the bare filename, so the page must sit in report_directory for the image to load.
        // Only the visits series is plotted.
        report_builder.writeGraphic(report_builder.timestamps_days,
                das, report_builder.report_directory + filename, normalized,
                getters, figure_title, figure_xlabel, figure_ylabel, figure_width, figure_height, 7);

        result += "<p><table class=\"reporttable\"><tr>"
                + "<td class=\"tabletitle\">&nbsp;PhpBB Email collectors</td>"
                + "<td align=right><a href=help/phpbb.html><img border=0 src=images/help.png></a></td>"
                + "</tr>"
                + "<tr><td colspan=2 nowrap>"
                + "<img src=\"" + filename + "\">"
                + table
                + "</td></tr></table></p>";

        return result;
    }

    // Log values come from visitors and must not be written as raw HTML
    private static String escapeHtml(Object value)
    {
        // String.valueOf renders null as the text "null", so a missing host name or user agent
        // shows that word rather than throwing.
        String s = String.valueOf(value);
        // Ampersands are replaced first; otherwise "<" would become "&lt;" and then "&amp;lt;"
        // once its own ampersand was escaped.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public String toString()
    {
        return getClass().getSimpleName() + " (build Email collector reports)";
    }

    public PluginConfigurator getConfigPanel(Host h)
    {
        return null;
    }
}
