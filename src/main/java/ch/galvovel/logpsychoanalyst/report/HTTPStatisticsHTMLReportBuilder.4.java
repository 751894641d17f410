package ch.galvovel.logpsychoanalyst.report;

import ch.galvovel.logpsychoanalyst.HTTPStatisticElement;
import ch.galvovel.logpsychoanalyst.IntegerCounter;
import ch.galvovel.logpsychoanalyst.RecognizedURL;
import ch.galvovel.logpsychoanalyst.RefererGroup;
import ch.galvovel.logpsychoanalyst.RefererOrRefererGroup;
import ch.galvovel.logpsychoanalyst.SearchEngineKeywords;
import ch.galvovel.logpsychoanalyst.StatisticBag;
import ch.galvovel.logpsychoanalyst.URLGroup;
import ch.galvovel.logpsychoanalyst.database.RefererDatabaseParser;
import ch.galvovel.logpsychoanalyst.logformat.LogFormat;

import java.awt.Color;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import javax.swing.tree.TreeNode;
import org.jrobin.graph.LinearInterpolator;
import org.jrobin.graph.RrdGraph;
import org.jrobin.graph.RrdGraphDef;

public class HTTPStatisticsHTMLReportBuilder implements ReportBuilder {
  public int nbr_displayed_referers = 13;
  public GregorianCalendar[] timestamps_days = null;

