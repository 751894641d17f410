/*
 * Reads the HTTP log files of every data source of a virtual host and builds an HTTPStatistics
 * object. It counts user agents, operating systems, countries, mime types, hosts, URLs, referers,
 * visits and hourly or daily activity, each in a StatisticBag chosen by visitor type.
 * processLogFiles drives the whole run: it loads the shared databases and sorts each source's
 * files by first entry date. It then drops corrupted, hidden and too-old lines and passes each
 * kept line through the recognition helpers in this class. Open visits are keyed by host, or by
 * user-agent string behind proxies, and are closed by timeout inside the loop, every 20,000
 * entries and at the end. The helpers read last_log_entry_date_long and stats.statistic_bag, which
 * the main loop sets per line, so they are only meaningful when called after those are updated.
 */
package ch.galvovel.logpsychoanalyst.report;

import ch.galvovel.logpsychoanalyst.DNSQueryAHBL;
import ch.galvovel.logpsychoanalyst.DNSQuerySORBS;
import ch.galvovel.logpsychoanalyst.DataSource;
import ch.galvovel.logpsychoanalyst.GZipFileLogEntryFile;
import ch.galvovel.logpsychoanalyst.HTTPStatisticElement;
import ch.galvovel.logpsychoanalyst.HiddenVisitFilter;
import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.HostUserAgent;
import ch.galvovel.logpsychoanalyst.HostUserAgentList;
import ch.galvovel.logpsychoanalyst.InputStreamVector;
import ch.galvovel.logpsychoanalyst.IntegerCounter;
import ch.galvovel.logpsychoanalyst.LogEntryFile;
import ch.galvovel.logpsychoanalyst.LogEntryFileUtils;
import ch.galvovel.logpsychoanalyst.MimeType;
import ch.galvovel.logpsychoanalyst.MultipleProxy;
import ch.galvovel.logpsychoanalyst.OS;
import ch.galvovel.logpsychoanalyst.ProcessingOptions;
import ch.galvovel.logpsychoanalyst.Proxy;
import ch.galvovel.logpsychoanalyst.Recognized404Error;
import ch.galvovel.logpsychoanalyst.RecognizedAlias;
import ch.galvovel.logpsychoanalyst.RecognizedCountry;
import ch.galvovel.logpsychoanalyst.RecognizedHost;
import ch.galvovel.logpsychoanalyst.RecognizedMimeType;
import ch.galvovel.logpsychoanalyst.RecognizedOS;
import ch.galvovel.logpsychoanalyst.RecognizedScreenSize;
import ch.galvovel.logpsychoanalyst.RecognizedURL;
import ch.galvovel.logpsychoanalyst.RecognizedUserAgent;
import ch.galvovel.logpsychoanalyst.RecognizedWorm;
import ch.galvovel.logpsychoanalyst.Referer;
import ch.galvovel.logpsychoanalyst.RefererGroup;
import ch.galvovel.logpsychoanalyst.RefererOrRefererGroup;
import ch.galvovel.logpsychoanalyst.ReverseDNSQuery;
import ch.galvovel.logpsychoanalyst.SearchEngineKeywords;
import ch.galvovel.logpsychoanalyst.SearchEngineStatisticElement;
import ch.galvovel.logpsychoanalyst.StatisticBag;
import ch.galvovel.logpsychoanalyst.StatisticElementFullUpdater;
import ch.galvovel.logpsychoanalyst.UnknownOS;
import ch.galvovel.logpsychoanalyst.UnknownUserAgent;
import ch.galvovel.logpsychoanalyst.UserAgent;
import ch.galvovel.logpsychoanalyst.UserAgentFamily;
import ch.galvovel.logpsychoanalyst.Visit;
import ch.galvovel.logpsychoanalyst.VisitIncrementer;
import ch.galvovel.logpsychoanalyst.VisitedURL;
import ch.galvovel.logpsychoanalyst.Worm;
import ch.galvovel.logpsychoanalyst.database.ISPDatabase;
import ch.galvovel.logpsychoanalyst.database.ISPDatabaseParser;
import ch.galvovel.logpsychoanalyst.database.MimeTypeDatabase;
import ch.galvovel.logpsychoanalyst.database.MimeTypeDatabaseParser;
import ch.galvovel.logpsychoanalyst.database.OSDatabase;
import ch.galvovel.logpsychoanalyst.database.OSDatabaseParser;
import ch.galvovel.logpsychoanalyst.database.RefererBlackListParser;
import ch.galvovel.logpsychoanalyst.database.RefererDatabase;
import ch.galvovel.logpsychoanalyst.database.RefererDatabaseParser;
import ch.galvovel.logpsychoanalyst.database.UserAgentDatabase;
import ch.galvovel.logpsychoanalyst.database.UserAgentDatabaseParser;
import ch.galvovel.logpsychoanalyst.database.WormDatabase;
import ch.galvovel.logpsychoanalyst.database.WormDatabaseParser;
import ch.galvovel.logpsychoanalyst.geography.IPGeographyUtil;
import ch.galvovel.logpsychoanalyst.logformat.LogFormat;
import ch.galvovel.logpsychoanalyst.plugins.GeneralPlugin;
import ch.galvovel.logpsychoanalyst.plugins.PluginManager;
import ch.galvovel.logpsychoanalyst.plugins.visit.VisitPlugin;
import ch.galvovel.tools.GZIPInputStream2;
import ch.galvovel.tools.HTMLTools;
import ch.galvovel.tools.ThreadPool;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builder for HTTP logs; the inherited statistics field and stats refer to one HTTPStatistics
 * object, which processLogFiles fills.
 */
public class HTTPStatisticsBuilder extends StatisticsBuilder {

	static public int nbr_clone_date = 0;
	/**
	 * Databases are static, so every builder instance shares them. processLogFiles reloads them on
	 * each call, and the recognition helpers load a missing one on first use.
	 */
	static public UserAgentDatabase useragent_database = null;
	static public OSDatabase os_database = null;
	static public WormDatabase worm_database = null;
	static public MimeTypeDatabase mime_type_database = null;
	static public RefererDatabase referer_database = null;
	static public ISPDatabase isp_database = null;
	
	
	/**
	 * Master switches; the per-source flags below are recomputed for each data source from these
	 * and from whether its log format carries the field.
	 */
	boolean recognize_useragent_master = true;
	boolean recognize_os_master = true;
	boolean recognize_referer_master = true;
	
	/**
	 * Start equal to the master switches but are overwritten per data source, so a format without
	 * a User-Agent field turns off both browser and OS recognition.
	 */
	boolean recognize_useragent = recognize_useragent_master;
	boolean recognize_os = recognize_os_master;
	boolean recognize_referer = recognize_referer_master;
	
	/**
	 * Defaults only; processLogFiles overwrites these from the host's processing options before
	 * reading any line.
	 */
	boolean recognize_country = true;
	boolean recognize_mime_type = true;
	boolean detect_worms = true;
	boolean detect_robot_traps = true;
	
	boolean track_country_by_date = true;
	boolean do_reverse_dns = false;
	boolean do_sorbs = false;
	boolean do_ahbl = false;
	
	/**
	 * Minutes of inactivity after which an open visit is closed. With 30, a hit 31 minutes after
	 * the visit's last page starts a new visit.
	 */
	int visit_timeout_minutes = 30;
	int max_visit_duration = 30;
	int nbr_bins_visit_duration_histo = 60;
	/**
	 * A line older than the latest kept line by more than this many minutes is rejected. With 65
	 * and a latest line at 12:00, a line at 10:50 is dropped and a line at 11:00 is kept; a
	 * negative value turns the check off.
	 */
	int backtime_threshold_minutes = 65;	
	
	
	/**
	 *
	 * List plugins that will be launched during the
	 * log file processing
	 *
	 */
	public Vector plugins = PluginManager.getPlugins();
	
	/**
	 * Replaced by the host's configured lists in processLogFiles; isProxy, getMultipleProxy and
	 * getHostUserAgent scan them linearly, first match winning.
	 */
	public Vector proxies = new Vector();
	public Vector multiple_proxies = new Vector();
	public Vector host_useragents = new Vector();
	public Vector host_useragents_list = new Vector();
	
	/**
	 * the statistics entry point
	 */
	public HTTPStatistics stats = null;	
	
	/**
	 * Date in ms of the most recent kept entry. It serves the backtime check and the visit
	 * timeouts, and it is the date of every daily activity update, including those made inside the
	 * helper methods.
	 */
	long last_log_entry_date_long = 0;
	
	/**
	 * Shared updater that adds one visit to a daily activity storage; used only on the first hit
	 * of a visit or when a referer or alias is credited with a visit.
	 */
	VisitIncrementer visit_incrementer = new VisitIncrementer();
	/**
	 * Shared per-hit updater. Its four fields are reset just before each update call, so nothing
	 * may run between setting them and the call that reads them.
	 */
	StatisticElementFullUpdater stat_el_full_updater = new StatisticElementFullUpdater();
	
	/**
	 * Creates the statistics container once; both field references must point at it because
	 * callers of the base class read statistics.
	 */
	public HTTPStatisticsBuilder() {
		super();
		stats = new HTTPStatistics();
		statistics = stats;
	}
	
	
	public String toString() {
		return "StatisticsBuilder for HTTP log files";
	}
	
