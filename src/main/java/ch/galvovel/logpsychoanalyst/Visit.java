package ch.galvovel.logpsychoanalyst;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

/** One Visit is composed of several HTTPRequests made from the same host.
 */
public class Visit extends HTTPStatisticElement {
	/** Names of the plugins which can be checked for being installed:
	  */
	public static final String
		PLUGIN_JAVA        = "<img src=images/useragent_icon/java.png> Java",
		PLUGIN_REALPLAYER  = "<img src=images/useragent_icon/realplayer.png> RealPlayer",
		PLUGIN_ACROBAT_READER = "<img src=images/useragent_icon/adobe.png> AcrobatReader",
		PLUGIN_WMA_PLAYER  = "<img src=images/useragent_icon/wmp.png> WMAPlayer",
		PLUGIN_FLASH       = "<img src=images/useragent_icon/flash.png> Flash",
		PLUGIN_SHOCKWAVE   = "<img src=images/useragent_icon/shockwave.png> Shockwave",
		PLUGIN_QUICKTIME   = "<img src=images/useragent_icon/quicktime.png> Quicktime",
		PLUGIN_JAVASCRIPT  = "<img src=images/mimetypes/script.png> Javascript",
		PLUGIN_JAVA_WEB_START = "<img src=images/useragent_icon/java.png> Java Web Start",
		PLUGIN_SVG            = "<img src=images/useragent_icon/svg.png> SVG";


	  /**
	   * Every plugin constant above is listed here; a new constant is missed by any loop over this
	   * array unless it is added here too.
	   */
	  public static final String supported_plugins[] = { PLUGIN_JAVA, 
														 PLUGIN_REALPLAYER, 
														 PLUGIN_ACROBAT_READER, 
														 PLUGIN_WMA_PLAYER,
														 PLUGIN_FLASH,
														 PLUGIN_SHOCKWAVE,
														 PLUGIN_QUICKTIME,
														 PLUGIN_JAVASCRIPT,
									                     PLUGIN_JAVA_WEB_START,
									                     PLUGIN_SVG
														 };

	private String   visit_id      = null,
				     visitor_id    = null;
	/**
	 * Set to null by clearVisitedURLs; every reader checks for null, and addVisitedURL then
	 * silently drops new URLs.
	 */
	private ArrayList      visited_pages = new ArrayList();
	/**
	 * Set to null by clearInstalledPlugins; addInstalledPlugin must not be called after that,
	 * since put would throw NullPointerException.
	 */
	private Hashtable      installed_plugins = new Hashtable();
	RecognizedOS           os;
	public  RecognizedHost host;
	public  RecognizedUserAgent useragent;
	public  boolean          is_internal_referer = false; // user clicked on a link / internal ref
	/**
	 * True until getVisitDuration has sorted the pages, and again once a page is added; while
	 * false, a negative duration is treated as an error.
	 */
	private boolean          unsorted_visit = true;
	private boolean          is_alias_detected = false; // was an alias detected using this visit?
	public  Hashtable      ht_languages = new Hashtable();
	/**
	 * -1 x -1 means no screen size was reported.
	 */
	private Dimension        screen_size = new Dimension(-1,-1);
	/**
	 * -1 until computed. Bytes are multiplied by 1000 before dividing by the date difference,
	 * which gives bytes per second when dates are in milliseconds.
	 */
	public         float         download_speed = -1;
	private long           downloaded_bytes = 0;

	/**
	 * -1 means not cached; once clearVisitedURLs or packVisitedURLs sets it, getVisitDuration
	 * returns it unchanged.
	 */
	long    visit_duration = -1; // old visit duration reported at the last call of clear()
	/**
	 * -1 until the first URL is added. Its bytes are excluded from the speed because the timing
	 * interval starts at its hit.
	 */
	private long first_url_size = -1;
	long    first_hit_date = 0;


	/**
	 * first_hit_date stays fixed, while setDate moves forward with each added URL.
	 */
	public Visit(RecognizedHost host, long date) {
		this.first_hit_date = date;
		setDate(date);
		this.setRecognizedHost(host);
	}

	/**
	 * A null host is ignored and the previous host is kept. addVisit is called on every non-null
	 * call, including repeats with the same host.
	 */
	public void setRecognizedHost(RecognizedHost new_host) {
		if (new_host == null)
			return;
		host = new_host;
		host.addVisit(this);
	}

	public void setOS(RecognizedOS os) {
		this.os = os;
	}

	public RecognizedOS getOS() {
		return os;
	}
	
	public void setAliasRecognized(boolean b) {this.is_alias_detected = b;}
	public boolean isAliasRecognized() {return this.is_alias_detected;}

	public void setVisitID(String s) {
		this.visit_id = s;
	}
	