  public void makePageReport(
    URLGroup root, String visitor_type, String filename_base, String directory) {
    int max_filename_length = 256;
    int dir_depth = 2;
    try {
      String root_group_name = "/";
      TreeNode[] path = root.getPath();
      for (int i = 1; i < path.length; i++) {
        URLGroup g = (URLGroup) path[i];
        if (g.getDirectoryName().length() > 0)
          root_group_name += g.getDirectoryName() + "/";
      }
      
      String double_dot_str = "";
      for (int i = 0; i < dir_depth; i++)
        double_dot_str += "../";
      
      String sub_filename_base = filename_base + "." + root.group_id;
      PrintWriter sub_report =
        new PrintWriter(new FileWriter(directory + sub_filename_base + ".html"));
      sub_report.println(getReportHeader(2));
      sub_report.println("<table class=\"reporttable\">");
      sub_report.println(
        "<tr><td class=\"tabletitle\">&nbsp;Pages from "
          + root_group_name
          + "</td><td align=right><a href=" + double_dot_str + "help/pages.html><img border=0 src=" + double_dot_str
          + "images/help.png></a> </td></tr>");
      sub_report.println("<tr><td colspan=3>");
      sub_report.println(
        "<table id=\"t_" + visitor_type + "pages\" class=\"sortable\">");
      sub_report.println("  <tr>");
      sub_report.println(
        "    <th>URL</th><th>Pages</th><th>Prints</th><th>Bandwidth</th><th>Last view date</th><th>Mean view time [s]</th>");
      sub_report.println("  </tr>");
      String group_link = null;
      root.sort();
      RecognizedURL url;
      Enumeration e = root.children();
      while (e.hasMoreElements()) {
        URLGroup group = (URLGroup) e.nextElement();
        url = group.getRecognizedURL();
        if (group.getAllowsChildren()
          && ((sub_filename_base + "." + group.group_id + ".html").length()
            < max_filename_length)) {
          makePageReport((URLGroup) group, visitor_type, sub_filename_base, directory);
          group_link =
            "<a href=\""
              + sub_filename_base
              + "."
              + group.group_id
              + ".html\">"
              + group.getDirectoryNameHTML(dir_depth)
              + "</a>";
        } else {
          group_link = group.getFileName();
          if (group_link.length() == 0)
            group_link = "/";
        }
        if (url.nbr_pages <= 0 && url.nbr_prints <= 0)
          continue; /* we skip entries that have neither pages nor prints */
        sub_report.println(
          "<tr><td>"
            + group_link
            + "</td>"
            + "<td>"
            + url.nbr_pages
            + "</td>"
            + "<td>"
            + url.nbr_prints
            + "</td>"
            + "<td nowrap>"
            + longToDownloadQuantity(url.size)
            + "</td>"
            + "<td>"
            + ((url.getDate() != 0)
              ? LogFormat.df.format(new Date(url.getDate()))
              : "?")
            + "</td>"
            + "<td>"
            + ((url.nbr_pages > 0)
              ? "" + (url.getTotalVisitTime() / (1000 * url.nbr_pages))
              : "-")
            + "</td></tr>");
      }
      sub_report.println("</table>");
      sub_report.println(
        "<p>Total: "
          + root.stat.nbr_pages
          + " pages; "
          + longToDownloadQuantity(root.stat.size));
      sub_report.println("</td></tr></table>");
      sub_report.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void makeRefererReport(HTTPStatistics stats, StatisticBag statistic_bag, PrintWriter out_report,
      String report_directory) {    
    System.out.println("Building referer report...");
    RefererGroup product_referer_root = RefererDatabaseParser.getDefaultDatabase().getRootProductRefererGroup();
    HTTPStatistics.referer_group_root.computeTotals();
    HTTPStatistics.referer_group_root.sort();
    product_referer_root.computeTotals();
    product_referer_root.sort();
    out_report.println("<p>");
    out_report.println("<table class=\"reporttable\" width=50%>");
    out_report.println(
      "<tr><td class=\"tabletitle\">&nbsp;Referers (Top "
        + nbr_displayed_referers
        + ")</td><td align=right><a href=help/referer.html><img border=0 src=images/help.png></a></td></tr>");
    out_report.println("<tr><td valign=top nowrap>");
    
    // Print visits from product referers
    String referers_details_filename = statistic_bag.visitor_type+"."+product_referer_root.getID()+".html";
    referers_details_filename = referers_details_filename.replaceAll(" ", "_");
    
    long nbr_total_referers = product_referer_root.stat.nbr_visits + 
      HTTPStatistics.referer_group_root.stat.nbr_visits;
    
    out_report.println(
      "<p><strong>\"Product\"-referers</strong> (" +
      product_referer_root.stat.nbr_visits + " visits, " +
      Math.round((float) (product_referer_root.stat.nbr_visits * 100) / nbr_total_referers) +
      "%) - " + "<a href=\""+referers_details_filename+"\">" +
      "<img src=\"images/details.png\" border=0>"+" Details</a>");
    out_report.println("<table id=\"t_"
      + statistic_bag.visitor_type
      + "referer_solution"
      + "\" class=\"sortable\">");
    out_report.println("  <tr>");

    out_report.println("    <th>Referer</th><th width=5%>Visits</th>");
    out_report.println("  </tr>");
    int nbr_referers = 0;
    Enumeration e = product_referer_root.children();
    while (nbr_referers < nbr_displayed_referers && e.hasMoreElements()) {
      RefererOrRefererGroup node;
      node = (RefererOrRefererGroup) e.nextElement();
      if (node.stat.nbr_visits > 0) {
        out_report.println(
          "<tr><td>"
            + node.getHTMLString()
            + "</td>"
            + "<td>"
            + node.stat.nbr_visits
            + "&nbsp;&nbsp;&nbsp;("
            + Math.round(
              (float) (node.stat.nbr_visits * 100)
                / product_referer_root.stat.nbr_visits)
            + "%)</td></tr>");
        nbr_referers++;
      }
    }
    out_report.println("</table>");
    

    // print "solution"-referers
    referers_details_filename = statistic_bag.visitor_type+"."+HTTPStatistics.referer_group_root.getID()+".html";
    out_report.println(
      "<p><strong>\"Solution\"-referers</strong> (" +
      HTTPStatistics.referer_group_root.stat.nbr_visits + " visits, " +
      Math.round((float) (HTTPStatistics.referer_group_root.stat.nbr_visits * 100) / nbr_total_referers) +
      "%) - " + "<a href=\""+referers_details_filename+"\">" +
      "<img src=\"images/details.png\" border=0>"+" Details</a>");
    out_report.println("<table id=\"t_"
	    + statistic_bag.visitor_type
	    + "referer_solution"
	    + "\" class=\"sortable\">");
    out_report.println("  <tr>");
    out_report.println("    <th>Referer</th><th width=5%>Visits</th>");
    out_report.println("  </tr>");
    nbr_referers = 0;
    
    ArrayList solution_stats = new ArrayList();
    String filename_solution_referer_image = statistic_bag.visitor_type +
      ".daily_solution_referer.png";
    filename_solution_referer_image = filename_solution_referer_image.replaceAll(" ", "_");
    String filename_solution_referer_image_norm = statistic_bag.visitor_type +
      ".daily_solution_referer_norm.png";
    filename_solution_referer_image_norm = filename_solution_referer_image_norm.replaceAll(" ","_");

    RefererOrRefererGroup node;
    Enumeration e_solution = HTTPStatistics.referer_group_root.children();
    while (nbr_referers < nbr_displayed_referers && e_solution.hasMoreElements()) {
      node = (RefererOrRefererGroup) e_solution.nextElement();
      if (node.stat.nbr_visits > 0) {
        out_report.println(
          "<tr><td>"
            + node.getHTMLString()
            + "</td>"
            + "<td>"
            + node.stat.nbr_visits
            + "&nbsp;&nbsp;&nbsp;("
            + (node.stat.nbr_visits * 100 / HTTPStatistics.referer_group_root.stat.nbr_visits)
            + "%)</td></tr>");
        nbr_referers++;
        solution_stats.add(node.stat);
      }
    }
    out_report.println("</table>");
    out_report.println("<p>Total: " + (HTTPStatistics.referer_group_root.stat.nbr_visits + product_referer_root.stat.nbr_visits) + " visits.");

    out_report.println(
      "</td><td>"
        + getNormalizedImageTable(
          filename_solution_referer_image,
          filename_solution_referer_image_norm,
          "Solution-referer History")
        + "</td></tr></table>");
    writeImageStatisticElementArrayYearVisits(timestamps_days, solution_stats, 
        report_directory + filename_solution_referer_image, false, 480, HTTPStatisticElement.getter_visits);
    writeImageStatisticElementArrayYearVisits(timestamps_days, solution_stats, 
        report_directory + filename_solution_referer_image_norm, true, 480, HTTPStatisticElement.getter_visits);
    
    makeRefererReport(HTTPStatistics.referer_group_root, statistic_bag.visitor_type, statistic_bag.visitor_type, report_directory);
    makeRefererReport(RefererDatabaseParser.getDefaultDatabase().getRootProductRefererGroup(), statistic_bag.visitor_type, statistic_bag.visitor_type, report_directory);
  }
  
  public void makeRefererReport(RefererGroup root, String visitor_type, String filename_base, String directory) {
    try {
      String sub_filename_base = filename_base + "." + root.getID();
      PrintWriter sub_report =
        new PrintWriter(new FileWriter(directory + sub_filename_base + ".html"));
      sub_report.println(getReportHeader());
      sub_report.println("<table class=\"reporttable\">");
      sub_report.println(
        "<tr><td class=\"tabletitle\">&nbsp;Referer ("
          + root.getName()
          + ")</td><td align=right><a href=help/referer.html><img border=0 src=images/help.png></a> </td></tr>");
      sub_report.println("<tr><td colspan=3>");
      sub_report.println(
        "<table id=\"t_" + visitor_type + "referer" + "\" class=\"sortable\">");
      sub_report.println("  <tr>");
      sub_report.println(
        "    <th>Referer</th><th>Visits</th><th>Last view date</th>");
      sub_report.println("  </tr>");
      String group_link = null;
      root.sort();
      root.computeTotals();
      RefererOrRefererGroup group;
      Enumeration e = root.children();
      while (e.hasMoreElements()) {
        group = (RefererOrRefererGroup) e.nextElement();
        group_link = group.getHTMLString();
        if (!group.isLeaf() && group.stat.nbr_visits > 0) {
          makeRefererReport((RefererGroup) group, visitor_type, sub_filename_base, directory);
          group_link = "<a href=\"" + sub_filename_base + "." + ((RefererGroup) group).getID() + ".html\">" + group_link + "</a>";
        }
        if (group.stat.nbr_visits > 0)
          sub_report.println(
            "<tr><td>"
              + group_link
              + "</td>"
              + "<td>"
              + group.stat.nbr_visits
              + "&nbsp;&nbsp;&nbsp;("
              + (group.stat.nbr_visits * 100 / root.stat.nbr_visits)
              + "%)</td>"
              + "<td>"
              + (group.stat.getDate() != 0
                ? LogFormat.df.format(new Date(group.stat.getDate()))
                : "?")
              + "</td></tr>");
      }
      sub_report.println("</table>");
      sub_report.println("<p>Total: " + root.stat.nbr_visits + " visits. ");
      sub_report.println("</td></tr></table>");
      
      if (root.stat.hasKeywords()) {
        sub_report.println("<p><table class=\"reporttable\">");
        sub_report.println(
          "<tr><td class=\"tabletitle\">&nbsp;Keyphrases"
            + "</td><td align=right><a href=help/referer_keywords.html><img border=0 src=images/help.png></a> </td></tr>");
        sub_report.println("<tr><td colspan=3>");
        sub_report.println(
          "<table id=\"t_"
          + visitor_type
          + "referer_keyphrases\" class=\"sortable\">");
        sub_report.println("  <tr>");
        sub_report.println("    <th>Referer</th><th>Visits</th>");
        sub_report.println("  </tr>");
        ArrayList col = new ArrayList(root.stat.ht_keywords.values());
        Collections.sort(col);
        Iterator e2 = col.iterator();
        while (e2.hasNext()) {
          IntegerCounter count = (IntegerCounter)e2.next();
          SearchEngineKeywords key = (SearchEngineKeywords) count.object;
          sub_report.println(
            "<tr><td>"
            + escapeHTML(key.toString())
            + "</td>"
            + "<td>"
            + count.i
            + "</td></tr>");
        }
        sub_report.println("</table>");
        sub_report.println("</td></tr></table>");
      }
      
      if (root.stat.hasKeywords()) {
        sub_report.println("<p><table class=\"reporttable\">");
        sub_report.println(
          "<tr><td class=\"tabletitle\">&nbsp;Keywords"
            + "</td><td align=right><a href=help/referer_keywords.html><img border=0 src=images/help.png></a> </td></tr>");
        sub_report.println("<tr><td colspan=3>");
        sub_report.println(
          "<table id=\"t_"
            + visitor_type
            + "referer_keywords\" class=\"sortable\">");
        sub_report.println("  <tr>");
        sub_report.println("    <th>Referer</th><th>Visits</th>");
        sub_report.println("  </tr>");
        ArrayList col = new ArrayList(root.stat.getKeywordHistogram().values());
        Collections.sort(col);
        Iterator e2 = col.iterator();
        while (e2.hasNext()) {
          IntegerCounter count = (IntegerCounter)e2.next();
          String key = (String) count.object;
          sub_report.println(
            "<tr><td>"
              + escapeHTML(key)
              + "</td>"
              + "<td>"
              + count.i
              + "</td></tr>");
        }
        sub_report.println("</table>");
        sub_report.println("</td></tr></table>");
      }
      
      sub_report.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  private static String escapeHTML(String s) {
    if (s == null)
      return "";
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public String getNormalizedImageTable(
    String image_name,
    String image_name_normalized,
    String title) {
    String id =
      (image_name
        + "_pop_img").replaceAll(" ", "_").replaceAll("-", "_").replaceAll("\\.", "_");
    StringBuffer result = new StringBuffer();
    result.append(
      "<table class=\"sortable\" style=\"width: 100%; text-align: left;\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
    result.append("  <tbody>");
    result.append("    <tr>");
    result.append("      <td style=\"vertical-align: top;\">" + title + "</td>");
    result.append(
      "      <td style=\"vertical-align: top; text-align: right;\">Display in percents "
        + "<input id=\"cb_"
        + id
        + "_pop_img\" checked=\"checked\" onclick='if ("
        + "cb_"
        + id
        + "_pop_img.checked) { "
        + id
        + "_pop_img.src=\""
        + image_name_normalized
        + "\" } else {"
        + id
        + "_pop_img.src=\""
        + image_name
        + "\"}' type=\"checkbox\"><br>");
    result.append("      </td>");
    result.append("    </tr>");
    result.append("    <tr>");
    result.append(
      "      <td colspan=\"2\" rowspan=\"1\" style=\"vertical-align: top;\"><img name=\"" + id + "_pop_img\" src=\"" +
      image_name_normalized + "\"></td>");
    result.append("    </tr>");
    result.append("  </tbody>");
    result.append("</table>");
    return new String(result);
  }

  public void writeVisitHistogram(String filename, int[] histo_visit_duration, int max_visit_duration) {
    GregorianCalendar[] timestamps = {
      new GregorianCalendar(2004, 2, 1, 0, 0, 0),
      new GregorianCalendar(2004, 2, 1, 2, 0, 0),
      new GregorianCalendar(2004, 2, 1, 7, 0, 0),
      new GregorianCalendar(2004, 2, 1, 14, 0, 0),
      new GregorianCalendar(2004, 2, 1, 17, 0, 0),
      new GregorianCalendar(2004, 2, 1, 19, 0, 0),
      new GregorianCalendar(2004, 2, 1, 23, 0, 0),
      new GregorianCalendar(2004, 2, 1, 24, 0, 0) };
    double[] values = {
      100.0, 250.0, 230.0, 370.0, 350.0, 300.0, 340.0, 350.0 };

    int len = histo_visit_duration.length;
    timestamps = new GregorianCalendar[len - 1];
    values = new double[len - 1];
    // creates time stamps every 'bin_duration' seconds.
    int bin_duration = max_visit_duration * 60 / len;
    for (int i = 0; i < len - 1; i++) {
      timestamps[i] = new GregorianCalendar(2004, 2, 1, 0, 0, i * bin_duration);
      values[i] = histo_visit_duration[i];
    }
    try {
      LinearInterpolator linear = new LinearInterpolator(timestamps, values);
      RrdGraphDef gDef = new RrdGraphDef(timestamps[0], timestamps[timestamps.length - 1]);
      gDef.setTitle("Duration histogram");
      gDef.setTimeAxisLabel("duration [hours]");
      gDef.setVerticalLabel("number of visits");
      gDef.datasource("linear", linear);
      gDef.setShowSignature(false);
      gDef.setBaseValue(1000.0);
      gDef.line("linear", Color.RED, null, 2);
      RrdGraph graph = new RrdGraph(gDef);
      graph.saveAsPNG(filename, 366, 190);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
