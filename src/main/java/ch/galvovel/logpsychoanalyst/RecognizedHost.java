/*
 * Statistics entry for a client IPv4 address held as a long. It records the visits seen from that
 * address, an optional host name, a proxy-vote counter and an optional MultipleProxy group.
 * Equality and hash code depend only on the address. The displayed name prefers the proxy group's
 * name, then the host name, then the dotted address.
 */
package ch.galvovel.logpsychoanalyst;

import java.util.Vector;

public class RecognizedHost
  extends HTTPStatisticElement {

  public long ip_address;
  public String host_name = null;
  private Vector visits = new Vector();
  private MultipleProxy multiple_proxy = null;
  private int nbr_proxy_votes = 0;

  public RecognizedHost(long ip_address) {
    this.ip_address = ip_address;
  }

  /**
   * Takes the address of the first Proxy in the group, so a host built this way equals any host
   * with that address. The group must hold at least one Proxy, because Vector.firstElement throws
   * NoSuchElementException when it is empty.
   */
  public RecognizedHost(MultipleProxy multiple_proxy) {
    this.ip_address = ((Proxy) multiple_proxy.getProxy()
      .firstElement()).getIPAsLong();
    this.multiple_proxy = multiple_proxy;
  }

  public boolean equals(Object o) {
    // Only objects of exactly this class can match; subclasses never compare equal.
    if (o.getClass() != getClass()) {
      return false;
    }
    RecognizedHost h = (RecognizedHost) o;
    if (h.ip_address == ip_address) {
      return true;
    } else {
      return false;
    }
  }

  public int getNbrProxyVotes() {
    return nbr_proxy_votes;
  }

  public void setNbrProxyVotes(int i) {
    this.nbr_proxy_votes = i;
  }

  /**
   * Raises the vote count by one; setNbrProxyVotes can overwrite or reset it.
   */
  public void incNbrProxyVotes() {
    this.nbr_proxy_votes++;
  }

  public int hashCode() {
    return (int)ip_address;
  }

  public void addVisit(Visit v) {
    visits.add(v);
  }

  public Vector getVisits() {
    return visits;
  }

  public void setHostName(String host_name) {
    this.host_name = host_name;
  }

  /**
   * Falls back to the dotted address while no host name has been set.
   */
  public String getHostName() {
    if (host_name != null)
      return host_name;
    return getIPAsString();
  }

  /**
   * A host built from a MultipleProxy reports the group's name even when a host name has been set.
   */
  public String getName() {
    if (multiple_proxy != null)
      return multiple_proxy.getName();
    return getHostName();
  }

  /**
   * Extracts each octet by shifting and masking the low byte; e.g. 3232235777 (0xC0A80101) gives
   * 192.168.1.1.
   */
  public String getIPAsString() {
    int first = ((int) (ip_address >> 24)) & 0xff;
    int second = ((int) (ip_address >> 16)) & 0xff;
    int third = ((int) (ip_address >> 8)) & 0xff;
    int fourth = ((int) (ip_address >> 0)) & 0xff;

    return new StringBuffer().append(first).append(".").append(second).append(
      ".").append(third).append(".").append(fourth).toString();
  }

  public String getReverseIPAsString() {
    int first = ((int) (ip_address >> 24)) & 0xff;
    int second = ((int) (ip_address >> 16)) & 0xff;
    int third = ((int) (ip_address >> 8)) & 0xff;
    int fourth = ((int) (ip_address >> 0)) & 0xff;

    return new StringBuffer().append(fourth).append(".").append(third).append(
      ".").append(second).append(".").append(first).toString();
  }

  /**
   * Gives the same octets as bytes with the most significant first. Octets above 127 become
   * negative bytes, e.g. 192 is stored as -64.
   */
  public byte[] getIPAsByteArray() {
    byte first = (byte) (((int) (ip_address >> 24)) & 0xff);
    byte second = (byte) (((int) (ip_address >> 16)) & 0xff);
    byte third = (byte) (((int) (ip_address >> 8)) & 0xff);
    byte fourth = (byte) (((int) (ip_address >> 0)) & 0xff);

    byte[] ip_address_byte_array = {
      first, second, third, fourth};
    return ip_address_byte_array;
  }

  public String toString() {
    return getHostName() + " (" + getIPAsString() + ")       (" + nbr_pages + " pages, " + nbr_hits + " hits, " + size + " bytes)";
  }

}
