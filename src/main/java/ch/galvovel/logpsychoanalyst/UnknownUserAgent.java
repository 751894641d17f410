package ch.galvovel.logpsychoanalyst;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Counters for an HTTP User-Agent string that no user agent of the database recognized, with the
 * hosts that sent it and the number of hits per page. Equality and hashing use the string.
 */
public class UnknownUserAgent extends RecognizedUserAgent
{
    private String ua_string = null;
    /**
     * The IP addresses (String) that sent this string, each once, in first-seen order.
     */
    public Vector hosts = new Vector();
    /**
     * Maps page URL (String) to its number of hits (IntegerCounter).
     */
    private Hashtable ht_page_hits = new Hashtable();


    public UnknownUserAgent() {}

    public UnknownUserAgent(String ua_string)
    {
        this.ua_string = ua_string;
    }//constructor

    public String getUAString()
    {
        return ua_string;
    }//getUAString

    public Vector getHosts()
    {
        return hosts;
    }//getHosts

    /**
     * Adds the host if it is new, and ORs the robot flags.
     */
    public void addHost(String ip, boolean robots_txt_hit, boolean robot_trap_hit)
    {
        if (!hosts.contains(ip))
            hosts.add(ip);
        setHitRobotsTxtOR(robots_txt_hit);
        setHitRobotTrapOR(robot_trap_hit);
    }//addHost

    /**
     * Sets the time of the latest hit (ms).
     */
    public void setTime(long time)
    {
        setDate(time);
    }//setTime

    /**
     * Keeps the latest view date of the page and counts one more hit on it.
     */
    public void setPageViewDate(String page_URL, long view_date)
    {
        super.setPageViewDate(page_URL, view_date);
        IntegerCounter count = (IntegerCounter)ht_page_hits.get(page_URL);
        if (count == null)
        {
            count = new IntegerCounter();
            ht_page_hits.put(page_URL, count);
        }
        count.inc();
    }//setPageViewDate

    /**
     * The number of hits on the page; 0 for a page never hit.
     */
    public int getNbrHits(String page_URL)
    {
        IntegerCounter count = (IntegerCounter)ht_page_hits.get(page_URL);
        return (count == null) ? 0 : count.i;
    }//getNbrHits

}//UnknownUserAgent
