/*
 * Reads the query string of requests for the misc tracker script and copies the browser facts it
 * carries onto the visit. processRecord checks that the URL holds the script name with at least
 * one character after it. It then derives the embedding page's path from the referer for
 * addPageWithTracker, and splits the rest of the query into a key/value table. From that table it
 * records Javascript support, screen size, a fixed set of plugins and the visit and visitor IDs.
 */
package ch.galvovel.logpsychoanalyst.plugins;

import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.Visit;
import ch.galvovel.logpsychoanalyst.logformat.LogFormat;
import ch.galvovel.logpsychoanalyst.report.HTTPStatistics;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class AWStatsMiscTracker  implements GeneralPlugin {
    static {
        // Runs once when the class is initialised and hands a new instance to
        // PluginManager.registerPlugin.
        PluginManager.registerPlugin(new AWStatsMiscTracker());
    }

    public AWStatsMiscTracker() {
    }

    private static String awstats_misc_tracker_filename = "awstats_misc_tracker.js";

    public Object getValue(String key) {
        return null;
    }

    // pages hit through the tracker are not recorded
    private void addPageWithTracker(String page_url) {
    }

    public void processRecord(LogFormat lf, Visit visit, HTTPStatistics stats) {
        String page = lf.getURL();
        int index_script = page.indexOf(awstats_misc_tracker_filename);

        // The character right after the script name is skipped as the separator, so
        // "...js?screen=1024x768" is parsed from "screen". Requiring one more character keeps that
        // offset inside the string.
        if (index_script != -1 && page.length() > index_script + awstats_misc_tracker_filename.length()) {
            String ref_page = lf.getReferer();
            int index_last_slash = ref_page.lastIndexOf('/');
            if (index_last_slash > "http://".length()) {
                String ref_page_file = ref_page.substring(index_last_slash + 1);
                if (ref_page_file.length() == 0) {
                    addPageWithTracker("/");
                } else {
                    if (lf.getDataSource().isDefaultPage(ref_page_file)) {
                        String directory = ref_page.substring(ref_page.indexOf('/', "http://".length()),
                                                              index_last_slash) + "/";
                        addPageWithTracker(directory);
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
            // Each "key=value" pair is split at its first '=', so "screen=800x600&pdf=&java=true"
            // maps screen to "800x600", pdf to "" and java to "true"; tokens without '=' are skipped.
            StringTokenizer st = new StringTokenizer(page.substring(index_script +
                awstats_misc_tracker_filename.length() + 1), "&");
            while (st.hasMoreTokens()) {
                String key_value = st.nextToken();
                int index_equal = key_value.indexOf('=');
                if (index_equal < 0) continue;
                // A repeated key keeps its last value, since put replaces the earlier one.
                ht_values.put(key_value.substring(0, index_equal), key_value.substring(index_equal + 1));
            }
            // Any parsed pair counts as proof that the script ran.
            if (ht_values.size() > 0)
                visit.addInstalledPlugin(
                        "<img src=images/mimetypes/script.png> Javascript", true);

            String screen_size = (String) ht_values.get("screen");
            if (screen_size != null) {
                int screen_width = -1;
                int screen_height = -1;
                try {
                    int index_x = screen_size.indexOf('x');
                    // For "800x600" the 'x' is at 3, giving 800 by 600. Without an 'x', index_x is
                    // -1, the substring throws, the exception is printed and no size is set.
                    screen_width = Integer.parseInt(screen_size.substring(0,
                            index_x));

                    screen_height = Integer.parseInt(screen_size.substring(
                            index_x + 1));
                    visit.setScreenSize(screen_width, screen_height);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Each flag is recorded only when its key is present. pdf, shk, fla, rp, wma and mov
            // count as installed only for exactly "y", java only for "true", and any other value
            // records the plugin as absent.
            String plugin = (String) ht_values.get("pdf");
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

            // Absent keys are passed on as null.
            visit.setVisitID((String) ht_values.get("sid"));
            visit.setVisitorID((String) ht_values.get("uid"));

        }
    }


    public boolean isAHit(LogFormat lf) {
        return false;
    }

    public String toString() {
        return this.getClass().getSimpleName() +
                " (recognize AWStats's misc tracker)";
    }
    public PluginConfigurator getConfigPanel(Host h) {
	    return null;
    }
}
