package ch.galvovel.logpsychoanalyst.report;

import ch.galvovel.logpsychoanalyst.DNSQueryAHBL;
import ch.galvovel.logpsychoanalyst.DNSQuerySORBS;
import ch.galvovel.logpsychoanalyst.HTTPStatisticElement;
import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.ProcessingOptions;
import ch.galvovel.logpsychoanalyst.Recognized404Error;
import ch.galvovel.logpsychoanalyst.RecognizedHost;
import ch.galvovel.logpsychoanalyst.RecognizedLanguage;
import ch.galvovel.logpsychoanalyst.RecognizedURL;
import ch.galvovel.logpsychoanalyst.RecognizedUserAgent;
import ch.galvovel.logpsychoanalyst.RecognizedUserAgentFamily;
import ch.galvovel.logpsychoanalyst.RecognizedWorm;
import ch.galvovel.logpsychoanalyst.ReverseDNSQuery;
import ch.galvovel.logpsychoanalyst.StatisticBag;
import ch.galvovel.logpsychoanalyst.StatisticElement;
import ch.galvovel.logpsychoanalyst.StatisticElementArrayGetter;
import ch.galvovel.logpsychoanalyst.URLGroup;
import ch.galvovel.logpsychoanalyst.UnknownUserAgent;
import ch.galvovel.logpsychoanalyst.UserAgent;
import ch.galvovel.logpsychoanalyst.UserAgentFamily;
import ch.galvovel.logpsychoanalyst.Visit;
import ch.galvovel.logpsychoanalyst.VisitCharacteristics;
import ch.galvovel.logpsychoanalyst.VisitIncrementer;
import ch.galvovel.logpsychoanalyst.VisitedURL;
import ch.galvovel.logpsychoanalyst.database.OSDatabaseParser;
import ch.galvovel.logpsychoanalyst.database.UserAgentDatabaseParser;
import ch.galvovel.logpsychoanalyst.geography.IPGeographyUtil;
import ch.galvovel.logpsychoanalyst.logformat.LogFormat;
import ch.galvovel.logpsychoanalyst.plugins.PluginManager;
import ch.galvovel.logpsychoanalyst.plugins.advisor.AdvisorPlugin;
import ch.galvovel.logpsychoanalyst.plugins.report.ReportPlugin;
import ch.galvovel.tools.DiskTools;
import ch.galvovel.tools.HTMLTools;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

