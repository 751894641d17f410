/*
 * Holds the accumulators for one visitor type during log analysis. It covers tables of screen
 * sizes, countries, hosts, OS, mime types, plugins, aliases and languages; plain tables of user
 * agents and URLs; open and closed visits; per-hour and per-day activity; and histograms of visit
 * duration and download speed. The constructor builds every table and sets its menu label, icon,
 * column codes and help or detail pages. mergeUserAgents folds recognized user agents of this
 * bag's type into the user-agent, family and overall tallies. computePluginHistogram scans the
 * closed visits, and getTotal sums any table of HTTPStatisticElement values. The public fields are
 * filled by other code.
 */
package ch.galvovel.logpsychoanalyst;

import ch.galvovel.logpsychoanalyst.report.HTTPStatistics;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

// could be a struct (pure data)
public class StatisticBag {
	// Statistic incrementers
	private VisitIncrementer visit_incrementer = new VisitIncrementer();

	/**
	 * computePluginHistogram passes these three incrementers to DailyActivityStorage.update, one
	 * for each plugin state it distinguishes.
	 */
	private PageIncrementer page_incrementer = new PageIncrementer();

	private HitIncrementer hit_incrementer = new HitIncrementer();

	/**
	 * mergeUserAgents only takes user agents whose family visitor type equals this string.
	 */
	public String visitor_type;

	public URLGroupManager url_group_manager = new URLGroupManager();

	// All the visits without User-Agent
	public Hashtable ht_undetailed_visits = new Hashtable();

	/**
	 * Built at field initialisation, unlike the other tables, and configured at the start of the
	 * constructor.
	 */
	public StatisticsTable ht_screen_size = new StatisticsTable("Screen size", // menu_label
	"Screen size", HTTPStatisticElement.COMPARATOR_VISITS);

	public StatisticsTable ht_unknown_os;

	public StatisticsTable histo_useragent_families;

	/**
	 * This plain Hashtable and histo_urls are not StatisticsTable instances, so they carry no menu
	 * label, columns or help pages.
	 */
	public Hashtable histo_useragents;

	public StatisticsTable histo_country;

	public StatisticsTable histo_hosts;

	public StatisticsTable histo_os;

	public Hashtable histo_urls;

	public StatisticsTable histo_mime_type;

	/**
	 * Only the initial capacities (200000 here, 50000 for closed_visits) are given. Both
	 * collections grow beyond them as needed.
	 */
	public Hashtable open_visits;

	public ArrayList closed_visits;

	public StatisticsTable installed_plugins_histo;

	public StatisticsTable alias_histo;

	public StatisticsTable ht_languages;

	// To find connexion problems
	public Visit zero_duration_visit;

	// TODO: to be replaced in "optimal_activity_analyser"?
	public int nbr_zero_duration_visits;

	// TODO: to be replaced in "optimal_activity_analyser"?
	public int[] histo_visit_duration;

	// TODO: to be replaced in "optimal_activity_analyser"?
	public long total_visit_length;

	public VisitMap visit_map;

	public RecognizedUserAgent useragent_full_range;

	/**
	 * Holds one element per bin, and the bin count is read from
	 * HTTPStatistics.nbr_bins_server_activity_hours when the bag is constructed.
	 */
	public HTTPStatisticElement[] activity_hours;

	public DailyActivityStorage daily_activity;

	public DailyVisitDuration daily_visit_duration;

	public DailyDownloadSpeed daily_download_speed;

	public int nbr_bins_download_speed_histo;

	public int max_download_speed;

	public int min_download_speed;

	/**
	 * The array length equals nbr_bins_download_speed_histo (10) at the time the array is
	 * allocated.
	 */
	public int download_speed_histo[];

	public int nbr_unknown_download_speed;

