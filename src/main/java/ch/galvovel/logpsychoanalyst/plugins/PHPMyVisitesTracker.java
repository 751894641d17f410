/*
 * Recognises requests for the visit-tracking PHP script and reads the screen resolution from their
 * query, marking Javascript present when one is given. processRecord also derives the embedding
 * page's path from the referer and passes it to addPageWithTracker. isAHit applies the same URL
 * test as processRecord, so these requests are reported as hits.
 */
package ch.galvovel.logpsychoanalyst.plugins;

import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.Visit;
import ch.galvovel.logpsychoanalyst.logformat.LogFormat;
import ch.galvovel.logpsychoanalyst.report.HTTPStatistics;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class PHPMyVisitesTracker implements GeneralPlugin {
    static {
        PluginManager.registerPlugin(new PHPMyVisitesTracker());
    }

    public PHPMyVisitesTracker() {
    }

    /**
     * The name ends with '?', so the query starts right after it and no separator character is
     * skipped.
     */
    private static String phpmyvisites_info_script_filename =
            "phpmyvisites/phpmyvisites.php?";

    public Object getValue(String key) {
        return null;
    }

    // pages hit through the tracker are not recorded
    private void addPageWithTracker(String page_url) {
    }

    public void processRecord(LogFormat lf, Visit visit, HTTPStatistics stats) {
        String page = lf.getURL();

        int index_script =
                page.indexOf(phpmyvisites_info_script_filename);

        // At least one character must follow the '?', otherwise the record is ignored.
        if (index_script != -1 && page.length() > index_script + phpmyvisites_info_script_filename.length())

        {
            String ref_page = lf.getReferer();
            int index_questionmark = ref_page.indexOf('?');
            if (index_questionmark >= 0)
                ref_page = ref_page.substring(0, index_questionmark);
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
                // A referer with no slash past the scheme still gives "/"; one with no slash at
                // all gives nothing.
                if (index_last_slash >= 0) {
                    addPageWithTracker("/");
                }
            }


            // treat the page from the real hit (tracking script's url)
            Hashtable ht_values = new Hashtable();
            StringTokenizer st = new StringTokenizer(page.substring(index_script +
                    phpmyvisites_info_script_filename.length()), "&");
            while (st.hasMoreTokens()) {
                String key_value = st.nextToken();
                int index_equal = key_value.indexOf('=');
                if (index_equal < 0) continue;
                String value = key_value.substring(index_equal+1),
                        key = key_value.substring(0,index_equal);
                ht_values.put(key, value);
            }

            // screen resolution
                String screen_size = (String) ht_values.get("res");
                int screen_width = -1;
                int screen_height = -1;
                try {
                    // res looks like "1024x768". The Javascript entry is added before parsing, so
                    // a value without 'x' leaves it recorded while the thrown exception is printed
                    // and no size is set.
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

            }


    }

    /**
     * Same test as processRecord: the URL must contain the script name with at least one character
     * after it to count as a hit.
     */
    public boolean isAHit(LogFormat lf) {
        String page = lf.getURL();

        int index_script =
                page.indexOf(phpmyvisites_info_script_filename);

        if (index_script != -1 && page.length() > index_script + phpmyvisites_info_script_filename.length())
            {
                return true;
            }
        return false;
    }
    public String toString() {
        return this.getClass().getSimpleName() +
                " (recognizes PhpMyVisites javascript tracker)";
    }

    public PluginConfigurator getConfigPanel(Host h) {
	    return null;        
    }
}
