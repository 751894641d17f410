/*
 * Statistics entry for an operating system with its own daily activity storage named after the OS.
 * Equality and hash code delegate to the OS, and getName renders an icon plus a label or link.
 */
package ch.galvovel.logpsychoanalyst;

public class RecognizedOS
  extends HTTPStatisticElement
  implements DailyActivityStorageOwner {

  public OS os;

  private DailyActivityStorage daily_activity_storage = null;

  public RecognizedOS(OS os) {
    this.os = os;
    daily_activity_storage = new DailyActivityStorage(os.getName());

  }

  public boolean equals(Object o) {
    if (o.getClass() != getClass()) {
      return false;
    }
    RecognizedOS other = (RecognizedOS) o;
    return other.os.equals(this.os);
  }

  public DailyActivityStorage getDailyActivityStorage() {
    return daily_activity_storage;
  }

  public int hashCode() {
    return os.hashCode();
  }

  /**
   * Picks the label in order: an OS with id "unknown" links to unknown_url when one is given,
   * otherwise an OS with a URL links there, otherwise the plain name is used. The icon image from
   * images/os_icon is prefixed in every case.
   */
  public String getName(String unknown_url) {
    String link = os.getName();
    if (os.id.equals("unknown") && unknown_url != null) {
      link = "<a href=\"" + unknown_url + "\">Unknown</a>";
    } else if (os.getURL() != null) {
      link = "<a href=\"" + os.getURL() + "\">" + os.getName() + "</a>";
    }
    return "<img src=images/os_icon/" + os.getIcon() + "> " + link;
  }

  public String toString() {
    return os.toString() + "    (" + nbr_pages + " pages, " + nbr_hits + " hits, " + size + " bytes)";
  }

}
