package ch.galvovel.logpsychoanalyst;

import java.util.Vector;

/**
 * A URL query parameter whose values get readable aliases, written in config.xml as
 * &lt;URLAliasParam param="..." id="..."&gt;&lt;URLAliasParamValue value="..." alias="..."/&gt;.
 */
public class URLAliasParam {
  private String param = null;
  private String id = null;
  private Vector values = new Vector();

  public URLAliasParam() {
  }

  public String getParam() {
    return param;
  }

  public void setParam(String param) {
    this.param = param;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void addURLAliasParamValue(URLAliasParamValue value) {
    values.add(value);
  }

  /**
   * Returns the live vector of URLAliasParamValue.
   */
  public Vector getURLAliasParamValue() {
    return values;
  }

  /**
   * The parameter name, as shown in the host dialog tree.
   */
  public String toString() {
    return param;
  }
}
