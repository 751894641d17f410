/*
 * Collects statistics for one user agent at one version: the inherited counters, a daily activity
 * storage, the latest view time for each page URL, and two sticky flags for robots.txt and
 * robot-trap hits. merge folds another instance into this one. Counters and daily activity are
 * combined, each page keeps the later of the two view times, and the flags are ORed. Equality and
 * hashing go by the user agent's id together with version.
 */
package ch.galvovel.logpsychoanalyst;

import java.util.Enumeration;
import java.util.Hashtable;

public class RecognizedUserAgent extends HTTPStatisticElement
                                 implements DailyActivityStorageOwner
{
    public RecognizedOS recognized_os = null;
    public UserAgent useragent = null;
    public String version;
    /**
     * Maps each page URL to a Long holding the latest view time seen. setPageViewDate and merge
     * both keep only the larger of two times.
     */
    private Hashtable ht_page_last_view_date = new Hashtable();
    private DailyActivityStorage daily_activity_storage =
                                         new DailyActivityStorage();
    /**
     * Both flags start false. Once an OR setter makes one true it stays true, because no method in
     * this class sets it back to false.
     */
    private boolean robots_txt_hit = false;
    private boolean robot_trap_hit = false;


    public RecognizedUserAgent() {}

    public RecognizedUserAgent(UserAgent useragent, String version)
    {
        this.useragent = useragent;
        this.version = version;
    }//constructor

    public RecognizedOS getRecognizedOS()
    {
        return recognized_os;
    }//getRecognizedOS

    public void setRecognizedOS(RecognizedOS os)
    {
        recognized_os = os;
    }//setRecognizedOS

    public void setPageViewDate(String page_URL, long view_date)
    {
        Long current_last_date = (Long)ht_page_last_view_date.get(page_URL);
        // A null means the page has not been seen yet. With 500 stored, a new 400 keeps 500 and a
        // new 600 replaces it; an equal time also keeps the stored value.
        if ((current_last_date == null) || (view_date > current_last_date))
        {
            ht_page_last_view_date.put(page_URL, new Long(view_date));
        }
    }//setPageViewDate

    public void merge(RecognizedUserAgent ua)
    {
          super.merge(ua);

          // The other agent's daily activity is folded into this instance's own storage.
          daily_activity_storage.merge(ua.getDailyActivityStorage());

          // Walks the other agent's pages, and the later date wins for each one. Pages that only
          // this agent has are kept unchanged.
          Enumeration e = ua.getPageLastDateTable().keys();
          while (e.hasMoreElements())
          {
              String key_page = (String)e.nextElement();
              Long current_date = (Long)getPageLastDateTable().get(key_page);
              Long page_date = (Long)ua.getPageLastDateTable().get(key_page);
              if ((current_date == null) || (page_date > current_date))
              {
                  getPageLastDateTable().put(key_page, page_date);
              }
          }

          // The OR keeps a flag true if either agent hit the document.
          setHitRobotsTxtOR(ua.isRobotsTxtHited());

          setHitRobotTrapOR(ua.isRobotTrapHited());
    }//merge

    public DailyActivityStorage getDailyActivityStorage()
    {
        return daily_activity_storage;
    }//getDailyActivityStorage

    /**
     * Use to set if the user agent has hit the "robots.txt" document.
     *
     * Use bit OR trick to set a boolean variable "redundantly".
     *
     * @param robots_txt_hit
     */
    public void setHitRobotsTxtOR(boolean robots_txt_hit)
    {
        // Passing false never clears a flag that was set earlier.
        this.robots_txt_hit |= robots_txt_hit;
    }//setHitRobotsTxtOR

    public boolean isRobotsTxtHited()
    {
        return robots_txt_hit;
    }//isRobotsTxtHited

    /**
     * Use to set if the user agent has hit the robot trap.
     *
     * Use bit OR trick to set a boolean variable "redundantly".
     *
     * @param robot_trap_hit
     */
    public void setHitRobotTrapOR(boolean robot_trap_hit)
    {
        this.robot_trap_hit |= robot_trap_hit;
    }//setHitRobotTrapOR

    public boolean isRobotTrapHited()
    {
        return robot_trap_hit;
    }//isRobotTrapHited


    public boolean equals(Object o)
    {
        if (o.getClass() != this.getClass())
            return false;

        RecognizedUserAgent ua = (RecognizedUserAgent)o;

        // Both the id and the version must be equal.
        if ((ua.useragent.getId().equals(useragent.getId())) &&
            (ua.version.equals(version)))
        {
            return true;
        }

        return false;
    }

    public int hashCode()
    {
        // Hashes the string "id_version", built from the same two parts that equals compares, so
        // equal objects hash alike.
        return new StringBuffer().append(useragent.getId()).append("_")
                                         .append(version).toString().hashCode();
    }//hashCode

    public UserAgent getUserAgent()
    {
        return useragent;
    }//getUserAgent

    public Hashtable getPageLastDateTable()
    {
        return ht_page_last_view_date;
    }//getPageLastDateTable


    public String toString()
    {

        // Prints family id/agent id_version, followed by the page, hit and byte totals.
        return new StringBuffer().append(useragent.getFamily().getId())
                                 .append("/").append(useragent.getId())
                                 .append("_").append(version)
                                 .append(" (")
                                 .append(nbr_pages).append(" pages, ")
                                 .append(nbr_hits).append(" hits, ")
                                 .append(size).append(" bytes)")
                                 .toString();
    }//toString

}//RecognizedUserAgent