	/**
	 * Generate the statistics for the specified files.
	 *
	 * @param vhost the vhost for which the statistics are generated
	 */
	public void processLogFiles(Host vhost) {
		
		// t0 times the whole run and feeds the remaining-time estimate; t02 times each block of
		// 20,000 entries.
		long t0 = System.currentTimeMillis();	// time in ms when the log files analysis started
		stats.t0 = t0;
		long t02 = System.currentTimeMillis();
		// Static, so the host is visible class-wide; the referer classification after the loop
		// reads its product groups and keyphrases through it.
		HTTPStatistics.host = vhost;
		
		
		// Options are copied into the builder flags, and the visit settings are also copied into
		// stats so the report and close_open_visits see the same values.
		ProcessingOptions p = vhost.getProcessingOptionsAsProcessingOptions();
		recognize_country = p.getIPtoCountryAsBoolean();
		recognize_mime_type = p.getRecognizeMimeTypeAsBoolean();
		detect_worms = p.getDetectWormsAsBoolean();
		detect_robot_traps = p.getDetectRobotTrapAsBoolean();
		track_country_by_date = p.getTemporalIPtoCountryAsBoolean();
		do_reverse_dns = p.getReverseDNSAsBoolean();
		do_sorbs = p.getSorbsAsBoolean();
		do_ahbl = p.getAhblAsBoolean();
		// Chained assignments keep the builder copy and the stats copy equal.
		visit_timeout_minutes = stats.visit_timeout_minutes = p.getVisitTimeoutAsInt();
		max_visit_duration = stats.max_visit_duration = p.geMaxVisitDurationAsInt();
		nbr_bins_visit_duration_histo = stats.nbr_bins_visit_duration_histo = p.geNbrBinsVisitDurationHistAsInt();
		
		// Counts lines whose country lookup returned "--"; those lines are still counted under
		// that code.
		int nbr_unknown_countrycode = 0;
		
		// Loaded on every call, replacing whatever an earlier run left in the static fields.
		useragent_database = UserAgentDatabaseParser.getDefaultDatabase();
		os_database = OSDatabaseParser.getDefaultDatabase();
		worm_database = WormDatabaseParser.getDefaultDatabase();
		mime_type_database = MimeTypeDatabaseParser.getDefaultDatabase();
		isp_database = ISPDatabaseParser.getDefaultDatabase();
		referer_database = RefererDatabaseParser.getDefaultDatabase();
		
		System.out.println("nbr_referers="+referer_database.referers.size());
		
		RefererBlackListParser.load();
		
		String ligne;
		
		
		// Each server hour bin gets a fresh element; the bin count is the length of the array
		// defined in HTTPStatistics.
		for(int i = 0;i < stats.server_activity_hours.length;i++) {
			stats.server_activity_hours[i] = new HTTPStatisticElement();
		}
		
		/**
		 * Reverse DNS resolver (Thread pool)
		 */
		ThreadPool dns_threadpool = (do_reverse_dns) ? new ThreadPool(100, do_reverse_dns, false) : null;
		// One pool of 100 threads per enabled lookup; a pool is null when its lookup is off, and
		// every use below is guarded by the same flag.
		ThreadPool dns_threadpool_sorbs = (do_sorbs) ? new ThreadPool(100, do_sorbs, false) : null;
		ThreadPool dns_threadpool_ahbl = (do_ahbl) ? new ThreadPool(100, do_ahbl, false) : null;
		// Caches referers created for unmatched referer strings, so a later visit with the same
		// string skips the scan of the referer database.
		Hashtable ht_referers = new Hashtable();
		
		
		System.out.println();
		long total_size = 0;
		int progress = 0;
		int old_progress = -1;
		int nbr_corrupted_records = 0;
		
		// The greedy groups make each match hit the last %XX in the string. For "/a%20b%41" the
		// loop first gives "/a%20bA", then "/a bA".
		Pattern pat_hex_chars = Pattern.compile("(.*)%(\\w\\w)(.*)");
		Pattern p_mime_ext = Pattern.compile("^(?:http://.+)?/.+\\.([^/]+)$");
		
		// the total size is computed to get a progress indicator (percentage)
		System.out.print("computing the total of bytes to process...");
		// First pass over the sources only sums their sizes for the progress percentage; the
		// second pass below reads the entries.
		long all_datasources_size = 0;
		Enumeration enum_ds = vhost.getDataSource().elements();
		while(enum_ds.hasMoreElements()) {
			DataSource datasource = (DataSource)enum_ds.nextElement();
			InputStreamVector log_files_input_stream = datasource.getLogInputStreams();
			
			all_datasources_size += log_files_input_stream.total_size;
		}
		System.out.println("  done");
		// Kept so that the gzip correction after each file adjusts the estimate from the last
		// corrected total.
		long all_datasources_size_bak = all_datasources_size;
		
		
		// The builder lists are replaced by the host's configuration before any line is processed,
		// because the visit keys and host lookups depend on them.
		proxies = vhost.getProxy();
		host_useragents = vhost.getHostUserAgent();
		host_useragents_list = vhost.getHostUserAgentList();
		
		multiple_proxies = vhost.getMultipleProxy();
		
		
		
		LogFormat log_format = null;
		// The first kept line of the whole run sets HTTPStatistics.first_day.
		boolean first_hit = true;
		// Restarts the enumeration for the reading pass.
		enum_ds = vhost.getDataSource().elements();
		/** for all data sources */
		while(enum_ds.hasMoreElements()) {
			/** get the current data source */
			DataSource datasource = (DataSource)enum_ds.nextElement();
			
			/**
			 *
			 * Get the log files as a vector of
			 * LogEntryFile.
			 *
			 */
			InputStreamVector log_files_input_stream = datasource.getLogInputStreams();
			// Reading files in order of their first entry keeps dates roughly increasing, which
			// the backtime check and the visit timeouts rely on.
			Collections.sort(log_files_input_stream, LogEntryFileUtils.FIRST_ENTRY_DATE_COMPARATOR); // sort the log files by date
			// Lines from local addresses are given this source's country.
			IPGeographyUtil.setLocalNetworkCountryCode(datasource.getCountry());
			
			/** get the LogFormat of the current DataSource */
			log_format = datasource.getLogFormatAsLogFormat();
			
			// One LogFormat per source; it is given a new reader per file and parses every line of
			// that source.
			log_format.setDataSource(datasource);
			
			// Recognition is on only if the master switch is on and this source's format has the
			// field.
			recognize_useragent = (recognize_useragent_master) ? log_format.hasUserAgent() : false;
			recognize_os = (recognize_os_master) ? log_format.hasUserAgent() : false;
			recognize_referer = (recognize_referer_master) ? log_format.hasReferer() : false;
			
			/** for all sorted LogFiles... */
			Enumeration en = log_files_input_stream.elements();
			// Files of this source in sorted order.
			while(en.hasMoreElements()) {
				
				/** get the current EntryFile */
				LogEntryFile lef = (LogEntryFile)en.nextElement();
				// Declared outside the try so the gzip check after the read loop can inspect it.
				InputStream is = null;
				
				// An exception while reading a file is printed by the catch below and processing
				// continues with the next file.
				try {
					/** create the InputStream */
					is = lef.createInputStream();
					
					/** create buffered readers for a faster I/O */
					BufferedReader in = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF8")), 1024*1024);
					
					// Reads UTF-8 through a 1 MB buffer; the log format pulls its entries from
					// this reader.
					log_format.setBufferedReader(in);
					
					/** get the first entry in the LogFile */
					ligne = log_format.getNextEntry();
					
					/**
					 *
					 * +------------------------------+
					 * | MAIN LOG ENTRIES PROCESSING  |
					 * +------------------------------+
					 *
					 * The log entries are processed here.
					 */
					
					long t1;
					
					/** while the current EntryFile still contains data... */
					while(ligne != null) {
						/** increase the read size */
						total_size += ligne.length();
						
						/** make the current progress ratio */
						progress = (int)(total_size*100/all_datasources_size);
						// Progress is read characters times 100 over the estimated total; 250 of
						// 1000 gives 25. Work is done only when the percentage changes.
						if(old_progress != progress) {
							// Shown as is while progress is still zero, since no estimate can be
							// made yet.
							int remaining_time = 1000;
							if(progress != 0) {
								t1 = System.currentTimeMillis();
								int duration = (int)(t1/1000-t0/1000);
								// Remaining seconds assume a constant rate: at 25% after 60 s this
								// gives 75*60/25 = 180.
								remaining_time = (100-progress)*duration/progress;
							}
							
							// a bit complicated, but the goal is to recompute the expected length of each file in case the file size changes, for example the `current' file of the servers that never stops.
							lef.updateContentLength();
							// Adds the growth of the current file since its last length check, so
							// the total follows a file that is still being written.
							all_datasources_size += lef.getContentLength()-lef.getPreviousContentLength();
							
							/** and print it in the console window */
							System.out.print(progress+"% ("+remaining_time+" [s] remaining)     \r");
						}
						// Updated every line, so the block above runs once per percentage step.
						old_progress = progress;
						
						
						/** set up the data of the current log entry to the LogFormat parser */
						log_format.parse(ligne);
						
						/**
						 * Incorrect (or corrupted) lines are ignored.
						 */
						if(log_format.isCorrupted()) {
							// Corrupted lines are counted here and still counted in
							// nbr_log_entries below.
							nbr_corrupted_records += 1;
						}
						else {
							// A line that one of the host's hidden-visit filters hides counts nowhere.
							boolean is_hidden = false;
							// Every filter is evaluated; a line is hidden if any filter hides it.
							for(Enumeration eh = vhost.getHiddenVisitFilter().elements(); eh.hasMoreElements();) {
								is_hidden |= ((HiddenVisitFilter)eh.nextElement()).isHidden(log_format);
							}
							// Hidden lines and lines older than the backtime threshold both fall
							// to the else branch below, where they are counted as corrupted.
							if(!is_hidden && !((backtime_threshold_minutes >= 0) && (log_format.getDate().getTimeInMillis()+backtime_threshold_minutes*60*1000 < last_log_entry_date_long))) {
								
								// the /lpa/ resources are never counted as 404 errors
								if(log_format.getCode() == 404 && log_format.getURL().startsWith("/lpa/")) { 
									// The code is rewritten before any later check, so these
									// requests never enter the 404 tables and can count as valid
									// pages.
									log_format.setCode(200);
								}
								
								// A hit claimed by any plugin is never counted as a page but is
								// otherwise processed like any other hit.
								boolean is_plugin_hit = false;
								Enumeration e;
								
								
								/** Now, it is the turn for the plugins to do their job. */
								e = plugins.elements();
								while(e.hasMoreElements()) {
									GeneralPlugin p1 = (GeneralPlugin)e.nextElement();
									is_plugin_hit |= p1.isAHit(log_format);
								}
								
								
								/**
								 * Process the current log entry
								 */
								
								// Check if something has to be counted as a page
								boolean is_page = (isPage(log_format.getURL()) && !is_plugin_hit);
								
								// Check if the building of the view can be valid
								boolean is_page_valid = is_page && (log_format.getCode() == 200 || log_format.getCode() == 304 || log_format.getCode() == 302);
								
								// Only GET, POST and HEAD reach the main statistics block; other
								// methods still set the last entry date and go through worm and
								// 404 detection.
								boolean method_logged = log_format.getMethod().equals("GET") || log_format.getMethod().equals("POST") || log_format.getMethod().equals("HEAD");
								
								
								// date of the last log entry (ms)
								last_log_entry_date_long = log_format.getDate().getTimeInMillis();
								
								// The entry date has just been stored in last_log_entry_date_long,
								// so the worm and 404 records below and every later helper date
								// with it.
								if(first_hit) {
									HTTPStatistics.first_day = last_log_entry_date_long;
									first_hit = false;
								}
								
								// remove the query parameters of the URL
								String url_without_params = log_format.getURL();
								url_without_params.replace('\\', '/');
								int index_questionmark = url_without_params.indexOf('?');
								if(index_questionmark != -1) {
									url_without_params = url_without_params.substring(0,index_questionmark);
								}
								
								
								// decode the %XX escaped characters
								Matcher mat = pat_hex_chars.matcher(url_without_params);
								// Decodes one escape per pass and rematches from the start. A
								// "%zz" escape matches \w\w but fails to parse, which stops
								// decoding and leaves the rest encoded.
								while(mat.find()) {
									try {
										url_without_params = mat.group(1)+(char)Integer.parseInt(mat.group(2), 16)+mat.group(3);
									}
									catch(Exception ex) {
										break;
									}
									mat = pat_hex_chars.matcher(url_without_params);
								}
								
								
								// Backslashes become slashes after decoding, so an encoded %5C is
								// turned into a slash too.
								url_without_params = url_without_params.replace('\\', '/');
								
								
								// Now, detect the worms here, by matching the URL against the worm URLs
								boolean worm_detected = false;
								// A worm hit is counted here and then excluded from the 404 tables
								// and from every statistic below.
								if(detect_worms) {
									RecognizedWorm recognized_worm = getRecognizedWorm(log_format);
									worm_detected = recognized_worm != null;
									if(worm_detected) recognized_worm.nbr_hits += 1;
								}
								
								/** Now detect the 404 Errors */
								boolean bad_link = false;
								// A 404 with a referer on the same virtual host goes to
								// ht_bad_links, any other to ht_bad_referer_links; both are keyed
								// by the raw URL including its query.
								if(!worm_detected && log_format.getCode() == 404) {
									if(log_format.isRefererOnSameVirtualHostThanURL()) {
										Recognized404Error error_404 = (Recognized404Error)stats.ht_bad_links.get(log_format.getURL());
										if(error_404 == null) {
											error_404 = new Recognized404Error(log_format.getURL());
											stats.ht_bad_links.put(log_format.getURL(), error_404);
										}
										error_404.addReferer(log_format.getReferer(), last_log_entry_date_long);
										error_404.nbr_hits += 1;
									}
									else {
										Recognized404Error error_404 = (Recognized404Error)stats.ht_bad_referer_links.get(log_format.getURL());
										if(error_404 == null) {
											error_404 = new Recognized404Error(log_format.getURL());
											stats.ht_bad_referer_links.put(log_format.getURL(), error_404);
										}
										error_404.addReferer(log_format.getReferer(), last_log_entry_date_long);
										error_404.nbr_hits += 1;
									}
									bad_link = true;
								}
								
								// Everything below runs only for non-worm, non-404 hits with a
								// logged method.
								if(!worm_detected && !bad_link && method_logged) {
									
									// Both flags are passed to user-agent recognition, which ORs
									// them into the agent record so that a single robots.txt or
									// trap hit marks it.
									boolean human_ua_robots_txt_hit = log_format.getURL().equals("/robots.txt");
									boolean robot_trap_hit = detect_robot_traps  && datasource.isRobotTrap(log_format.getURL());
									
									/** if the recognition of browser is enabled... */
									RecognizedUserAgent recognized_useragent = null;
									
									// Per-hit counters of the agent are updated here; its visit
									// counters are updated only when a new visit starts.
									if(recognize_useragent) {
										
										/** analyze the User-Agent String */
										recognized_useragent = getRecognizedUserAgent(log_format, is_page, human_ua_robots_txt_hit, robot_trap_hit);
										
										if(is_page) recognized_useragent.nbr_pages += 1;
										recognized_useragent.nbr_hits += 1;
										recognized_useragent.size += log_format.getSize();
										recognized_useragent.setDate(last_log_entry_date_long);
									}
									
									// The visitor type selects the statistic bag; it stays "human"
									// when user-agent recognition is off.
									String visitor_type = "human";
									if(recognized_useragent != null) visitor_type = recognized_useragent.getUserAgent().getFamily().getVisitorType();
									
									// stats.statistic_bag is the bag of the current hit.
									// getRecognizedOS and the blocks below read it, so it must be
									// set first; bags are created on first use per visitor type.
									stats.statistic_bag = (StatisticBag)stats.statistic_bags.get(visitor_type);
									if(stats.statistic_bag == null) {
										stats.statistic_bag = new StatisticBag(visitor_type, nbr_bins_visit_duration_histo);
										stats.statistic_bags.put(visitor_type, stats.statistic_bag);
									}
									
									// The mime type of the hit; the new-visit block below gives it the visit.
									RecognizedMimeType mime_type_stat = null;
									// Mime statistics skip 404 and 401 responses.
									if(recognize_mime_type && !worm_detected && (log_format.getCode() != 404 && log_format.getCode() != 401)) {
										String filename_extension = null;
										// extract the filename extension
										// remove the part after a pound (#)
										int index_anchor = url_without_params.indexOf('#');
										// The anchor is cut before matching: "/a/b.html#top"
										// yields "html". A URL without an extension, such as
										// "/a/", is counted as "html".
										String url_without_params_without_anchor = url_without_params;
										if(index_anchor != -1) url_without_params_without_anchor = url_without_params_without_anchor.substring(0, index_anchor);
										
										Matcher m_mime_ext = p_mime_ext.matcher(url_without_params_without_anchor);
										if(m_mime_ext.find()) {
											filename_extension = m_mime_ext.group(1).toLowerCase();
										}
										else {
											// no file was found, it may be a folder which will lead to the directory listing, so it is handled as a page.
											if(url_without_params_without_anchor.endsWith("/")) {
												// directory listing
											}
											filename_extension = "html";
										}
										
										
										/** mime types currently recognized */
										if(filename_extension.length() > 8) {
											// Extensions longer than 8 characters are printed but
											// still counted.
											System.out.println("Strange mime-type (ext="+filename_extension+"): "+ligne);
										}
										// An unknown extension is added to the database as an
										// "unknown" mime type, so the next hit with it finds an
										// entry.
										MimeType mime_type = mime_type_database.getMimeType(filename_extension);
										
										if(mime_type == null) {
											mime_type = new MimeType(filename_extension, filename_extension, "unknown", "Unknown mime-type");
											mime_type_database.add(mime_type);
										}
										mime_type_stat = (RecognizedMimeType)stats.statistic_bag.histo_mime_type.get(mime_type);
										
										if(mime_type_stat == null) {
											mime_type_stat = new RecognizedMimeType(mime_type);
											stats.statistic_bag.histo_mime_type.put(mime_type, mime_type_stat);
										}
										
										if(is_page) mime_type_stat.nbr_pages += 1;
										mime_type_stat.nbr_hits += 1;
										mime_type_stat.size  += log_format.getSize();


										stat_el_full_updater.nbr_visits = 0;
										stat_el_full_updater.nbr_pages = is_page ? 1 : 0;
										stat_el_full_updater.nbr_hits = 1;
										stat_el_full_updater.size = log_format.getSize();
										mime_type_stat.getDailyActivityStorage().update(last_log_entry_date_long, stat_el_full_updater);
									}
									
									
									if(log_format.getHostAsString().equals("203.0.113.70")) {
									}
									if(log_format.getUserAgent().indexOf("cgitsie6") != -1) { 
									}
									if(log_format.getUserAgent().indexOf("Gecko/1.3.1") != -1) { 
									}
									if(log_format.getUserAgent().equals("Mozilla/4.0 (compatible;)")) {
										if(log_format.getCode() == 200) {
										}
									}
									if(log_format.getReferer().indexOf("66.249.93.104") != -1) { 
									}
									
									if(log_format.getUserAgent().indexOf("MSIE 5.01") != -1) {
									}
									if((log_format.getUserAgent().indexOf("MSIE") != -1) && !log_format.getURL().equals("/robots.txt")) {
										if(log_format.getURL().equals("/iamabot.html")) {
										}
									}
									
									if(log_format.getReferer().equals("http://1")) System.out.println(ligne);
									
									/** if the recognition of country is enabled... */
									String country_code;
									// The country code stays empty when country recognition is
									// off, which also skips the timezone correction of the client
									// hour below.
									RecognizedCountry recognized_country = null;
									country_code = "";
									if(recognize_country) {
										
										
										// With temporal tracking, the lookup uses the entry date
										// so addresses are placed by the assignment valid at that
										// time.
										if(track_country_by_date) {
											country_code = IPGeographyUtil.getCountryCode(log_format.getHost(), last_log_entry_date_long);
										}
										else {
											country_code = IPGeographyUtil.getCountryCode(log_format.getHost());
										}
										
										/** create the object correponding to the recognized country, no regexp needed (no loss of speed) */
										recognized_country = (RecognizedCountry)stats.statistic_bag.histo_country.get(country_code);
										if(recognized_country == null) {
											
											recognized_country = new RecognizedCountry(country_code);
											stats.statistic_bag.histo_country.put(country_code, recognized_country);
											
										}
										
										if(country_code.equals("--")) {
											System.out.println("unknown countrycode:"+ligne);
											nbr_unknown_countrycode += 1;
										}
										
										if(is_page) recognized_country.nbr_pages += 1;
										recognized_country.nbr_hits += 1;
										recognized_country.size += log_format.getSize();
										
										stat_el_full_updater.nbr_visits = 0;
										stat_el_full_updater.nbr_pages = is_page ? 1 : 0;
										stat_el_full_updater.nbr_hits = 1;
										stat_el_full_updater.size = log_format.getSize();
										recognized_country.getDailyActivityStorage().update(last_log_entry_date_long, stat_el_full_updater);
									}
									
									/**
									 * +--------------------
									 * | OTHER STATISTICS
									 * +--------------------
									 */
									
									
									int hour = log_format.getHour();
									// Rounds hour plus minute fraction to the nearest bin and
									// wraps. With 24 bins, 13:40 gives 13.67, bin 14; 23:45 gives
									// 24, wrapped to bin 0.
									int server_activity_hour_index = 0;
									int nbins = stats.server_activity_hours.length;
									server_activity_hour_index = ((int)Math.round((hour+(double)log_format.getMinute()/(double)60)*nbins/(double)24)+nbins)%nbins;
									
									HTTPStatisticElement server_activity_hour = stats.server_activity_hours[server_activity_hour_index];
									server_activity_hour.nbr_hits ++;
									server_activity_hour.size += log_format.getSize();
									if(is_page) server_activity_hour.nbr_pages ++;
									
									
									// Client hour defaults to the server hour without minutes; it
									// is used when the country or its timezone is unknown.
									int client_hour = hour;
									int client_activity_hour_index = (hour*stats.statistic_bag.activity_hours.length)/(24);
									// compensate for timezones
									
									
									if(country_code.length() > 0) {
										// The correction needs both a country code and a timezone
										// for the address.
										TimeZone tz = IPGeographyUtil.getTimeZone(log_format.getHost());
										if(tz != null) {
											// Minutes are shifted by the difference of raw offsets
											// between the client zone and the source zone. With
											// the server at UTC+1 and the client at UTC-5, 14:30
											// gives 30-360 = -330 minutes, that is 8.5 hours, bin
											// 9 of 24. At 02:00 the result -3 wraps to bin 21
											// thanks to the added nbins.
											int minutes = log_format.getMinute()+(tz.getRawOffset()-datasource.getTimeZone().getRawOffset())/(1000*60);
											int nbins_client = stats.statistic_bag.activity_hours.length;
											client_activity_hour_index = ((int)Math.round((client_hour+(double)minutes/(double)60)*nbins_client/(double)24)+nbins_client)%nbins_client;
										}
									}
									
									HTTPStatisticElement client_activity_hour = stats.statistic_bag.activity_hours[client_activity_hour_index];
									
									
									client_activity_hour.nbr_hits++;
									client_activity_hour.size += log_format.getSize();
									if(is_page) {
										client_activity_hour.nbr_pages++;
									}
									
									stat_el_full_updater.nbr_visits = 0;
									stat_el_full_updater.nbr_pages = is_page ? 1 : 0;
									stat_el_full_updater.nbr_hits = 1;
									stat_el_full_updater.size = log_format.getSize();
									stats.statistic_bag.daily_activity.update(last_log_entry_date_long, stat_el_full_updater);
									stats.server_daily_activity.update(last_log_entry_date_long, stat_el_full_updater);
									
									
									/**
									 *
									 * Now get the hit for each host found:
									 *
									 */
									MultipleProxy multiple_proxy = getMultipleProxy(log_format.getHost());
									// All addresses of a multiple proxy share one RecognizedHost
									// keyed by the MultipleProxy object; other hosts are keyed by
									// their IP as a Long.
									boolean is_multiple_proxy = (multiple_proxy != null);
									RecognizedHost recognized_host;
									
									if(is_multiple_proxy) {
										recognized_host = (RecognizedHost)stats.statistic_bag.histo_hosts.get(multiple_proxy);
										if(recognized_host == null) {
											recognized_host = new RecognizedHost(multiple_proxy);
											stats.statistic_bag.histo_hosts.put(multiple_proxy, recognized_host);
										}
									}
									else {
										Long host_key = new Long(log_format.getHost());
										recognized_host = (RecognizedHost)stats.statistic_bag.histo_hosts.get(host_key);
										if(recognized_host == null) {
											recognized_host = new RecognizedHost(log_format.getHost());
											stats.statistic_bag.histo_hosts.put(host_key, recognized_host);
											// add the DNS query to the threadpool
											if(do_reverse_dns) {
												// DNS jobs are queued only when a host is first seen
												// in this bag, so an address seen under two visitor
												// types is queried once per bag.
												dns_threadpool.execute(new ReverseDNSQuery(recognized_host));
												dns_threadpool.start();
											}
											if(do_sorbs) {
												dns_threadpool_sorbs.execute(new DNSQuerySORBS(recognized_host));
												dns_threadpool_sorbs.start();
											}
											if(do_ahbl) {
												dns_threadpool_ahbl.execute(new DNSQueryAHBL(recognized_host));
												dns_threadpool_ahbl.start();
											}
										}
									}
									
									if(is_page) recognized_host.nbr_pages += 1;
									recognized_host.nbr_hits += 1;
									recognized_host.size += log_format.getSize();
									
									// **********************
									// Add recognized URL
									// Get the statistic object managing the URL pattern
									String url = log_format.getURL();
									// page keeps the raw URL, query included, unless the
									// valid-page block below rewrites it; the download tracker and
									// the PDF check use it either way.
									String page = url;
									
									RecognizedURL recognized_url = null;
									String host_name = "";
									
									
									// recognized_url stays null for anything that is not a valid
									// page, so such hits enter the visit without a URL.
									if(is_page_valid) {
										if(url.startsWith("http://")) {
											int index_slash = url.indexOf('/', "http://".length()+1);
											if(index_slash < 0) {
												index_slash = url.length();
												page = "/";
											}
											else {
												page = url.substring(index_slash);
											}
											host_name = url.substring("http://".length(), index_slash);
										}
										
										// replace the last default page
										int index_last_slash2 = page.lastIndexOf("/");
										// A trailing default page is cut so "/dir/index.html" and
										// "/dir/" count as one URL when the data source lists
										// index.html as a default page.
										if(index_last_slash2 >= 0) {
											if(datasource.isDefaultPage(page.substring(index_last_slash2+1))) {
												page = page.substring(0, index_last_slash2+1);
											}
										}
										
										// The URL group manager returns the statistic object for
										// the page's group, which collects the page, hit, size and
										// date of this hit.
										recognized_url = stats.statistic_bag.url_group_manager.getRecognizedURL2(page);
										recognized_url.incPages();
										recognized_url.incHits();
										recognized_url.incSize(log_format.getSize());
										recognized_url.setDate(last_log_entry_date_long);
										
										// construct the visite map (incoming/outgoing links)
										if(log_format.isRefererOnSameVirtualHostThanURL()) {
											// An internal referer adds a link from the referring
											// page; an external or missing one makes the page an
											// entry point.
											stats.statistic_bag.visit_map.addMapSegment(log_format.getRefererPage(), page);
										}
										else {
											stats.statistic_bag.visit_map.addEntryPoint(page);
										}
										
									}
									// -----------------------------
									
									Object visit_key;
									// Hosts configured as proxies or multiple proxies are keyed by
									// user-agent string, so their clients with different browsers
									// get separate visits and clients with the same string share
									// one.
									if(isProxy(recognized_host) || is_multiple_proxy) {
										visit_key = log_format.getUserAgent();
									}
									else {
										visit_key = recognized_host;
									}
									
									
									
									/** Now get the website visits */
									Visit visit = (Visit)stats.statistic_bag.open_visits.get(visit_key);
									
									// Set when no visit is open for the key or the open one has
									// timed out.
									boolean visit_creation_required = false;
									if(visit == null) {
										visit_creation_required = true;
									}
									else {
										// if the last visit is a little too old, a new visit is created
										long visit_timeout = visit.getLastVisitedPageDate();
										// For example, with 30 minutes and a last page at 10:00,
										// any hit after 10:30 closes the visit and starts a new one.
										visit_timeout += (long)(stats.visit_timeout_minutes*60*1000);
										// Closing here runs the visit plugins, archives the visit,
										// marks its last page as an exit point and records its
										// duration before a new visit replaces it.
										if(last_log_entry_date_long > visit_timeout) {
											// the visit is expired, so close it
											// the visit will be archived later
											Enumeration e2 = PluginManager.getVisitPlugins().elements();
											while(e2.hasMoreElements()) {
												VisitPlugin vp = (VisitPlugin)e2.nextElement();
												vp.processVisit(visit, stats);
											}
											
											stats.statistic_bag.closed_visits.add(visit);
											stats.statistic_bag.visit_map.addExitPoint(visit.getLastVisitedPage());
											// Once the closed list exceeds max_nbr_closed_visits,
											// the visit just outside the newest max is packed.
											// With a max of 1000 and 1001 entries, index 0 is
											// packed.
											if(stats.statistic_bag.closed_visits.size() > stats.max_nbr_closed_visits) {
												((Visit)stats.statistic_bag.closed_visits.get(stats.statistic_bag.closed_visits.size()-stats.max_nbr_closed_visits-1)).packVisitedURLs();
											}
											
											// The duration is recorded on the date of the hit that
											// closed the visit, not on the visit's last page date.
											stats.statistic_bag.daily_visit_duration.addVisit(last_log_entry_date_long, visit.getVisitDuration());
											
											// ask for a new visit
											visit_creation_required = true;
										}
									}
									
									boolean new_visit = false;
									if(visit_creation_required) {
										// no visit is found, so create a new one
										visit = new Visit(null, last_log_entry_date_long);
										// The agent's daily activity is credited with a visit only
										// here, once per new visit.
										if(recognized_useragent != null) {
											visit.setUserAgent(recognized_useragent);
											recognized_useragent.getDailyActivityStorage().update(last_log_entry_date_long, visit_incrementer);  // only done for new visits
										}
										visit.setRecognizedHost(recognized_host);
										visit.is_internal_referer = log_format.isRefererOnSameVirtualHostThanURL();
										
										// Replaces an expired visit stored under the same key.
										stats.statistic_bag.open_visits.put(visit_key, visit);
										new_visit = true;
									}
									
									
									// Add the current hit to this visit
									visit.nbr_hits += 1;
									// Every hit counts toward the visit, pages or not.
									visit.size += log_format.getSize();
									
									// Add the visited URL up to the current visit
									long visit_last_page_date = visit.getLastVisitedPageDate(); // read before this hit is added
									visit.addVisitedURL(new VisitedURL(recognized_url, last_log_entry_date_long, is_page), log_format.getSize());
									
									if(is_page) {
										visit.nbr_pages += 1;
										
										if(recognized_url != null) {
											// Time since the visit's previous page is added to
											// this URL. A previous page at 10:00:00 and this one
											// at 10:02:30 add 150,000 ms.
											recognized_url.incTotalVisitTime((last_log_entry_date_long-visit_last_page_date));
										}
										
									}
									
									// Starts as the host of an absolute request URL and is
									// replaced below by the referer's host when referer
									// recognition is on.
									String referer_host = "";
									if(host_name.length() > 0) {
										referer_host = host_name;
									}
									
									if(recognize_referer) {
										/** is it a referer from an internet website ? */
										/** for now, only internets referers are recognized */
										String referer_str = log_format.getReferer();
										int referer_host_slash = referer_str.indexOf('/',7);
										if(referer_host_slash == -1) {
											referer_str += '/';
											referer_host_slash = referer_str.length()-1;
										}
										
										// Referers of 7 characters or fewer leave referer_host
										// unchanged.
										if(referer_str.length() > 7) referer_host = referer_str.substring(7,referer_host_slash);
										
										// first, only try external referers
										if(new_visit && visitor_type.equals("human")) {
											// Only the first hit of a new human visit is
											// attributed to a referer, and only when the referer
											// host is not an alias of this site.
											if(!datasource.isAlias(referer_host)) {
												// Decodes encoded hyphens, dots and a-grave before
												// matching, so encoded and plain forms of one
												// referer match alike.
												referer_str = referer_str.replaceAll("(?i)%2D", "\\-");
												referer_str = referer_str.replaceAll("(?i)%2E", "\\.");
												referer_str = referer_str.replaceAll("(?i)%C3%A0", "\u00E0");
												boolean found_referer = false;
												
												// The cache of created referers is checked first;
												// the database scan below stops at the first referer
												// that matches.
												Referer recognized_referer = (Referer)ht_referers.get(referer_str);
												found_referer = (recognized_referer != null);
												
												// Database referers are matched in their stored
												// order.
												Enumeration e1 = referer_database.referers.elements();
												while(!found_referer && e1.hasMoreElements()) {
													Referer ref = (Referer)e1.nextElement();
													
													boolean is_referer;
													boolean display_keywords = false;
													
													// URL-parameter referers are matched against the
													// requested URL instead of the referer string, and
													// their keywords are extracted from it.
													if(ref.isURLParam) {
														is_referer = ref.isReferer(log_format.getURL());
													}
													else {
														is_referer = ref.isReferer(referer_str);
													}
													
													if(is_referer) {
														if(display_keywords) System.out.print(ref.getName());
														
														String[] kw;
														if(ref.isURLParam) {
															kw = ref.getKeywords(log_format.getURL());
														}
														else {
															kw = ref.getKeywords(referer_str);
														}
														
														// Keywords are lowercased before being added, so
														// searches differing only in case are counted
														// together.
														for(int j=0;j<kw.length;j++) {
															kw[j] = kw[j].toLowerCase();
															if(display_keywords) System.out.print(" "+kw[j]);
														}
														if(display_keywords) System.out.println();
														
														found_referer = true;
														recognized_referer = ref;
														if(kw.length > 0) {
															recognized_referer.stat.addKeywords(kw);
														}
													}
												}
												
												// An unmatched referer becomes a "staticpage"
												// referer under the root group. A blacklisted one is
												// neither added nor cached, so it is built again for
												// each later visit and its counts stay outside the
												// tree.
												if(!found_referer) {
													recognized_referer = new Referer("staticpage", referer_str, null,null,null);
													if(!referer_database.isBlackListed(recognized_referer)) {
														referer_database.getRootRefererGroup().add(recognized_referer);
														ht_referers.put(referer_str, recognized_referer);
													}
												}
												
												// The matched or created referer is credited with
												// one visit dated now.
												recognized_referer.stat.nbr_visits++;
												recognized_referer.stat.setDate(last_log_entry_date_long);
												recognized_referer.stat.getDailyActivityStorage().update(last_log_entry_date_long, visit_incrementer);
											}
											
										}
									}
									
									/**
									 * Detect and analyse the return of the report_download_speed.js script
									 */
									final String loganalyst_download_speed_tracker_filename = "/js/report_download_speed.js";
									// The values follow the tracker file name and one separator
									// character. For "/js/report_download_speed.js?mean=42.5&n=3"
									// the table holds mean 42.5 and n 3, and the visit's download
									// speed becomes 42.5.
									int index_download_speed_tracker = page.indexOf(loganalyst_download_speed_tracker_filename);
									if(index_download_speed_tracker != -1) {
										
										// Pairs without '=' are skipped; a repeated name keeps its
										// last value.
										Hashtable ht_values = new Hashtable();
										// Each "name=value" pair is split at its '='. A report without a query or
										// a mean that is no number leaves the download speed unknown.
										StringTokenizer st = new StringTokenizer(page.substring(Math.min(page.length(), index_download_speed_tracker+loganalyst_download_speed_tracker_filename.length()+1)), "&");
										while(st.hasMoreTokens()) {
											String key_value = st.nextToken();
											int index_equal = key_value.indexOf('=');
											if (index_equal >= 0) ht_values.put(key_value.substring(0, index_equal), key_value.substring(index_equal + 1));
										}
										
										String speed_str = (String)ht_values.get("mean");
										if(speed_str != null) {
											try {
												visit.download_speed = Float.parseFloat(speed_str);
											}
											catch(NumberFormatException ex) {
											}
										}
									}
									
									
									/** execute plugins */
									Enumeration e1 = plugins.elements();
									// Plugins see each kept record together with its visit, after
									// the visit has been updated.
									while(e1.hasMoreElements()) {
										GeneralPlugin p1 = (GeneralPlugin)e1.nextElement();
										p1.processRecord(log_format, visit, stats);
									}
									
									if(is_page) {
										/** a PDF page implies an installed Acrobat Reader plugin */
										if(page.endsWith(".pdf")) {
											// A PDF page marks the Acrobat Reader plugin as
											// installed in the visit, once per visit.
											final String acroread_plugin_name = "<img src=images/useragent_icon/adobe.png> AcrobatReader";
											int index_acroread_plugin_name = visit.isPluginInstalled(acroread_plugin_name);
											if(index_acroread_plugin_name < 0) {
												visit.addInstalledPlugin(acroread_plugin_name, true);
											}
										}
									}
									
									
									
									
									/** OS stuff */
									RecognizedOS recognized_os = null;
									// OS recognition works from the recognized agent, so it runs
									// only when agent recognition is on too.
									if(recognize_os && recognize_useragent) {
										recognized_os = getRecognizedOS(recognized_useragent, log_format, is_page, visit);
										
										if(is_page) recognized_os.nbr_pages += 1;
										recognized_os.nbr_hits += 1;
										recognized_os.size += log_format.getSize();
										recognized_os.setDate(last_log_entry_date_long);
									}
									
									/** Referer Stuff */
									if(!visit.isAliasRecognized() && datasource.isAlias(referer_host)) {
										// An alias referer counts at most once per visit because
										// the visit remembers it was recognized.
										RecognizedAlias recognized_alias = (RecognizedAlias)stats.statistic_bag.alias_histo.get(referer_host);
										if(recognized_alias == null) {
											recognized_alias = new RecognizedAlias(referer_host);
											stats.statistic_bag.alias_histo.put(referer_host, recognized_alias);
										}
										recognized_alias.getDailyActivityStorage().update(last_log_entry_date_long, visit_incrementer);
										recognized_alias.nbr_visits += 1;
										visit.setAliasRecognized(true);
									}
									
									
									/** +------------------------------------------------+
									 *  | increase visits number of statistic information |<-------
									 */
									if(new_visit) {
										// Visit counters of every statistic touched by this hit
										// are increased only on the first hit of a visit.
										if(recognized_host != null) recognized_host.nbr_visits += 1;
										if(recognized_os != null) {
											recognized_os.nbr_visits += 1;
											recognized_os.getDailyActivityStorage().update(last_log_entry_date_long, visit_incrementer);
										}
										if(recognized_country != null) recognized_country.nbr_visits += 1;
										if(recognized_useragent != null) recognized_useragent.nbr_visits += 1;
										
										// Unknown OS and agent records are found by the raw
										// user-agent string, as the helpers store them.
										UnknownOS unknown_os = (UnknownOS) stats.statistic_bag.ht_unknown_os.get(log_format.getUserAgent());
										if(unknown_os != null) unknown_os.nbr_visits += 1;
										
										UnknownUserAgent unknown_ua = (UnknownUserAgent)HTTPStatistics.unknown_useragents.get(log_format.getUserAgent());
										if(unknown_ua != null) {
											unknown_ua.nbr_visits += 1;
											unknown_ua.getDailyActivityStorage().update(last_log_entry_date_long, visit_incrementer);
										}
										
										// Both hour bins chosen above for this hit receive the
										// visit.
										server_activity_hour.nbr_visits += 1;
										client_activity_hour.nbr_visits += 1;
										stats.statistic_bag.daily_activity.update(last_log_entry_date_long, visit_incrementer);
										stats.server_daily_activity.update(last_log_entry_date_long, visit_incrementer);
										if(recognized_country != null) recognized_country.getDailyActivityStorage().update(last_log_entry_date_long, visit_incrementer);
										if(mime_type_stat != null) mime_type_stat.getDailyActivityStorage().update(last_log_entry_date_long, visit_incrementer);
									}
									
									
								} // if not worm detected
							} // if not too much backtime
							else {
								// Hidden and backtime-rejected lines both reach this branch and
								// are printed as backtime.
								nbr_corrupted_records += 1;
								System.out.println("corrupted (backtime): "+ligne);
							}
						} // if not corrupted
						
						/** one more nbr_log_entries completed */
						stats.nbr_log_entries += 1;
						
						
						
						/** get next entry */
						ligne = log_format.getNextEntry();
						
						
						
						/** all 20'000 records */
						if(stats.nbr_log_entries%(20*1000) == 0) {
							// Every 20,000 entries, with at least one bag built: memory report,
							// low-memory trimming and a timeout sweep of the current bag.
							if(stats.statistic_bag != null) {
								// Reports free heap only; memory that the JVM has not yet claimed
								// is not counted.
								int free_memory = (int)(Runtime.getRuntime().freeMemory()/(1024*1024));
								t1 = System.currentTimeMillis();
								System.out.println("Available memory:"+free_memory+" MB ("+(t1-t02)/1000+" s for 20'000 records) "+LogFormat.df.format(new Date(last_log_entry_date_long)));
								t02 = t1;
								
								// At 30 MB or less, closed visits compute their download speed
								// before their URL lists are dropped, because that speed needs
								// those lists.
								int min_free_memory = 30;
								if(free_memory <= min_free_memory) {
									// in this case, the visited URLs are removed (to prevent overflow memory)
									
									System.out.println("WARNING: low memory, the visits URLs will be cleared (hosts visits will be less detailed).");
									// Only closed visits are trimmed; open visits keep their URLs.
									Iterator e  = stats.statistic_bag.closed_visits.iterator();
									while(e.hasNext()) {
										Visit v = (Visit)e.next();
										v.computeDownloadSpeed();
										v.clearVisitedURLs();
									}
									System.gc();
									
									free_memory = (int)(Runtime.getRuntime().freeMemory()/(1024*1024));
									if(free_memory < min_free_memory) {
										System.out.println("WARNING: low memory (the processing will be slowed and could lead to a crash. Please submit a bug).");
										stats.displayMemoryUsage();
									}
								}
								
								
								
								// Only the bag of the last processed hit is swept here; the others
								// are swept after the last file.
								close_open_visits(stats.statistic_bag, last_log_entry_date_long);
							}
						}
					}
					
					// Replaces the default-ratio estimate of a gzip file with its measured ratio.
					// With 100 compressed bytes, a default ratio of 10 and a real ratio of 8, the
					// estimate drops by 1000-800 = 200.
					if(is instanceof GZIPInputStream2) {
						// re-estimate the total size from the real compression ratio
						GZIPInputStream2 is2 = (GZIPInputStream2)is;
						
						// The real ratio is total inflated bytes over total compressed bytes read
						// by the inflater.
						long delta_size = GZipFileLogEntryFile.DEFAULT_COMPRESSION_RATIO*is2.getCompressedFileSize()-(is2.getCompressedFileSize()*is2.getInflater().getTotalOut()/is2.getInflater().getTotalIn());
						all_datasources_size = all_datasources_size_bak-delta_size;
						all_datasources_size_bak = all_datasources_size;
						
					}
					
					// Closes the reader and then the log entry file.
					in.close();
					lef.close();
					
				}
				catch(Exception e) { e.printStackTrace(); }
					}
				}
				
				
				// last_day stays unchanged when no line was kept.
				if(last_log_entry_date_long != 0) {
					HTTPStatistics.last_day = last_log_entry_date_long;
				}
				
				
				
				System.out.println("                                                 ");
				
				
				// set the referer the database was initialized from
				HTTPStatistics.referer_group_root = referer_database.getRootRefererGroup();
				
				
				// Closes open visits older than the timeout relative to the final entry. Visits
				// whose last page lies within the timeout of the end stay open and are left out of
				// the screen size tally below.
				Iterator stat_bags_iter = stats.statistic_bags.values().iterator();
				while(stat_bags_iter.hasNext()) {
					
					StatisticBag statistic_bag = (StatisticBag)stat_bags_iter.next();
					
					close_open_visits(statistic_bag, last_log_entry_date_long);
				}
				
				
				
				// Second pass over the bags, now that every bag has been swept.
				stat_bags_iter = stats.statistic_bags.values().iterator();
				while(stat_bags_iter.hasNext()) {
					
					StatisticBag statistic_bag = (StatisticBag)stat_bags_iter.next();
					
					// screen resolutions of the closed visits
					Iterator e_visits = statistic_bag.closed_visits.iterator();
					// Each closed visit adds one visit to its screen size record, dated at its
					// last page.
					while(e_visits.hasNext()) {
						Visit v = (Visit)e_visits.next();
						
						// check for multiple entry in the screen resolution histogram
						Dimension key = v.getScreenSize();
						// Visits without a known screen size add their ".html" or "/" pages to
						// ht_undetailed_visits, keyed by the URL record.
						if(key.width == -1 && key.height == -1) {
							// unknown screen size: count the pages of the undetailed visits
							ArrayList pages = v.getVisitedPages();
							Iterator e = pages.iterator();
							while(e.hasNext()) {
								VisitedURL url = (VisitedURL)e.next();
								if(url.getURL() != null) {
									if(url.getURL().url.endsWith(".html") || url.getURL().url.endsWith("/")) {
										HTTPStatisticElement elem = (HTTPStatisticElement)statistic_bag.ht_undetailed_visits.get(url.getURL());
										if(elem == null) {
											elem = new HTTPStatisticElement();
											statistic_bag.ht_undetailed_visits.put(url.getURL(), elem);
										}
										elem.nbr_pages += 1;
									}
								}
							}
						}
						// --
						
						RecognizedScreenSize el = (RecognizedScreenSize)statistic_bag.ht_screen_size.get(key);
						// Screen size records are created on first use per size, (-1,-1) included.
						if(el == null) {
							el = new RecognizedScreenSize(key);
							statistic_bag.ht_screen_size.put(key, el);
						}
						el.nbr_visits += 1;
						
						// The record date moves forward only; an earlier visit never lowers it.
						long d = v.getLastVisitedPageDate();
						
						// One visit and no hits, pages or bytes, since those were counted per hit.
						stat_el_full_updater.nbr_visits = 1;
						stat_el_full_updater.nbr_pages = 0;
						stat_el_full_updater.nbr_hits = 0;
						stat_el_full_updater.size = 0;
						el.getDailyActivityStorage().update(d, stat_el_full_updater);
						if(d > el.getDate()) {
							el.setDate(d);
						}
					}
					
				}
				
				
				/** clean up the group and classify the referers **/
				String id = "referers_products";
				// Only the top-level group with this ID gets its product keyphrases split off.
				String id_searchengine = "searchengine";
				
				// The root still holds every referer found during reading, static pages included.
				RefererGroup root_referer = referer_database.getRootRefererGroup();
				
				// The product root's name comes from the "lang.Referer" resource bundle, keyed by
				// its ID.
				RefererGroup root_referer_product = new RefererGroup(id, ResourceBundle.getBundle("lang.Referer").getString(id));
				referer_database.setRootProductRefererGroup(root_referer_product);
				
				// IDs of the top-level groups that the host declares as product groups.
				List product_referer_groups = HTTPStatistics.host.getProductRefererGroups();
				List groups_to_move = new ArrayList();
				// Product groups are collected first and moved after the loop, so the children
				// enumeration is not changed while it runs.
				Enumeration e = root_referer.children();
				while(e.hasMoreElements()) {
					RefererOrRefererGroup group = (RefererOrRefererGroup)e.nextElement();
					// Matching is on the group ID, against the host's product group list.
					if(product_referer_groups.contains(group.getID())) {
						groups_to_move.add(group);
					}
					else {
						if(!group.isLeaf()) {
							RefererGroup group2 = (RefererGroup)group;
							// The search engine group is mirrored under the product root, then
							// refererKeywords moves product keyphrases into the mirror.
							if(group2.getID().equals(id_searchengine)) {
								RefererGroup new_group = new RefererGroup(group2.getID(), group2.getName());
								root_referer_product.add(new_group);
								
								// now, consider the keyphrases
								refererKeywords(group2, new_group);
							}
						}
					}
				}
				// Moves each product group from the referer root to the product root.
				Iterator iter = groups_to_move.iterator();
				while(iter.hasNext()) {
					RefererOrRefererGroup group = (RefererOrRefererGroup)iter.next();
					root_referer.remove(group);
					root_referer_product.add(group);
				}
				
				// Whole days between first and last entry, shared evenly over the weekdays: 20
				// days gives 2 to each day.
				int NBR_DAYS_IN_WEEK = 7;
				long CONVERSION_FACTOR_MS_TO_DAY = 1000*60*60*24;
				// Integer division drops the partial day and the remainder of the split.
				int nbr_activity_days = (int)((HTTPStatistics.last_day-HTTPStatistics.first_day)/CONVERSION_FACTOR_MS_TO_DAY);
				stats.nbr_activity_days = new int[NBR_DAYS_IN_WEEK];
				for(int i=0;i<NBR_DAYS_IN_WEEK;i++) {
					stats.nbr_activity_days[i] = nbr_activity_days/NBR_DAYS_IN_WEEK; // this is not exact
				}
				
				
				// Waiting for the pools lets each DNS job finish with its host record before the
				// method returns.
				if((dns_threadpool != null) && do_reverse_dns) {
					System.out.println("Waiting Reverse DNS queries...");
					dns_threadpool.waitTermination();
				}
				
				if((dns_threadpool_sorbs != null) && do_sorbs) {
					System.out.println("Waiting SORBS DNS queries...");
					dns_threadpool_sorbs.waitTermination();
				}
				
				if((dns_threadpool_ahbl != null) && do_ahbl) {
					System.out.println("Waiting AHBL DNS queries...");
					dns_threadpool_ahbl.waitTermination();
				}
				
				long t1 = System.currentTimeMillis();
				// Rate is entries times 1000 over elapsed ms: 50,000 entries in 10,000 ms prints
				// 5,000 records/second.
				System.out.println("\nSpeed: "+((stats.nbr_log_entries*1000)/(t1-t0))+" records/second ("+stats.nbr_log_entries+" records, "+((t1-t0)/1000)+" seconds)");
				System.out.println("  "+nbr_corrupted_records+" corrupted record.");
				System.out.println("  "+nbr_unknown_countrycode+" unknown country code.");
				
			}

