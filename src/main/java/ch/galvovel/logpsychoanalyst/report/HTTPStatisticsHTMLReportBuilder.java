/*
 * Turns the collected HTTP statistics into a static HTML report with PNG charts. buildReport
 * drives everything: it writes index.html, one index.<visitor type>.html page per statistic bag,
 * the unknown user agent page, index.server.html and advices.html, plus the detail pages for
 * hosts, user agents, pages, referers and bad links. Page fragments come from makeReport,
 * makeReportBar, makeReportTable and makeTable. Pie, bar and histogram charts are drawn with
 * JFreeChart, and time curves with JRobin through writeGraphic and the writeImage methods. The
 * instance carries state between these steps: buildReport sets host, report_directory and
 * timestamps_days at its start, and the graph writers read them afterwards, so they must not run
 * before that setup. Closed visits are also folded into each bag's histograms during the report
 * pass, before the tables that show them are written.
 */
package ch.galvovel.logpsychoanalyst.report;

import ch.galvovel.logpsychoanalyst.DNSQueryAHBL;
import ch.galvovel.logpsychoanalyst.DNSQuerySORBS;
import ch.galvovel.logpsychoanalyst.DailyActivityStorage;
import ch.galvovel.logpsychoanalyst.DailyActivityStorageOwner;
import ch.galvovel.logpsychoanalyst.HTTPStatisticElement;
import ch.galvovel.logpsychoanalyst.HistoryGraphEvent;
import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.IntegerCounter;
import ch.galvovel.logpsychoanalyst.ProcessingOptions;
import ch.galvovel.logpsychoanalyst.Recognized404Error;
import ch.galvovel.logpsychoanalyst.RecognizedHost;
import ch.galvovel.logpsychoanalyst.RecognizedLanguage;
import ch.galvovel.logpsychoanalyst.RecognizedPlugin;
import ch.galvovel.logpsychoanalyst.RecognizedURL;
import ch.galvovel.logpsychoanalyst.RecognizedUserAgent;
import ch.galvovel.logpsychoanalyst.RecognizedUserAgentFamily;
import ch.galvovel.logpsychoanalyst.RecognizedWorm;
import ch.galvovel.logpsychoanalyst.RefererGroup;
import ch.galvovel.logpsychoanalyst.RefererOrRefererGroup;
import ch.galvovel.logpsychoanalyst.ReverseDNSQuery;
import ch.galvovel.logpsychoanalyst.SearchEngineKeywords;
import ch.galvovel.logpsychoanalyst.StatisticBag;
import ch.galvovel.logpsychoanalyst.StatisticElement;
import ch.galvovel.logpsychoanalyst.StatisticElementArrayGetter;
import ch.galvovel.logpsychoanalyst.StatisticsTable;
import ch.galvovel.logpsychoanalyst.URLGroup;
import ch.galvovel.logpsychoanalyst.UnknownUserAgent;
import ch.galvovel.logpsychoanalyst.UserAgent;
import ch.galvovel.logpsychoanalyst.UserAgentFamily;
import ch.galvovel.logpsychoanalyst.Visit;
import ch.galvovel.logpsychoanalyst.VisitCharacteristics;
import ch.galvovel.logpsychoanalyst.VisitIncrementer;
import ch.galvovel.logpsychoanalyst.VisitedURL;
import ch.galvovel.logpsychoanalyst.database.OSDatabaseParser;
import ch.galvovel.logpsychoanalyst.database.RefererDatabaseParser;
import ch.galvovel.logpsychoanalyst.database.UserAgentDatabaseParser;
import ch.galvovel.logpsychoanalyst.geography.IPGeographyUtil;
import ch.galvovel.logpsychoanalyst.logformat.LogFormat;
import ch.galvovel.logpsychoanalyst.plugins.PluginManager;
import ch.galvovel.logpsychoanalyst.plugins.advisor.AdvisorPlugin;
import ch.galvovel.logpsychoanalyst.plugins.report.ReportPlugin;
import ch.galvovel.tools.DiskTools;
import ch.galvovel.tools.HTMLTools;
import ch.galvovel.tools.PiePlot3D2;
import ch.galvovel.tools.SortableCategoryDataset;
import ch.galvovel.tools.SortablePieDataset;
import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import javax.swing.tree.TreeNode;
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
import org.jrobin.graph.LinearInterpolator;
import org.jrobin.graph.RrdGraph;
import org.jrobin.graph.RrdGraphDef;
import org.jrobin.graph.TimeAxisUnit;

/**
 * Builds the HTML report for HTTP statistics.
 * <p>
 * This class takes care of writing all the HTML code necessary for displaying a
 * log analysis report
 * <p>
 * Builds HTML fragments and PNG charts for HTTP statistics and writes the extra images and detail
 * pages into the report directory.
 *
 * @see HTTPStatisticElement
 */
public class HTTPStatisticsHTMLReportBuilder implements ReportBuilder {
	
    /**
     * Series colors in legend order. The first year graph reserves the last entry for the total
     * line.
     * writeGraphic uses its own local palette instead of this one.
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

    // Number of displayed elements
    /** <p>Number of hosts to display in the report.</p> **/
    public int nbr_displayed_hosts=10;
    /** <p>Number of countries to display in the report.</p> **/
    public int nbr_displayed_countries=10;
    /** <p>Number of bad links to display in the report.</p> **/
    public int nbr_displayed_bad_links=10;
    /** <p>Number of bad referer links to display in the report.</p> **/
    public int nbr_displayed_bad_referer_links=10;
    /** <p>Number of operating systems to display in the report.</p> **/
    public int nbr_displayed_os=10;
    /** <p>Number of pages to display in the report.</p> **/
    public int nbr_displayed_pages=10;
    /** <p>Number of doman name referers to display in the report.</p> **/
    public int nbr_displayed_referers=13;

    /** <p>true if the report displays languages that have not been identified (the report displays "Unknown language" as a new identified log entry)</p> **/
    public boolean report_unknown_language=false;
    // Indicates if the report shows a graphic of the pages visit map
    public boolean generate_visit_map=false;
    // Indicates if sub reports are done for each user agent
    public boolean generate_detailed_useragent_graphs=true;
    /**
     * buildReport overwrites this flag from the processing options. When it is false, each unknown
     * user agent page is written without its activity graph and without the img tag that would
     * point at it.
     */
    public boolean generate_detailed_unknow_ua_graphs=true;

    
    // Used to count hits and visits of a period of time
    public GregorianCalendar[] timestamps_hours=new GregorianCalendar[HTTPStatistics.nbr_bins_server_activity_hours+1];
    /**
     * Eight entries cover seven weekdays. The extra last entry closes the week, so the weekday
     * curve has an end point one day after the last weekday slot. The constructor fills in the
     * dates.
     */
    public GregorianCalendar[] timestamps_days_of_week=new GregorianCalendar[8];
    /**
     * Stays null until buildReport fills it with one calendar per report day. The year graphs, the
     * pies and bars built from it, and makeRefererReport all read this field, so they cannot run
     * before buildReport has set it.
     */
    public GregorianCalendar[] timestamps_days=null;
    
    
    // Configuration
    
    boolean do_sorbs=false;
    /**
     * buildReport reads both flags from the processing options. When a flag is on, each row of the
     * hosts details page looks the host up in that service's resolved_hosts table and prints the
     * listing codes returned for it.
     */
    boolean do_ahbl=false;

    // Icons
    final String unknown_icon="<img alt=\"Displays details about unknown informations\" src=\"images/unknown.png\" style=\"border: 0px solid ; width: 16px; height: 16px;\" align=\"middle\">";
    final String details_icon="<img src=\"images/details.png\" border=0>";
    
    final String URL_IMAGE_YES="<img src=\"images/yes.png\" border=0>";
    final String URL_IMAGE_NO="<img src=\"images/no.png\" border=0>";
    

    /**
     * setStatisticsBuilder assigns this. At the end of buildReport it is handed to every advisor
     * plugin, together with this report builder.
     */
    public HTTPStatisticsBuilder stat_builder = null;
    /**
     * Holds -1 until buildReport computes the pages-per-visit mean. Each statistic bag overwrites
     * it in turn, so after a run it holds the value of the last bag the loop visited.
     */
    private double avg_pages_per_visit = -1;
    
    /**
     * Stores the report host.
     * Must be set before the yearly graphs are drawn, since its history events become vertical
     * rules and legend entries.
     *
     * @see Host
     */
    public Host host;

    /**
     * Stores the report directory.
     */
    public String report_directory=null;

    /**
     * Stores the plugin implementations.
     *
     * @see PluginManager
     */
    Vector plugins=PluginManager.getReportPlugins();

    /**
     * Constructs a HTTP statistics HTML report builder.
     */
    public HTTPStatisticsHTMLReportBuilder() {
        
        // Populate the hour timestamps.
        {
            int hours_in_day=24;
            int minutes_in_hour=60;
            for (int i=0; i<timestamps_hours.length-1; i++) {
                // Spreads the slots evenly over the 24 hours of 1 March 2004 (month index 2). With
                // 48 bins, for example, slot 3 gives 3*24/48 = 1.5 hours, which splits into hour 1
                // and minute 30, so 01:30.
                double full_hour=(double)i*hours_in_day/(timestamps_hours.length-1);
                int hour=(int)full_hour;
                int minute=(int)((full_hour-hour)*minutes_in_hour);
                timestamps_hours[i]=new GregorianCalendar(2004, 2, 1, hour, minute, 0);
            }
            // The closing entry asks for hour 24. The lenient calendar rolls that over to midnight
            // of 2 March, so the last slot lies exactly one day after the first and the hour curve
            // spans a full day.
            timestamps_hours[timestamps_hours.length-1]=new GregorianCalendar(2004, 2, 1, hours_in_day, 0, 0);
        }
        // Populate the day of week timestamps.
        {
            // The weekday getters put the locale's first day of week in slot 1 (3 Oct 2004 is a Sunday).
            int first_day_of_week=new GregorianCalendar().getFirstDayOfWeek();
            // The slots start one day before the locale's first weekday. With Sunday first (value
            // 1), entries 0 to 6 fall on 2 to 8 October and the closing entry on 9 October. With
            // Monday first (value 2), everything moves one day later.
            for (int i=0; i<timestamps_days_of_week.length-1; i++) {
                timestamps_days_of_week[i]=new GregorianCalendar(2004, 9, 1+first_day_of_week+i, 0, 0, 0);
            }
            timestamps_days_of_week[timestamps_days_of_week.length-1]=new GregorianCalendar(2004, 9, 8+first_day_of_week, 0, 0, 0);
        }

        
    }

    /**
     * Computes the log2 of a number.
     *
     * @param n the number to compute the log2 for.
     */
    public double log2(double n) {
        // Changes base from the natural logarithm, so log2(8) gives 3. As with Math.log, zero
        // gives negative infinity and negative input gives NaN; the download speed binning relies
        // on that for a speed of 0.
        return Math.log(n)/Math.log(2.0);
    }

    /**
     * Sets the statistics builder to use to obtain the required stats.
     *
     * @param stat_builder the statistics builder to use.
     */
    public void setStatisticsBuilder(StatisticsBuilder stat_builder) {
        // The cast throws ClassCastException for any other StatisticsBuilder, so only an
        // HTTPStatisticsBuilder may be passed. The stored builder is later given to the advisor
        // plugins.
        this.stat_builder=(HTTPStatisticsBuilder)stat_builder;
    }

    static {
    	// Registers this builder with the factory for HTTPStatistics as soon as the class loads.
    	ReportBuilderFactory.registerReportBuilder(HTTPStatisticsHTMLReportBuilder.class, HTTPStatistics.class);
    }
    


