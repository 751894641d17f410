package ch.galvovel.logpsychoanalyst.database;

import ch.galvovel.logpsychoanalyst.ISP;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Database of ISPs (Internet Service Provider).<br>
 * The ISP are classified by IP address range.
 */
public class ISPDatabase {
  /**
   * ISPs are kept in insertion order, and getISP relies on that order.
   */
  private Vector available_isp = new Vector();

  /**
   * gets the ISP by IP address
   */
  public ISP getISP(String ip_address) {
    ISP isp;
    // This is a linear scan where the first matching range wins. With overlapping ranges, the ISP
    // added earlier takes precedence.
    Enumeration e = available_isp.elements();
    while (e.hasMoreElements()) {
      isp = (ISP)e.nextElement();
      if (isp.isInRange(ip_address)) {
        // we found the right ISP
        return(isp);
      }
    }
    // Returns null when no ISP range contains the address.
    return(null);
  }

  public void add(ISP isp) {
    available_isp.add(isp);
  }

  public int size() {
    return(available_isp.size());
  }

  public Enumeration elements() {
    return(available_isp.elements());
  }
}
