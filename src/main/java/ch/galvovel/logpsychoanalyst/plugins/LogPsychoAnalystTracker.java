/*
 * Handles three kinds of requests for the site's own tracking: the tracker script with a query, a
 * disallow image and a print image. For the script, processRecord notes the embedding page in
 * pages_with_tracker. It then parses the query and copies visitor and visit IDs, Javascript
 * support, preferred languages, screen size and a set of browser plugins onto the visit. The print
 * image instead raises the print count of the recognised URL that was printed, through the
 * statistics' URL group manager. pages_with_tracker is the only state kept across records, and
 * getValue hands it out.
 */
package ch.galvovel.logpsychoanalyst.plugins;

import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.RecognizedURL;
import ch.galvovel.logpsychoanalyst.Visit;
import ch.galvovel.logpsychoanalyst.logformat.LogFormat;
import ch.galvovel.logpsychoanalyst.report.HTTPStatistics;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogPsychoAnalystTracker implements GeneralPlugin {
    static {
        PluginManager.registerPlugin(new LogPsychoAnalystTracker());
    }

    public LogPsychoAnalystTracker() {
    }

    /**
     * Searched for anywhere in the request URL; the query is read from one character past the end
     * of this name.
     */
    private static String logpsychanalyst_info_script_filename =
"logpsychoanalyst_tracker.js";
    /**
     * Each match is a group of languages, then ";q=" and a weight, then an optional comma. The
     * lazy .*? stops at the first ";q=", so "fr'de;q=0.5,en;q=0.3" gives "fr'de" with 0.5 and then
     * "en" with 0.3.
     */
    private static Pattern language_pattern =
            Pattern.compile("(.*?);q=([\\d\\.]+),?");
    /**
     * Paths of pages that loaded the tracker, each stored once, in first-seen order.
     */
    private Vector pages_with_tracker = new Vector();

    public Object getValue(String key) {
        // Returns the vector itself, so callers see later additions; any other key gives null.
        if (key.equals("pages_with_tracker"))
            return pages_with_tracker;

        return null;
    }

    private void addPageWithTracker(String page_url) {


        if (!pages_with_tracker.contains(page_url)) {
            pages_with_tracker.add(page_url);
        }
    }

    public void processRecord(LogFormat lf, Visit visit, HTTPStatistics stats) {
        String page = lf.getURL();

        int index_script =
                page.indexOf(logpsychanalyst_info_script_filename);

        // At least one character must follow the script name, because the query starts one
        // character after it; a bare script URL falls through to the else branch.
        if (index_script != -1 && page.length() > index_script + logpsychanalyst_info_script_filename.length())

        {
            String ref_page = lf.getReferer();
            int index_last_slash = ref_page.lastIndexOf('/');
            if (index_last_slash > "http://".length()) {
                String ref_page_file = ref_page.substring(index_last_slash + 1);
                if (ref_page_file.length() == 0) { // root, must be '/'
                    addPageWithTracker("/");
                } else {
                    if (lf.getDataSource().isDefaultPage(ref_page_file)) {
                        String directory = ref_page.substring(ref_page.indexOf('/', "http://".length()), index_last_slash) + "/";
                        addPageWithTracker(directory);
                    }
                    else {
                        String directory_and_file = ref_page.substring(ref_page.indexOf('/', "http://".length()));
                        addPageWithTracker(directory_and_file);
                    }
                }

            }

            else {
                if (index_last_slash >= 0) {
                    addPageWithTracker("/");
                }
            }


            // treat the page from the real hit (tracking script's url)
            Hashtable ht_values = new Hashtable();
            StringTokenizer st = new StringTokenizer(page.substring(index_script +
                    logpsychanalyst_info_script_filename.length() + 1), "&");
            while (st.hasMoreTokens()) {
                String key_value = st.nextToken();
                int index_equal = key_value.indexOf('=');
                if (index_equal < 0) continue;
                String value = key_value.substring(index_equal+1),
                        key = key_value.substring(0,index_equal);
                ht_values.put(key, value);
            }
            visit.setVisitorID((String) ht_values.get("uid"));

            String javascript = (String) ht_values.get("javascript");
            if (javascript != null) {
                visit.addInstalledPlugin(
                        "<img src=images/mimetypes/script.png> Javascript",
                        !javascript.equals("no")); // "no" marks javascript as disabled

            }

            // language detection
            String language_string = (String) ht_values.get("lang");
            if (language_string != null ) {
                Matcher m = language_pattern.matcher(language_string);
                while (m.find()) {
                    try {
                        // Names are split at apostrophes and each gets the group's weight. A
                        // weight that is not a float is printed and only that group is skipped;
                        // later matches still run.
                        String[] languages = m.group(1).split("'");
                        float language_preference = Float.parseFloat(m.group(2));
                        for (int i=0; i<languages.length; i++)
                            visit.addLanguage(languages[i], language_preference);

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                // bl is read only when lang is absent. "-" means the language is unknown, and
                // other values are cut to two characters, so "en-us" adds "en" with weight 1.0.
                language_string = (String) ht_values.get("bl");

                if (language_string != null) {
                    if (language_string.equals("-")) {
                        System.out.println("Warning (LogPsychoAnalystTracker.java): unable to detect the language for browser \""+lf.getUserAgent()+"\"  URL="+lf.getURL());
                        language_string = null;
                    }
                    else {
                        if (language_string.length() > 2) {
                            language_string = language_string.substring(0, 2);
                        }
                        visit.addLanguage(language_string,
                                (float) 1.0);
                    }
                }

            }//bl

            String screen_size = (String) ht_values.get("screen");
            int screen_width = -1;
            int screen_height = -1;
            try {
                // The Javascript entry is added before parsing, so it stays recorded even when a
                // value without 'x' makes the substring throw and no size is set; "1024x768" gives
                // 1024 by 768.
                if (screen_size != null) {
                visit.addInstalledPlugin(
                "<img src=images/mimetypes/script.png> Javascript",
                true);

                int index_x = screen_size.indexOf('x');
                screen_width = Integer.parseInt(screen_size.substring(0,
                        index_x));

                screen_height = Integer.parseInt(screen_size.substring(
                        index_x + 1));
                visit.setScreenSize(screen_width, screen_height);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            String plugin;
            // Each flag counts as installed only when its value is exactly "y", or "true" for
            // java; any other present value records the plugin as absent.
            plugin = (String) ht_values.get("jws");
            if (plugin != null)
                visit.
                        addInstalledPlugin(
                                "<img src=images/useragent_icon/java.png> Java Web Start",
                                plugin.equals("y"));

            plugin = (String) ht_values.get("svg");
            if (plugin != null)
                visit.addInstalledPlugin(
                        "<img src=images/useragent_icon/svg.png> SVG",
                        plugin.equals("y"));

            plugin = (String) ht_values.get("pdf");
            if (plugin != null) {
                visit.
                        addInstalledPlugin(
                                "<img src=images/useragent_icon/adobe.png> AcrobatReader",
                                plugin.equals("y"));
            }
            plugin = (String) ht_values.get("java");
            if (plugin != null) {
                visit.addInstalledPlugin(
                        "<img src=images/useragent_icon/java.png> Java",
                        plugin.equals("true"));
            }
            plugin = (String) ht_values.get("shk");
            if (plugin != null) {
                visit.addInstalledPlugin(
                        "<img src=images/useragent_icon/shockwave.png> Shockwave",
                        plugin.equals("y"));
            }
            plugin = (String) ht_values.get("fla");
            if (plugin != null) {
                visit.addInstalledPlugin(
                        "<img src=images/useragent_icon/flash.png> Flash",
                        plugin.equals("y"));
            }
            plugin = (String) ht_values.get("rp");
            if (plugin != null) {
                visit.addInstalledPlugin(
                        "<img src=images/useragent_icon/realplayer.png> RealPlayer",
                        plugin.equals("y"));
            }

            plugin = (String) ht_values.get("wma");
            if (plugin != null) {
                visit.addInstalledPlugin(
                        "<img src=images/useragent_icon/wmp.png> WMAPlayer",
                        plugin.equals("y"));
            }

            plugin = (String) ht_values.get("mov");
            if (plugin != null) {
                visit.addInstalledPlugin(
                        "<img src=images/useragent_icon/quicktime.png> Quicktime",
                        plugin.equals("y"));
            }

            // sid is passed as null when absent.
            visit.setVisitID((String) ht_values.get("sid"));
            visit.setVisitorID((String) ht_values.get("uid"));

        }
        else {
            // A request for the disallow image only prints an alert with the raw log entry;
            // nothing is recorded.
            if (page.endsWith("lpa/robotstxt_disallow_tracker.png")) {
                System.out.println("ALERT: hacking bot hit; "+lf.getLastEntry());
            }
            else if (page.endsWith("/logpsychoanalyst_print_tracker.png")) {
                String printed_page = lf.getReferer();
                // "-" means no referer, so the last page of the visit is used instead; if that is
                // null too, the print is dropped.
                if (printed_page.equals("-")) {
                    printed_page = visit.getLastVisitedPage();
                }

                if (printed_page != null) {
                    // convert the referer into a relative URL
                    if (printed_page.startsWith("http://")) {
                        int index_slash = printed_page.indexOf('/', "http://".length()+1);
                        if (index_slash < 0)
                            printed_page = "/";
                        else
                            printed_page = printed_page.substring(index_slash);
                    }

                    // Only paths the group manager recognises are counted; for an unknown path the
                    // lookup gives null and nothing is incremented.
                    RecognizedURL recognized_url = stats.statistic_bag.url_group_manager.getRecognizedURL2(printed_page);

                    if (recognized_url != null)
                        recognized_url.incPrints();
                }
            }
        }


    }

    public boolean isAHit(LogFormat lf) {
        return false;
    }

    public String toString() {
        return this.getClass().getSimpleName() +
                " (recognizes LPA javascript tracker)";
    }

    public PluginConfigurator getConfigPanel(Host h) {
	    return null;
    }
}
