package ch.galvovel.logpsychoanalyst;

/**
 * One value of a URLAliasParam and the alias shown for it.
 */
public class URLAliasParamValue {
  private String value = null;
  private String alias = null;

  public URLAliasParamValue() {
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  /**
   * Shown in the host dialog tree, e.g. "42 = Red shoes".
   */
  public String toString() {
    return value + " = " + alias;
  }
}
