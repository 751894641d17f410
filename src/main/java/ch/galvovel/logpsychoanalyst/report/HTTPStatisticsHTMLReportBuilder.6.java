package ch.galvovel.logpsychoanalyst.report;

import ch.galvovel.logpsychoanalyst.StatisticElementArrayGetter;
import ch.galvovel.logpsychoanalyst.StatisticsTable;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class HTTPStatisticsHTMLReportBuilder implements ReportBuilder
{
  // Builds the HTML report for one statistics table: pie charts, history images,
  // the short or long form summary and, in long form, a separate details page.
  public String makeReport(
      final GregorianCalendar[] timestamps_days,
      final String periodname,
      final StatisticsTable table,
      final String directory,
      final boolean short_form,
      final StatisticElementArrayGetter getter_graphs)
  {
    // One pie is drawn per entry, and the array's length also sets the rowspan of the history
    // cell, so adding a period adds a row that the history cell spans.
    int nbr_days_pie[] = new int [] { 7, 30 };

    // This id is the prefix for every image file of this table, e.g. "Last Month" and "Top-Pages"
    // give "last_month_top_pages".
    final String id = (periodname+"_"+table.getName()).replaceAll(" ", "_").replaceAll("-", "_").toLowerCase();
    
    // The same size goes into the img tags and into writePieReport, so the page and the PNG agree.
    int pie_width=340;
    int pie_height=207;
    
    StringBuffer result = new StringBuffer();

    String help_link = table.getHelp();
    if( help_link!=null ) help_link = "help/"+help_link;
    
    String icon = "";
    if( table.getIcon()!=null ) icon = "<img alt=\""+table.getName()+" report\" src=\"images/"+table.getIcon()+"\" style=\"width: 16px; height: 16px;\" align=\"middle\"> ";

      result.append("<p><table class=\"reporttable\">");
      result.append("  <tbody>");
      result.append("    <tr>");
      result.append("      <td class=\"tabletitle\">&nbsp;"+icon+table.getName()+"</td>");
      result.append("      <td align=\"right\">");
      if( help_link!=null )
      {
        result.append("     <a href=\""+help_link+"\"><img src=\"images/help.png\" alt=\"Contextual help\" border=\"0\"></a>");
      }
      result.append("    </td></tr>");
      result.append("    <tr>");
      result.append("      <td colspan=\"3\">");
      result.append("      <p align=\"center\">");
      result.append("      <table border=\"0\" cellspacing=\"0\">"); 
      result.append("        <tbody>");

      // Sorts the table in place before the copies below are taken, so the pies and history graphs
      // see the sorted order.
      table.sort();

      for( int num_pie=0 ; num_pie<nbr_days_pie.length ; num_pie++ )
      {
        // No separator goes between the id and "pie_", e.g. "last_month_top_pagespie_0.png".
        String pie_filename = id+"pie_"+num_pie+".png";

        result.append("          <tr>");
        result.append("            <td style=\"vertical-align: "+(num_pie==0 ? "top" : "bottom")+";\">");
        result.append("            <table class=\"sortable\" style=\"width: 100%; text-align: left;\" border=\"0\" cellpadding=\"2\" cellspacing=\"2\">");
        result.append("              <tbody>");
        result.append("                <tr>");
        result.append("                  <td style=\"vertical-align: top;\">Mean visits over the last "+nbr_days_pie[num_pie]+" days</td>");
        result.append("                </tr>");
        result.append("                <tr>");
        result.append("                  <td style=\"vertical-align: top;\">");
        result.append("                  <img alt=\""+table.getName()+" report, pie over "+nbr_days_pie[num_pie]+" days\" src=\""+pie_filename+"\" style=\"width: "+pie_width+"px; height: "+pie_height+"px;\"></td>");
        result.append("                </tr>");
        result.append("              </tbody>");
        result.append("            </table>");
        result.append("            </td>");

        // The last day is the end of each pie's window, so timestamps_days must not be empty. Each
        // writer gets its own shallow copy of the list, so it can reorder without touching the
        // table.
        writePieReport(
            timestamps_days[timestamps_days.length-1],
            nbr_days_pie[num_pie],
            new ArrayList(table.getArrayList()),
            directory+pie_filename,
            pie_width,
            pie_height,
            getter_graphs
            );
        
        // The history cell is emitted only in the first row and spans every pie row, so the later
        // rows only hold a pie.
        if( num_pie==0 )
        {
          // data for history graph
          String history_filename_norm = id+"_pop_norm.png";
          String history_filename = id+"_pop.png";
          
          result.append("            <td colspan=\"1\" rowspan=\""+nbr_days_pie.length+"\" style=\"vertical-align: top;\">");
          result.append(getNormalizedImageTable(history_filename, history_filename_norm, "History"));
          result.append("            </td>");

          // Two history images are written, raw (false) and normalized (true), matching the two
          // names passed to getNormalizedImageTable.
          writeImageStatisticElementArrayYearVisits(
              timestamps_days,
              new ArrayList(table.getArrayList()),
              directory+history_filename,
              false,
              getter_graphs
              );
      
          writeImageStatisticElementArrayYearVisits(
              timestamps_days,
              new ArrayList(table.getArrayList()),
              directory+history_filename_norm,
              true,
              getter_graphs
              );
        }
        result.append("          </tr>");
      }
      result.append("        </tbody>");
      result.append("      </table>");

      String topX_link = "topX link";
      String details_link = table.getDetails();
      String unknown_link = table.getUnknown();
      String footnotes = "";

      // Links are relative to the period, e.g. period "week" and details "browsers" give
      // "week.browsers". The same name is used as the details file written below.
      if( unknown_link!=null ) unknown_link = periodname+"."+unknown_link;
      if( details_link!=null ) details_link = periodname+"."+details_link;
      if( short_form )
      {
        result.append("<!-- short form -->");
        result.append("<p style=\"text-align:right; position: relative; left: -5px; top: -5px;\">Statistics over the whole report period:&nbsp; ");
        result.append("<a href=\""+topX_link+"\"><img alt=\"Top "+table.nbr_displayed_rows_in_summary+"\" src=\"images/top10.png\" style=\"border: 0px solid ; width: 16px; height: 16px;\" align=\"middle\">Top "+table.nbr_displayed_rows_in_summary+"</a>");
        if( details_link!=null ) result.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<a href=\""+details_link+"\"><img alt=\"Display the full table and details\" src=\"images/details.png\" style=\"border: 0px solid ; width: 16px; height: 16px;\" align=\"middle\">Details</a>");
        if( unknown_link!=null ) result.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<a href=\""+unknown_link+"\"><img alt=\"Displays details about unknown informations\" src=\"images/unknown.png\" style=\"border: 0px solid ; width: 16px; height: 16px;\" align=\"middle\">Unknow</a>");
        result.append("</p>");
      } else
      {
        result.append("<!-- long form -->");
        result.append("      <table style=\"width: 100%; text-align: left;\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
        result.append("        <tbody>");
        result.append("          <tr>");
        result.append("            <td style=\"vertical-align: bottom;\">");
        result.append("            <p>Statistics over the whole report period (Top "+table.nbr_displayed_rows_in_summary+")</p>");
        result.append("            </td>");
        result.append("            <td style=\"vertical-align: top; text-align: right;\">");
        if( details_link!=null ) result.append("            <a href=\""+details_link+"\"><img alt=\"Display the full table and details\" src=\"images/details.png\" style=\"border: 0px solid ; width: 16px; height: 16px;\" align=\"middle\">Details</a>");
        if( unknown_link!=null ) result.append("            &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<a href=\""+unknown_link+"\"><img alt=\"Displays details about unknown informations\" src=\"images/unknown.png\" style=\"border: 0px solid ; width: 16px; height: 16px;\" align=\"middle\">Unknow</a></td>");
        result.append("          </tr>");
        result.append("        </tbody>");
        result.append("      </table>");
        
        // The summary table is size-limited, and the details page below passes false to show every
        // row.
        boolean limit_table_size = true;
        result.append(makeTable(table,
            limit_table_size,
            table.getColumns(),
            details_link,
            unknown_link,
            table.getHelp(),
            footnotes));
        
        // A details page exists only when the table names one, so the summary's Details link never
        // points to a missing file.
        if( details_link!=null )
        {
          StringBuffer result_details = new StringBuffer();
          result_details.append(getReportHeader());
          result_details.append("<p>");
          result_details.append("<table class=\"reporttable\">");
          // "(Top N)" is shown only when N is positive.
          result_details.append("<tr><td class=\"tabletitle\">&nbsp;"+table.getName()+" "+(table.nbr_displayed_rows_in_summary>0 && limit_table_size ? "(Top "+table.nbr_displayed_rows_in_summary+")" : "")+"");
          if( details_link!=null ) result_details.append("&nbsp;&nbsp;&nbsp;-&nbsp;&nbsp;&nbsp;<a href=\""+details_link+"\">"+
              "<img src=\"images/details.png\" border=0>"+
              " Details</a>");
          if( unknown_link!=null ) result_details.append("&nbsp;&nbsp;&nbsp;-&nbsp;&nbsp;&nbsp;<a href="+unknown_link+">"+
              "<img alt=\"Displays details about unknown informations\" src=\"images/unknown.png\" style=\"border: 0px solid ; width: 16px; height: 16px;\" align=\"middle\">"+
              " Unknown</a>");
          result_details.append("</td><td align=right>");
          if( help_link!=null ) result_details.append("<a href=help/"+help_link+"><img border=0 src=images/help.png></a>");
          result_details.append("</td></tr>");
          result_details.append("<tr><td colspan=3>");
          // A null details link is passed here so the full table on the details page does not link
          // to that page again.
          result_details.append(makeTable(table,
              false,
              table.getColumns(),
              null,
              unknown_link,
              help_link,
              footnotes));
          result_details.append("</td></tr></table>");
          
          // A failed write is only printed; the summary HTML is still returned without its details
          // page.
          try
          {
            PrintWriter out = new PrintWriter(new FileWriter(directory + details_link));
            out.println(new String(result_details));
            out.close();
          } catch(Exception e) { e.printStackTrace(); }
        }
      }
      // Closes the cell, row and reporttable opened at the start.
      result.append("      </td>");
      result.append("    </tr>");
      result.append("  </tbody>");
      result.append("</table>");
      
      return new String(result);
  }
  
  public GregorianCalendar[] timestamps_days = null;
}