			/**
			 * Returns the first configured multiple proxy that contains the address, or null.
			 */
			public MultipleProxy getMultipleProxy(long ip) {
				Enumeration e = multiple_proxies.elements();
				while(e.hasMoreElements()) {
					MultipleProxy mp = (MultipleProxy)e.nextElement();
					if(mp.hasIP(ip)) return mp;
				}
				return null;
			}			
			
			/**
			 * Walks a referer group recursively and mirrors its subgroups under group_product. For
			 * each leaf referer and each product keyphrase of the host, matching keyphrases move
			 * to a new referer with the same ID and name, and their counts are credited as visits;
			 * a leaf matching two product keyphrases therefore gets two entries.
			 */
			public void refererKeywords(RefererGroup group, RefererGroup group_product) {
				// An empty group yields no mirror children; the caller has already added the
				// mirror itself.
				if(group.getChildCount() == 0) return;
				
				Enumeration e2 = group.children();
				while(e2.hasMoreElements()) {
					RefererOrRefererGroup g = (RefererOrRefererGroup)e2.nextElement();
					if(g.isLeaf()) {
						Referer ref = (Referer)g;
						SearchEngineStatisticElement stat = ref.stat;
						
						// Read from the static host set by processLogFiles, so this must run after
						// it.
						Vector v_product_referer_keyphrases = HTTPStatistics.host.getProductRefererSearchEngineKeywords();
						Enumeration e3 = v_product_referer_keyphrases.elements();
						while(e3.hasMoreElements()) {
							String[] product_keyphrase = (String[])e3.nextElement();
							// Returns the keyphrases of this referer that contain the product
							// keywords.
							List list = stat.getKeyphrasesWithKeywords(product_keyphrase);
							
							if(list.size() > 0) {
								// Created only when at least one keyphrase matches, so leaves
								// without product keyphrases are not mirrored.
								Referer ref2 = new Referer(ref.getID(), ref.getName(), null, null, null);
								group_product.add(ref2);
								
								// move the matching keyphrases to the product referer
								Iterator iter = list.iterator();
								while(iter.hasNext()) {
									SearchEngineKeywords keywords = (SearchEngineKeywords)iter.next();
									IntegerCounter count = ref.stat.getCount(keywords);
									ref2.stat.addKeywords(keywords, count);
									ref2.stat.nbr_visits += count.i;
									ref2.stat.setDate(ref.stat.getDate());
									ref.stat.removeKeywords(keywords);
								}
								
							}
						}
					}
					else {
						// Subgroups are mirrored even when no leaf below them matches.
						RefererGroup g2 = (RefererGroup)g;
						RefererGroup new_group_product = new RefererGroup(g2.getID(), g2.getName());
						group_product.add(new_group_product);
						refererKeywords(g2, new_group_product);
					}
				}
			}
			
