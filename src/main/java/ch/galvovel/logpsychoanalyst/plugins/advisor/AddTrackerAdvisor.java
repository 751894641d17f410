/*
 * Builds an HTML advice section listing pages that human visitors saw without any tracker
 * reporting back, together with the tracker snippet to add to them. Tracker pages are gathered
 * from the 'pages_with_tracker' value of every general plugin in the statistics builder. Then, for
 * each closed human visit that has no installed plugins recorded and touched no tracker page, it
 * counts how often each visited URL appears, with the query string removed and .pdf files skipped.
 * The counts are sorted and shown against each URL's recognized totals, followed by a recommended
 * number of tracker pages derived from the average pages per visit. getHTMLAdvice reads both
 * builders, so the HTTP variants must be passed to both setters first. The advice is an empty
 * string when there is no statistics builder or no 'human' statistic bag.
 */
package ch.galvovel.logpsychoanalyst.plugins.advisor;

import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.IntegerCounter;
import ch.galvovel.logpsychoanalyst.RecognizedURL;
import ch.galvovel.logpsychoanalyst.StatisticBag;
import ch.galvovel.logpsychoanalyst.Visit;
import ch.galvovel.logpsychoanalyst.VisitedURL;
import ch.galvovel.logpsychoanalyst.plugins.GeneralPlugin;
import ch.galvovel.logpsychoanalyst.plugins.PluginConfigurator;
import ch.galvovel.logpsychoanalyst.plugins.PluginManager;
import ch.galvovel.logpsychoanalyst.report.HTTPStatisticsBuilder;
import ch.galvovel.logpsychoanalyst.report.HTTPStatisticsHTMLReportBuilder;
import ch.galvovel.logpsychoanalyst.report.ReportBuilder;
import ch.galvovel.logpsychoanalyst.report.StatisticsBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * This plugin gives advice so users can add Javascript tracker to more pages
 */
public class AddTrackerAdvisor implements AdvisorPlugin
{

  static {
    PluginManager.registerAdvisorPlugin(new AddTrackerAdvisor());
  }

  /**
   * Stays null unless an HTTPStatisticsBuilder is passed; other builder types are ignored, and so
   * is the report builder in the same way.
   */
  private HTTPStatisticsBuilder stat_builder = null;

  private HTTPStatisticsHTMLReportBuilder report_builder = null;

  public void setStatisticsBuilder(StatisticsBuilder stat_builder)
  {
    if (stat_builder instanceof HTTPStatisticsBuilder) {
      this.stat_builder = (HTTPStatisticsBuilder) stat_builder;
    }
  }

  public void setReportBuilder(ReportBuilder report_builder)
  {
    if (report_builder instanceof HTTPStatisticsHTMLReportBuilder) {
      this.report_builder = (HTTPStatisticsHTMLReportBuilder) report_builder;
    }
  }