	public StatisticBag(String visitor_type, int nbr_bins_visit_duration) {
		// Screen size statistics
		ht_screen_size.setIcon("screen_size.png");
		ht_screen_size.setColumns("VD");
		ht_screen_size.setHelp("screen_size.html");
		ht_screen_size.setDetails("screen_size_details.html");
		// Null means the table has no page explaining unknown values.
		ht_screen_size.setUnknown(null);

		// Unknown OS statistics
		ht_unknown_os = new StatisticsTable("Unknown OS", // menu_label
				"HTTP User-Agent string", HTTPStatisticElement.COMPARATOR_VISITS);

		// User-Agent families statistics
		histo_useragent_families = new StatisticsTable("User-Agent families", // menu_label
				"User-Agent family", HTTPStatisticElement.COMPARATOR_VISITS);

		// User-Agents statistics
		histo_useragents = new Hashtable();

		// Country histogram
		histo_country = new StatisticsTable("Countries", // menu_label
				"Country", HTTPStatisticElement.COMPARATOR_VISITS);
		histo_country.setIcon("country.png");
		histo_country.setColumns("VPHB");
		histo_country.setHelp("country.html");
		histo_country.setDetails("country_details.html");
		histo_country.setUnknown(null);

		// Host histogram
		histo_hosts = new StatisticsTable("Hosts", // menu_label
				"Host", HTTPStatisticElement.COMPARATOR_VISITS);

		// OS histogram
		histo_os = new StatisticsTable("Operating System", // menu_label
				"OS", HTTPStatisticElement.COMPARATOR_VISITS);
		histo_os.setIcon("os.png");
		histo_os.setDetails("os_details.html");
		histo_os.setUnknown("os_unknown.html");

		// URL histogram
		histo_urls = new Hashtable(50000);

		// Mime-types histogram
		histo_mime_type = new StatisticsTable("Mime-types", // menu_label
				"Mime-type", HTTPStatisticElement.COMPARATOR_VISITS);
		histo_mime_type.setColumns("HB");
		histo_mime_type.setDetails("mimetype_details.html");
		histo_mime_type.setHelp("mime_type.html");
		// Open visits
		open_visits = new Hashtable(200000);

		// All the closed visits
		closed_visits = new ArrayList(50000);

		// Installed plugins histogram
		installed_plugins_histo = new StatisticsTable("Installed plugins", "Plugin",
				RecognizedPlugin.COMPARATOR);
		// Columns 1 to 4 get their own names. The rows are sorted with RecognizedPlugin.COMPARATOR
		// instead of the visit comparator.
		installed_plugins_histo.setColumnName(1, "Supported");
		installed_plugins_histo.setColumnName(2, "Supported (predicted)");
		installed_plugins_histo.setColumnName(3, "Unsupported (predicted)");
		installed_plugins_histo.setColumnName(4, "Unsupported");
		installed_plugins_histo.setColumns("1234");

		// Aliases
		alias_histo = new StatisticsTable("Aliases", // menu_label
				"Alias", HTTPStatisticElement.COMPARATOR_VISITS);
		alias_histo.setColumns("V");

		// Languages
		ht_languages = new StatisticsTable("Languages", // menu_label
				"Language", HTTPStatisticElement.COMPARATOR_VISITS);
		ht_languages.setColumns("VD");
		ht_languages.setDetails("languages_details.html");

		// To find connexion problems
		zero_duration_visit = null;

		// TODO: to be replaced in "optimal_activity_analyser"?
		nbr_zero_duration_visits = 0;

		// TODO: to be replaced in "optimal_activity_analyser"?
		histo_visit_duration = null;

		// TODO: to be replaced in "optimal_activity_analyser"?
		total_visit_length = 0;

		visit_map = null;

		// Accumulates every user agent merged by mergeUserAgents, giving the overall figures for
		// this visitor type.
		useragent_full_range = new RecognizedUserAgent(null, "");

		// The array starts with null entries, and the loop at the end of the constructor fills
		// every slot.
		activity_hours = new HTTPStatisticElement[HTTPStatistics.nbr_bins_server_activity_hours];

		// Daily statistics
		daily_activity = new DailyActivityStorage();
		daily_visit_duration = new DailyVisitDuration();
		daily_download_speed = new DailyDownloadSpeed();
		nbr_bins_download_speed_histo = 10;
		max_download_speed = 100 * 1024 * 1024;
		min_download_speed = 240;
		// The bin count is set before this allocation, so it must be changed before this line to
		// take effect.
		download_speed_histo = new int[nbr_bins_download_speed_histo];
		nbr_unknown_download_speed = 0;

		this.visitor_type = visitor_type;
		// The duration histogram's size comes from the caller and replaces the null set a few
		// lines earlier.
		histo_visit_duration = new int[nbr_bins_visit_duration];
		visit_map = new VisitMap();
		for (int i = 0; i < activity_hours.length; i++)
			activity_hours[i] = new HTTPStatisticElement();
	}