	/**
	 * Writes the whole report in one pass. It first starts index.html, then builds one page per
	 * statistic bag with time graphs, visit processing, hosts, referers, pages, user agents, OS,
	 * languages, download speed and plugins. After that come the unknown user agent page, the
	 * server page and advices.html. All file writing sits inside one try block, so the first
	 * exception prints its stack trace and the files that would follow are not written. The
	 * histogram counts filled from closed visits are added to what the bags already hold, not
	 * rebuilt.
	 */
	public void buildReport(Statistics statistics)
		{
		long t0=System.currentTimeMillis(); // Used for executing time stats
		HTTPStatistics stats=(HTTPStatistics)statistics;
		
		// Read from the static HTTPStatistics field and kept on the builder, because writeGraphic
		// and the year graph writers read its history events for their vertical rules.
		this.host=HTTPStatistics.host;
		ProcessingOptions po=this.host.getProcessingOptionsAsProcessingOptions();

		// The display limits and the unknown-language switch are reset to fixed values on every
		// run. The generation and blacklist switches below come from the host's processing options
		// instead.
		this.nbr_displayed_hosts=10;
		this.nbr_displayed_countries=10;
		this.nbr_displayed_bad_links=10;
		this.nbr_displayed_bad_referer_links=10;
		this.nbr_displayed_os=10;
		this.nbr_displayed_pages=10;
		this.nbr_displayed_referers=13;
		this.report_unknown_language=false;
		this.generate_visit_map=po.getGenerateVisitMapAsBoolean();
		this.generate_detailed_useragent_graphs=po.getGenerateDetailedUseragentReportsAsBoolean();
		this.generate_detailed_unknow_ua_graphs=po.getGenerateDetailedUnknownUseragentsReportsAsBoolean();
		this.do_sorbs=po.getSorbsAsBoolean();
		this.do_ahbl=po.getAhblAsBoolean();

		// Defines first day and last date of the report
		GregorianCalendar first_report_day=new GregorianCalendar(2004, 11, 1);
		GregorianCalendar last_report_day=new GregorianCalendar(2005, 11, 31);

		// These calls replace the placeholder dates above with the first and last log times stored
		// in HTTPStatistics. The day count below is then taken between these two instants.
		first_report_day.setTimeInMillis(HTTPStatistics.first_day);
		last_report_day.setTimeInMillis(HTTPStatistics.last_day);
		
		// Compute nuber of days in the report (local calendar days, as the day timestamps below)
		int nbr_days_in_report=(int)((last_report_day.getTimeInMillis()+last_report_day.getTimeZone().getOffset(last_report_day.getTimeInMillis()))/86400000L)-(int)((first_report_day.getTimeInMillis()+first_report_day.getTimeZone().getOffset(first_report_day.getTimeInMillis()))/86400000L);
		
		// Initiate the timestamps array for day (at least two, as the graphs need a period)
		timestamps_days=new GregorianCalendar[Math.max(2, nbr_days_in_report+1)];
		// Creates one calendar per day, starting at the first report day; each is a clone moved
		// forward i days, so the array runs from the first day to the last inclusive. For example,
		// 1 to 31 January is 30 days apart and gives 31 entries. A log of a single day still gets
		// two entries, that day and the next.
		for (int i=0; i<timestamps_days.length; i++)
			{
			GregorianCalendar current_date=(GregorianCalendar)first_report_day.clone();
			current_date.add(GregorianCalendar.DAY_OF_YEAR, i);
			timestamps_days[i]=current_date;
			}

		// Report directory
		File file_report_directory=new File(HTTPStatistics.host.getConfigDirectory(), "/report/");
		
		// For a fresh configuration, the report directory is created and data/report.zip is
		// unpacked into the configuration directory. An existing report directory is reused as it
		// is, so the archive is unpacked only the first time.
		if (!file_report_directory.exists())
			{
			file_report_directory.mkdirs();
			DiskTools.uncompressFile(new File("data/report.zip"), HTTPStatistics.host.getConfigDirectory());
			}
		
		// Kept with a trailing slash because every output file name below is appended to it
		// directly.
		this.report_directory=file_report_directory.getPath()+"/";
		PrintWriter index_out;

		// Read user-agent database
		UserAgentDatabaseParser.getDefaultDatabase();
		OSDatabaseParser.getDefaultDatabase();
		
		try
			{
			// index.html stays open through the whole bag loop. The "human" bag appends its yearly
			// graph and averages to the executive summary, and the file is closed only after the
			// server page.
			index_out=new PrintWriter(new FileWriter(this.report_directory+"index.html"));

			index_out.println(this.getReportHeader());
			index_out.println("<title>Report: "+HTTPStatistics.host.getDomainName()+"</title>");
			index_out.println("<h1>Report for "+HTTPStatistics.host.getDomainName()+"</h1>");
			index_out.println("<p>Period: "+LogFormat.df.format(new Date(HTTPStatistics.first_day))+" &nbsp;-&nbsp; "+LogFormat.df.format(new Date(HTTPStatistics.last_day)));
            index_out.println("<p>");
			
			// Adds one link per statistic bag, labelled with its visitor type and pointing at the
			// index.<type>.html page that the loop below writes for that bag.
			for (Iterator bags_iter=stats.statistic_bags.values().iterator(); bags_iter.hasNext();)
				{
				StatisticBag statistic_bag=(StatisticBag)bags_iter.next();
                
				index_out.println("<a href=index."+statistic_bag.visitor_type+".html>"+statistic_bag.visitor_type+"</a> - ");
				}
			index_out.println("<a href=index.server.html>Server stats</a>");

			index_out.println("<h2>Executive Summary</h2>");
			index_out.println("<p>Note: server statistics are given in the server time zone.");

			// Create detailed report filename
			String ua_unknown_filename="ua_unknown.html";
            
            // These are base names only. Per-bag images get the visitor type and a dot in front,
            // e.g. human.activity_hours.png, so the bags never overwrite each other's images.
            String activity_hours_filename="activity_hours.png";
			String activity_hours_download_filename="activity_hours_download.png";
			String activity_days_filename="activity_days.png";
            String activity_days_download_filename="activity_days_download.png";
            String activity_year_filename="activity_year.png";
            String activity_year_download_filename="activity_year_download.png";
            String activity_year_per_visit_filename="activity_year_per_visit.png";
            String visit_duration_per_day_filename="visit_duration_per_day.png";
			
			// Tmp vars
			PrintWriter page_out=null;
			PrintWriter detail_out=null;

			
			// Generate graphics for statistic bags
			for (Iterator bags_iter=stats.statistic_bags.values().iterator(); bags_iter.hasNext();)
				{
				StatisticBag statistic_bag=(StatisticBag)bags_iter.next();

				// Each bag gets its own page, closed at the end of the loop body. The same
				// variable is reused later for index.server.html.
				page_out=new PrintWriter(new FileWriter(this.report_directory+"index."+statistic_bag.visitor_type+".html"));

				page_out.println(this.getReportHeader());
				page_out.println("<h1>Report for "+HTTPStatistics.host.getDomainName()+"</h1>");

				page_out.println("<h2>"+statistic_bag.visitor_type+"</h2>");

				page_out.println("<h3>When have the site been visited...</h3>");
				
				// Daily visit duration mean
				page_out.println("<p><table class=\"reporttable\">");
				page_out.println("<tr><td class=\"tabletitle\">&nbsp;Visit duration</td><td align=right><a href=help/visit_duration.html><img border=0 src=images/help.png></a> </td></tr>");
				page_out.println("<tr><td colspan=2>");
				page_out.println("<img src=\""+statistic_bag.visitor_type+".visit_duration.png\">");				
				page_out.println("<img src=\""+statistic_bag.visitor_type+"."+visit_duration_per_day_filename+"\">");				
				page_out.println("</td></tr></table>");

				// Draws the mean visit duration per report day from the bag's daily duration
				// storage, smoothed with the same 14-day window as the other year graphs, into a
				// 366x150 image.
				this.writeGraphic(this.timestamps_days, statistic_bag.daily_visit_duration.getDailyActivityStorage(), this.report_directory+statistic_bag.visitor_type+"."+visit_duration_per_day_filename,
					false, new StatisticElementArrayGetter[] {statistic_bag.daily_visit_duration.getter},
					"Mean visit duration [s]", "days", "", 366, 150, 14);				
				
				// Hour png image
				// Title for the graphic
				page_out.println("<p><table class=\"reporttable\">");
				page_out.println("<tr><td class=\"tabletitle\">&nbsp;Daily activity</td><td align=right><a href=help/activity_day.html><img border=0 src=images/help.png></a> </td></tr>");
				page_out.println("<tr><td colspan=2>");
				page_out.println("<img src=\""+statistic_bag.visitor_type+"."+activity_hours_filename+"\">");				
				page_out.println("<img src=\""+statistic_bag.visitor_type+"."+activity_hours_download_filename+"\">");				
				page_out.println("</td></tr></table>");
			
				// Draws the hour-of-day curves. The first image holds visits, pages and hits, the
				// second the downloaded bytes. Because normalized is false, both are divided by
				// the sum of stats.nbr_activity_days.
				this.writeImageStatisticElementArray(this.timestamps_hours, statistic_bag.activity_hours,
                                this.report_directory+statistic_bag.visitor_type+"."+activity_hours_filename,
                                this.report_directory+statistic_bag.visitor_type+"."+activity_hours_download_filename,
					false, stats.nbr_activity_days);				

				// Day png image
                page_out.println("<p><table class=\"reporttable\">");
				page_out.println("<tr><td class=\"tabletitle\">&nbsp;Weekly activity</td><td align=right><a href=help/activity_week.html><img border=0 src=images/help.png></a> </td></tr>");
				page_out.println("<tr><td colspan=2>");
				String activity_day_tag="<img src="+statistic_bag.visitor_type+"."+activity_days_filename+">";
				page_out.println(activity_day_tag);
				page_out.println("<img src="+statistic_bag.visitor_type+"."+activity_days_download_filename+">");
				
				
				// Sums the bag's daily counts over the whole report and counts the days with at
				// least one hit. Those active days are the divisor of both the weekly and the
				// daily averages printed below.
				HTTPStatisticElement mean_activity_week=new HTTPStatisticElement();
				int nbr_days=0;	
				
				// Count activity by day of week
				StatisticElement[] daily_activity_for_mean=statistic_bag.daily_activity.getRange(this.timestamps_days[0], this.timestamps_days[this.timestamps_days.length-1]);				
				for (int i=0; i<daily_activity_for_mean.length; i++)
					{
					HTTPStatisticElement el=(HTTPStatisticElement)daily_activity_for_mean[i];
					if (el.nbr_hits>0)
						{
						nbr_days++;
						}
					mean_activity_week.nbr_hits+=el.nbr_hits;
					mean_activity_week.nbr_pages+=el.nbr_pages;
					mean_activity_week.nbr_visits+=el.nbr_visits;
					mean_activity_week.size+=el.size;
					}
				
				// The weekly means scale the active-day mean by 7: 140 visits over 20 active days
				// gives 140*7/20 = 49 visits/week. With no active day, both the sums and the
				// divisor are zero, 0.0/0 is NaN, and round turns that into 0.0.
				String activity_day_average="<p>Average: "+round((double)mean_activity_week.nbr_visits*7/nbr_days,1)+" visits/week, "+round((double)mean_activity_week.nbr_pages*7/nbr_days,1)+" pages/week, "+round((double)mean_activity_week.nbr_hits*7/nbr_days,1)+", hits/week.";
				page_out.println(activity_day_average);
				page_out.println("</td></tr></table>");
				
				// In the weekday graphs, the getters fold the whole report range (passed as
				// date_start and date_stop) onto the eight weekday slots. A smoothing width of 1
				// makes collect leave the values as they are.
				this.writeGraphic(this.timestamps_days_of_week, statistic_bag.daily_activity, 
                                    this.report_directory+statistic_bag.visitor_type+"."+activity_days_filename,
									false, new StatisticElementArrayGetter[] {HTTPStatisticElement.getter_visits_weekdays, HTTPStatisticElement.getter_pages_weekdays, HTTPStatisticElement.getter_hits_weekdays},					
									"", "days", "", 366, 150, 1, this.timestamps_days[0], this.timestamps_days[this.timestamps_days.length-1]);		

				this.writeGraphic(this.timestamps_days_of_week, statistic_bag.daily_activity, this.report_directory+statistic_bag.visitor_type+"."+activity_days_download_filename,
						false, new StatisticElementArrayGetter[] {HTTPStatisticElement.getter_sizes_weekdays},
						"", "days", "", 366, 150, 1, this.timestamps_days[0], this.timestamps_days[this.timestamps_days.length-1]);		
				
				// Year png Image
                page_out.println("<p><table class=\"reporttable\">");
				page_out.println("<tr><td class=\"tabletitle\">&nbsp;Yearly activity</td><td align=right><a href=help/activity_year.html><img border=0 src=images/help.png></a> </td></tr>");
				page_out.println("<tr><td colspan=2>");
				String activity_year_tag="<img src="+statistic_bag.visitor_type+"."+activity_year_filename+">";
				page_out.println(activity_year_tag);
                page_out.println("<img src="+statistic_bag.visitor_type+"."+activity_year_download_filename+">");
				
				// Divides the same sums by the active days: 140 visits over 20 days gives 7.0
				// visits/day.
				String activity_year_average="<p>Average: "+round((double)mean_activity_week.nbr_visits/nbr_days,1)+" visits/day, "+round((double)mean_activity_week.nbr_pages/nbr_days,1)+" pages/day, "+round((double)mean_activity_week.nbr_hits/nbr_days,1)+", hits/day.";
				page_out.println(activity_year_average);
				page_out.println("</td></tr></table>");
				
				// Draws visits, pages and hits per report day, each smoothed over 14 days before
				// drawing. The second image holds the downloaded bytes with a "bytes" axis label.
				this.writeGraphic(this.timestamps_days, statistic_bag.daily_activity, this.report_directory+statistic_bag.visitor_type+"."+activity_year_filename,
					false, new StatisticElementArrayGetter[] {HTTPStatisticElement.getter_visits, HTTPStatisticElement.getter_pages, HTTPStatisticElement.getter_hits},
					"", "days", "", 366, 150, 14);

				this.writeGraphic(this.timestamps_days, statistic_bag.daily_activity, this.report_directory+statistic_bag.visitor_type+"."+activity_year_download_filename,
					false, new StatisticElementArrayGetter[] {HTTPStatisticElement.getter_sizes},
					"Download", "days", "bytes", 366, 150, 14);
					
				// Only the bag whose visitor type is exactly "human" feeds its yearly graph and
				// average into the executive summary on index.html.
				if (statistic_bag.visitor_type.equals("human"))
					{					
					index_out.println("<p>Yearly activity (per day):");
					index_out.println("<p>"+activity_year_tag);
					index_out.println(activity_year_average);
					}
				
				
				
				
				// Year png Image (pages /visit, hits/visit)
                page_out.println("<p><table class=\"reporttable\">");
				page_out.println("<tr><td class=\"tabletitle\">&nbsp;Hits and pages per visit</td><td align=right><a href=help/activity_year.html><img border=0 src=images/help.png></a> </td></tr>");
                page_out.println("<tr><td colspan=2>");
				String page_per_visit_tag="<img src="+statistic_bag.visitor_type+"."+activity_year_per_visit_filename+">";
				page_out.println(page_per_visit_tag);
	
				
				
				StatisticElement[] daily_activity_temp=statistic_bag.daily_activity.getRange(this.timestamps_days[0], this.timestamps_days[this.timestamps_days.length-1]);				

				long total_nbr_hits_per_visit=0; 
				long total_nbr_pages_per_visit=0;
				long total_nbr_visits=0;
				// Only days with at least one visit enter these sums, so days without visits add
				// nothing to either side of the ratio. For example, 300 pages on days that had 100
				// visits give 3.0 pages/visit.
				for (int i=0; i<daily_activity_temp.length; i++)
					{
					HTTPStatisticElement el=(HTTPStatisticElement)daily_activity_temp[i];
					long nbr_visits=el.nbr_visits;
					if (nbr_visits>0)
						{
						long nbr_hits=el.nbr_hits;
						long nbr_pages=el.nbr_pages;
						total_nbr_hits_per_visit+=nbr_hits;
						total_nbr_pages_per_visit+=nbr_pages;
						total_nbr_visits+=nbr_visits;						
						}					
                    }

				// A bag with no visits gives 0.0 here, because round maps the NaN of 0.0/0 to 0.
				// The stored value is what advisor plugins read through getAveragePagesPerVisit at
				// the end of the run.
				double avg_pages_per_visit=round((double)total_nbr_pages_per_visit/total_nbr_visits,1);
				this.setAveragePagesPerVisit(avg_pages_per_visit);

				String page_per_visit_average="<p>Average: "+avg_pages_per_visit+" pages/visit, "+round((double)total_nbr_hits_per_visit/total_nbr_visits,1)+" hits/visit";
				page_out.println(page_per_visit_average);
				page_out.println("</td></tr></table>");
					
				this.writeGraphic(this.timestamps_days, statistic_bag.daily_activity, this.report_directory+statistic_bag.visitor_type+"."+activity_year_per_visit_filename,
					false, new StatisticElementArrayGetter[] {VisitCharacteristics.getter_pages_per_visit, VisitCharacteristics.getter_hits_per_visit},
					"Hits and pages per visit", "days", "", 366, 150, 14);

					if (statistic_bag.visitor_type.equals("human"))
						{					
						index_out.println("<p>Pages and hits per visit (per day):");
						index_out.println("<p>"+page_per_visit_tag);
						index_out.println(page_per_visit_average);
						}
									
                // The global user agent table is merged into this bag, and the plugin histogram is
                // computed, before the user agent tables and the plugin bar chart further down
                // read them.
                statistic_bag.mergeUserAgents(HTTPStatistics.ht_user_agent);
				
				statistic_bag.computePluginHistogram();

				// Zero-duration visits are merged into a fresh Visit instead of going into the
				// duration histogram. This reset and the unknown speed counter reset keep those
				// two figures per run, while the histogram counts below are added to what the bag
				// already holds.
				statistic_bag.zero_duration_visit=new Visit(null, 0);
				statistic_bag.nbr_unknown_download_speed=0;
				VisitIncrementer visit_incrementer=new VisitIncrementer();

				
				// Process the closed visits
				for (Iterator visits_iter=statistic_bag.closed_visits.iterator(); visits_iter.hasNext();)
					{
					Visit v=(Visit)visits_iter.next();
    
    				// --- Visit duration ---------------------------------------------------------
    				long duration=v.getVisitDuration();	// Duration in milliseconds
    
    				if (duration==0)
					{
					statistic_bag.zero_duration_visit.merge(v);
					statistic_bag.nbr_zero_duration_visits++;		
					}			
    				else
    					{
    					// Update histogram
    					duration=duration/1000;
    
    					// The bins split 0..max_visit_duration minutes evenly. With a 60-minute
    					// maximum and 60 bins, a 125 s visit gives 125*60/3600 = 2, the bin for
    					// 120..180 s. The min and max computed next are that bin's bounds and only
    					// drive the printed check. Visits longer than the maximum get an index
    					// past the end and are clamped into the last bin.
    					int index=(int)((duration*stats.nbr_bins_visit_duration_histo)/(stats.max_visit_duration*60));

					int min=(index*stats.max_visit_duration*60)/stats.nbr_bins_visit_duration_histo;
					int max=(index+1)*stats.max_visit_duration*60/stats.nbr_bins_visit_duration_histo;
					if ((duration<min) || (duration>max))
						System.out.println("ERROR: d="+duration+" = "+min+".."+max+"   (index="+index+")");
    				index=Math.min(statistic_bag.histo_visit_duration.length-1, index);

    					statistic_bag.histo_visit_duration[index]++;
    					// Only visits with a non-zero duration add to total_visit_length, in
    					// seconds.
    					statistic_bag.total_visit_length+=duration;
    					}
    				// ----------------------------------------------------------------------------
    					
    				// --- Download speed ---------------------------------------------------------
    					if (v.download_speed<0)
    					{
    					// A negative download_speed marks an unknown speed. Such visits are only
    					// counted, and that count is shown beside the speed histogram.
    					statistic_bag.nbr_unknown_download_speed++;
    					}
    				else
    					{
    					// Update histogram (logarithmic bins)
    			int index=Math.min(statistic_bag.nbr_bins_download_speed_histo-1, Math.max(0, (int)Math.floor((log2(v.download_speed)-log2(statistic_bag.min_download_speed))*
                                        (statistic_bag.nbr_bins_download_speed_histo-1)/
    					(log2(statistic_bag.max_download_speed)-log2(statistic_bag.min_download_speed)))));
    

    					// Binning is logarithmic. With a minimum of 1024 and a maximum of 1048576
    					// bytes/s (2^10 to 2^20) and 11 bins, 32768 (2^15) lands in bin
    					// (15-10)*10/10 = 5. Speeds outside the range are clamped to the first or
    					// last bin. A speed of 0 gives negative infinity, whose int cast is
    					// Integer.MIN_VALUE, so it lands in bin 0.
    					statistic_bag.download_speed_histo[index]++;
    				
                    			// Known speeds also feed the per-day mean speed curve that is
                    			// drawn in the download speed section.
                    			statistic_bag.daily_download_speed.addVisit(v.getFirstHitDate(), v.download_speed);

    					}

    				// Visits without any language count once under an "Unknown language" entry,
    				// but only while report_unknown_language is true; buildReport sets it to false
    				// above.
    				if ((v.ht_languages.size()==0) && this.report_unknown_language)
    					{
    					// No language -> Unknown reported language
    					String language="Unknown language";
    
    					RecognizedLanguage recognized_language=(RecognizedLanguage)statistic_bag.ht_languages.get(language);
    					if (recognized_language==null)
    						{
    						recognized_language=new RecognizedLanguage(language);
    						statistic_bag.ht_languages.put(language, recognized_language);
    						}
    					
    					recognized_language.nbr_visits+=1;
    					recognized_language.getDailyActivityStorage().update(v.getFirstHitDate(), visit_incrementer);
    					recognized_language.setDate(v.getFirstHitDate());
    					}
    					
    				// ----------------------------------------------------------------------------
    				for (Enumeration language_keys=v.ht_languages.keys(); language_keys.hasMoreElements();)
    					{
    					String language=(String)language_keys.nextElement();
    					Float pref=(Float)v.ht_languages.get(language);
    
    					if (pref!=null)
    						{							
    						RecognizedLanguage recognized_language=(RecognizedLanguage)statistic_bag.ht_languages.get(language);
    						if (recognized_language==null)
    							{
    							recognized_language=new RecognizedLanguage(language);
    							statistic_bag.ht_languages.put(language, recognized_language);
    							}
    						
    						recognized_language.nbr_visits+=1;
						recognized_language.getDailyActivityStorage().update(v.getFirstHitDate(), visit_incrementer);
    						recognized_language.setDate(v.getFirstHitDate());
    						}
    					}
    				}

				// Report plugins
				Enumeration plugins_iter=plugins.elements();
				while (plugins_iter.hasMoreElements())
					{
					ReportPlugin p=(ReportPlugin)plugins_iter.nextElement();
					page_out.println(p.getReport(this, statistic_bag.visitor_type));
					}


				// Add "...where the visitors come" (from)
				page_out.println("<h3>From where comes the visitors...</h3>");

				// Builds the countries section from histo_country: pies, history graphs and a top
				// table. makeReport also writes its details page into the report directory.
				page_out.println(this.makeReport(this.timestamps_days, statistic_bag.visitor_type, statistic_bag.histo_country, this.report_directory, false, HTTPStatisticElement.getter_visits));

				String hosts_report_directory=this.report_directory+"hosts/"+statistic_bag.visitor_type+"/";
				(new File(hosts_report_directory)).mkdirs();
				
				// Hosts whose visit list holds at least 20 visits get an inter-visit interval
				// histogram. The hosts details table adds the image tag for hosts at the same
				// threshold.
				final int min_visits_histo=20;

				// Generate some histograms
				for (Iterator hosts_iter=statistic_bag.histo_hosts.values().iterator(); hosts_iter.hasNext();)
					{
					RecognizedHost h=(RecognizedHost)hosts_iter.next();

					Vector visites=h.getVisits();
					if (visites.size()>=min_visits_histo)
						{
						// Compute interval inter-visits (in hours)
						double[] ivi=new double[visites.size()-1];
						
						Visit previous_visit=(Visit)visites.elementAt(0);
						for (int i=0; i<ivi.length; i++)
							{
							Visit current_visit=(Visit)visites.elementAt(i+1);
							// The gap between two consecutive visits, in hours, measured between
							// their last hits: last hits at 10:00 and 13:30 give 3.5. Twenty
							// visits give 19 gaps, which are drawn in 50 bins on a 150x100 image
							// named after the host's IP.
							ivi[i]=(((double)current_visit.last_hit_date/1000.0)-((double)previous_visit.last_hit_date/1000.0))/3600.0;
							previous_visit=current_visit;
							}

						// Generate the histogram
						this.writeHist(ivi, hosts_report_directory+IPGeographyUtil.getIP(h.ip_address)+".png", 150, 100, 50);
						}
					}
				
				// Add "Hosts details"
				String host_details_filename=statistic_bag.visitor_type+".hosts_details.html";
				page_out.println("<p>");
				// Summary table for hosts, with visits, pages, hits and bandwidth columns (VPHB),
				// limited to the table's top rows and linking to the details page written next.
				page_out.println(this.makeReportTable(statistic_bag.histo_hosts, true, "VPHB", host_details_filename, null, "hosts.html", ""));
				
				// Sort hosts for details page and display it
				ArrayList hosts=new ArrayList(statistic_bag.histo_hosts.values());
				// Sorted copy used for the details page. The merged total_host then supplies the
				// denominators for the percentage columns.
				Collections.sort(hosts, HTTPStatisticElement.COMPARATOR_VISITS);
			
				RecognizedHost total_host=new RecognizedHost(0); // Used to compute in the end the total number of hits etc...
				for (Iterator sorted_hosts_iter=hosts.iterator(); sorted_hosts_iter.hasNext();)
					{
					total_host.merge((RecognizedHost)sorted_hosts_iter.next());
					}
				
				// Start generating the filename		
				detail_out=new PrintWriter(new FileWriter(this.report_directory+host_details_filename));
				
				detail_out.println(this.getReportHeader());
				detail_out.println("<script type=\"text/javascript\" src=\"folding.js\"></script>");
				detail_out.println("<table class=\"reporttable\" width=100%>");
				detail_out.println("<tr><td class=\"tabletitle\">&nbsp;Hosts</td><td align=right><a href=help/hosts.html><img border=0 src=images/help.png></a> </td></tr>");
				detail_out.println("<tr><td colspan=3>");
				detail_out.println("<table id=\"t_"+statistic_bag.visitor_type+"hosts_details\" class=\"sortable\">");
				detail_out.println("  <tr>");
				detail_out.println("    <th>Host</th><th>Host type</th><th>Visits</th><th>Pages</th><th>Hits</th><th>Bandwidth</th><th>Visits details</th>");
				detail_out.println("  </tr>");
				
				int nbr_hosts=0;
				for (Iterator host_iter=hosts.iterator(); host_iter.hasNext();)
					{
					RecognizedHost host=(RecognizedHost)host_iter.next();
					// Get name of the host
					String host_name=(String)ReverseDNSQuery.resolved_hosts.get(host);
					if (host_name!=null)
						{
						host.setHostName(host_name);
						}
						
					// Builds the folded visit list for one host. For each visit it writes the
					// number, start date, duration in seconds and user agent, then every visited
					// page that has a URL, with the URL escaped for HTML.
					StringBuffer visit_text=new StringBuffer(host.getVisits().size()*100);
					
					int num_visit=1;
					for (Enumeration visits_enum=host.getVisits().elements(); visits_enum.hasMoreElements();)
						{
						Visit v=(Visit)visits_enum.nextElement();
						String useragent="";
						if (v.getUserAgent()!=null)
							{
							useragent=v.getUserAgent().getUserAgent().getId()+" "+v.getUserAgent().version;
							}
						visit_text.append("Visit "+(num_visit++)+" ("+LogFormat.df.format(new Date(v.getFirstHitDate()))+", "+(v.getVisitDuration()/1000)+" s)<br>"+useragent+"<br>");
						
						if (v.getVisitedPages().size()>0)
							{
							for (Iterator pages_iter=v.getVisitedPages().iterator(); pages_iter.hasNext();)
								{
								VisitedURL vu=(VisitedURL)pages_iter.next();
								String url="null";

								if (vu.getURL()!=null)
									{
									url=vu.getURL().url;
									visit_text.append(LogFormat.df.format(new Date(vu.getDate()))+" "+escapeHTML(url)+"<br>");
									}
								}
							visit_text.append("<br>");
							}
							
						
						}
					
					// Host country flag
					String country_code=IPGeographyUtil.getCountryCode(host.ip_address);
					
					// Check if the host is a proxy
					String proxy_string="";
					if (host.getNbrProxyVotes()>0)
						{						
						proxy_string="<br>Proxy identification: "+host.getNbrProxyVotes()+" votes";
						}

					// --- Check if ip is in SORBS bases
					String ip=IPGeographyUtil.getIP(host.ip_address);
					String sorbs_text="";

					// When SORBS checks are on, the fourth octet of each returned address indexes
					// sorbs_codes; an answer ending in .10 reads entry 10. The codes are joined
					// with commas and the trailing comma is cut off. A host with no answer, or an
					// empty one, gets no SORBS text.
					if (do_sorbs)
						{
						InetAddress[] ips = (InetAddress[])DNSQuerySORBS.resolved_hosts.get(host); 						
						boolean listed_in_sorbs=ips!=null && ips.length>0; // null for a MultipleProxy host, which is never queued
						if (listed_in_sorbs)
							{
							sorbs_text="<br><a title=\"This host is listed in SORBS, an spam email server detector (the number matchings is in parenthesis)\" href=\"http://www.sorbs.net/lookup.shtml?"+ip+"\"><img src=images/sorbs.png>("+ips.length+")</a>:";
							for (int i=0; i<ips.length; i++)
								{
								sorbs_text+=DNSQuerySORBS.sorbs_codes[Integer.parseInt(ips[i].getHostAddress().replaceFirst("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)", "$4"))]+",";
								}
							sorbs_text=sorbs_text.substring(0, sorbs_text.length()-1);
							}
						}
					// ---------------------------------------------------------
					// --- Check if ip is in AHBL bases
					String ahbl_text="";
					// Uses the same scheme for AHBL: the last octet of each answer indexes
					// ahbl_codes, and the joined list loses its trailing comma.
					if (do_ahbl)
						{
						InetAddress[] ips=(InetAddress[])DNSQueryAHBL.resolved_hosts.get(host);				
						boolean listed_in_ahbl=ips!=null && ips.length>0;					
						if (listed_in_ahbl)
							{
							ahbl_text="<br><a title=\"This host is listed in AHBL (The Abusive Hosts Blocking List)\" href=\"http://www.ahbl.org/tools/lookup.php?ip="+ip+"\">AHBL("+ips.length+")</a>:";
							for (int i=0; i<ips.length; i++)
								{
								ahbl_text+=DNSQueryAHBL.ahbl_codes[Integer.parseInt(ips[i].getHostAddress().replaceFirst("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)", "$4"))]+",";
								}
							ahbl_text=ahbl_text.substring(0,ahbl_text.length()-1);	
							}
						}
					// ---------------------------------------------------------					
					
					// Add visit details
					String visit_text2="<script language=\"javascript\">sID='"+host.ip_address+"';writePM(sID)</script><script language=\"javascript\">startA('s'+sID)</script>Visit details<script language=\"javascript\">endA()</script>"+
						"<div id=\"s"+host.ip_address+"\"><script language=\"javascript\">chkHide('s'+sID);</script>"+
						"<div>"+visit_text+"</div></div>"; 

					
					// The percentages use integer division with a denominator of at least 1, so 37
					// of 200 visits prints (18%). The whois link uses getHostName(), while the
					// cell text uses getName().
					detail_out.println("<tr><td valign=top><a href=\"http://www.whois.sc/"+host.getHostName()+"\" rel=nofollow>"+host.getName()+"</a>"+
							"<br><img src=\"images/country_flag/"+country_code.toLowerCase()+".gif\"> "+new Locale("en",country_code).getDisplayCountry()+
							(host.nbr_visits>=min_visits_histo ? "<br><img src=hosts/"+statistic_bag.visitor_type+"/"+IPGeographyUtil.getIP(host.ip_address)+".png>" : "")+							
							"</td><td align=right valign=top>"+sorbs_text+ahbl_text+proxy_string+"</td><td align=right valign=top>"+host.nbr_visits+"&nbsp;&nbsp;&nbsp;("+100*host.nbr_visits/Math.max(1,total_host.nbr_visits)+"%)</td>"+
							"<td align=right valign=top>"+host.nbr_pages+"&nbsp;&nbsp;&nbsp;("+100*host.nbr_pages/Math.max(1,total_host.nbr_pages)+"%)</td>"+
							"<td align=right valign=top>"+host.nbr_hits+"&nbsp;&nbsp;&nbsp;("+100*host.nbr_hits/Math.max(1,total_host.nbr_hits)+"%)</td>"+
							"<td align=right valign=top>"+longToDownloadQuantity(host.size)+"&nbsp;&nbsp;&nbsp;("+100*host.size/Math.max(1,total_host.size)+"%)</td>"+
							"<td valign=top width=50%>"+visit_text2+"</td>"+
							"</tr>");

					// Start a new table header after every 1000 hosts
					nbr_hosts++;
					// The counter passes 1000 on the 1001st row and then restarts at 0, so a fresh
					// table header is printed after every 1001 hosts.
					if (nbr_hosts>1000)
						{
						detail_out.println("<table id=\"t_"+statistic_bag.visitor_type+"hosts_details\" class=\"sortable\">");
						detail_out.println("  <tr>");
						detail_out.println("    <th>Host</th><th>Host type</th><th>Visits</th><th>Pages</th><th>Hits</th><th>Bandwidth</th><th>Visits details</th>");
						detail_out.println("  </tr>");
						nbr_hosts=0;
						}						
					}
						
				detail_out.println("</table>");
				detail_out.println("<p>Total: "+hosts.size()+" hosts ("+total_host.nbr_visits+" visits, "+total_host.nbr_pages+" pages, "+total_host.nbr_hits+" hits, "+this.longToDownloadQuantity(total_host.size)+")");						
				detail_out.println("</td></tr></table>");
				detail_out.close();
				
				// A second per-bag section, built from alias_histo in the same form as the
				// countries section, with pies, history graphs and a details page.
				page_out.println(this.makeReport(this.timestamps_days, statistic_bag.visitor_type, statistic_bag.alias_histo, this.report_directory, false, HTTPStatisticElement.getter_visits));
				
				// Make referer report only for humans
				if (statistic_bag.visitor_type.equals("human"))
					{
				    // Referer tables are built only for the human bag, and they read the global
				    // referer tree held in HTTPStatistics rather than per-bag data.
				    this.makeRefererReport(stats, statistic_bag, page_out, this.report_directory);
					}

				// Make report about pages seen
				System.out.println("Building page report...");
				page_out.println("<h3>What visitors have seen...</h3>");

				// Compute the totals of the URL tree
				statistic_bag.url_group_manager.root.computeTotals();
			
				// Link to display "Page details" ;-)
				String pages_details_rep="pages/"+statistic_bag.visitor_type;
				(new File(file_report_directory,pages_details_rep)).mkdirs();
				// Matches the file makePageReport writes for the root group: base "<type>.pages",
				// then a dot and the root group id. With a root id of 0, that gives
				// pages/human/human.pages.0.html.
				String pages_details_filename=pages_details_rep+"/"+statistic_bag.visitor_type+".pages."+statistic_bag.url_group_manager.root.group_id+".html";
				
				page_out.println("<p>");
				page_out.println("<table class=\"reporttable\">");
				page_out.println("<tr><td class=\"tabletitle\">&nbsp;Page popularity (Top "+this.nbr_displayed_pages+") - <a href=\""+pages_details_filename+"\">"+"<img src=\"images/details.png\" border=0> Details</a></td><td align=right><a href=help/pages.html><img border=0 src=images/help.png></a> </td></tr>");
				page_out.println("<tr><td colspan=3>");
				page_out.println("<table id=\"t_"+statistic_bag.visitor_type+"pages\" class=\"sortable\">");
				page_out.println("  <tr>");
				page_out.println("    <th>URL</th><th>Pages</th><td>Prints</th><th>Bandwidth</th>");
				page_out.println("  </tr>");
				
				int nbr_pages=0;
				
				statistic_bag.url_group_manager.root.computeTotals();
				statistic_bag.url_group_manager.root.sort();
				HTTPStatisticElement total_displayed_pages=new HTTPStatisticElement();
				// Takes the first nbr_displayed_pages children of the sorted root. Directories
				// show their HTML directory name, files their escaped name, and an empty file name
				// shows as "/". Each displayed row is merged into total_displayed_pages.
				for (Enumeration children_enum=statistic_bag.url_group_manager.root.children(); (nbr_pages<this.nbr_displayed_pages) && children_enum.hasMoreElements(); nbr_pages++)
					{
					URLGroup group=(URLGroup)children_enum.nextElement();
						
					RecognizedURL url=group.stat;
					total_displayed_pages.merge(url);

					String name;
					if (group.getAllowsChildren())					
						{
						name=group.getDirectoryNameHTML();
						}
					else
						{
						name=escapeHTML(group.getFileName());				
						if (name.length()==0)
							name="/";
						}
					page_out.println("<tr><td>"+name+"</td><td>"+url.nbr_pages+"</td><td>"+url.nbr_prints+"</td><td>"+longToDownloadQuantity(url.size)+"</td></tr>");
					}
				page_out.println("</table>");

				// Others is the root total minus the displayed rows: 1000 pages with 820 shown
				// gives 180 pages, and bandwidth is treated the same way.
				page_out.println("<p>Others: "+(statistic_bag.url_group_manager.root.stat.nbr_pages-total_displayed_pages.nbr_pages)+" pages; "+longToDownloadQuantity(statistic_bag.url_group_manager.root.stat.size-total_displayed_pages.size)+"<br>");
				page_out.println("Total: "+statistic_bag.url_group_manager.root.stat.nbr_pages+" pages; "+longToDownloadQuantity(statistic_bag.url_group_manager.root.stat.size));

				page_out.println("</td></tr></table>");
				
				// Writes the whole page tree below pages/<type>/, with one page per directory
				// group and links between them.
				this.makePageReport(statistic_bag.url_group_manager.root, statistic_bag.visitor_type, statistic_bag.visitor_type+".pages", this.report_directory+"/"+pages_details_rep+"/");
				
				// The visit map image is only linked here. It is drawn after this page is closed,
				// at the end of the bag loop.
				if (this.generate_visit_map && statistic_bag.visitor_type.equals("human"))
					{
					// Create visit map image
					page_out.println("<p>Visit map (2-gram page popularity)");
					page_out.println("<p><img src=\""+statistic_bag.visitor_type+".visit_map.png\">");
					}
					
				// Draws the visit duration curve from the histogram that the visit loop above
				// filled.
				this.writeVisitHistogram(this.report_directory+statistic_bag.visitor_type+".visit_duration.png", statistic_bag.histo_visit_duration, stats.max_visit_duration);

				System.out.println("Building mime-type report...");
				page_out.println(this.makeReport(this.timestamps_days, statistic_bag.visitor_type, statistic_bag.histo_mime_type, this.report_directory, false, HTTPStatisticElement.getter_visits));


				// Client specifications
				page_out.println("<p>");
				
				page_out.println("<h3>Client configuration</h3>");
				page_out.println("<p>This part of the report shows the hardware configuration of the clients. You can use it to adapt your web site to the client needs.");

				System.out.println("Building UA report...");
			
				// Create detailed report filename
				String ua_details_filename=statistic_bag.visitor_type+".ua_details.html";
				// Unlike most file names, these have no dot between the visitor type and the name:
				// "human" gives humanua_family_pop.png and humanua_family_pop_norm.png.
				String ua_family_pop_filename=statistic_bag.visitor_type+"ua_family_pop.png";
				String ua_family_pop_filename_norm=statistic_bag.visitor_type+"ua_family_pop_norm.png";

				// User agent family table with visits, pages, hits, bandwidth and last date
				// (VPHBD). Its footnote adds two radio buttons that switch the family history
				// image between the normalized and unnormalized PNGs written just below.
				page_out.println(this.makeReportTable(statistic_bag.histo_useragent_families, true, "VPHBD", ua_details_filename, ua_unknown_filename, null,
						"<p align=center><table border=0><tr><td><img name=ua_family_pop_img src="+ua_family_pop_filename_norm+"></td>"+
						"<td><input type=radio name=cb_ua_family_pop_img checked onclick='ua_family_pop_img.src=\""+ua_family_pop_filename_norm+"\"'>Normalized<br>"+ 
						"<input type=radio name=cb_ua_family_pop_img  onclick='ua_family_pop_img.src=\""+ua_family_pop_filename+"\"'>Unnormalized</td></tr></table>"));
					
				
				// Sorted so the history images draw the families in the same order as the table.
				statistic_bag.histo_useragent_families.sort();				

				this.writeImageStatisticElementArrayYearVisits(this.timestamps_days, new ArrayList(statistic_bag.histo_useragent_families.getArrayList()), this.report_directory+ua_family_pop_filename, false, HTTPStatisticElement.getter_visits);				
				this.writeImageStatisticElementArrayYearVisits(this.timestamps_days, new ArrayList(statistic_bag.histo_useragent_families.getArrayList()), this.report_directory+ua_family_pop_filename_norm, true, HTTPStatisticElement.getter_visits);

				detail_out=new PrintWriter(new FileWriter(this.report_directory+ua_details_filename));
				// Sum over all of the bag's user agents, used as the denominator for each row's
				// percentages on the details page.
				RecognizedUserAgent total_ua=new RecognizedUserAgent();
				for (Iterator ua_iter=statistic_bag.histo_useragents.values().iterator(); ua_iter.hasNext();)
					{
					RecognizedUserAgent ua=(RecognizedUserAgent)ua_iter.next();
					total_ua.merge(ua);
					}
				
				ArrayList useragents_families=new ArrayList(statistic_bag.histo_useragent_families.values());
				Collections.sort(useragents_families, HTTPStatisticElement.COMPARATOR_VISITS);
				detail_out.println(this.getReportHeader());
            	detail_out.println("<p>");
				detail_out.println("<table class=\"reporttable\">");
				detail_out.println("<tr><td class=\"tabletitle\">&nbsp;User-Agents details&nbsp;&nbsp;&nbsp;<a href="+ua_unknown_filename+">"+
                "<img alt=\"Displays details about unknown informations\" src=\"images/unknown.png\" style=\"border: 0px solid ; width: 16px; height: 16px;\" align=\"middle\">"+
                " Unknown</a></td>"+
                "<td align=right><a href=help/ua.html><img border=0 src=images/help.png></a> </td></tr>");
				detail_out.println("<tr><td colspan=3>");

				// Prints one table per family, in COMPARATOR_VISITS order. Within each table, the
				// loop scans all agents and lists those whose browser reports that family, so
				// every agent appears under its own family's table.
				for (Iterator fam_iter=useragents_families.iterator(); fam_iter.hasNext();)
					{
					RecognizedUserAgentFamily rec_family=(RecognizedUserAgentFamily)fam_iter.next();
					UserAgentFamily family=rec_family.family;
					
					detail_out.println("<p>"+(family.getIcon()!=null ? "<img src=\"images/useragent_icon/"+family.getIcon()+"\"> " : "")+"<strong>"+family.getName()+"</strong> ("+rec_family.nbr_visits+" visits, "+rec_family.nbr_pages+" pages, "+rec_family.nbr_hits+" hits, "+longToDownloadQuantity(rec_family.size)+")");
					
					detail_out.println("<table id=\"t_ua"+family.getId()+"\" class=\"sortable\" width=100%>");
					detail_out.println("  <tr>");
					detail_out.println("    <th width=50%>User-Agent</th><th>Visits</th><th>Pages</th><th>Hits</th><th>Bandwidth</th><th>Last hit date</th><th>Hit on \"/robots.txt\"</th><th>Trapped</th>");
					detail_out.println("  </tr>");

                    		ArrayList useragents=new ArrayList(statistic_bag.histo_useragents.values());
				
					Collections.sort(useragents,HTTPStatisticElement.COMPARATOR_VISITS);
				
					for (Iterator ua_list_iter=useragents.iterator(); ua_list_iter.hasNext();)
						{
						RecognizedUserAgent ua=(RecognizedUserAgent)ua_list_iter.next();
	
						UserAgent		browser=ua.getUserAgent();

						if (browser.getFamily().equals(family))
							{
							String		url=browser.getURL();
							
							String useragent_name=browser.getName();
							
							// An empty browser URL shows as "unknown"; any other URL becomes a
							// link to itself.
							if (url.length()==0)
								url="unknown";
							else url="<a href="+url+">"+url+"</a>";
							String filename_ua_report_image=statistic_bag.visitor_type+"."+ua.getUserAgent().getId()+"_"+ua.version;
							
							// Slashes, backslashes and spaces are removed so the name can serve as
							// a file name: "human.Foo Bar/2_1.0" becomes "human.FooBar2_1.0".
							filename_ua_report_image=filename_ua_report_image.replaceAll("[/\\\\ ]", "");
							String filename_ua_report_dir="ua/";
							File f=new File(this.report_directory+filename_ua_report_dir);
							if (!f.exists())
								f.mkdirs();
								
							// Path relative to the report directory, starting with a slash. The
							// row link on the details page later puts a dot in front of it.
							String filename_ua_report_relative=("/"+filename_ua_report_dir)+filename_ua_report_image;							
							String filename_ua_report=this.report_directory+filename_ua_report_relative;


							
							if (this.generate_detailed_useragent_graphs)
								{
								this.writeGraphic(this.timestamps_days, ua.getDailyActivityStorage(), filename_ua_report+"_vhp.png", false, new StatisticElementArrayGetter[] {HTTPStatisticElement.getter_visits, HTTPStatisticElement.getter_pages, HTTPStatisticElement.getter_hits}, "Visits, Hits and Pages", "days", "", 366, 150, 14);
								}
							
							// Each agent page sits in ua/, one level below the report root. That
							// is why it uses getReportHeader(1) and ../ in its help links, while
							// its own image is referenced by bare file name.
							PrintWriter ua_page_out=new PrintWriter(new FileWriter(filename_ua_report+".html"));
							ua_page_out.println(this.getReportHeader(1));
							ua_page_out.println("<h2>"+browser.getName()+" "+ua.version+"</h2>");
							ua_page_out.println("<p>User-Agent type : "+statistic_bag.visitor_type);
							ua_page_out.println("<p>User-Agent URL : "+url);
							ua_page_out.println("<p>");
							ua_page_out.println("<table class=\"reporttable\">");
							ua_page_out.println("<tr><td class=\"tabletitle\">&nbsp;Activity in time</td><td align=right><a href=../help/ua_details.html><img border=0 src=../images/help.png></a> </td></tr>");
							ua_page_out.println("<tr><td colspan=3>"+(this.generate_detailed_useragent_graphs ? "<img src=\""+filename_ua_report_image+"_vhp.png"+"\">" : "")+"</td></tr></table>");
							ua_page_out.println("<p>");

							ua_page_out.println("<table class=\"reporttable\">");
							ua_page_out.println("<tr><td class=\"tabletitle\">&nbsp;Last pages viewed</td><td align=right><!--<a href=../help/ua_details.html><img border=0 src=../images/help.png></a>--> </td></tr>");
							ua_page_out.println("<tr><td colspan=3><table id=\"t_ua"+family.getId()+"\" class=\"sortable\" width=100%>");
							ua_page_out.println("  <tr>");
							ua_page_out.println("    <th width=50%>URL</th><th>Last view date</th>");
							ua_page_out.println("  </tr>");

							// Table of pages name/date
							for (Enumeration pages=ua.getPageLastDateTable().keys(); pages.hasMoreElements(); )
								{
								String page_url=(String)pages.nextElement();
								Long l=(Long)ua.getPageLastDateTable().get(page_url);
								ua_page_out.println("<tr><td>"+escapeHTML(page_url)+"</td><td>"+LogFormat.df.format(new Date(l.longValue()))+"</td></tr>");
								}

							ua_page_out.println("</table>");
							ua_page_out.println("</td></tr></table>");

							
							ua_page_out.close();
							
							// The agent name links to its page as ./ua/<name>.html, seen from the
							// details page in the report root.
							useragent_name="<a href=\"."+filename_ua_report_relative+".html\">"+useragent_name+"</a>";
							
							detail_out.println("<tr><td><img src=\"images/useragent_icon/"+browser.getIcon()+".png\"> "+useragent_name+" "+ua.version+"</td><td align=right nowrap>"+ua.nbr_visits+"&nbsp;&nbsp;&nbsp;("+100*ua.nbr_visits/Math.max(1, total_ua.nbr_visits)+"%)</td><td align=right nowrap>"+ua.nbr_pages+"&nbsp;&nbsp;&nbsp;("+100*ua.nbr_pages/Math.max(1, total_ua.nbr_pages)+"%)</td><td align=right nowrap>"+ua.nbr_hits+"&nbsp;&nbsp;&nbsp;("+100*ua.nbr_hits/Math.max(1, total_ua.nbr_hits)+"%)</td><td align=right nowrap>"+longToDownloadQuantity(ua.size)+"&nbsp;&nbsp;&nbsp;("+100*ua.size/Math.max(1, total_ua.size)+"%)</td><td align=right nowrap>"+LogFormat.df.format(new Date(ua.getDate()))+"</td><td align=center valign=top>"+booleanToYesNoImageURL(ua.isRobotsTxtHited())+"</td><td align=center valign=top>"+booleanToYesNoImageURL(ua.isRobotTrapHited())+"</td></tr>");
							}
						}
					detail_out.println("</table>");
					}
				
				detail_out.println("<p>Total: "+total_ua.nbr_visits+" visits, "+total_ua.nbr_pages+" pages, "+total_ua.nbr_hits+" hits, "+this.longToDownloadQuantity(total_ua.size));
				detail_out.println("</td></tr></table>");
				detail_out.close();	

				System.out.println("Building OS report...");
				// This name does have the dot separator: "human" gives human.os_unknown.html.
				String os_unknown_filename=statistic_bag.visitor_type+"."+"os_unknown.html";
				// Build OS report
				page_out.println(this.makeReport(this.timestamps_days, statistic_bag.visitor_type, statistic_bag.histo_os, this.report_directory, false, HTTPStatisticElement.getter_visits));
                
				// Full list of the OS strings that were not recognized, with no row limit and no
				// header links.
				detail_out=new PrintWriter(new FileWriter(this.report_directory+os_unknown_filename));
				detail_out.println(this.getReportHeader());
				detail_out.println(this.makeReportTable(statistic_bag.ht_unknown_os, false, "VPHBD", null, null, null));
				detail_out.close();		

				// Screen size and language sections in the same pie, history and table form. The
				// language table includes the counts just added from the closed visits.
				page_out.println(this.makeReport(this.timestamps_days, statistic_bag.visitor_type, statistic_bag.ht_screen_size, this.report_directory, false, HTTPStatisticElement.getter_visits));
				page_out.println(this.makeReport(this.timestamps_days, statistic_bag.visitor_type, statistic_bag.ht_languages, this.report_directory, false, HTTPStatisticElement.getter_visits));
            
				// Download speed
                System.out.println("Building download speed report...");
				page_out.println("<p>");
				page_out.println("<table class=\"reporttable\">");
				page_out.println("<tr><td class=\"tabletitle\">&nbsp;Download speed</td><td align=right><a href=help/download_speed.html><img border=0 src=images/help.png></a> </td></tr>");
				page_out.println("<tr><td colspan=3>");
                page_out.println("<table class=\"graph_table\">");
                page_out.println("  <tr>");
				// The download speed histogram is drawn as HTML bars. Each bin is a green bar
				// scaled so the fullest bin is 70 px high; with a maximum of 40, a bin of 10 is
				// 10*70/40 = 17 px. When every bin is empty, the maximum is forced to 1 so the
				// heights stay defined.
				final int max_height=70;
                int max_download_speed_pop=-1;
				int total_pop_download_speed=0;
				for (int i=0; i<statistic_bag.download_speed_histo.length; i++)
					{
					total_pop_download_speed+=statistic_bag.download_speed_histo[i];
                    if (statistic_bag.download_speed_histo[i]>max_download_speed_pop)
						max_download_speed_pop=statistic_bag.download_speed_histo[i];
					}

				// Print download speed histogram headers
                if (max_download_speed_pop==0)
                    max_download_speed_pop=1;
                
				for (int i=0; i<statistic_bag.download_speed_histo.length; i++)
                    {
					// Share of the known speeds per bin. When all bins are empty, 0/0f is NaN and
					// Math.round returns 0, so each bin shows 0%.
					page_out.print("<td>&nbsp;</td><td valign=bottom><p style=\"text-align:center\">"+statistic_bag.download_speed_histo[i]+"<br>("+Math.round(statistic_bag.download_speed_histo[i]*100/(float)total_pop_download_speed)+"%)<br><img src="+
							"images/bar_green.png width=16 height="+statistic_bag.download_speed_histo[i]*max_height/max_download_speed_pop+"></td>");
					}

				// Print download speed histogram ordinate
                page_out.println("</tr><tr>");
                for (int i=0; i<statistic_bag.download_speed_histo.length; i++)
                    {
					// The axis labels are the lower bounds of the log bins: 2 raised to log2(min)
					// plus i equal steps. With 1024 to 1048576 and 11 bins, bin 5 shows 2^15 =
					// 32768, printed as "32.0 KB".
					page_out.print("<td><p>"+longToDownloadQuantity((long)Math.floor(Math.pow(2, log2(statistic_bag.min_download_speed)+
                                                i*(log2(statistic_bag.max_download_speed)-log2(statistic_bag.min_download_speed))/(statistic_bag.download_speed_histo.length-1)))) +"</td><td>&nbsp;</td>");
                    }
				page_out.println("</table>");	

				// From here on the known total is at least 1, so the unknown share always has a
				// non-zero divisor: 30 unknown and 270 known give 30*100/300 = 10%.
				if (total_pop_download_speed==0)
					total_pop_download_speed=1;
				page_out.println("<p>All bandwidth are in bytes/second. Number of unknown download speed: "+statistic_bag.nbr_unknown_download_speed+" (" + (statistic_bag.nbr_unknown_download_speed*100/(total_pop_download_speed+statistic_bag.nbr_unknown_download_speed)) + "%)");
				
				// Generate daily Mean download speed
				String download_speed_per_day_filename=statistic_bag.visitor_type+".daily_download_speed.png";
				page_out.println("<p><img src="+download_speed_per_day_filename+" alt=\"Daily mean download speed\">");
				
                this.writeGraphic(this.timestamps_days, statistic_bag.daily_download_speed.getDailyActivityStorage(), this.report_directory + download_speed_per_day_filename, false, 
						new StatisticElementArrayGetter[] {statistic_bag.daily_download_speed.getter_download_speed}, "Mean download speed [bytes/s]", "days", "", 366, 150, 14);
				
				page_out.println("</td></tr></table>");

				// Report plugins
				System.out.println("Building plugin report...");
				// The installed plugin table is drawn with stacked bar charts (makeReportBar)
				// instead of pies.
				page_out.println(makeReportBar(this.timestamps_days, statistic_bag.visitor_type, statistic_bag.installed_plugins_histo, this.report_directory, false));

				page_out.close();				
								
				// The visit map is rendered only for the human bag and after its page is closed.
				// An exception while rendering is printed and does not stop the rest of the
				// report.
				if (this.generate_visit_map && statistic_bag.visitor_type.equals("human"))
					{
					// Generate visit map
					statistic_bag.visit_map.setFilename(this.report_directory+statistic_bag.visitor_type+".visit_map.png");						
					try
						{
						statistic_bag.visit_map.display();
						}
					catch (Exception ex)
						{
						ex.printStackTrace();
						}
					}
				}
			
			// Make Report about unknown user-agents
			System.out.println("Building unknown UA report...");

			// Unknown user agents are held globally in HTTPStatistics.unknown_useragents, so one
			// page covers all bags. The merged total gives the percentage denominators.
			UnknownUserAgent total_ua=new UnknownUserAgent();
			for (Iterator unknown_iter=HTTPStatistics.unknown_useragents.values().iterator(); unknown_iter.hasNext();)
				{
				UnknownUserAgent ua=(UnknownUserAgent)unknown_iter.next();
				total_ua.merge(ua);
				}
		
			detail_out=new PrintWriter(new FileWriter(this.report_directory+ua_unknown_filename));
			detail_out.println(this.getReportHeader());
            detail_out.println("<p>");
			detail_out.println("<table class=\"reporttable\">");
			detail_out.println("<tr><td class=\"tabletitle\">&nbsp;Unknown User-Agents ("+HTTPStatistics.unknown_useragents.size()+")</td><td align=right><a href=help/unknown_ua.html><img border=0 src=images/help.png></a> </td></tr>");
			detail_out.println("<tr><td colspan=3>");
			detail_out.println("<table id=\"t_unknown_ua\" class=\"sortable\">");
			detail_out.println("  <tr>");
			detail_out.println("    <th>HTTP User-Agent String</th><th>Hosts</th><th>Last Visit Date/Time</th><th>Visits</th><th>Pages</th><th>Hits</th><th>Bandwidth</th><th>Hit on \"/robots.txt\"</th><th>Trapped</th>");
			detail_out.println("  </tr>");
	        ArrayList unknown_useragents2=new ArrayList(HTTPStatistics.unknown_useragents.values());
			Collections.sort(unknown_useragents2,HTTPStatisticElement.COMPARATOR_VISITS);

			for (Iterator unknown_list_iter=unknown_useragents2.iterator(); unknown_list_iter.hasNext();)
				{
				UnknownUserAgent ua=(UnknownUserAgent)unknown_list_iter.next();					
				StringBuffer host_list=new StringBuffer();
		
				for (Iterator ua_host_iter=ua.getHosts().iterator();ua_host_iter.hasNext();)
					{
					host_list.append(((String)ua_host_iter.next())+"<br>");
					}

				// The page and image names come from the hash code of the user agent string, e.g.
				// unknown_ua/unknown_ua.<hash>.html, so the agent text itself never appears in a
				// path.
				int hashcode=ua.getUAString().hashCode();
											
				String filename_ua_report_image="unknown_ua."+hashcode;
				String filename_ua_report_dir="unknown_ua/";
				
				File f=new File(this.report_directory+filename_ua_report_dir);
				if (!f.exists()) f.mkdirs();
											
				String page_extension=".html";
				String image_extension="_vhp.png";
				String filename_ua_report_relative=filename_ua_report_dir+filename_ua_report_image;

				String filename_ua_report=this.report_directory+"/"+filename_ua_report_relative;

				String detailed_ua_report_filename_rel=filename_ua_report_relative+page_extension;
				String detailed_ua_report_filename=filename_ua_report+page_extension;
											
				// The image path as seen from the page, which lives in unknown_ua/ too, so it is
				// just the file name.
				String detailed_ua_report_image_url_rel=filename_ua_report_image+image_extension;
				String detailed_ua_report_image_url=filename_ua_report+image_extension;					

				if (this.generate_detailed_unknow_ua_graphs)
					{
					this.writeGraphic(this.timestamps_days, ua.getDailyActivityStorage(), detailed_ua_report_image_url, false,
														new StatisticElementArrayGetter[] {HTTPStatisticElement.getter_visits, HTTPStatisticElement.getter_pages, HTTPStatisticElement.getter_hits},
														"", "days", "", 366, 150, 14);
					}
	
				PrintWriter ua_page_out=new PrintWriter(new FileWriter(detailed_ua_report_filename));
				ua_page_out.println(this.getReportHeader(1));
				// The agent string is printed only after HTMLTools.cleanFromCSSA. The search link
				// URL-encodes it as UTF-8, and the whois link takes the first host recorded for
				// the agent.
				ua_page_out.println("<h2>"+HTMLTools.cleanFromCSSA(ua.getUAString())+"</h2>");
				ua_page_out.println("<p>User-Agent type : unknown (counted as human)");
				ua_page_out.println("<p>User-Agent URL : unknown");
				ua_page_out.println("<p>What do do with this user-agent? <a href=\"http://www.google.com/search?q="+URLEncoder.encode(ua.getUAString(),"UTF-8")+"\">Search on google</a> -"+
				        " <a href=http://www.whois.sc/"+ua.hosts.get(0)+">Whois IP</a>");
				ua_page_out.println("<p>");
				ua_page_out.println("<table class=\"reporttable\">");
				ua_page_out.println("<tr><td class=\"tabletitle\">&nbsp;Activity in time</td><td align=right><a href=../help/ua_details.html><img border=0 src=../images/help.png></a> </td></tr>");
				ua_page_out.println("<tr><td colspan=3>"+(this.generate_detailed_unknow_ua_graphs ? "<img src=\""+detailed_ua_report_image_url_rel+"\">" : "")+"</td></tr></table>");
				ua_page_out.println("<p>");

				ua_page_out.println("<table class=\"reporttable\">");
				ua_page_out.println("<tr><td class=\"tabletitle\">&nbsp;Last pages viewed</td><td align=right><!--<a href=../help/ua_details.html><img border=0 src=../images/help.png></a>--> </td></tr>");
				ua_page_out.println("<tr><td colspan=3><table id=\"t_uaxx\" class=\"sortable\" width=100%>");
				ua_page_out.println("  <tr>");
				ua_page_out.println("    <th width=50%>URL</th><th>Hits</th><th>Last view date</th>");
				ua_page_out.println("  </tr>");
				// Table of pages name/date
				for (Enumeration pages=ua.getPageLastDateTable().keys(); pages.hasMoreElements(); )
					{
					String page_url=(String)pages.nextElement();
					Long l=(Long)ua.getPageLastDateTable().get(page_url);
					// Unlike the known agent pages, each row here also shows how many hits the
					// agent made on that URL.
					int nbr_h=ua.getNbrHits(page_url);
					ua_page_out.println("<tr><td>"+escapeHTML(page_url)+"</td><td>"+nbr_h+"</td><td>"+LogFormat.df.format(new Date(l.longValue()))+"</td></tr>");
	             			}
				ua_page_out.println("</table>");
				ua_page_out.println("</td></tr></table>");
				ua_page_out.close();
		
				detail_out.println("<tr><td valign=top><a href="+detailed_ua_report_filename_rel+">"+HTMLTools.cleanFromCSSA(ua.getUAString())+"</a></td>"+
			 		        "<td>"+host_list.toString()+"</td>"+
				                "<td valign=top>"+LogFormat.df.format(new Date(ua.getDate()))+"</td>"+
						"<td align=right valign=top>"+ua.nbr_visits+"&nbsp;&nbsp;&nbsp;("+100*ua.nbr_visits/Math.max(1, total_ua.nbr_visits)+"%)</td>"+
						"<td align=right valign=top>"+ua.nbr_pages+"&nbsp;&nbsp;&nbsp;("+100*ua.nbr_pages/Math.max(1, total_ua.nbr_pages)+"%)</td>"+
						"<td align=right valign=top>"+ua.nbr_hits+"&nbsp;&nbsp;&nbsp;("+100*ua.nbr_hits/Math.max(1, total_ua.nbr_hits)+"%)</td>"+
						"<td align=right valign=top>"+longToDownloadQuantity(ua.size)+"&nbsp;&nbsp;&nbsp;("+100*ua.size/Math.max(1, total_ua.size)+"%)</td>"+
						"<td align=center valign=top>"+booleanToYesNoImageURL(ua.isRobotsTxtHited())+"</td><td align=center valign=top>"+booleanToYesNoImageURL(ua.isRobotTrapHited())+"</td></tr>"
						);
				}
			detail_out.println("</table>");
			detail_out.println("<p>Total: "+total_ua.nbr_visits+" visits, "+total_ua.nbr_pages+" pages, "+total_ua.nbr_hits+" hits, "+this.longToDownloadQuantity(total_ua.size));
			detail_out.println("</td></tr></table>");
			detail_out.close();
			
			// Generate server report
			page_out=new PrintWriter(new FileWriter(this.report_directory+"index.server.html"));
            
			page_out.println(this.getReportHeader());
            page_out.println("<h1>Report for "+HTTPStatistics.host.getDomainName()+"</h1>");

			page_out.println("<p>");
			page_out.println("<h2>Web server statistics & integrity</h2>");
			
			page_out.println("<p>Are you interested to improve your web site ? <a href=advices.html>Check our advices!</a>");

			// Generate graphic
			String server_activity_hours_filename="server_activity_hours.png";
			String server_activity_hours_filename_download="server_activity_hours_download.png";
            // Server daily activity
            page_out.println("<p><table class=\"reporttable\">");
			page_out.println("<tr><td class=\"tabletitle\">&nbsp;Daily activity</td><td align=right><a href=help/activity_day.html><img border=0 src=images/help.png></a> </td></tr>");
			page_out.println("<tr><td colspan=2>");
			page_out.println("<img src="+server_activity_hours_filename+">");
			page_out.println("<img src="+server_activity_hours_filename_download+">");
			page_out.println("</td></tr></table>");
			// Uses the same hour-of-day writer as the bag pages, on the server-wide bins, again
			// divided by the sum of the activity days.
			this.writeImageStatisticElementArray(this.timestamps_hours, stats.server_activity_hours, this.report_directory+server_activity_hours_filename,
                            this.report_directory+server_activity_hours_filename_download, false, stats.nbr_activity_days);

			
			// Generate graphic
			String server_activity_days_filename="server_activity_days.png";
            String server_activity_days_filename_download="server_activity_days_download.png";
            
            // Server Daily/Weekly activity
            page_out.println("<p><table class=\"reporttable\">");
			page_out.println("<tr><td class=\"tabletitle\">&nbsp;Weekly activity</td><td align=right><a href=help/activity_week.html><img border=0 src=images/help.png></a> </td></tr>");
			page_out.println("<tr><td colspan=2>");
			page_out.println("<img src="+server_activity_days_filename+">");
            page_out.println("<img src="+server_activity_days_filename_download+">");
			page_out.println("</td></tr></table>");

			
			// Weekday curves folded over the whole report range, with the same getters as the bag
			// pages but reading stats.server_daily_activity.
			this.writeGraphic(this.timestamps_days_of_week, stats.server_daily_activity, this.report_directory+server_activity_days_filename,
						false, new StatisticElementArrayGetter[] {HTTPStatisticElement.getter_visits_weekdays, HTTPStatisticElement.getter_pages_weekdays, HTTPStatisticElement.getter_hits_weekdays},					
						"", "days", "", 366, 150, 1, this.timestamps_days[0], this.timestamps_days[this.timestamps_days.length-1]);

			this.writeGraphic(this.timestamps_days_of_week, stats.server_daily_activity, this.report_directory+server_activity_days_filename_download,
						false, new StatisticElementArrayGetter[] {HTTPStatisticElement.getter_sizes_weekdays},					
						"", "days", "", 366, 150, 1, this.timestamps_days[0], this.timestamps_days[this.timestamps_days.length-1]);                        

			// ---------------------------------------------------------------------------------------------------------------------------------------
			// --- 404 Errors --------------------------------------------------------------------------------------------------------------------
			// ---------------------------------------------------------------------------------------------------------------------------------------
			
			// Filenames for bad links
			String details_filename="bad_links_details.html";

			// Print list of bad links (top N)
			page_out.println("<p>");
			page_out.println("<table class=\"reporttable\">");
			page_out.println("<tr><td class=\"tabletitle\">&nbsp;<img src=images/404_error.png> Bad links (Top "+this.nbr_displayed_bad_links+")&nbsp;&nbsp;&nbsp;-&nbsp;&nbsp;&nbsp;<a href="+details_filename+">"+"<img src=\"images/details.png\" border=0> Details</a></td><td align=right><a href=help/bad_links.html><img border=0 src=images/help.png></a> </td></tr>");
			page_out.println("<tr><td colspan=3>");

			page_out.println("<table id=\"t_bad_links\" class=\"sortable\">");
			page_out.println("  <tr>");
			page_out.println("    <th>Requested URL</th><th>Last request date</th><th>Hits</th>");
			page_out.println("  </tr>");

			// Print the bad links
			ArrayList ht_bad_links2=new ArrayList(stats.ht_bad_links.values());
			// Bad links are sorted by COMPARATOR_DATE. The first nbr_displayed_bad_links are
			// printed, and the rest are merged into remaining_bad_links so their hits appear in
			// the Others line.
			Collections.sort(ht_bad_links2, HTTPStatisticElement.COMPARATOR_DATE);
			int nbr_bad_links=0;
			Recognized404Error remaining_bad_links=new Recognized404Error(null);
			for (Iterator bad_links_iter=ht_bad_links2.iterator(); bad_links_iter.hasNext();)
				{
				Recognized404Error error_404=(Recognized404Error)bad_links_iter.next();

				if (nbr_bad_links<this.nbr_displayed_bad_links)
					{
					String bad_url=HTMLTools.cleanFromCSSA(error_404.url);
					page_out.println("<tr><td valign=top>"+bad_url+"</td><td>"+LogFormat.df.format(new Date(error_404.getDate()))+"</td><td>"+error_404.nbr_hits+"</td></tr>");
					}
				else
					{
					remaining_bad_links.merge(error_404);
					}
				nbr_bad_links++;
				}
			page_out.println("</table>");
			// Others counts the entries beyond the limit, never below zero: 25 bad links with 10
			// shown gives 15.
			page_out.println("<p>Others: "+Math.max(0, stats.ht_bad_links.size()-this.nbr_displayed_bad_links)+" bad links ("+remaining_bad_links.nbr_hits+" hits)");
			page_out.println("</td></tr></table>");
			
			// Print the bad links details
			detail_out=new PrintWriter(new FileWriter(this.report_directory+details_filename));
			detail_out.println(this.getReportHeader());
            detail_out.println("<p>");
			detail_out.println("<table class=\"reporttable\">");
			detail_out.println("<tr><td class=\"tabletitle\">&nbsp;<img src=images/404_error.png> Bad links ("+stats.ht_bad_links.size()+")</td><td align=right><a href=help/bad_links.html><img border=0 src=images/help.png></a> </td></tr>");
			detail_out.println("<tr><td colspan=3>");
			detail_out.println("<table id=\"t_bad_links\" class=\"sortable\">");
			detail_out.println("  <tr>");
			detail_out.println("    <th>Requested URL</th><th>Referer</th><th>Last request date</th><th>Hits</th>");
			detail_out.println("  </tr>");
			// The details page lists every bad link in the same order, with all of its referers.
			// URLs pass through HTMLTools.cleanFromCSSA.
			for (Iterator bad_links_details_iter=ht_bad_links2.iterator(); bad_links_details_iter.hasNext();)
				{
				Recognized404Error error_404=(Recognized404Error)bad_links_details_iter.next();

				String bad_url=HTMLTools.cleanFromCSSA(error_404.url);
				detail_out.println("<tr><td valign=top>"+bad_url+"</td><td>");

				// List of referers
				for (Enumeration referer_enum=error_404.getReferers().elements(); referer_enum.hasMoreElements();)
					{
					String referer=escapeHTML((String)referer_enum.nextElement());
					if (referer.startsWith("http://"))
						{
						detail_out.println("<a href=\""+referer+"\">"+referer+"</a><br>");
						}
					else
						{
						detail_out.println(referer+"<br>");
						}
					}

				detail_out.println("</td><td valign=top>"+LogFormat.df.format(new Date(error_404.getDate()))+"</td><td valign=top>"+error_404.nbr_hits+"</td></tr>");
				}
			detail_out.println("</table>");
			detail_out.println("</td></tr></table>");
			detail_out.close();
			
			// ---------------------------------------------------------------------------------------------------------------------------------------
			// --- Bad referer links -------------------------------------------------------------------------------------------------------------
			// ---------------------------------------------------------------------------------------------------------------------------------------
			
			// Filenames for bad links
			details_filename="bad_referer_links_details.html";

			// Print list of bad referer links (top N)
			page_out.println("<p>");
			page_out.println("<table class=\"reporttable\">");
			page_out.println("<tr><td class=\"tabletitle\">&nbsp;<img src=images/404_error.png> Bad Referer links (Top "+this.nbr_displayed_bad_referer_links+")&nbsp;&nbsp;&nbsp;-&nbsp;&nbsp;&nbsp;<a href="+details_filename+">"+"<img src=\"images/details.png\" border=0> Details</a></td><td align=right><a href=help/bad_referer_links.html><img border=0 src=images/help.png></a> </td></tr>");
			page_out.println("<tr><td colspan=3>");
			page_out.println("<table id=\"t_bad_referer_links\" class=\"sortable\">");
			page_out.println("  <tr>");
			page_out.println("    <th>Requested URL</th><th>Last request date</th><th>Hits</th>");
			page_out.println("  </tr>");

			// Print the bad links
			ArrayList ht_bad_referer_links2=new ArrayList(stats.ht_bad_referer_links.values());
			// Same top-N and remainder scheme as the bad links above. Here each URL links to a web
			// search for itself, URL-encoded as UTF-8.
			Collections.sort(ht_bad_referer_links2, HTTPStatisticElement.COMPARATOR_DATE);
			int nbr_bad_referer_links=0;
			Recognized404Error remaining_bad_referer_links=new Recognized404Error(null);
			for (Iterator bad_referer_iter=ht_bad_referer_links2.iterator(); bad_referer_iter.hasNext();)
				{
				Recognized404Error error_404=(Recognized404Error)bad_referer_iter.next();

				if (nbr_bad_referer_links<this.nbr_displayed_bad_referer_links)
					{
					String bad_url=HTMLTools.cleanFromCSSA(error_404.url);
					page_out.println("<tr><td><a href=http://www.google.com/search?q="+URLEncoder.encode(bad_url,"UTF-8")+">"+bad_url+"</a></td><td>"+LogFormat.df.format(new Date(error_404.getDate()))+"</td><td>"+error_404.nbr_hits+"</td></tr>");
					}
				else
					{
					remaining_bad_referer_links.merge(error_404);
					}
				nbr_bad_referer_links++;
				}
			page_out.println("</table>");
			page_out.println("<p>Others: "+Math.max(0, stats.ht_bad_referer_links.size()-this.nbr_displayed_bad_referer_links)+" bad referer links ("+remaining_bad_referer_links.nbr_hits+" hits)");
			page_out.println("</td></tr></table>");
			
			// Print the bad referer links details
			detail_out=new PrintWriter(new FileWriter(this.report_directory+details_filename));
			
			detail_out.println(this.getReportHeader());
            detail_out.println("<p>");
			detail_out.println("<table class=\"reporttable\">");
			detail_out.println("<tr><td class=\"tabletitle\">&nbsp;<img src=images/404_error.png> Bad Referer links ("+stats.ht_bad_referer_links.size()+")</td><td align=right><a href=help/bad_referer_links.html><img border=0 src=images/help.png></a> </td></tr>");
			detail_out.println("<tr><td colspan=3>");
			detail_out.println("<table id=\"t_bad_referer_links\" class=\"sortable\">");
			detail_out.println("  <tr>");
			detail_out.println("    <th>Requested URL</th><th>Referer</th><th>Last request date</th><th>Hits</th>");
			detail_out.println("  </tr>");
			// Details for every bad referer link, with the same search link and the same referer
			// listing as the bad links details page.
			for (Iterator bad_referer_details_iter=ht_bad_referer_links2.iterator(); bad_referer_details_iter.hasNext();)
				{
				Recognized404Error error_404=(Recognized404Error)bad_referer_details_iter.next();

				String bad_url=HTMLTools.cleanFromCSSA(error_404.url);
				detail_out.println("<tr><td valign=top><a href=http://www.google.com/search?q="+URLEncoder.encode(bad_url,"UTF-8")+">"+bad_url+"</a></td><td>");

				// List of referers
				for (Enumeration referer_enum=error_404.getReferers().elements(); referer_enum.hasMoreElements();)
					{
					String referer=escapeHTML((String)referer_enum.nextElement());
					if (referer.startsWith("http://"))
						{
						detail_out.println("<a href=\""+referer+"\">"+referer+"</a><br>");
						}
					else
						{
						detail_out.println(referer+"<br>");
						}
					}

				detail_out.println("</td><td valign=top>"+LogFormat.df.format(new Date(error_404.getDate()))+"</td><td valign=top>"+error_404.nbr_hits+"</td></tr>");
				}
			detail_out.println("</table>");
			detail_out.println("</td></tr></table>");
			detail_out.close();
			
			// ---------------------------------------------------------------------------------------------------------------------------------------
			// --- Recognized worms --------------------------------------------------------------------------------------------------------------
			// ---------------------------------------------------------------------------------------------------------------------------------------
			
			page_out.println("<p>");
			page_out.println("<table class=\"reporttable\">");
			page_out.println("<tr><td class=\"tabletitle\">&nbsp;<img src=images/piracy.png> Worm attacks</td><td align=right><a href=help/worm_attacks.html><img border=0 src=images/help.png></a> </td></tr>");
			page_out.println("<tr><td colspan=3>");
				
			page_out.println("<table id=\"t_worm_attacks\" class=\"sortable\">");
			page_out.println("  <tr>");
			page_out.println("    <th>Worm name</th><th>Target</th><th>Hits</th><th>Last visit</th>");
			page_out.println("  </tr>");
            // Sum up the hits of all worms
                
			RecognizedWorm total_worm=new RecognizedWorm(null);
			// The sum of all worm hits is the percentage denominator: 30 of 120 hits prints (25%).
			for (Iterator worm_total_iter=stats.ht_worms.values().iterator(); worm_total_iter.hasNext();)
				{
				total_worm.merge((RecognizedWorm)worm_total_iter.next());
				}
                
			ArrayList ht_worms2=new ArrayList(stats.ht_worms.values());
			// Rows are ordered by COMPARATOR_HITS, each with the worm's name, its target, its hits
			// and the date of its last visit.
			Collections.sort(ht_worms2, HTTPStatisticElement.COMPARATOR_HITS);
			for (Iterator worm_iter=ht_worms2.iterator(); worm_iter.hasNext();)
				{
				RecognizedWorm recognized_worm=(RecognizedWorm)worm_iter.next();
				page_out.println("<tr><td>"+recognized_worm.getWorm().getName()+"</td><td>"+recognized_worm.getWorm().getTarget()+"</td><td align=right>"+recognized_worm.nbr_hits+"&nbsp;&nbsp;&nbsp;("+(recognized_worm.nbr_hits*100/total_worm.nbr_hits)+"%)</td><td>"+LogFormat.df.format(new Date(recognized_worm.getDate()))+"</td></tr>");
				}
			page_out.println("</table>");
			page_out.println("</td></tr></table>");
				
			page_out.close();

			// index.html is closed only now, since the bag loop appended to its executive summary.
			index_out.close();

			
			// Advisor!
			index_out=new PrintWriter(new FileWriter(this.report_directory+"advices.html"));
            index_out.println(this.getReportHeader());

			Enumeration advisor_enum=PluginManager.getAdvisorPlugins().elements();
			while (advisor_enum.hasMoreElements())
				{
				AdvisorPlugin a_p=(AdvisorPlugin)advisor_enum.nextElement();
				a_p.setStatisticsBuilder(stat_builder);
				a_p.setReportBuilder(this);
				index_out.println(a_p.getHTMLAdvice());
				}
			index_out.close();
			}
		catch (Exception ex)
			{
			ex.printStackTrace();
			}

		long t1=System.currentTimeMillis();
		// Throughput in records per second: 500000 records in 25000 ms give 500000*1000/25000 =
		// 20000. The second line measures from stats.t0 instead of this method's start.
		System.out.println("\nReport duration: "+((stats.nbr_log_entries*1000)/(t1-t0))+" records/second ("+stats.nbr_log_entries+" records, "+(t1-t0)/1000+" seconds)");
		System.out.println("\nFull duration: "+((stats.nbr_log_entries*1000)/(t1-stats.t0))+" records/second ("+stats.nbr_log_entries+" records, "+(t1-stats.t0)/1000+" seconds)");

		}