  public String getHTMLAdvice()
  {
    if (stat_builder == null) {
      return "";
    }

    ArrayList pages_with_tracker = new ArrayList();
    // Union of the tracker pages reported by all general plugins, kept in first-seen order without
    // duplicates; a plugin that returns null adds nothing.
    Enumeration plugins_enum = stat_builder.plugins.elements();
    while (plugins_enum.hasMoreElements()) {
      GeneralPlugin plugin = (GeneralPlugin) plugins_enum.nextElement();
      Vector tracker_pages = (Vector) plugin
          .getValue("pages_with_tracker");
      if (tracker_pages != null) {
        Enumeration pages_enum = tracker_pages.elements();
        while (pages_enum.hasMoreElements()) {
          String page = (String) pages_enum.nextElement();
          if (!pages_with_tracker.contains(page)) {
            pages_with_tracker.add(page);
          }
        }
      }
    }

    // Matched case-sensitively against the text from the last '.' onward, so '.PDF' is not
    // skipped.
    Vector not_html_page_extension = new Vector();
    not_html_page_extension.add(".pdf");

    Hashtable ht_hist_url_undetailed_visits = new Hashtable();

    StatisticBag human_stats = (StatisticBag) stat_builder.stats.statistic_bags
        .get("human");
    if (human_stats == null) {
      return "";
    }

    for (int j = 0; j < human_stats.closed_visits.size(); j++) {
      Visit visit = (Visit) human_stats.closed_visits.get(j);
      // A visit counts as undetailed when no plugin data was recorded for it and it touched none
      // of the tracker pages.
      if (visit.getInstalledPlugins().size() == 0
          && !visit.containsAnyPages(pages_with_tracker)) {
        ArrayList pages = visit.getVisitedPages();
        for (int i = 0; i < pages.size(); i++) {
          VisitedURL vurl = (VisitedURL) pages.get(i);
          if (vurl.getURL() == null) {
            continue;
          }

          String key = vurl.getURL().url;

          // Query strings are merged into one key: '/menu.html?id=3' and '/menu.html?id=4' both
          // count as '/menu.html'.
          int index_questionmark = key.indexOf('?');
          if (index_questionmark >= 0) {
            key = key.substring(0, index_questionmark);
          }

          // The extension runs from the last dot anywhere in the path, so '/a.b/page' yields
          // '.b/page', which is not listed and is therefore counted.
          int last_dot = key.lastIndexOf('.');
          if (last_dot >= 0) {
            String extension = key.substring(last_dot);
            if (not_html_page_extension.contains(extension)) {
              continue;
            }
          }

          // One counter per distinct URL, incremented once for each time the URL appears in an
          // undetailed visit, so repeat views within a visit count again.
          IntegerCounter count = (IntegerCounter) ht_hist_url_undetailed_visits
              .get(key);
          if (count == null) {
            count = new IntegerCounter();
            count.object = key;
            ht_hist_url_undetailed_visits.put(key, count);
          }

          count.inc();
        }
      }
    }

    double pages_per_visit = report_builder.getAveragePagesPerVisit();
    // The site's page total is the number of distinct undetailed URLs plus the number of tracker
    // pages.
    int nbr_pages_total = ht_hist_url_undetailed_visits.size()
        + pages_with_tracker.size();

    ArrayList undetailed_urls = new ArrayList(
        ht_hist_url_undetailed_visits.values());
    // The order comes from IntegerCounter's own comparison.
    Collections.sort(undetailed_urls);

    // Build report
    StringBuffer buffer = new StringBuffer();

    buffer
        .append("<a name=advice_unknown_plugin><table class=\"reporttable\">");
    buffer
        .append("<tr><td class=\"tabletitle\">&nbsp;<img src=images/advice.png> Reduce unknown plugins and screen resolution</td><td align=right><a href=help/advice_unknown_plugin.html><img border=0 src=images/help.png></a> </td></tr>");
    buffer.append("<tr><td colspan=3>");

    buffer
        .append("<p>You could lower your 'unknown' rate of screen size and plugins by adding the following HTML code:");
    buffer.append("<p><code>");
    buffer
        .append("  &lt;script language=javascript content=\"text/javascript\" src=\"/js/logpsychoanalyst_tracker.js\"&gt;&lt;/script&gt;<br>");
    buffer.append("  &lt;noscript&gt;<br>");
    buffer
        .append("    &lt;a href=/iamabot.html&gt;&lt;img src=\"/js/logpsychoanalyst_tracker.js?javascript=no\" height=1 width=1 border=0&gt;&lt;/a&gt;<br>");
    buffer.append("  &lt;/noscript&gt;<br>");
    buffer.append("</code>");
    buffer
        .append("<p>to the bottom of one (or more) of the following pages:\n");

    buffer
        .append("<p><table id=\"t_advice_unknown_browser_info\" class=\"sortable\" width=\"100%\">\n");
    buffer
        .append("<tr><th width=80%>Pages without tracker</th><th nowrap>Undetailed visits</th><th nowrap>Can be reduced up to</th></tr>");
    for (Iterator url_iterator = undetailed_urls.iterator(); url_iterator
        .hasNext();) {
      IntegerCounter count = (IntegerCounter) url_iterator.next();
      String key = (String) count.object;

      RecognizedURL recognized_url = human_stats.url_group_manager
          .getRecognizedURL2(key);
      // The largest of the URL's visit, page and hit counts is the denominator, and rows where all
      // three are zero are left out, which avoids dividing by zero; for example, 12 undetailed
      // visits against a maximum of 48 gives 12*100/48 = 25%, truncated by integer division.
      long total_hits = Math.max(recognized_url.nbr_visits, Math.max(
          recognized_url.nbr_pages, recognized_url.nbr_hits));
      if (total_hits != 0) {
        buffer.append("<tr><td>" + escapeHTML(key) + "</td><td>" + count.i
            + "</td><td>" + (count.i * 100 / total_hits)
            + "%</td></tr>\n");
      }
    }
    buffer.append("</table>");

    // The recommendation is total pages divided by pages per visit, floored to one decimal: 50
    // pages at 3.0 pages per visit gives floor(166.66)/10 = 16.6.
    buffer
        .append("<p>You currently have an average of "
            + pages_per_visit
            + " pages per visit. As you have "
            + nbr_pages_total
            + " pages on your site, it is recommended that "
            + (Math.floor(nbr_pages_total / pages_per_visit * 10) / 10.0)
            + " pages include a tracker.<p>The pages with tracker are currently:");

    buffer
        .append("<p><table id=\"t_advice_unknown_browser_info2\" class=\"sortable\" width=\"100%\">\n");
    buffer.append("<tr><th width=80%>Page with tracker included</th></tr>");
    for (int i = 0; i < pages_with_tracker.size(); i++) {
      buffer.append("<tr><td>"
          + escapeHTML(pages_with_tracker.get(i).toString()) + "</td></tr>");
    }

    buffer.append("</table>");

    return new String(buffer);
  }

  /**
   * Replaces the five HTML-significant characters with entities so that URLs taken from the log
   * print as text inside the table; for example, 'a<b&c' becomes 'a&lt;b&amp;c'.
   */
  private static String escapeHTML(String s)
  {
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&':
          sb.append("&amp;");
          break;
        case '<':
          sb.append("&lt;");
          break;
        case '>':
          sb.append("&gt;");
          break;
        case '"':
          sb.append("&quot;");
          break;
        case '\'':
          sb.append("&#39;");
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }

  public PluginConfigurator getConfigPanel(Host host)
  {
    return null;
  }

}
