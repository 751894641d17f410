/*
 * Recognises records whose referer is the ad server's query URL and reads the browser details
 * encoded in that query. Every such record marks Javascript present, then sets a screen size from
 * u_w and u_h and records Java support from u_java.
 */
package ch.galvovel.logpsychoanalyst.plugins;

import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.Visit;
import ch.galvovel.logpsychoanalyst.logformat.LogFormat;
import ch.galvovel.logpsychoanalyst.report.HTTPStatistics;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class GoogleAdwordsTracker implements GeneralPlugin {

    static
	{
		PluginManager.registerPlugin(new GoogleAdwordsTracker());
	}

    public GoogleAdwordsTracker(){}
    
    /**
     * Referers must start with this exact prefix; the query is everything after it, with no
     * separator to skip.
     */
    private static String script_name = "http://pagead2.googlesyndication.com/pagead/ads?";

    public Object getValue(String s)
	{
        return null;
	}    

    public void processRecord(LogFormat lf, Visit visit, HTTPStatistics stats) { 
       
        String ref =  lf.getReferer();
        if ( ref.startsWith(script_name) ) {
            Hashtable ht_values = new Hashtable();
            StringTokenizer st = new StringTokenizer(ref.substring(script_name.length()), "&");
            while (st.hasMoreTokens())
            {
                String key_value = st.nextToken();
                int index_equal = key_value.indexOf('=');
                // index_equal > 0 sends both tokens without '=' and tokens with an empty key, such
                // as "=x", to the else branch.
                if (index_equal > 0) {
                    String value = key_value.substring(index_equal+1), key = key_value.substring(0,index_equal);
                    ht_values.put(key, value);
                }
                else { // a token without '=' is only reported when it isn't at the end of the query
                    // With "a=1&foo&b=2" the token foo is printed. The test only compares text at
                    // the end of the query, so in "b&ab" the token "b" is also taken as the end
                    // and not printed.
                    if (!ref.substring(script_name.length()).endsWith(key_value))
                        System.out.println("GOOGLEADWORDS error (no equal):"+key_value+" ## "+ref);
                }
            }

            visit.
            addInstalledPlugin(
                    "<img src=images/mimetypes/script.png> Javascript",
                    true);

            String width_str = (String) ht_values.get("u_w"),
                    height_str = (String) ht_values.get("u_h");
            // If only one dimension is present the other stays -1 and is still passed on. A
            // non-numeric value throws, the exception is printed and no size is set.
            int screen_width = -1, screen_height = -1;
            try {
                if (width_str != null)  screen_width = Integer.parseInt(width_str);
                if (height_str != null) screen_height = Integer.parseInt(height_str);
                visit.setScreenSize(screen_width, screen_height);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            String plugin;
            plugin = (String) ht_values.get("u_java");
            if (plugin != null)
                visit.addInstalledPlugin("<img src=images/useragent_icon/java.png> Java",
                        plugin.equals("true"));
        }
    }

    public boolean isAHit(LogFormat lf)
    {
        return false;
    }

    public String toString() {
        return this.getClass().getSimpleName()+" (recognize Google AdWords referers)";        
    }
    
    public PluginConfigurator getConfigPanel(Host h)
	{
    	return null;
	}
}