			/**
			 * Decides by extension only. "/img/Logo.PNG?v=2" reduces to ".png" and is not a page;
			 * "/about" has no dot and is one; "/a.b/c" reduces to ".b/c" and is one.
			 */
			public boolean isPage(String url) {
				int index_questionmark = url.indexOf('?');
				String url2 = url;
				
				if(index_questionmark != -1) {
					url2 = url2.substring(0,index_questionmark);
				}
				
				// The last dot can lie in a directory name, and then the compared string contains
				// a slash and matches nothing.
				int index_dot = url2.lastIndexOf('.');
				if(index_dot != -1) {
					url2 = url2.substring(index_dot);
				}
				
				url2 = url2.toLowerCase();
				// Any extension outside this list, including none, makes a page.
				String[] not_page_extension = new String[]{
					".js",".jpg",".gif",  ".png",".css",".ico",".class",".bmp",
					  ".jk2", ".tif", ".ppt", ".doc", ".xls",
				};
				
				for(int i=0;i<not_page_extension.length;i++) {
					if(url2.equals(not_page_extension[i])) return false;
				}
				
				return true;
			}
			
			/**
			 * Every '&' is escaped as "&amp;" after cleanFromCSSA.
			 */
			public static String toXML(String str) {
				// Escapes the ampersands left by cleanFromCSSA for XML output.
				return HTMLTools.cleanFromCSSA(str).replaceAll("&","&amp;");
			}
						
