/*
 * Holds the counters and tables that log processing fills for an HTTP server. Static fields carry
 * configuration and per-site tables shared by all instances, while instance fields hold hash
 * tables for bad links, bad referers, worms and statistic bags. displayMemoryUsage prints the size
 * of each table and asks every StatisticBag to report its own, and toString returns a fixed label.
 */
package ch.galvovel.logpsychoanalyst.report;

import ch.galvovel.logpsychoanalyst.DailyActivityStorage;
import ch.galvovel.logpsychoanalyst.HTTPStatisticElement;
import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.RefererGroup;
import ch.galvovel.logpsychoanalyst.StatisticBag;
import ch.galvovel.logpsychoanalyst.StatisticsTable;

import java.util.Hashtable;
import java.util.Iterator;

public class HTTPStatistics implements Statistics
  {
  // -- statistics definitions/configuration --
  public static Host host = null;

  public static RefererGroup referer_group_root = null;

  /**
   * Read when each instance is created to size server_activity_hours, so changing it later does
   * not resize existing arrays.
   */
  public static int nbr_bins_server_activity_hours = 24;

  public static long first_day = 0;
  public static long last_day = 0;

  /**
   * Starts null; nothing in this class allocates it.
   */
  int nbr_activity_days[] = null; // -> 1 bin for each day from first_day to last_day:
                                   // activity_days[i-first_day] = activity in day i-first_day

  public static Hashtable ht_user_agent = new Hashtable();

  // resulting unknown_useragents table for currently processed site
  public static StatisticsTable unknown_useragents = new StatisticsTable(
        "Unknown User-Agents",
        "HTTP User-Agent string",
        HTTPStatisticElement.COMPARATOR_VISITS);

  // global statistic: all (include)/(exclude) patterns
  public Hashtable statistic_bags = new Hashtable(); // contains all StatisticBags

  // current statistic bag (select a (include)/(exclude)...) here
  public StatisticBag statistic_bag = null;

  /**
   * The initial capacities only presize the tables; a Hashtable grows past 1000 or 5000 entries as
   * needed.
   */
  public Hashtable ht_bad_links = new Hashtable(1000); // link -> hit_count
  public Hashtable ht_bad_referer_links = new Hashtable(5000); // referer_link -> hit_count

  public Hashtable ht_worms = new Hashtable();

  /**
   * Every slot holds null until it is filled.
   */
  public HTTPStatisticElement server_activity_hours[] = new HTTPStatisticElement[nbr_bins_server_activity_hours];

  public DailyActivityStorage server_daily_activity = new DailyActivityStorage();

  // config
  public int visit_timeout_minutes = 30;
  public int max_visit_duration = 30;
  /**
   * Evaluates to 120 bins.
   */
  public int nbr_bins_visit_duration_histo = 2*60;
  public int max_nbr_closed_visits = 100;

  // runtime
  public long nbr_log_entries = 0;
  public long t0 = 0;

  public void displayMemoryUsage()
    {
    System.out.println("  Bad links HTable size="+ht_bad_links.size());
    System.out.println("  Bad referers links HTable size="+ht_bad_referer_links.size());
    System.out.println("  Worms HTable size="+ht_worms.size());

    // Each value is cast to StatisticBag, so storing any other type in statistic_bags makes this
    // loop throw ClassCastException.
    Iterator e = statistic_bags.values().iterator();
    while (e.hasNext())
      {
      StatisticBag b = (StatisticBag)e.next();
      b.displayMemoryUsage();
      }
    }

  public String toString()
    {
    return "webserver statistics";
    }

  };
