/*
 * Looks at referers from the search engine's result pages and takes two things from their query
 * string. It adds a two-letter language to the visit, and for searches mentioning "restaurant" it
 * adds a ranking entry made of the record time and the result offset. Only keyphrase_ranking
 * carries state across records, and each instance creates its own in the constructor.
 */
package ch.galvovel.logpsychoanalyst.plugins;

import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.KeyphraseRanking;
import ch.galvovel.logpsychoanalyst.Visit;
import ch.galvovel.logpsychoanalyst.logformat.LogFormat;
import ch.galvovel.logpsychoanalyst.report.HTTPStatistics;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class GoogleReferer implements GeneralPlugin {

    static
	{
		PluginManager.registerPlugin(new GoogleReferer());
	}

    public GoogleReferer()
    {
        keyphrase_ranking = new KeyphraseRanking("village inn");

    }

    /**
     * Matched as a prefix, so any domain ending after the dot is accepted.
     */
    private static String google_referer_start = "http://www.google.";
    public KeyphraseRanking keyphrase_ranking;

    public Object getValue(String key)
	{
         return null;
	}

    public void processRecord(LogFormat lf, Visit visit, HTTPStatistics stats) {
        String ref = lf.getReferer();
        if (ref.startsWith(google_referer_start)) {
            // The search for '?' starts after the prefix; a referer with no '?' carries no query
            // and is ignored.
            int index_questionmark = ref.indexOf('?', google_referer_start.length());
            if (index_questionmark < 0) return;
            Hashtable ht_values = new Hashtable();
            StringTokenizer st = new StringTokenizer(ref.substring(index_questionmark + 1), "&");

            while (st.hasMoreTokens()) {
                String key_value = st.nextToken();
                int index_equal = key_value.indexOf('=');
                if (index_equal < 0) continue;
                String value = key_value.substring(index_equal + 1),
                        key = key_value.substring(0, index_equal);
                ht_values.put(key, value);
            }

            // lr wins over hl. "lang_fr" loses its prefix, "en-GB" is cut to "en", and an empty
            // value adds no language. The weight is always 1.0.
            String language_string = (String) ht_values.get("lr");
            if (language_string == null)
                language_string = (String) ht_values.get("hl");

            if (language_string != null) {
                if (language_string.startsWith("lang_"))
                    language_string = language_string.substring("lang_".length());

                if (language_string.length() > 2)
                    language_string = language_string.substring(0, 2);
                if (language_string.length()>0 ) {
                    visit.addLanguage(language_string, 1.0F);
                }

            }

            // collect the ranking of searches containing "restaurant"
            String keywords = (String) ht_values.get("q");
            String start = (String) ht_values.get("start");
            // A missing start is treated as offset 0.
            if (start == null) start = "0";
            // Only queries containing "restaurant" enter the ranking, keyed by record time and
            // result offset; a start that is not a number gives no offset, so no ranking.
            if (start != null && keywords != null && keywords.indexOf("restaurant")>=0) {
                try {
                    keyphrase_ranking.addVisit(lf.getDate().getTimeInMillis(), Integer.parseInt(start));
                }
                catch (NumberFormatException e) {
                    System.out.println("WARNING (GoogleReferer): no result offset in "+lf.getReferer());
                }
            }

        }
    }

    public boolean isAHit(LogFormat lf)
    {
        return false;
    }

    public String toString() {
        return this.getClass().getSimpleName()+" (recognize language in Google referers)";        
    }
    
    public PluginConfigurator getConfigPanel(Host h)
	{
    	return null;
	}
}