			/**
			 * Moves every open visit of the bag whose last page is older than the timeout into the
			 * closed list, running the same closing steps as the main loop and computing its
			 * download speed first.
			 */
			private void close_open_visits(StatisticBag stat_bag, long last_log_entry_date) {
				long visit_timeout = last_log_entry_date;
				// With the last entry at 12:00 and a 30 minute timeout the cutoff is 11:30, so a
				// visit last seen at 11:20 is closed.
				visit_timeout -= visit_timeout_minutes*(60*1000L);
				java.util.Enumeration e  = stat_bag.open_visits.keys();
				while(e.hasMoreElements()) {
					Object key = e.nextElement();
					Visit visit = (Visit)stat_bag.open_visits.get(key);
					if(visit.getLastVisitedPageDate() < visit_timeout) {
						// Computed before the URLs can be packed or dropped.
						visit.computeDownloadSpeed();
						stat_bag.open_visits.remove(key);
						stat_bag.closed_visits.add(visit);

						Enumeration e2 = PluginManager.getVisitPlugins().elements();
						while(e2.hasMoreElements()) {
							VisitPlugin vp = (VisitPlugin)e2.nextElement();
							vp.processVisit(visit, stats);
						}
						
						stat_bag.visit_map.addExitPoint(visit.getLastVisitedPage());
						stat_bag.daily_visit_duration.addVisit(last_log_entry_date, visit.getVisitDuration());
						
						// a host whose visits are mostly internally refered gets a proxy vote
						if((visit.nbr_pages == 0) && visit.is_internal_referer) {
							// A closed visit without pages and with an internal referer makes its
							// host count its internally referred visits; more than half gives the
							// host a proxy vote. With 5 visits, 3 internal gives 3 > 2, a vote.
							Vector visits = visit.host.getVisits();
							int nbr_internal_refered_visits = 0;
							Enumeration e21 = visits.elements();
							while(e21.hasMoreElements()) {
								if(((Visit)e21.nextElement()).is_internal_referer) nbr_internal_refered_visits++;
							}
							if(nbr_internal_refered_visits > (visits.size()/2)) visit.host.incNbrProxyVotes();
						}
						
						// Same packing rule as in the main loop.
						if(stat_bag.closed_visits.size() > stats.max_nbr_closed_visits) {
							((Visit)stat_bag.closed_visits.get(stat_bag.closed_visits.size()-stats.max_nbr_closed_visits-1)).packVisitedURLs();
						}
						
					}
				}
				
			}
			