	/**
	 * Prints the sizes of the larger tables and visit collections to standard output.
	 */
	public void displayMemoryUsage() {
		System.out.println("  Undetailed visits size="
				+ ht_undetailed_visits.size());
		System.out
				.println("  Useragents histo size=" + histo_useragents.size());
		System.out.println("  Country histo size=" + histo_country.size());
		System.out.println("  Host histo size=" + histo_hosts.size());
		System.out.println("  URLs histo size=" + histo_urls.size());
		System.out.println("  Mime-type histo size=" + histo_mime_type.size());
		System.out.println("  Open visits size=" + open_visits.size());
		System.out.println("  Closed visits size=" + closed_visits.size());

	}

	/**
	 * Merge all the useragent clones
	 */
	public void mergeUserAgents(Hashtable ht_user_agent) {
		Iterator iter = ht_user_agent.values().iterator();
		while (iter.hasNext()) {
			// Get the User-Agent
			RecognizedUserAgent recognized_useragent = (RecognizedUserAgent) iter
					.next();
			// User agents of other visitor types are skipped, so one shared table can feed several
			// bags.
			if (recognized_useragent.getUserAgent().getFamily()
					.getVisitorType().equals(this.visitor_type)) {

				// Update global statistics
				// for the given visitor type (HTML, RSS...)

				// User-Agent statistics
				RecognizedUserAgent ua_from_histo = (RecognizedUserAgent) this.histo_useragents
						.get(recognized_useragent);
				// On the first occurrence the caller's own object becomes both key and value.
				// Later merges then change that same instance.
				if (ua_from_histo == null) {
					this.histo_useragents.put(recognized_useragent,
							recognized_useragent);
					ua_from_histo = recognized_useragent;
				} else
					ua_from_histo.merge(recognized_useragent);

				// User-Agent families statistics
				UserAgentFamily family = recognized_useragent
						.getUserAgent().getFamily();
				RecognizedUserAgentFamily rec_family = (RecognizedUserAgentFamily) this.histo_useragent_families
						.get(family);
				// A family entry is created lazily. It then receives both the user agent's
				// counters and its daily activity.
				if (rec_family == null) {
					rec_family = new RecognizedUserAgentFamily(family);
					this.histo_useragent_families.put(family, rec_family);
				}
				rec_family.merge(recognized_useragent);
				rec_family
						.addRecognizedUADailyActivity(recognized_useragent);

				// Global statistics
				this.useragent_full_range.merge(recognized_useragent);
			}
		}
	}

	// Plugin statistics
	public void computePluginHistogram() {
		// Counts are added to the existing entries without a reset, so each call adds every closed
		// visit again. A plugin row is created the first time its name is met.
		Iterator e = this.closed_visits.iterator();
		while (e.hasNext()) {
			Visit v = (Visit) e.next();
			for (int i = 0; i < Visit.supported_plugins.length; i++) {
				// Get plugin stat
				String plugin_name = Visit.supported_plugins[i];
				RecognizedPlugin plugin = (RecognizedPlugin) this.installed_plugins_histo
						.get(plugin_name);
				if (plugin == null) {
					plugin = new RecognizedPlugin(plugin_name);
					this.installed_plugins_histo.put(plugin_name, plugin);
				}
				// Incr total histo
				int state = v.isPluginInstalled(plugin_name);
				// State 1 raises nbr_visits, state 0 raises nbr_pages, and any other value raises
				// nbr_hits. The daily store is dated by the visit's last visited page.
				if (state == 1) {
					plugin.nbr_visits++;
					plugin.getDailyActivityStorage().update(
							v.getLastVisitedPageDate(), visit_incrementer);
				} else if (state == 0) {
					plugin.nbr_pages++;
					plugin.getDailyActivityStorage().update(
							v.getLastVisitedPageDate(), page_incrementer);
				} else {
					plugin.nbr_hits++;
					plugin.getDailyActivityStorage().update(
							v.getLastVisitedPageDate(), hit_incrementer);
				}
			}
		}
	}

	/**
	 * Starts from a fresh element and merges in every value. An empty table gives an all-zero
	 * element, and a value of another class causes a ClassCastException.
	 */
	public HTTPStatisticElement getTotal(Hashtable ht_statistic_element) {
		HTTPStatisticElement total = new HTTPStatisticElement();
		Iterator iter = ht_statistic_element.values().iterator();
		while (iter.hasNext()) {
			HTTPStatisticElement el = (HTTPStatisticElement) iter.next();
			total.merge(el);
		}
		return total;
	}
}