	public void setVisitorID(String s) {
		this.visitor_id = s;
	}

	public String getVisitorID() {
		return visitor_id;
	}

	public String getVisitID() {
		return visit_id;
	}

	/** Set the current resolution **/
	public void setScreenSize(int width, int height) {
		screen_size = new Dimension(width, height);
	}
	
	public Dimension getScreenSize() {return screen_size;}

	public void resetLanguagePreferences() {
		ht_languages.clear();
	}

	/** Add a language preference
	 * @param language code of the language
	 * @param preference preference weight of the language
	 */	
	public void addLanguage(String language, float preference) {
		// A second call with the same language code replaces the earlier weight.
		ht_languages.put(language, new Float(preference));
	}

    /** Add a visited URL, together with its size. The date of the URL
     * is taken as the moment the URL was visited.
     */
	public void addVisitedURL(VisitedURL url, long url_size) {
		// After clearVisitedURLs, neither the byte count, the user agent's statistics nor the
		// visit date are updated.
		if (visited_pages == null)
			return;
		if (url.getURL() != null && getUserAgent() != null)
			getUserAgent().setPageViewDate(url.getURL().url, url.getDate());
		// Runs before this URL is appended, so the speed uses the bytes and last page date of
		// earlier entries only. It needs at least two earlier entries and is computed only once.
		if (url.is_page && visited_pages.size() > 1)
			this.computeDownloadSpeed();
		
		if (this.getUserAgent() != null) {
			StatisticElementFullUpdater stat_el_full_updater = new StatisticElementFullUpdater();
			// Left at 0 so that a single hit never counts as an extra visit.
			stat_el_full_updater.nbr_visits = 0;
			stat_el_full_updater.nbr_pages  = url.is_page ? 1 : 0;
			stat_el_full_updater.nbr_hits   = 1;
			stat_el_full_updater.size       = url_size;
			this.getUserAgent().getDailyActivityStorage().update(url.getDate(), stat_el_full_updater);
		}
		// Includes the first URL; computeDownloadSpeed subtracts it again.
		this.downloaded_bytes += url_size;
		if (first_url_size < 0)
			first_url_size = url_size;
		visited_pages.add(url);
		// a page added after a sort may be older than the last one
		unsorted_visit = true;
		// update the visit's own date to that of this URL
		setDate(url.getDate());
	}
	
	/**
	 * Verifies if the download speed was already computed, and if not compute it
	 */
	public void computeDownloadSpeed() {
		// Example: first hit at 0 ms, last page at 2000 ms, 150000 bytes in total, first URL 50000
		// bytes: (100000*1000)/2000 = 50000. A non-positive interval leaves -1, so a later call
		// can try again.
		if (download_speed < 0) {
			long time_between_first_and_last_hit = this.getLastVisitedPageDate() - this.getFirstHitDate();
			if (time_between_first_and_last_hit > 0)
				download_speed = (float)(Math.max(0, ((this.downloaded_bytes - this.first_url_size) * 1000L))) / time_between_first_and_last_hit;
		}
	}

    /** Returns the date when the surfer entered the website.
     */
	public long getFirstHitDate() {
		return this.first_hit_date;
	}
	
    /** Return the duration between the first and the last
     * visited pages
     */
	public long getVisitDuration() {
		// Cached after clearing or packing, when the page list may be gone or reduced.
		if (visit_duration >= 0)
			return visit_duration;
		// Zero or one entry gives a duration of 0.
		if (visited_pages != null && visited_pages.size() < 2)
			return 0;
		// Assumes entries are in date order: last minus first.
		long duration = ((VisitedURL)visited_pages.get(visited_pages.size()-1)).getDate() - ((VisitedURL)visited_pages.get(0)).getDate();
		if (duration < 0) {
			
			// Once sorted, order can no longer explain a negative duration.
			if (!unsorted_visit) {
				System.out.println("ERROR: negative visit duration. Please submit a bug");
				System.out.println(visited_pages+"\n");
				throw new RuntimeException("negative visit duration after sorting");
			}
			
			// sort the pages by date and mark the visit as being sorted
			Collections.sort(visited_pages, VisitedURL.DATE_COMPARATOR);
			unsorted_visit = false;
			// Recursion ends because unsorted_visit is now false.
			return getVisitDuration();
		}
		return duration;
	}

	/** Clears all visited URLs in order not to take pointless place
	*/
	public void clearVisitedURLs() {
		// save this value so that if it is later needed, it is still there
		visit_duration = getVisitDuration();
		if (visited_pages == null)
			return;
		visited_pages.clear();
		// From here on getVisitedPages returns a fresh empty list, and getLastVisitedPage returns
		// "".
		visited_pages = null;
	}
	