			/**
			 * Per-IP agents from the lists are checked before single entries, and the first match
			 * wins; a list entry can be returned as HostUserAgent because it is one of its
			 * subtypes.
			 */
			public HostUserAgent getHostUserAgent(String ip_address) {
				Enumeration e = host_useragents_list.elements();
				while(e.hasMoreElements()) {
					HostUserAgentList host_ua = (HostUserAgentList)e.nextElement();
					if(host_ua.matchesHostByIp(ip_address)) return host_ua;
				}
				e = host_useragents.elements();
				while(e.hasMoreElements()) {
					HostUserAgent host_ua = (HostUserAgent)e.nextElement();
					if(host_ua.matchesHostByIp(ip_address)) return host_ua;
				}
				return null;
			}
			
			
			/**
			 * A per-IP agent set by the host configuration overrides the user-agent string; its
			 * record is cached in HTTPStatistics.ht_user_agent by IP string. Otherwise records are
			 * cached by agent string. On a cache miss, families are tried in the database's search
			 * order and the first browser of a matching family whose pattern also matches is used.
			 * A family without such a browser lets the search continue with the next family.
			 */
			public RecognizedUserAgent getRecognizedUserAgent(LogFormat log_format, boolean isPage, boolean human_ua_robots_txt_hit, boolean robot_trap_hit) {
				String useragent_string = log_format.getUserAgent();
				
				if(useragent_database == null) {
					useragent_database = UserAgentDatabaseParser.getDefaultDatabase();
				}
				
				/**
				 * Detect manually added User-Agents according to the IP address for which they match
				 */
				HostUserAgent host_useragent = getHostUserAgent(log_format.getHostAsString());
				RecognizedUserAgent recognized_useragent;
				
				// if the user-agent match the IP address and a UserAgent is set, the UserAgent key will be based on the IP address
				// if no user-agent is set for the IP address, the UserAgent key will be based on the real user-agent string.
				
				
				if(host_useragent != null) {
					// the user agent object must be shared among the all log entries for a given IP
					recognized_useragent = (RecognizedUserAgent)HTTPStatistics.ht_user_agent.get(log_format.getHostAsString());
					// The shared record gets an empty version and sums every log entry of that IP.
					if(recognized_useragent == null) {
						recognized_useragent = new RecognizedUserAgent(host_useragent, "");
						HTTPStatistics.ht_user_agent.put(log_format.getHostAsString(), recognized_useragent);
					}
				}
				else {
					// A cached record skips all pattern matching for repeated agent strings.
					recognized_useragent = (RecognizedUserAgent)HTTPStatistics.ht_user_agent.get(useragent_string);
					if(recognized_useragent == null) {
						// iterate over the families first
						boolean found = false;
						String[] family_search_order = useragent_database.getFamilySearchOrder();
						// A database without a search order tries no family.
						if(family_search_order == null) family_search_order = new String[0];
						
						for(int i=0;i<family_search_order.length;i++) {
							String familyid = family_search_order[i];
							UserAgentFamily family = useragent_database.getUserAgentFamily(familyid);
							Matcher m = family.regexp.matcher(useragent_string);
							if(m.find()) {
								
								// iterate over the browsers for the current family
								Enumeration browsers = family.getUserAgents().elements();
								while(browsers.hasMoreElements()) {
									UserAgent browser = (UserAgent)browsers.nextElement();
									// Browsers without a pattern can never be matched directly.
									if(browser.regexp == null) continue;
									
									Matcher m2 = browser.regexp.matcher(useragent_string);
									if(m2.find()) {
										/** found a recognized UserAgent */
										
										String version = HTMLTools.cleanFromCSSA(m2.replaceAll(browser.versionid));
										version = version.substring(0, Math.min(useragent_database.version_max_length, version.length()));
										
										found = true;
										
										recognized_useragent = new RecognizedUserAgent(browser, version);
										HTTPStatistics.ht_user_agent.put(useragent_string, recognized_useragent);
										break;
									}
								}
								// Stops at the first family that yields a browser.
								if(found) break;
							}
						}
					}
					
				}
				
				// The flags are ORed, so a record stays marked once any of its hits requested
				// robots.txt or a trap.
				recognized_useragent.setHitRobotsTxtOR(human_ua_robots_txt_hit);
				recognized_useragent.setHitRobotTrapOR(robot_trap_hit);
				
				
				// keep track of the unknown user agents
				if(recognized_useragent.getUserAgent().getFamily().getId().equals("unknown") && recognized_useragent.getUserAgent().getId().equals("unknown")) {
					
					// Agents whose family and browser are both "unknown" get per-hit tracking by
					// raw string, with hosts, pages and dates, for later review.
					UnknownUserAgent unknown_ua = (UnknownUserAgent)HTTPStatistics.unknown_useragents.get(useragent_string);
					if(unknown_ua == null) {
						unknown_ua = new UnknownUserAgent(useragent_string);
						HTTPStatistics.unknown_useragents.put(useragent_string, unknown_ua);
					}
					
					
					unknown_ua.nbr_hits += 1;
					if(isPage) unknown_ua.nbr_pages += 1;
					
					
					stat_el_full_updater.nbr_visits = 0;
					stat_el_full_updater.nbr_pages = isPage ? 1 : 0;
					stat_el_full_updater.nbr_hits = 1;
					stat_el_full_updater.size = log_format.getSize();
					unknown_ua.getDailyActivityStorage().update(last_log_entry_date_long, stat_el_full_updater);
					unknown_ua.size += log_format.getSize();
					unknown_ua.setTime(last_log_entry_date_long);
					unknown_ua.addHost(log_format.getHostAsString(), human_ua_robots_txt_hit, robot_trap_hit);
					unknown_ua.setPageViewDate(log_format.getURL(), last_log_entry_date_long);
				}
				return recognized_useragent;
			}
			
