/*
 * Statistics entry for one URL that drew a 404 response, collecting the distinct referers that led
 * to it.
 */
package ch.galvovel.logpsychoanalyst;

import java.util.Vector;

public class Recognized404Error
 extends HTTPStatisticElement {

  public String url = null;
  public Vector referers = new Vector();

  public Recognized404Error(String url) {
    this.url = url;
  }

  /**
   * Adds the referer only if an equal string is not already listed, but passes last_request to
   * setDate on every call, duplicates included.
   */
  public void addReferer(String referer, long last_request) {
    if (!referers.contains(referer)) {
      referers.add(referer);
    }
    setDate(last_request);
  }

  public Vector getReferers() {
    return referers;
  }

  public String toString() {
    return url + "    (" + nbr_pages + " pages, " + nbr_hits + " hits, " + size + " bytes)";
  }

}
