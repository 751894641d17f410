package ch.galvovel.logpsychoanalyst.plugins.visit;

import ch.galvovel.logpsychoanalyst.DailyActivityStorage;
import ch.galvovel.logpsychoanalyst.DailyActivityStorageOwner;
import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.IntegerCounter;
import ch.galvovel.logpsychoanalyst.Visit;
import ch.galvovel.logpsychoanalyst.VisitIncrementer;
import ch.galvovel.logpsychoanalyst.VisitedURL;
import ch.galvovel.logpsychoanalyst.plugins.PluginConfigurator;
import ch.galvovel.logpsychoanalyst.plugins.PluginManager;
import ch.galvovel.logpsychoanalyst.report.HTTPStatistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Detects spammer registration process<br/>
 * This is an LPA special detector and visit displayr
 */
public class PhpBbEmailCollectorDetector implements VisitPlugin, DailyActivityStorageOwner {
   int nbr_email_collector_found = 0;
   public boolean used = true;

   /**
    * Returns a owner specific value
    */
   public Object getValue(String key) {
      return null;
   }

   // PHPBB USER PROFILE ACCESS
   // http://www.phpbb.com/phpBB/profile.php?mode=register
   // http://www.phpbb.com/phpBB/profile.php?mode=register&sid=33ad1eb33f8cc00c87c7c77ee2c6c5ae
   // http://www.phpbb.com/phpBB/profile.php?mode=register&agreed=true&sid=33ad1eb33f8cc00c87c7c77ee2c6c5ae
   // http://www.phpbb.com/phpBB/profile.php?mode=confirm&sid=7bd254eac6a76f35d9b11cd0d24c3c72
   // http://www.phpbb.com/phpBB/memberlist.php
   private boolean debug = false;
   Pattern[] patterns = new Pattern[] {
        Pattern.compile("profile\\.php.*mode=register"),
        Pattern.compile("profile\\.php.*mode=confirm"),
        Pattern.compile("profile\\.php.*sid="),
        Pattern.compile("memberlist\\.php")
    };
    Hashtable ht_hosts = new Hashtable();
    private Vector detectedVisits = new Vector(); // list of all visits that match
    // the daily activity storage
    private DailyActivityStorage daily_histogram = new DailyActivityStorage();
    VisitIncrementer visit_incrementer = new VisitIncrementer();

    static {
       PluginManager.registerVisitPlugin(new PhpBbEmailCollectorDetector());
    }

    /**
     * Process a visit and displays information about it
     * @param v the visit to be processed
     * @param stats the main lp statistics object that can
     *        be used to get values or system related objects
     */
    public void processVisit(Visit v, HTTPStatistics stats) {
       // Is this visit complete?
       // that is, is the visit related to an actual PhpBB registration?
       if (v.getLastVisitedPage() != null) {
          // There were hits where this plugin may be able to extract some data
          int pat_start_index = 0;
          Iterator iter = v.getVisitedPages().iterator();
          while (iter.hasNext()) {
             VisitedURL vurl = (VisitedURL)iter.next();
             String url = vurl.getURL() != null ? vurl.getURL().url : "";

             // pattern matching
             if (pat_start_index < patterns.length && patterns[pat_start_index].matcher(url).find()) {
                // Pattern has been hit, going to next one
                pat_start_index++;
             }
          } // has next url

          // if all patterns have been hit, then the visit is a spammer
          if (pat_start_index == patterns.length) {

             // spam detector
             nbr_email_collector_found++;

             if (debug) System.out.println("----------------PhpBbEmailCollectorDetector ("+nbr_email_collector_found+")-----------------");
             IntegerCounter count = (IntegerCounter)ht_hosts.get(v.host.getHostName());
             if (count == null) {
                // add hostname
                count = new IntegerCounter();
                PhpBbPosterDetectorElement el = new PhpBbPosterDetectorElement();
                el.setHost(v.host);
                el.setLastVisitDate(v.getLastVisitedPageDate());
                el.setUserAgent(v.getUserAgent());
                count.object = el;
                ht_hosts.put(v.host.getHostName(), count);
             }
             count.inc();
             if (debug) System.out.println(ht_hosts);
             // sort counters
             integerCounters = new ArrayList(ht_hosts.values());
             Collections.sort(integerCounters);

             // store visit
             if (debug) System.out.println("  USERAGENT:"+v.getUserAgent());
             if (debug) System.out.println("  HOST:"+v.host.getHostName());
             iter = v.getVisitedPages().iterator();
             while (iter.hasNext()) {
                VisitedURL vurl = (VisitedURL)iter.next();
                if (debug) System.out.println("  "+vurl.toString());
             }
             detectedVisits.add(v);

             // update histogram
             daily_histogram.update(v.getFirstHitDate(), visit_incrementer);
          }
       }
    }

    private List integerCounters = new ArrayList();
    public List getIntegerCounters() { return integerCounters; }

  /** Get the detected visits */
    public Vector getDetectedVisits() { return detectedVisits;  }

  /** Returns the daily storage object */
  public DailyActivityStorage getDailyActivityStorage() { return daily_histogram; }

  /**
    * Return plugin name
    */
   public String toString() {
     return       getClass().getSimpleName()+" (recognizes PhpBB email collector patterns, LPA)";
   }

   /**
    * Must return null if not found or the configuration panel
    * @param h can be null
    */
   public PluginConfigurator getConfigPanel(Host h) {
      return null;
   }
}