			/**
			 * The OS is matched once per recognized agent and cached on it, and the OS record is
			 * taken from the bag current at that first match. A known OS is stored on the visit;
			 * an unknown one falls back to the visit's earlier OS, else the hit is tallied in the
			 * bag's unknown OS table by agent string.
			 */
			public RecognizedOS getRecognizedOS(RecognizedUserAgent recognized_useragent, LogFormat log_format, boolean isPage, Visit visit) {
				String useragent_string = log_format.getUserAgent();
				if(os_database == null) {
					os_database = OSDatabaseParser.getDefaultDatabase();
				}
				// The null check comes after the database load, so the database is loaded even
				// when no agent is given.
				if(recognized_useragent == null) return null;
				
				// A cached OS skips the pattern scan.
				RecognizedOS recognized_os = recognized_useragent.getRecognizedOS();
				if((recognized_useragent != null) && (recognized_os == null)) {
					
					Enumeration os_list = os_database.os_list_order.elements();
					while(os_list.hasMoreElements()) {
						OS os = (OS)os_list.nextElement();
						if(os.regexp == null) continue;
						
						Matcher m2 = os.regexp.matcher(useragent_string);
						if(m2.find()) {
							recognized_os = (RecognizedOS)stats.statistic_bag.histo_os.get(os);
							if(recognized_os == null) {
								recognized_os = new RecognizedOS(os);
								stats.statistic_bag.histo_os.put(os, recognized_os);
							}
							recognized_useragent.setRecognizedOS(recognized_os);
							break;
						}
					}
				}
				
				// Later hits of the same visit with an unidentified agent are then credited to
				// this OS.
				if(!recognized_os.os.id.equals("unknown")) {
					visit.setOS(recognized_os);
				}
				else {
					// The earlier OS of the visit is returned, so the caller's counters go to it.
					if(visit.getOS() != null) {
						recognized_os = visit.getOS();
					}
					else {
						// The first hit creates the entry dated now; only later hits add to its
						// counters.
						UnknownOS unknown_os = (UnknownOS) stats.statistic_bag.ht_unknown_os.get(useragent_string);
						if(unknown_os == null)
						{
							unknown_os = new UnknownOS(useragent_string, last_log_entry_date_long);
							stats.statistic_bag.ht_unknown_os.put(useragent_string, unknown_os);
						}
						else
						{
							unknown_os.nbr_hits += 1;
							if(isPage) unknown_os.nbr_pages += 1;
							unknown_os.size += log_format.getSize();
							unknown_os.setDate(last_log_entry_date_long);
						}
					}
					
				}
				return recognized_os;
			}
			