public class HTTPStatisticsHTMLReportBuilder implements ReportBuilder
	{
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
	boolean do_sorbs=false, do_ahbl=false;
	
	// Indicates if sub reports are done for each user agent
	public boolean generate_detailed_useragent_graphs=true;
	public boolean generate_detailed_unknow_ua_graphs=true;
	
	// Used to count hits and visits of a period of time
	public GregorianCalendar[] timestamps_hours=new GregorianCalendar[HTTPStatistics.nbr_bins_server_activity_hours+1];
	public GregorianCalendar[] timestamps_days_of_week=new GregorianCalendar[8];
	public GregorianCalendar[] timestamps_days=null;

	public HTTPStatisticsBuilder stat_builder=null;
	private double avg_pages_per_visit=-1;	
	
	public Host host; 
	public String report_directory=null;
	
	Vector plugins=PluginManager.getReportPlugins();

	public void buildReport(Statistics statistics)
		{
		long t0=System.currentTimeMillis(); // Used for executing time stats
		HTTPStatistics stats=(HTTPStatistics)statistics;
		
		this.host=HTTPStatistics.host;
		ProcessingOptions po=this.host.getProcessingOptionsAsProcessingOptions();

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

		first_report_day.setTimeInMillis(HTTPStatistics.first_day);
		last_report_day.setTimeInMillis(HTTPStatistics.last_day);
		
		// Compute nuber of days in the report
		int nbr_days_in_report=(int)(last_report_day.getTimeInMillis()/86400000L)-(int)(first_report_day.getTimeInMillis()/86400000L);
		
		// Initiate the timestamps array for day
		timestamps_days=new GregorianCalendar[nbr_days_in_report];
		for (int i=0; i<timestamps_days.length; i++)
			{
			GregorianCalendar current_date=(GregorianCalendar)first_report_day.clone();
			current_date.add(GregorianCalendar.DAY_OF_YEAR, i);
			timestamps_days[i]=current_date;
			}

		// Report directory
		File file_report_directory=new File(HTTPStatistics.host.getConfigDirectory(), "/report/");
		
		if (!file_report_directory.exists())
			{
			file_report_directory.mkdirs();
			DiskTools.uncompressFile(new File("data/report.zip"), HTTPStatistics.host.getConfigDirectory());
			}
		
		this.report_directory=file_report_directory.getPath()+"/";
		PrintWriter index_out;

		// Read user-agent database
		UserAgentDatabaseParser.getDefaultDatabase();
		OSDatabaseParser.getDefaultDatabase();
		
		try
			{
			index_out=new PrintWriter(new FileWriter(this.report_directory+"index.html"));

			index_out.println(this.getReportHeader());
			index_out.println("<title>Report: "+HTTPStatistics.host.getDomainName()+"</title>");
			index_out.println("<h1>Report for "+HTTPStatistics.host.getDomainName()+"</h1>");
			index_out.println("<p>Period: "+LogFormat.df.format(new Date(HTTPStatistics.first_day))+" &nbsp;-&nbsp; "+LogFormat.df.format(new Date(HTTPStatistics.last_day)));
            index_out.println("<p>");
			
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
				
				String activity_day_average="<p>Average: "+round((double)mean_activity_week.nbr_visits*7/nbr_days,1)+" visits/week, "+round((double)mean_activity_week.nbr_pages*7/nbr_days,1)+" pages/week, "+round((double)mean_activity_week.nbr_hits*7/nbr_days,1)+", hits/week.";
				page_out.println(activity_day_average);
				page_out.println("</td></tr></table>");
				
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
				
				String activity_year_average="<p>Average: "+round((double)mean_activity_week.nbr_visits/nbr_days,1)+" visits/day, "+round((double)mean_activity_week.nbr_pages/nbr_days,1)+" pages/day, "+round((double)mean_activity_week.nbr_hits/nbr_days,1)+", hits/day.";
				page_out.println(activity_year_average);
				page_out.println("</td></tr></table>");
				
				this.writeGraphic(this.timestamps_days, statistic_bag.daily_activity, this.report_directory+statistic_bag.visitor_type+"."+activity_year_filename,
					false, new StatisticElementArrayGetter[] {HTTPStatisticElement.getter_visits, HTTPStatisticElement.getter_pages, HTTPStatisticElement.getter_hits},
					"", "days", "", 366, 150, 14);

				this.writeGraphic(this.timestamps_days, statistic_bag.daily_activity, this.report_directory+statistic_bag.visitor_type+"."+activity_year_download_filename,
					false, new StatisticElementArrayGetter[] {HTTPStatisticElement.getter_sizes},
					"Download", "days", "bytes", 366, 150, 14);
					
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
									
                statistic_bag.mergeUserAgents(HTTPStatistics.ht_user_agent);
				
				statistic_bag.computePluginHistogram();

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
    
    					int index=(int)((duration*stats.nbr_bins_visit_duration_histo)/(stats.max_visit_duration*60));

					int min=(index*stats.max_visit_duration*60)/stats.nbr_bins_visit_duration_histo;
					int max=(index+1)*stats.max_visit_duration*60/stats.nbr_bins_visit_duration_histo;
					if ((duration<min) || (duration>max))
						System.out.println("ERROR: d="+duration+" = "+min+".."+max+"   (index="+index+")");
    				index=Math.min(statistic_bag.histo_visit_duration.length-1, index);

    					statistic_bag.histo_visit_duration[index]++;
    					statistic_bag.total_visit_length+=duration;
    					}
    				// ----------------------------------------------------------------------------
    					
    				// --- Download speed ---------------------------------------------------------
    					if (v.download_speed<0)
    					{
    					statistic_bag.nbr_unknown_download_speed++;
    					}
    				else
    					{
    					// Update histogram (logarithmic bins)
    			int index=Math.min(statistic_bag.nbr_bins_download_speed_histo-1, Math.max(0, (int)Math.floor((log2(v.download_speed)-log2(statistic_bag.min_download_speed))*
                                        (statistic_bag.nbr_bins_download_speed_histo-1)/
    					(log2(statistic_bag.max_download_speed)-log2(statistic_bag.min_download_speed)))));
    

    					statistic_bag.download_speed_histo[index]++;
    				
                    			statistic_bag.daily_download_speed.addVisit(v.getFirstHitDate(), v.download_speed);

    					}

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

				page_out.println(this.makeReport(this.timestamps_days, statistic_bag.visitor_type, statistic_bag.histo_country, this.report_directory, false, HTTPStatisticElement.getter_visits));

				String hosts_report_directory=this.report_directory+"hosts/"+statistic_bag.visitor_type+"/";
				(new File(hosts_report_directory)).mkdirs();
				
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
				page_out.println(this.makeReportTable(statistic_bag.histo_hosts, true, "VPHB", host_details_filename, null, "hosts.html", ""));
				
				// Sort hosts for details page and display it
				ArrayList hosts=new ArrayList(statistic_bag.histo_hosts.values());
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
									visit_text.append(LogFormat.df.format(new Date(vu.getDate()))+" "+url+"<br>");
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

					if (do_sorbs)
						{
						InetAddress[] ips = (InetAddress[])DNSQuerySORBS.resolved_hosts.get(host); 						
						boolean listed_in_sorbs=ips.length>0;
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
					if (do_ahbl)
						{
						InetAddress[] ips=(InetAddress[])DNSQueryAHBL.resolved_hosts.get(host);				
						boolean listed_in_ahbl=ips.length>0;					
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
				
				page_out.println(this.makeReport(this.timestamps_days, statistic_bag.visitor_type, statistic_bag.alias_histo, this.report_directory, false, HTTPStatisticElement.getter_visits));
				
				// Make referer report only for humans
				if (statistic_bag.visitor_type.equals("human"))
					{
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
						name=group.getFileName();				
						if (name.length()==0)
							name="/";
						}
					page_out.println("<tr><td>"+name+"</td><td>"+url.nbr_pages+"</td><td>"+url.nbr_prints+"</td><td>"+longToDownloadQuantity(url.size)+"</td></tr>");
					}
				page_out.println("</table>");

				page_out.println("<p>Others: "+(statistic_bag.url_group_manager.root.stat.nbr_pages-total_displayed_pages.nbr_pages)+" pages; "+longToDownloadQuantity(statistic_bag.url_group_manager.root.stat.size-total_displayed_pages.size)+"<br>");
				page_out.println("Total: "+statistic_bag.url_group_manager.root.stat.nbr_pages+" pages; "+longToDownloadQuantity(statistic_bag.url_group_manager.root.stat.size));

				page_out.println("</td></tr></table>");
				
				this.makePageReport(statistic_bag.url_group_manager.root, statistic_bag.visitor_type, statistic_bag.visitor_type+".pages", this.report_directory+"/"+pages_details_rep+"/");
				
				if (this.generate_visit_map && statistic_bag.visitor_type.equals("human"))
					{
					// Create visit map image
					page_out.println("<p>Visit map (2-gram page popularity)");
					page_out.println("<p><img src=\""+statistic_bag.visitor_type+".visit_map.png\">");
					}
					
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
				String ua_family_pop_filename=statistic_bag.visitor_type+"ua_family_pop.png";
				String ua_family_pop_filename_norm=statistic_bag.visitor_type+"ua_family_pop_norm.png";

				page_out.println(this.makeReportTable(statistic_bag.histo_useragent_families, true, "VPHBD", ua_details_filename, ua_unknown_filename, null,
						"<p align=center><table border=0><tr><td><img name=ua_family_pop_img src="+ua_family_pop_filename_norm+"></td>"+
						"<td><input type=radio name=cb_ua_family_pop_img checked onclick='ua_family_pop_img.src=\""+ua_family_pop_filename_norm+"\"'>Normalized<br>"+ 
						"<input type=radio name=cb_ua_family_pop_img  onclick='ua_family_pop_img.src=\""+ua_family_pop_filename+"\"'>Unnormalized</td></tr></table>"));
					
				
				statistic_bag.histo_useragent_families.sort();				

				this.writeImageStatisticElementArrayYearVisits(this.timestamps_days, new ArrayList(statistic_bag.histo_useragent_families.getArrayList()), this.report_directory+ua_family_pop_filename, false, HTTPStatisticElement.getter_visits);				
				this.writeImageStatisticElementArrayYearVisits(this.timestamps_days, new ArrayList(statistic_bag.histo_useragent_families.getArrayList()), this.report_directory+ua_family_pop_filename_norm, true, HTTPStatisticElement.getter_visits);

				detail_out=new PrintWriter(new FileWriter(this.report_directory+ua_details_filename));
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
	
						UserAgent		b=ua.getUserAgent();

						if (b.getFamily().equals(family))
							{
							String		url=b.getURL();
							
							String useragent_name=b.getName();
							
							if (url.length()==0)
								url="unknown";
							else url="<a href="+url+">"+url+"</a>";
							String filename_ua_report_image=statistic_bag.visitor_type+"."+ua.getUserAgent().getId()+"_"+ua.version;
							
							filename_ua_report_image=filename_ua_report_image.replaceAll("[/\\\\ ]", "");
							String filename_ua_report_dir="ua/";
							File f=new File(this.report_directory+filename_ua_report_dir);
							if (!f.exists())
								f.mkdirs();
								
							String filename_ua_report_relative=("/"+filename_ua_report_dir)+filename_ua_report_image;							
							String filename_ua_report=this.report_directory+filename_ua_report_relative;


							
							if (this.generate_detailed_useragent_graphs)
								{
								this.writeGraphic(this.timestamps_days, ua.getDailyActivityStorage(), filename_ua_report+"_vhp.png", false, new StatisticElementArrayGetter[] {HTTPStatisticElement.getter_visits, HTTPStatisticElement.getter_pages, HTTPStatisticElement.getter_hits}, "Visits, Hits and Pages", "days", "", 366, 150, 14);
								}
							
							PrintWriter ua_page_out=new PrintWriter(new FileWriter(filename_ua_report+".html"));
							ua_page_out.println(this.getReportHeader(1));
							ua_page_out.println("<h2>"+b.getName()+" "+ua.version+"</h2>");
							ua_page_out.println("<p>User-Agent type : "+statistic_bag.visitor_type);
							ua_page_out.println("<p>User-Agent URL : "+url);
							ua_page_out.println("<p>");
							ua_page_out.println("<table class=\"reporttable\">");
							ua_page_out.println("<tr><td class=\"tabletitle\">&nbsp;Activity in time</td><td align=right><a href=../help/ua_details.html><img border=0 src=../images/help.png></a> </td></tr>");
							ua_page_out.println("<tr><td colspan=3><img src=\""+filename_ua_report_image+"_vhp.png"+"\"></td></tr></table>");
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
								ua_page_out.println("<tr><td>"+page_url+"</td><td>"+LogFormat.df.format(new Date(l.longValue()))+"</td></tr>");
								}

							ua_page_out.println("</table>");
							ua_page_out.println("</td></tr></table>");

							
							ua_page_out.close();
							
							useragent_name="<a href=\"."+filename_ua_report_relative+".html\">"+useragent_name+"</a>";
							
							detail_out.println("<tr><td><img src=\"images/useragent_icon/"+b.getIcon()+".png\"> "+useragent_name+" "+ua.version+"</td><td align=right nowrap>"+ua.nbr_visits+"&nbsp;&nbsp;&nbsp;("+100*ua.nbr_visits/Math.max(1, total_ua.nbr_visits)+"%)</td><td align=right nowrap>"+ua.nbr_pages+"&nbsp;&nbsp;&nbsp;("+100*ua.nbr_pages/Math.max(1, total_ua.nbr_pages)+"%)</td><td align=right nowrap>"+ua.nbr_hits+"&nbsp;&nbsp;&nbsp;("+100*ua.nbr_hits/Math.max(1, total_ua.nbr_hits)+"%)</td><td align=right nowrap>"+longToDownloadQuantity(ua.size)+"&nbsp;&nbsp;&nbsp;("+100*ua.size/Math.max(1, total_ua.size)+"%)</td><td align=right nowrap>"+LogFormat.df.format(new Date(ua.getDate()))+"</td><td align=center valign=top>"+booleanToYesNoImageURL(ua.isRobotsTxtHited())+"</td><td align=center valign=top>"+booleanToYesNoImageURL(ua.isRobotTrapHited())+"</td></tr>");
							}
						}
					detail_out.println("</table>");
					}
				
				detail_out.println("<p>Total: "+total_ua.nbr_visits+" visits, "+total_ua.nbr_pages+" pages, "+total_ua.nbr_hits+" hits, "+this.longToDownloadQuantity(total_ua.size));
				detail_out.println("</td></tr></table>");
				detail_out.close();	

				System.out.println("Building OS report...");
				String os_unknown_filename=statistic_bag.visitor_type+"."+"os_unknown.html";
				// Build OS report
				page_out.println(this.makeReport(this.timestamps_days, statistic_bag.visitor_type, statistic_bag.histo_os, this.report_directory, false, HTTPStatisticElement.getter_visits));
                
				detail_out=new PrintWriter(new FileWriter(this.report_directory+os_unknown_filename));
				detail_out.println(this.getReportHeader());
				detail_out.println(this.makeReportTable(statistic_bag.ht_unknown_os, false, "VPHBD", null, null, null));
				detail_out.close();		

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
					page_out.print("<td>&nbsp;</td><td valign=bottom><p style=\"text-align:center\">"+statistic_bag.download_speed_histo[i]+"<br>("+Math.round(statistic_bag.download_speed_histo[i]*100/(float)total_pop_download_speed)+"%)<br><img src="+
							"images/bar_green.png width=16 height="+statistic_bag.download_speed_histo[i]*max_height/max_download_speed_pop+"></td>");
					}

				// Print download speed histogram ordinate
                page_out.println("</tr><tr>");
                for (int i=0; i<statistic_bag.download_speed_histo.length; i++)
                    {
					page_out.print("<td><p>"+longToDownloadQuantity((long)Math.floor(Math.pow(2, log2(statistic_bag.min_download_speed)+
                                                i*(log2(statistic_bag.max_download_speed)-log2(statistic_bag.min_download_speed))/(statistic_bag.download_speed_histo.length-1)))) +"</td><td>&nbsp;</td>");
                    }
				page_out.println("</table>");	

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
				page_out.println(makeReportBar(this.timestamps_days, statistic_bag.visitor_type, statistic_bag.installed_plugins_histo, this.report_directory, false));

				page_out.close();				
								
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
				ua_page_out.println("<h2>"+HTMLTools.cleanFromCSSA(ua.getUAString())+"</h2>");
				ua_page_out.println("<p>User-Agent type : unknown (counted as human)");
				ua_page_out.println("<p>User-Agent URL : unknown");
				ua_page_out.println("<p>What do do with this user-agent? <a href=\"http://www.google.com/search?q="+URLEncoder.encode(ua.getUAString(),"UTF-8")+"\">Search on google</a> -"+
				        " <a href=http://www.whois.sc/"+ua.hosts.get(0)+">Whois IP</a>");
				ua_page_out.println("<p>");
				ua_page_out.println("<table class=\"reporttable\">");
				ua_page_out.println("<tr><td class=\"tabletitle\">&nbsp;Activity in time</td><td align=right><a href=../help/ua_details.html><img border=0 src=../images/help.png></a> </td></tr>");
				ua_page_out.println("<tr><td colspan=3><img src=\""+detailed_ua_report_image_url_rel+"\"></td></tr></table>");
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
					int nbr_h=ua.getNbrHits(page_url);
					ua_page_out.println("<tr><td>"+page_url+"</td><td>"+nbr_h+"</td><td>"+LogFormat.df.format(new Date(l.longValue()))+"</td></tr>");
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
			Collections.sort(ht_bad_links2, HTTPStatisticElement.COMPARATOR_DATE);
			int nbr_bad_links=0;
			Recognized404Error remaining_bad_links=new Recognized404Error(null);
			for (Iterator bad_links_iter=ht_bad_links2.iterator(); bad_links_iter.hasNext();)
				{
				Recognized404Error ua=(Recognized404Error)bad_links_iter.next();

				if (nbr_bad_links<this.nbr_displayed_bad_links)
					{
					String bad_url=HTMLTools.cleanFromCSSA(ua.url);
					page_out.println("<tr><td valign=top>"+bad_url+"</td><td>"+LogFormat.df.format(new Date(ua.getDate()))+"</td><td>"+ua.nbr_hits+"</td></tr>");
					}
				else
					{
					remaining_bad_links.merge(ua);
					}
				nbr_bad_links++;
				}
			page_out.println("</table>");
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
			for (Iterator bad_links_details_iter=ht_bad_links2.iterator(); bad_links_details_iter.hasNext();)
				{
				Recognized404Error ua=(Recognized404Error)bad_links_details_iter.next();

				String bad_url=HTMLTools.cleanFromCSSA(ua.url);
				detail_out.println("<tr><td valign=top>"+bad_url+"</td><td>");

				// List of referers
				for (Enumeration referer_enum=ua.getReferers().elements(); referer_enum.hasMoreElements();)
					{
					String referer=HTMLTools.cleanFromCSSA((String)referer_enum.nextElement());
					if (referer.startsWith("http://"))
						{
						detail_out.println("<a href=\""+referer+"\">"+referer+"</a><br>");
						}
					else
						{
						detail_out.println(referer+"<br>");
						}
					}

				detail_out.println("</td><td valign=top>"+LogFormat.df.format(new Date(ua.getDate()))+"</td><td valign=top>"+ua.nbr_hits+"</td></tr>");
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
			Collections.sort(ht_bad_referer_links2, HTTPStatisticElement.COMPARATOR_DATE);
			int nbr_bad_referer_links=0;
			Recognized404Error remaining_bad_referer_links=new Recognized404Error(null);
			for (Iterator bad_referer_iter=ht_bad_referer_links2.iterator(); bad_referer_iter.hasNext();)
				{
				Recognized404Error ua=(Recognized404Error)bad_referer_iter.next();

				if (nbr_bad_referer_links<this.nbr_displayed_bad_referer_links)
					{
					String bad_url=HTMLTools.cleanFromCSSA(ua.url);
					page_out.println("<tr><td><a href=http://www.google.com/search?q="+URLEncoder.encode(bad_url,"UTF-8")+">"+bad_url+"</a></td><td>"+LogFormat.df.format(new Date(ua.getDate()))+"</td><td>"+ua.nbr_hits+"</td></tr>");
					}
				else
					{
					remaining_bad_referer_links.merge(ua);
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
			for (Iterator bad_referer_details_iter=ht_bad_referer_links2.iterator(); bad_referer_details_iter.hasNext();)
				{
				Recognized404Error ua=(Recognized404Error)bad_referer_details_iter.next();

				String bad_url=HTMLTools.cleanFromCSSA(ua.url);
				detail_out.println("<tr><td valign=top><a href=http://www.google.com/search?q="+URLEncoder.encode(bad_url,"UTF-8")+">"+bad_url+"</a></td><td>");

				// List of referers
				for (Enumeration referer_enum=ua.getReferers().elements(); referer_enum.hasMoreElements();)
					{
					String referer=HTMLTools.cleanFromCSSA((String)referer_enum.nextElement());
					if (referer.startsWith("http://"))
						{
						detail_out.println("<a href=\""+referer+"\">"+referer+"</a><br>");
						}
					else
						{
						detail_out.println(referer+"<br>");
						}
					}

				detail_out.println("</td><td valign=top>"+LogFormat.df.format(new Date(ua.getDate()))+"</td><td valign=top>"+ua.nbr_hits+"</td></tr>");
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
			for (Iterator worm_total_iter=stats.ht_worms.values().iterator(); worm_total_iter.hasNext();)
				{
				total_worm.merge((RecognizedWorm)worm_total_iter.next());
				}
                
			ArrayList ht_worms2=new ArrayList(stats.ht_worms.values());
			Collections.sort(ht_worms2, HTTPStatisticElement.COMPARATOR_HITS);
			for (Iterator worm_iter=ht_worms2.iterator(); worm_iter.hasNext();)
				{
				RecognizedWorm ua=(RecognizedWorm)worm_iter.next();
				page_out.println("<tr><td>"+ua.getWorm().getName()+"</td><td>"+ua.getWorm().getTarget()+"</td><td align=right>"+ua.nbr_hits+"&nbsp;&nbsp;&nbsp;("+(ua.nbr_hits*100/total_worm.nbr_hits)+"%)</td><td>"+LogFormat.df.format(new Date(ua.getDate()))+"</td></tr>");
				}
			page_out.println("</table>");
			page_out.println("</td></tr></table>");
				
			page_out.close();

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
		System.out.println("\nReport duration: "+((stats.nbr_log_entries*1000)/(t1-t0))+" records/second ("+stats.nbr_log_entries+" records, "+(t1-t0)/1000+" seconds)");
		System.out.println("\nFull duration: "+((stats.nbr_log_entries*1000)/(t1-stats.t0))+" records/second ("+stats.nbr_log_entries+" records, "+(t1-stats.t0)/1000+" seconds)");

		}
}
