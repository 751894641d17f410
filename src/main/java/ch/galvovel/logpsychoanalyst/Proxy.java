/*
 * Describes a proxy by its address and name. It keeps the address both as the given text and as a
 * numeric value from IPGeographyUtil.getIPAsLong, computed whenever the address is set.
 */
package ch.galvovel.logpsychoanalyst;

import ch.galvovel.logpsychoanalyst.geography.IPGeographyUtil;
import ch.galvovel.tools.XMLCommentedElement;

public class Proxy
  implements XMLCommentedElement {

  private long ip_address;
  private String ip_address_str = null;
  private String name = null;

  protected String xml_comment = null;

  public Proxy() {
  }

  public Proxy(String ip_address_str) {
    setIP(ip_address_str);
  }

  public String getXMLComment() {
    return xml_comment;
  }

  public void setDefaultXMLComment(String comment) {
    xml_comment = comment;
  }

  /**
   * Sets both forms together so getIP and getIPAsLong stay consistent; the no-argument constructor
   * leaves the text null and the number 0 until this is called.
   */
  public void setIP(String ip_address_str) {
    this.ip_address_str = ip_address_str;
    ip_address = IPGeographyUtil.getIPAsLong(ip_address_str);
  }

  public String getIP() {
    return ip_address_str;
  }

  public long getIPAsLong() {
    return ip_address;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

}