			/**
			 * A cheap substring check against the possible-worm strings runs first; only URLs that
			 * contain one are tested against every worm pattern in database order, the first match
			 * winning.
			 */
			public RecognizedWorm getRecognizedWorm(LogFormat log_format) {
				String url = log_format.getURL();
				if(worm_database == null) worm_database = WormDatabaseParser.getDefaultDatabase();
				boolean possible_worm = false;
				
				Enumeration e = worm_database.getPossibleWorms().elements();
				while(e.hasMoreElements()) {
					if(url.indexOf((String)e.nextElement()) != -1) {
						possible_worm = true;
						break;
					}
				}
				// Most URLs leave here without any pattern being applied.
				if(!possible_worm) return null;
				// match all worm patterns to detect the worm
				
				e = worm_database.getWorms().elements();
				// Each worm record is created on first detection and its date moves to the current
				// entry.
				while(e.hasMoreElements()) {
					Worm worm = (Worm)e.nextElement();
					Matcher m2 = worm.regexp.matcher(url);
					if(m2.find()) {
						RecognizedWorm recognized_worm = (RecognizedWorm)stats.ht_worms.get(worm);
						if(recognized_worm == null) {
							recognized_worm = new RecognizedWorm(worm);
							stats.ht_worms.put(worm, recognized_worm);
						}
						recognized_worm.setDate(last_log_entry_date_long);
						return recognized_worm;
					}
				}
				
				return null;
			}
			
			/**
			 * Compares the host address with each configured proxy's address as numbers.
			 */
			public boolean isProxy(RecognizedHost recognized_host) {
				Enumeration e = proxies.elements();
				while(e.hasMoreElements()) {
					Proxy p = (Proxy)e.nextElement();
					if(recognized_host.ip_address == p.getIPAsLong()) return true;
				}
				return false;
			}
	}
