/*
 * Picks out requests for the Resto-rang status script and turns their query parameters into
 * per-key daily activity records. processRecord finds the script name in the URL and splits the
 * text after it on '&' into key=value pairs. It uses the 'rn' value as the key into ht_stats,
 * creating a DailyActivityStorage seeded with an empty RestorangStatus the first time a key
 * appears. The numeric fields are written into one shared RestorangUpdater, which is then applied
 * to that storage at the record's timestamp. No request is ever reported as a hit, and the public
 * used flag is set once any status URL with trailing text is seen.
 */
package ch.galvovel.logpsychoanalyst.plugins;

import ch.galvovel.logpsychoanalyst.DailyActivityStorage;
import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.RestorangStatus;
import ch.galvovel.logpsychoanalyst.RestorangUpdater;
import ch.galvovel.logpsychoanalyst.Visit;
import ch.galvovel.logpsychoanalyst.logformat.LogFormat;
import ch.galvovel.logpsychoanalyst.report.HTTPStatistics;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Collects stats sent by the Resto-rang embedded status script.
 * 
 */
public class RestorangTracker implements GeneralPlugin
{
  static {
    PluginManager.registerPlugin(new RestorangTracker());
  }

  private static String restorang_info_script_filename = "resto-rang.js";

  /**
   * Keyed by the 'rn' parameter value, one DailyActivityStorage per key.
   */
  public Hashtable ht_stats = new Hashtable();

  public boolean used = false;

  private RestorangUpdater updater = new RestorangUpdater();

  public RestorangTracker()
  {
  }

  /**
   * Returns null.
   */
  public Object getValue(String key)
  {
    return null;
  }

  public void processRecord(LogFormat lf, Visit visit, HTTPStatistics stats)
  {
    String page = lf.getURL();
    int index_script = page.indexOf(restorang_info_script_filename);
    if (index_script == -1) {
      return;
    }
    // Requires at least one character after the script name, which the substring below skips; for
    // '/resto-rang.js?rn=5&nv=3' parsing starts at 'rn=5&nv=3'.
    if (page.length() <= index_script
        + restorang_info_script_filename.length()) {
      return;
    }

    used = true;

    Hashtable ht_values = new Hashtable();

    StringTokenizer st = new StringTokenizer(page.substring(index_script
        + restorang_info_script_filename.length() + 1), "&");
    while (st.hasMoreTokens()) {
      String key_value = st.nextToken();
      int index_equal = key_value.indexOf('=');
      // Tokens without '=' are dropped, and a repeated key keeps its last value because put
      // overwrites the earlier entry.
      if (index_equal < 0) continue;
      // Splitting at the first '=' lets a value itself contain '='.
      String value = key_value.substring(index_equal + 1);
      String key = key_value.substring(0, index_equal);
      ht_values.put(key, value);
    }

    System.out.println(LogFormat.df.format(lf.getDate().getTime()) + " "
        + ht_values);

    // Without an 'rn' value the parameters are printed but nothing is stored.
    String key = (String) ht_values.get("rn");
    if (key != null) {
      DailyActivityStorage daily_stats = (DailyActivityStorage) ht_stats
          .get(key);
      if (daily_stats == null) {
        daily_stats = new DailyActivityStorage();
        daily_stats.setEmptyActivity(new RestorangStatus());
        ht_stats.put(key, daily_stats);
      }

      // The updater is reused across records, so a field missing from this URL keeps its value
      // from an earlier record. Only "nv" maps "-" to 0.
      // A field that is not a number (e.g. "-" outside "nv") leaves this status uncounted.
      try {
        String value = (String) ht_values.get("nv");
        if (value != null) {
          updater.nbr_views = (value.equals("-")) ? 0 : Integer
              .parseInt(value);
        }

        value = (String) ht_values.get("na");
        if (value != null) {
          updater.nbr_app = Integer.parseInt(value);
        }

        value = (String) ht_values.get("nc");
        if (value != null) {
          updater.nbr_comments = Integer.parseInt(value);
        }

        value = (String) ht_values.get("ag");
        if (value != null) {
          updater.app_globale = Double.parseDouble(value);
        }

        value = (String) ht_values.get("ak");
        if (value != null) {
          updater.app_cuisine = Double.parseDouble(value);
        }

        value = (String) ht_values.get("ac");
        if (value != null) {
          updater.app_contexte = Double.parseDouble(value);
        }

        // Reached only if every present field parsed; on an exception this update is skipped, but
        // fields parsed before the failure stay in the shared updater for later records.
        daily_stats.update(lf.getDate().getTimeInMillis(), updater);
      } catch (NumberFormatException e) {
        System.out.println("WARNING (RestorangTracker): status not counted, " + e.getMessage() + " in " + page);
      }
    }
  }

  public boolean isAHit(LogFormat lf)
  {
    // Status-script requests are never counted as hits.
    return false;
  }

  public String toString()
  {
    return getClass().getSimpleName() + " (recognizes Resto-rang.ch status URL)";
  }

  public PluginConfigurator getConfigPanel(Host host)
  {
    return null;
  }

}