    /**
     * Creates sorted stacked bar diagram
     */
    public void writeBarReport(Calendar last_date, int nbr_days, ArrayList stats, String filename, int width, int height) {
        // The period ends at last_date and starts nbr_days earlier: 7 days back from 31 March
        // gives 24 March.
        Calendar first_date = (Calendar) last_date.clone();
        first_date.add(Calendar.DAY_OF_YEAR, -nbr_days);
        SortableCategoryDataset dataset = new SortableCategoryDataset();
        String[] series_names = new String[]{"Installed", "Installed (predicted)", "Uninstalled (predicted)", "Uninstalled"};

        // Only the first ten entries of the list are charted, in whatever order the caller sorted
        // them.
        for (int i = 0; i < Math.min(10, stats.size()); i++) {
            DailyActivityStorage das = ((DailyActivityStorageOwner) stats.get(i)).getDailyActivityStorage();

            // Get accumulated statistics from date
            StatisticElement[] visits = das.getRange(first_date, last_date);

            // Accumulate visit statistics
            RecognizedPlugin total = new RecognizedPlugin();

            // Accumulate
            for (int k = 0; k < visits.length; k++)
                total.merge((HTTPStatisticElement) visits[k]);

            // Compute stacked
            long count;
            // Values 1 to 4 map to Installed, Installed (predicted), Uninstalled (predicted) and
            // Uninstalled. Each is given as a percentage of visits+pages+hits over the period; a
            // value of 20 with a sum of 80 gives 25.
            for (int j = 1; j <= 4; j++) {
                count = total.getValue(j);
                dataset.addValue((double) (count * 100) / (total.nbr_visits + total.nbr_pages + total.nbr_hits), series_names[j - 1], das.getShortName());
            }
        }

        // Sort "Installed" value
        dataset.sort(series_names[0]);

        JFreeChart chart = ChartFactory.createBarChart(null, null, "Value", dataset, PlotOrientation.VERTICAL, true, false, false);
        chart.getLegend().setItemFont(new Font("SansSerif", Font.PLAIN, 9));
        chart.setBackgroundPaint(java.awt.Color.white);

        CategoryPlot plot = chart.getCategoryPlot();
        plot.setBackgroundPaint(Color.lightGray);
        plot.setDomainGridlinePaint(Color.white);
        plot.setDomainGridlinesVisible(true);
        plot.setRangeGridlinePaint(Color.white);

        // Series indexes follow series_names, so the stack runs green, light green, dark red and
        // red from Installed to Uninstalled.
        StackedBarRenderer rend = new StackedBarRenderer();
        rend.setSeriesPaint(3, Color.RED);               // Not available
        rend.setSeriesPaint(2, new Color(180, 60, 60));  // predicted lost
        rend.setSeriesPaint(1, new Color(60, 180, 60));  // predicted gain
        rend.setSeriesPaint(0, Color.GREEN);             // Available
        plot.setRenderer(rend);

        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

        // StackedBarRenderer extends BarRenderer, so this cast reaches the renderer set just
        // above.
        BarRenderer renderer = (BarRenderer) plot.getRenderer();
        renderer.setDrawBarOutline(false);

        CategoryAxis domainAxis = plot.getDomainAxis();
        // Category labels are rotated up by π/6, that is 30 degrees, so long names fit under the
        // bars.
        domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 6.0));

        // The chart is drawn onto an image of the requested size and written as PNG. A write error
        // is printed, not thrown.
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
        // The histogram spans the data's own minimum to maximum in nbr_bins equal bins. The series
        // key is a constant because no legend is drawn.
        HistogramDataset dataset = new HistogramDataset();
        dataset.addSeries(new Double(1), data, nbr_bins);

        JFreeChart chart = ChartFactory.createHistogram(
                null, "Inter-Visit Interval [h]", null, dataset,
                PlotOrientation.VERTICAL, false, false, false);
        // The legend flag passed above is false, so this branch only applies if a legend exists.
        if (chart.getLegend() != null)
            chart.getLegend().setItemFont(new Font("SansSerif", Font.PLAIN, 9));
        chart.setBackgroundPaint(new java.awt.Color(255, 255, 255, 255));

        XYPlot plot = chart.getXYPlot();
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
        // The same period rule as writeBarReport: nbr_days back from last_date.
        Calendar first_date = (Calendar) last_date.clone();
        first_date.add(Calendar.DAY_OF_YEAR, -nbr_days);
        SortablePieDataset dataset = new SortablePieDataset();
        for (int i = 0; i < Math.min(10, stats.size()); i++) {
            DailyActivityStorage das = ((DailyActivityStorageOwner) stats.get(i)).getDailyActivityStorage();
            // Get accumulated statistics from date
            double[] values = getter.getValues(das, first_date.getTimeInMillis(), last_date.getTimeInMillis());
            // Sum up values
            int total_values = 0;
            // The compound assignment into an int truncates at each step: values 2.6 and 2.6 give
            // 2, then (int)(2+2.6) = 4. Elements whose sum ends at zero are left out of the pie.
            for (int j = 0; j < values.length; j++)
                total_values += values[j];
            if (total_values > 0)
                dataset.setValue(das.getShortName(), new Double(total_values));
        }
        // Sort by values
        dataset.sortByValues();

        // Create Plot
        PiePlot3D2 plot = new PiePlot3D2(dataset);
        // Negative insets let the 3D pie use the whole image area.
        plot.setInsets(new RectangleInsets(-1, -1, 0, 0));                               // use all space
        // The label format "{0}: {2}" shows each section's key and its percentage of the pie.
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
        // Delegates with empty footnotes.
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
        // Builds the titled frame: the table name, a "(Top N)" marker when limited, optional
        // Details and Unknown links, and a help link, then the table from makeTable inside it.
        StringBuffer result = new StringBuffer();

        // Sort table
        table.sort();

        // Get total
        table.getTotal();
        table.getTotalTop();

        // Heading
        result.append("<p>");
        result.append("<table class=\"reporttable\">");
        // "(Top N)" appears only when the summary is limited and the table defines a positive row
        // count.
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
        // Others counts the rows beyond the summary limit, never below zero. The sums appended
        // below are total minus top rows.
        String str_others = "Other: " + Math.max(0, table.size() - table.nbr_displayed_rows_in_summary) + " " + table.getFirstColumnName().toLowerCase() + " (";
        String str_totals = "Total: " + table.size() + " " + table.getFirstColumnName().toLowerCase() + " (";
        result.append("    <th>" + table.getFirstColumnName() + "</th>");
        // Each letter in columns adds one column: D last date, V visits, H hits, P pages, B
        // bandwidth, and digits 1 to 9 a table-specific value. "VPHB" gives Visits, Pages, Hits
        // and Bandwidth, in that order.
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
                    // A digit selects a table-defined column by number, with its header from
                    // getColumnName. An empty table reports 0 for it in the Others and Total
                    // lines.
                    int index = Integer.parseInt("" + c);
                    result.append("<th>" + table.getColumnName(index) + "</th>");
                    if (i > 0) {
                        str_others += ",";
                        str_totals += ",";
                    }
                    str_others += " " + (table.isEmpty() ? 0 : total.getValue(index) - total_top.getValue(index));
                    str_totals += " " + (table.isEmpty() ? 0 : total.getValue(index));
                    break;
            }
        }
        str_others += ").<br>";
        str_totals += ").";
        result.append("  </tr>");

        Iterator e = table.getArrayList().iterator();
        // Prints rows until the summary limit when limit_table_size is true, or every row
        // otherwise.
        for (int j = 0; ((j < table.nbr_displayed_rows_in_summary) || (!limit_table_size)) && e.hasNext(); j++) {
            HTTPStatisticElement elem = (HTTPStatisticElement) e.next();
            result.append("<tr><td>" + elem.getName(filename_unknown) + "</td>");
            // Cycle all other columns to insert values now
            for (int i = 0; i < columns.length(); i++) {
                char c = columns.charAt(i);
                switch (c) {
                    case 'D':
                        // A date of 0 prints "?".
                        result.append("<td>" + (elem.getDate() != 0 ? LogFormat.df.format(new Date(elem.getDate())) : "?") + "</td>");
                        break;
                    case 'V':
                        // The percentage and the bar width use integer division: 25 of 200 visits
                        // prints (12%) and a bar of 25*70/200 = 8 px. A zero total prints 0% and a
                        // zero-width bar.
                        result.append("<td align=right>" + elem.nbr_visits + "&nbsp;&nbsp;&nbsp;(" + ((total.nbr_visits != 0) ? ((elem.nbr_visits * 100) / total.nbr_visits) : 0) + "%)" + (use_graphic_bar ? "<br><img width=" + ((total.nbr_visits != 0) ? (elem.nbr_visits * percent_graphic_bar_width / total.nbr_visits) : 0) + " height=" + percent_graphic_bar_height + " src=images/bar_green_horiz.png>" : "") + "</td>");
                        break;
                    case 'H':
                        result.append("<td align=right>" + elem.nbr_hits + "&nbsp;&nbsp;&nbsp;(" + ((total.nbr_hits != 0) ? ((elem.nbr_hits * 100) / total.nbr_hits) : 0) + "%)" + (use_graphic_bar ? "<br><img width=" + ((total.nbr_hits != 0) ? (elem.nbr_hits * percent_graphic_bar_width / total.nbr_hits) : 0) + " height=" + percent_graphic_bar_height + " src=images/bar_green_horiz.png>" : "") + "</td>");
                        break;
                    case 'P':
                        result.append("<td align=right>" + elem.nbr_pages + "&nbsp;&nbsp;&nbsp;(" + ((total.nbr_pages != 0) ? ((elem.nbr_pages * 100) / total.nbr_pages) : 0) + "%)" + (use_graphic_bar ? "<br><img width=" + ((total.nbr_pages != 0) ? (elem.nbr_pages * percent_graphic_bar_width / total.nbr_pages) : 0) + " height=" + percent_graphic_bar_height + " src=images/bar_green_horiz.png>" : "") + "</td>");
                        break;
                    case 'B':
                        result.append("<td align=right>" + longToDownloadQuantity(elem.size) + "&nbsp;&nbsp;&nbsp;(" + ((total.size != 0) ? ((elem.size * 100) / total.size) : 0) + "%)" + (use_graphic_bar ? "<br><img width=" + ((total.size != 0) ? (elem.size * percent_graphic_bar_width / total.size) : 0) + " height=" + percent_graphic_bar_height + " src=images/bar_green_horiz.png>" : "") + "</td>");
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
                        // Digit columns take their percentage from the element's own total for
                        // that column, not from the table total.
                        result.append("<td align=right>" + value + "&nbsp;&nbsp;&nbsp;(" + ((elem.getTotal(index) != 0) ? value * 100 / elem.getTotal(index) : 0) + "%)" + (use_graphic_bar ? "<br><img width=" + ((elem.getTotal(index) != 0) ? value * percent_graphic_bar_width / elem.getTotal(index) : 0) + " height=" + percent_graphic_bar_height + " src=images/bar_green_horiz.png>" : "") + "</td>");

                }
            }
            result.append("</tr>");
        }
        result.append("</table><p>");
        // The Others line appears only in limited mode; the Total line and the footnotes always
        // follow.
        if (limit_table_size)
            result.append(str_others);
        result.append(str_totals + footnotes);
        return result.toString();
    }


  /**
   * Writes one page per directory group and recurses into subgroups, so the whole URL tree becomes
   * linked pages under one directory. The file name chains group ids from the root down.
   */
  public void makePageReport(
    URLGroup root, String visitor_type, String filename_base, String directory) {
    int max_filename_length = 256;
    int dir_depth = 2;
    try {
      String root_group_name = "/";
      TreeNode[] path = root.getPath();
      // Builds the displayed path from the root's ancestors, skipping the tree root at index 0 and
      // any empty directory names.
      for (int i = 1; i < path.length; i++) {
        URLGroup g = (URLGroup) path[i];
        if (g.getDirectoryName().length() > 0)
          root_group_name += g.getDirectoryName() + "/";
      }
      
      // Pages live two levels below the report root (pages/<type>/), so the help links climb with
      // "../../".
      String double_dot_str = "";
      for (int i = 0; i < dir_depth; i++)
        double_dot_str += "../";
      
      // The filename base chains group ids: "human.pages" with root id 0 gives human.pages.0.html,
      // and a child with id 5 gets human.pages.0.5.html.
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
        // A directory gets its own page only while the resulting file name stays under 256
        // characters. Deeper directories are listed by their file name instead, without a link.
        if (group.getAllowsChildren()
          && ((sub_filename_base + "." + group.group_id + ".html").length()
            < max_filename_length)) {
          makePageReport(group, visitor_type, sub_filename_base, directory);
          group_link =
            "<a href=\""
              + sub_filename_base
              + "."
              + group.group_id
              + ".html\">"
              + group.getDirectoryNameHTML(dir_depth)
              + "</a>";
        } else {
          group_link = escapeHTML(group.getFileName());
          if (group_link.length() == 0)
            group_link = "/";
        }
        // Rows with neither pages nor prints are skipped. The subpages for such directories are
        // written anyway, since the recursion runs first.
        if (url.nbr_pages <= 0 && url.nbr_prints <= 0)
          continue; /* we skip entries that have neither pages nor prints */
        // Mean view time is the total visit time divided by 1000 times the page count: 90000 ms
        // over 3 pages gives 30 s. It shows "-" when there are no pages.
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

  /**
   * Prints two top lists into the human page. "Product" referers come from the referer database's
   * product tree, and "Solution" referers from the global tree in HTTPStatistics. It then draws
   * the solution history graphs and writes the full detail page tree for both roots.
   */
  public void makeRefererReport(HTTPStatistics stats, StatisticBag statistic_bag, PrintWriter out_report,
      String report_directory) {    
    System.out.println("Building referer report...");
    // Both trees are totalled and sorted before anything is read from them, so the children come
    // out in sorted order and stat holds their totals.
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
    // Spaces in the root id are replaced with underscores to form the details file name.
    referers_details_filename = referers_details_filename.replaceAll(" ", "_");
    
    // Both shares are taken of the combined visit count: 30 product visits out of 120 in total
    // prints 25%.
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
    // Only children with visits are shown and counted, up to nbr_displayed_referers rows.
    while (nbr_referers < nbr_displayed_referers && e.hasMoreElements()) {
      RefererOrRefererGroup node = (RefererOrRefererGroup) e.nextElement();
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
        // The statistics of the displayed solution referers are collected to draw their history
        // graphs.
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
    // The history graphs are 480 px wide instead of the usual 366: one shows absolute visits, the
    // other the percentage share per day.
    writeImageStatisticElementArrayYearVisits(timestamps_days, solution_stats, 
        report_directory + filename_solution_referer_image, false, 480, HTTPStatisticElement.getter_visits);
    writeImageStatisticElementArrayYearVisits(timestamps_days, solution_stats, 
        report_directory + filename_solution_referer_image_norm, true, 480, HTTPStatisticElement.getter_visits);
    
    // Writes the recursive detail pages, one file per group that has visits, starting with
    // <type>.<root id>.html.
    makeRefererReport(HTTPStatistics.referer_group_root, statistic_bag.visitor_type, statistic_bag.visitor_type, report_directory);
    makeRefererReport(RefererDatabaseParser.getDefaultDatabase().getRootProductRefererGroup(), statistic_bag.visitor_type, statistic_bag.visitor_type, report_directory);
  }
  
  /**
   * Writes one referer page per group and recurses into child groups that have visits, chaining
   * their ids into the file names. When the group's statistics hold search keywords, the page also
   * gets keyphrase and keyword tables.
   */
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
      // Sorts first and then computes totals, so the child order is set before the root's visit
      // total is recomputed.
      root.sort();
      root.computeTotals();
      RefererOrRefererGroup group;
      Enumeration e = root.children();
      while (e.hasMoreElements()) {
        group = (RefererOrRefererGroup) e.nextElement();
        group_link = group.getHTMLString();
        // Non-leaf children with visits get their own page, and their row links to it as
        // <base>.<child id>.html.
        if (!group.isLeaf() && group.stat.nbr_visits > 0) {
          makeRefererReport((RefererGroup) group, visitor_type, sub_filename_base, directory);
          group_link = "<a href=\"" + sub_filename_base + "." + ((RefererGroup) group).getID() + ".html\">" + group_link + "</a>";
        }
        // A row's share is integer division of the child's visits by the root total: 3 of 40
        // prints 7%.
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
      
      // Keyphrases come from ht_keywords, with SearchEngineKeywords objects; the second table uses
      // the keyword histogram, with plain strings. Both are sorted by IntegerCounter's natural
      // order and escaped before printing.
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


  /**
   * Null gives an empty string. Otherwise, escapes the five HTML special characters: a<b & "c"
   * becomes a&lt;b &amp; &quot;c&quot;.
   */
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
    // The element ids come from the image name with spaces, dashes and dots turned into
    // underscores: "human.daily_solution_referer.png" gives
    // human_daily_solution_referer_png_pop_img.
    String id =
      (image_name
        + "_pop_img").replaceAll(" ", "_").replaceAll("-", "_").replaceAll("\\.", "_");
    StringBuffer result = new StringBuffer();
    result.append(
      "<table class=\"sortable\" style=\"width: 100%; text-align: left;\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
    result.append("  <tbody>");
    result.append("    <tr>");
    result.append("      <td style=\"vertical-align: top;\">" + title + "</td>");
    // The checkbox starts checked and the image starts on the normalized file. Unchecking it swaps
    // the image source to the absolute file; both the checkbox and the image get "_pop_img"
    // appended once more to the id.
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

    // Plots len-1 points spaced bin_duration seconds apart from midnight of 1 March 2004. With a
    // 60-minute maximum and 60 bins, the points fall at 0, 60, ..., 3480 s, and the last bin's
    // count is not drawn.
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
      // The curve is drawn in red, 2 px wide, without a legend entry, and saved at 366x190. Any
      // exception is printed.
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
        // The arrays have one slot more than stats for the closing point. The loops below read
        // stats[i] up to timestamps.length-2, so stats needs at least timestamps.length-1 entries.
        double[] nbr_visits = new double[stats.length + 1];
        double[] nbr_pages = new double[stats.length + 1];
        double[] nbr_hits = new double[stats.length + 1];
        double[] size = new double[stats.length + 1];
        // Normalized curves divide each bin by the largest value of its series, which makes the
        // peak 1.0.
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
            // nbr_activity_days entries as the divisor, at least 1 (a log shorter than a week).
            double factor = Math.max(1, sum_nbr_activity_days);
            // If the activity day counts sum to 30, an hour bin holding 600 visits plots as 20.
            for (int i = 0; i < timestamps.length - 1; i++)
            {
                nbr_visits[i] = (stats[i].nbr_visits) / factor;
                nbr_pages[i] = (stats[i].nbr_pages) / factor;
                nbr_hits[i] = (stats[i].nbr_hits) / factor;
                size[i] = (stats[i].size) / factor;
            }
        }
        // The first bin is copied into the closing slot, so the curve at 24:00 meets its value at
        // 00:00.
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
            // Base 1000 for the visits graph, while the byte graph below uses 1024 for its axis
            // units.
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
            // On failure, prints the stack trace and both array lengths, since a mismatch between
            // timestamps and values is what the interpolator receives.
            e.printStackTrace();
            System.out.println("nbr_visits.length=" + nbr_visits.length);
            System.out.println("timestamps.length=" + timestamps.length);
        }
    }

    /**
     * Smooths values in place; nbr_values of 1 or less leaves the array unchanged. The sliding
     * mode averages a window around each point, and the step mode replaces whole blocks with their
     * mean.
     */
    public void collect(double[] values, int nbr_values, boolean sliding_window)
    {
        if (nbr_values > 1)
        {
            if (sliding_window)
            {
                // Middle value approximation: take X points, sum them up and allocate the average value
                double[] values_bak = new double[values.length];
                // The copy makes every window read the unsmoothed input rather than values already
                // averaged in this pass.
                System.arraycopy(values, 0, values_bak, 0, values.length);
                // With nbr_values 14, point i becomes the mean of entries i-7 to i+6. The first 7
                // and the last 7 entries keep their raw values.
                for (int i = nbr_values / 2; i < values_bak.length - nbr_values / 2; i++)
                {
                    double sum = 0;
                    for (int j = i - nbr_values / 2; j < i + nbr_values / 2; j++)
                    {
                        sum += values_bak[j];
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
        // Delegates with the default 366 px width.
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
        // Draws one smoothed visit curve per element, an optional total line, the legend and the
        // host's history events on a month-labelled time axis. In normalized mode each curve shows
        // its percentage share of all elements per day.
        int nbr_values = timestamps.length;
        double[][] normalized_visits = new double[stats.size()][nbr_values];
        for (int i = 0; i < stats.size(); i++)
        {
            DailyActivityStorage das = ((DailyActivityStorageOwner) stats.get(i)).getDailyActivityStorage();
            normalized_visits[i] = getter.getValues(das, timestamps[0].getTimeInMillis(), timestamps[timestamps.length - 1].getTimeInMillis());
            // Each curve is smoothed over 14 days before the per-day totals are summed, so the
            // totals and shares reflect the smoothed values.
            collect(normalized_visits[i], 14, true);
        }

        double[] total_visits = new double[nbr_values];
        for (int i = 0; i < stats.size(); i++)
            for (int j = 0; j < total_visits.length; j++)
            {
                total_visits[j] += normalized_visits[i][j];
            }

        // The share per day is capped at 99.9, and the divisor is at least 1: 30 out of 120 gives
        // 25.
        if (normalized)
        {
            for (int i = 0; i < stats.size(); i++)
                for (int j = 0; j < total_visits.length; j++)
                    normalized_visits[i][j] = Math.min(99.9, (normalized_visits[i][j] * 100) / (Math.max(1, total_visits[j])));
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
            // The longest event name sets the padding, so event names line up in the legend
            // column.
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
                // A longest name of 10 characters gives 6 spaces; 4 characters or fewer give none.
                spaces_required = spaces.substring(0, Math.max(0, max_event_name_len - "Events:".length() + 3));
            }
            else spaces_required = spaces;
            gDef.comment("Legend:" + "@L" + "Events:" + spaces_required + "@r");

            // Events
            int nbr_displayed_events = 0;
            // At most colors.length-1, that is nine, series and nine events get legend lines,
            // leaving the last colour for the total.
            int max_legend_lines = colors.length-1;
            // Runs over the longer of the two lists. Each pass adds a series line, an event rule,
            // or newline comments, so series and events advance one legend row at a time.
            for (int i = 0; i < Math.max(stats.size(), host.getHistoryGraphEvent().size()); i++)
            {
                if ((i < stats.size()) && (i < max_legend_lines))
                {
                    DailyActivityStorage das = ((DailyActivityStorageOwner) stats.get(i)).getDailyActivityStorage();
                    gDef.line("lin" + i, colors[i], das.getName() + "@L");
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
                    // Both dates are floored to whole days since the epoch. An event two days
                    // after the first timestamp gets index 2 and is drawn at timestamps[2]. Events
                    // outside the graph only add a newline.
                    int index = d - x;
                    if ((index >= 0) && (index < timestamps.length))
                    {
                        gDef.vrule(timestamps[index], ev.getColorAsColor(), ev.getName() + spaces.substring(0, max_event_name_len - ev.getName().length()) + "@r", 2);
                        nbr_displayed_events++;
                    }
                    else gDef.comment("\n");
                }
                else if (i < max_legend_lines) gDef.comment("\n");
            }
            // Absolute mode adds the summed curve as "Total visits", 2 px wide. Its colour is at
            // index min(size, 9), which is the last palette colour once there are nine or more
            // series.
            if (!normalized)
            {
                int index = Math.min(stats.size(), colors.length - 1);
                gDef.datasource("lin" + index, new LinearInterpolator(timestamps, total_visits));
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
            // The label step (in months) is days per pixel, rounded, plus one for the wider "MMMyy"
            // labels. 366 days at 366 pixels give 2, while 100 days give 0 + 1 = 1. Labels are
            // centered only when the step is 1.
            int major_grid_step = (int) Math.round(timestamps.length/(double)figure_width);
            if (date_format.length()>3) major_grid_step++;
    	    gDef.setTimeAxis(TimeAxisUnit.MONTH,1,
    	             							TimeAxisUnit.MONTH,major_grid_step,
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
        // A variant that reads each element's daily range directly: value 1 against total 1.
        // Normalized mode divides each curve by the element's own total, not by the sum over
        // elements, and smooths only afterwards. getRange must return at least timestamps.length
        // entries.
        int nbr_values = timestamps.length;
        double[][] normalized_visits = new double[stats.size()][nbr_values];
        double[][] totals = new double[stats.size()][nbr_values];
        for (int i = 0; i < stats.size(); i++)
        {
            DailyActivityStorage das = ((DailyActivityStorageOwner) stats.get(i)).getDailyActivityStorage();
            StatisticElement[] visits = das.getRange(timestamps[0], timestamps[timestamps.length - 1]);
            for (int j = 0; j < nbr_values; j++)
            {
                HTTPStatisticElement el = (HTTPStatisticElement) visits[j];
                normalized_visits[i][j] = el.getValue(1);
                totals[i][j] = el.getTotal(1);
            }
        }

        if (normalized)
        {
            for (int i = 0; i < stats.size(); i++)
                for (int j = 0; j < nbr_values; j++)
                    normalized_visits[i][j] = Math.min(99.9, (normalized_visits[i][j] * 100) / (Math.max(1, totals[i][j])));
        }
        for (int i = 0; i < stats.size(); i++)
        {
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
                spaces_required = spaces.substring(0, Math.max(0, max_event_name_len - "Events:".length() + 3));
            }
            else spaces_required = spaces;
            gDef.comment("Legend:" + "@L" + "Events:" + spaces_required + "@r");
            // Legend lines stop at nine series. An event is shown only in the same pass as a
            // series, so events beyond the series count never get a rule here.
            for (int i = 0; (i < stats.size()) && (i < colors.length - 1); i++)
            {
                DailyActivityStorage das = ((DailyActivityStorageOwner) stats.get(i)).getDailyActivityStorage();
                gDef.line("lin" + i, colors[i], das.getName() + "@L");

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
    	    gDef.setTimeAxis(TimeAxisUnit.MONTH,1,
            	             	    TimeAxisUnit.MONTH,major_grid_step,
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


  // Builds the HTML report for one statistics table: pie charts, history images,
  // the short or long form summary and, in long form, a separate details page.
  public String makeReport(
      final GregorianCalendar[] timestamps_days,
      final String visitor_type,
      final StatisticsTable table,
      final String directory,
      final boolean short_form,
      final StatisticElementArrayGetter getter_graphs)
  {
    // Two pies are drawn, over the last 7 and the last 30 days of the report, both ending on its
    // last day.
    int nbr_days_pie[] = new int [] { 7, 30 };

    // This id is the prefix for every image file of this table, e.g. "human" and "Mime-types"
    // give "human_mime_types".
    final String id = (visitor_type+"_"+table.getName()).replaceAll(" ", "_").replaceAll("-", "_").toLowerCase();
    
    int pie_width=340;
    int pie_height=207;
    
    StringBuffer result = new StringBuffer();

    String help_link = table.getHelp();
    // Help pages live under help/ in the report root.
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

      table.sort();

      for( int num_pie=0 ; num_pie<nbr_days_pie.length ; num_pie++ )
      {
        // No separator goes between the id and "pie_", e.g. "human_mime_typespie_0.png".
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

        // Each pie uses the first ten entries of the sorted table, as writePieReport does.
        writePieReport(
            timestamps_days[timestamps_days.length-1],
            nbr_days_pie[num_pie],
            new ArrayList(table.getArrayList()),
            directory+pie_filename,
            pie_width,
            pie_height,
            getter_graphs
            );
        
        // Only the first row adds the history cell. It spans both pie rows and holds the absolute
        // and normalized year graphs written next.
        if( num_pie==0 )
        {
          // data for history graph
          String history_filename_norm = id+"_pop_norm.png";
          String history_filename = id+"_pop.png";
          
          result.append("            <td colspan=\"1\" rowspan=\""+nbr_days_pie.length+"\" style=\"vertical-align: top;\">");
          result.append(getNormalizedImageTable(history_filename, history_filename_norm, "History"));
          result.append("            </td>");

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

      // Links are prefixed with the visitor type, e.g. visitor type "human" and details "os_details.html"
      // give "human.os_details.html". The same name is used as the details file written below.
      if( unknown_link!=null ) unknown_link = visitor_type+"."+unknown_link;
      // Links are prefixed with the visitor type, e.g. visitor type "human" and details
      // "os_details.html" give "human.os_details.html". The details file written below uses the
      // same name.
      if( details_link!=null ) details_link = visitor_type+"."+details_link;
      // The short form prints only links under the graphs, while the long form adds the top table
      // and writes the full details page.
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
        if( unknown_link!=null ) result.append("            &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<a href=\""+unknown_link+"\"><img alt=\"Displays details about unknown informations\" src=\"images/unknown.png\" style=\"border: 0px solid ; width: 16px; height: 16px;\" align=\"middle\">Unknow</a>");
        result.append("            </td>");
        result.append("          </tr>");
        result.append("        </tbody>");
        result.append("      </table>");
        
        boolean limit_table_size = true;
        result.append(makeTable(table,
            limit_table_size,
            table.getColumns(),
            details_link,
            unknown_link,
            table.getHelp(),
            footnotes));
        
        // The details page holds the whole table without a row limit, and is written into
        // directory under the prefixed name. A write error is printed and the summary HTML is
        // still returned.
        if( details_link!=null )
        {
          StringBuffer result_details = new StringBuffer();
          result_details.append(getReportHeader());
          result_details.append("<p>");
          result_details.append("<table class=\"reporttable\">");
          result_details.append("<tr><td class=\"tabletitle\">&nbsp;"+table.getName()+" "+(table.nbr_displayed_rows_in_summary>0 && limit_table_size ? "(Top "+table.nbr_displayed_rows_in_summary+")" : "")+"");
          if( details_link!=null ) result_details.append("&nbsp;&nbsp;&nbsp;-&nbsp;&nbsp;&nbsp;<a href=\""+details_link+"\">"+
              "<img src=\"images/details.png\" border=0>"+
              " Details</a>");
          if( unknown_link!=null ) result_details.append("&nbsp;&nbsp;&nbsp;-&nbsp;&nbsp;&nbsp;<a href="+unknown_link+">"+
              "<img alt=\"Displays details about unknown informations\" src=\"images/unknown.png\" style=\"border: 0px solid ; width: 16px; height: 16px;\" align=\"middle\">"+
              " Unknown</a>");
          result_details.append("</td><td align=right>");
          if( help_link!=null ) result_details.append("<a href="+help_link+"><img border=0 src=images/help.png></a>");
          result_details.append("</td></tr>");
          result_details.append("<tr><td colspan=3>");
          result_details.append(makeTable(table,
              false,
              table.getColumns(),
              null,
              unknown_link,
              help_link,
              footnotes));
          result_details.append("</td></tr></table>");
          
          try
          {
            PrintWriter out = new PrintWriter(new FileWriter(directory + details_link));
            out.println(new String(result_details));
            out.close();
          } catch(Exception e) { e.printStackTrace(); }
        }
      }
      result.append("      </td>");
      result.append("    </tr>");
      result.append("  </tbody>");
      result.append("</table>");
      
      return new String(result);
  }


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
		// Same id rule as makeReport: "human" with "Installed plugins" would give
		// human_installed_plugins.
		String id = (visitor_type + "_" + table.getName()).replaceAll(" ", "_")
			.replaceAll("-", "_").toLowerCase();
		int pie_width = 340;
		int pie_height = 207;

		StringBuffer result = new StringBuffer();

		String help_link = table.getHelp();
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


		table.sort();

		for (int num_pie = 0; num_pie < nbr_days_pie.length; num_pie++) {
			// Bar images follow the pie naming without a separator, e.g. <id>bar_0.png for 7 days
			// and <id>bar_1.png for 30 days.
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

			// The history cell repeats getNormalizedImageTable's markup with ids derived from the
			// table id. Its graphs come from writeImageStatisticElementArrayYearVisits2, which
			// reads value 1 of each element.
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

		// Links are prefixed with the visitor type in the same way as in makeReport.
		if (unknown_link != null) {
			unknown_link = visitor_type + "." + unknown_link;
		}
		if (details_link != null) {
			details_link = visitor_type + "." + details_link;
		}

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
								+ "Unknow</a>");
			}
			result.append("            </td>");
			result.append("          </tr>");
			result.append("        </tbody>");
			result.append("      </table>");

			boolean limit_table_size = true;
			result.append(makeTable(table, limit_table_size, table.getColumns(),
					details_link, unknown_link, table.getHelp(), footnotes));

			// Writes the unlimited details table to report_directory under the prefixed name. An
			// error is printed rather than thrown.
			if (details_link != null) {
	
				StringBuffer result_details = new StringBuffer();
	
				result_details.append(getReportHeader());
	
				result_details.append("<p>");
	
				result_details.append("<table class=\"reporttable\">");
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
							.append("<a href="
									+ help_link
									+ "><img border=0 src=images/help.png></a>");
				}
				result_details.append("</td></tr>");
	
				result_details.append("<tr><td colspan=3>");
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

		// Delegates with null dates, so the values are read over the span of the timestamps
		// themselves.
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
		// The local six-colour palette also caps the legend at six rows, whatever the field
		// palette holds.
		Color[] colors = new Color[] { Color.RED, Color.GREEN, Color.BLUE,
				Color.BLACK, Color.CYAN, Color.MAGENTA };

		// Explicit dates let the weekday graphs read the whole report range while plotting only
		// eight weekday slots.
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
			values_collected[num_getter] = getters[num_getter].getValues(das,
					first_date, last_date);

			// Each series is smoothed over nbr_days_smooth points before it is added to the
			// totals; a width of 1 leaves it raw.
			collect(values_collected[num_getter], nbr_days_smooth, true);

			for (int i = 0; i < total_values.length; i++) {
				total_values[i] += values_collected[num_getter][i];
			}

		}

		// Normalize
		if (normalized) {
			// Normalized mode turns each point into its share of the summed series at that point.
			// A point where every series is zero divides by zero and yields NaN.
			for (int num_getter = 0; num_getter < getters.length; num_getter++) {
				double[] v = values_collected[num_getter];
				for (int i = 0; i < total_values.length; i++) {
					v[i] /= total_values[i];
				}
			}
		}

		try {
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
			gDef.setBaseValue(1000.0);

			// History events shown as vertical rules
			/* ********************************************************************** */
			int max_event_name_len = 0;
			for (int i = 0; i < host.getHistoryGraphEvent().size(); i++) {
				HistoryGraphEvent ev = (HistoryGraphEvent) host
						.getHistoryGraphEvent().elementAt(i);
				max_event_name_len = Math.max(max_event_name_len, ev.getName()
						.length());
			}

			String spaces = "                                                        ";

			String spaces_required = spaces;

			if (max_event_name_len != 0) {
				spaces_required = spaces.substring(0, Math.max(0, max_event_name_len
						- "Events:".length() + 3));
			}

			gDef.comment("Legend:@LEvents:" + spaces_required + "@r");
			// The loop runs over the larger of the getter and event counts, but is capped at
			// colors.length. With the local six-colour palette, that is at most 6 legend rows.
			for (int i = 0; i < Math.max(getters.length, host
					.getHistoryGraphEvent().size())
					&& i < colors.length; i++) {
				if (i < getters.length) {
					gDef.line("s" + i, colors[i], getters[i].getValueName()
							+ "@L");
				}

				if (i < host.getHistoryGraphEvent().size()) {
					// add events
					HistoryGraphEvent ev = (HistoryGraphEvent) host
							.getHistoryGraphEvent().elementAt(i);
					// Floors both times to whole days since the epoch, as the year graph writers
					// do. An event three days after the first timestamp is drawn at timestamps[3].
					int index = (int) (ev.getCalendar().getTimeInMillis() / (24 * 3600 * 1000))
							- (int) (timestamps[0].getTimeInMillis() / (24 * 3600 * 1000));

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
			// Spans over 8 days get month labels, and the step follows the same rule as the year
			// graph: 366 timestamps at 366 px give 1 + 1 = 2. From 3 to 8 days, weekday names are
			// used with Sunday first; the weekday graphs span 2 to 9 October, 7 days, and fall
			// here. Shorter spans keep JRobin's default axis.
			if (report_duration_days > 8) {
				String date_format = "MMMyy";
				int major_grid_step = (int) Math.round((double) timestamps.length
						/ figure_width);
				if (date_format.length() > 3) {
					major_grid_step++;
				}
				gDef.setTimeAxis(TimeAxisUnit.MONTH, 1, TimeAxisUnit.MONTH, major_grid_step,
						date_format, major_grid_step == 1);
			} else if (report_duration_days > 2) {
				gDef.setTimeAxis(TimeAxisUnit.HOUR, 24, TimeAxisUnit.DAY, 1, "EE",
						false);
				gDef.setFirstDayOfWeek(TimeAxisUnit.SUNDAY);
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
		// Divides by 1024 while the value exceeds 1024, then rounds to one decimal: 1536000 gives
		// 1500 and then about 1.46, printed as "1.5 MB". Exactly 1024 stays "1024.0 B".
		String[] suffix = new String[] { "B", "KB", "MB", "GB", "TB" };
		double number = bytes;
		int index;

		for (index = 0; number > 1024 && index < suffix.length; index++) {
			number /= 1024;
		}

		return "" + Math.round(number * 10) / 10f + " " + suffix[index];
	}

	public String getReportHeader() {
		// Header for pages in the report root.
		return getReportHeader(0);
	}

	public String getReportHeader(int nbr_subdirs) {
		// html
		StringBuffer buffer = new StringBuffer();

		// script
		String str_2dot = "";
		// One "../" per level, so 2 gives ../../sorttable.js and ../../look_and_feel.css.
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
		// Returns the yes or no icon tag, with paths relative to the report root.
		if (value) {
			return "<img src=\"images/yes.png\" border=0>";
		} else {
			return "<img src=\"images/no.png\" border=0>";
		}
	}

	public double round(double value, int nbr_digits) {
		// Scales by 10 to the power of nbr_digits, rounds, and scales back: round(3.14159, 1)
		// gives 31.4159, then 31, then 3.1. NaN becomes 0.0, since Math.round returns 0 for it.
		double factor = 1;
		for (; nbr_digits > 0; nbr_digits--) {
			factor *= 10;
		}

		return (double) Math.round(value * factor) / factor;
	}

	public void setAveragePagesPerVisit(double avg_pages_per_visit) {
		// buildReport calls this once per statistic bag, so the last bag processed wins.
		this.avg_pages_per_visit = avg_pages_per_visit;
	}

	public double getAveragePagesPerVisit() {
		// Returns -1 until buildReport has stored a value.
		return avg_pages_per_visit;
	}

}
