package ch.galvovel.logpsychoanalyst;

/**
 * Other host name leading to the same web site (e.g. example.com for www.example.com).
 * Written to config.xml as &lt;Alias name="..."/&gt;. Two instances with the same name are equal.
 */
public class Alias {
  private String name = null;

  public Alias() {
  }

  public Alias(String name) {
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
    String other = ((Alias) o).name;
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
