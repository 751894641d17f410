package ch.galvovel.logpsychoanalyst;

/**
 * Page that only robots should visit (e.g. /iamabot.html); a visitor requesting it is taken as a robot.
 * Written to config.xml as &lt;RobotTrap url="..."/&gt;. Two instances with the same url are equal.
 */
public class RobotTrap {
  private String url = null;

  public RobotTrap() {
  }

  public RobotTrap(String url) {
    this.url = url;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public boolean equals(Object o) {
    if (o == null || o.getClass() != getClass()) {
      return false;
    }
    String other = ((RobotTrap) o).url;
    return (url == null) ? (other == null) : url.equals(other);
  }

  public int hashCode() {
    return (url == null) ? 0 : url.hashCode();
  }

  /**
   * The url itself, as shown in the configuration lists.
   */
  public String toString() {
    return url;
  }
}
