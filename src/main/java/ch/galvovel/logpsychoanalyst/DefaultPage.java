package ch.galvovel.logpsychoanalyst;

/**
 * Page name served for a directory URL (e.g. index.html), so /dir/ and /dir/index.html count as one page.
 * Written to config.xml as &lt;DefaultPage name="..."/&gt;. Two instances with the same name are equal.
 */
public class DefaultPage {
  private String name = null;

  public DefaultPage() {
  }

  public DefaultPage(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean equals(Object o) {
    if (o == null || o.getClass() != getClass()) {
      return false;
    }
    String other = ((DefaultPage) o).name;
    return (name == null) ? (other == null) : name.equals(other);
  }

  public int hashCode() {
    return (name == null) ? 0 : name.hashCode();
  }

  /**
   * The name itself, as shown in the configuration lists.
   */
  public String toString() {
    return name;
  }
}