	/** Clears and releases the table of installed plugins
	*/
	public void clearInstalledPlugins() {
		if (installed_plugins == null)
			return;
		installed_plugins.clear();
		// Afterwards isPluginInstalled returns -1 and getInstalledPlugins returns null.
		installed_plugins = null;
	}

	/** Keeps only the pages, each one once with its latest visit (removes reloads).
	    The visit duration is saved before, so that it is still there
	*/
	public void packVisitedURLs() {
		// save this value so that if it is later needed, it is still there
		visit_duration = getVisitDuration();
		// The duration is cached before packing, so dropped hits and reloads do not change it.
		if (visited_pages == null)
			return;
		// Non-page hits are dropped and duplicates are found through VisitedURL.equals. Each page
		// keeps the slot of its first occurrence, holding its latest visit, so the list follows
		// first-occurrence order rather than date order.
		ArrayList new_visited_pages = new ArrayList();
		Iterator e = visited_pages.iterator();
		VisitedURL vu;
		while (e.hasNext()) {
			vu = (VisitedURL)e.next(); 
			if (vu.is_page) {
				int index = new_visited_pages.indexOf(vu);
				if (index < 0) {
					new_visited_pages.add(vu);
				}
				else {
					VisitedURL old_vu = (VisitedURL)new_visited_pages.get(index);
					// if this visit of the page is more recent -> replace by it
					if (vu.getDate() > old_vu.getDate())
						new_visited_pages.set(index, vu);				
				}
			}
		}
		visited_pages.clear();
		visited_pages = new_visited_pages;
	}
	
	/** Add an installed plugin/component. Overwrites the
	    value if it already exists	*/
	public void addInstalledPlugin(String plugin_name, boolean installed) {
		installed_plugins.put(plugin_name, new Boolean(installed));
	}
	
	/** Find out whether a plugin has been installed. 
		@return 1 if the plugin has been installed, 0 if it hasn't, and -1 if the info isn't available */
	public int isPluginInstalled(String plugin_name) {
		if (installed_plugins == null)
			return -1;
		// An unknown name gives -1, the same as no information.
		Boolean b = (Boolean)installed_plugins.get(plugin_name);
		if (b != null) {
			boolean installed = b.booleanValue();
			if (installed)
				return 1;
			else
				return 0;
		}
		return -1;
	}
	
	/** Return a table with pairs<String, Boolean>  */
	public Hashtable getInstalledPlugins() {
		// The live table, not a copy; null after clearInstalledPlugins.
		return installed_plugins;
	}

	/** returns the moment when the last page was visited. */
	public long getLastVisitedPageDate() {
		// With no pages this equals the first hit date, so the speed interval is 0 and the speed
		// is skipped.
		if (visited_pages == null || visited_pages.size() == 0)
			return this.first_hit_date;
		return ((VisitedURL)visited_pages.get(visited_pages.size()-1)).getDate();
	}

	/** @return an (ArrayList) of the VisitedURLs of this visit
	 */
	public ArrayList getVisitedPages() {
		// Changes to the returned list change the visit, except after clearing, when the fresh
		// list is discarded.
		if (visited_pages == null)
			return new ArrayList();
		return visited_pages;
	}

	/** returns the URL of the last visited page
	 */
	public String getLastVisitedPage() {
		// "" when the pages were cleared, null when no page entry has a URL.
		if (visited_pages == null)
			return "";
		VisitedURL vu;
		// Scans backwards for the latest page entry, skipping non-page hits.
		for (int i = visited_pages.size()-1; i>=0; i--) {
			vu = ((VisitedURL)visited_pages.get(i));
			if (vu.is_page) {
				RecognizedURL rurl = vu.getURL();
				if (rurl != null)
					return rurl.url;
			}
		}
		return null;
	}
	
	/** Verifies if any page in the ArrayList has been visited */
	public boolean containsAnyPages(ArrayList pages) {
		if (visited_pages == null)
			return false;
		VisitedURL vu;
		for (int i = visited_pages.size()-1; i>=0; i--) {
			vu = ((VisitedURL)visited_pages.get(i));
			if (vu.is_page) {
				RecognizedURL rurl = vu.getURL();
				// Compared with equals against the URL strings in pages.
				if (rurl != null && pages.contains(rurl.url))
					return true;
			}
		}
		return false;		
	}

	public RecognizedUserAgent getUserAgent() {return this.useragent;}
	public void setUserAgent(RecognizedUserAgent useragent) {this.useragent = useragent;}

	/** Name the visit */
	public String toString() {
		String name = null;
		if (host != null)
				name = host.getHostName(); 
		if (useragent != null)
			name += "/"+useragent.toString();
		return name + "    "+"("+nbr_pages+" pages, "+nbr_hits+" hits, "+size+" bytes)";
	}
}
