/*
 * Referer entry identified only by a group id, which also serves as its name and string form; its
 * type label is "Group".
 */
package ch.galvovel.logpsychoanalyst;

public class ProductRefererGroup
  extends ProductReferer {

  /**
   * Null until setGroupID is called, so getName and toString return null before then.
   */
  private String group_id = null;

  public ProductRefererGroup() {
  }

  public void setGroupID(String group_id) {
    this.group_id = group_id;
  }

  public String getGroupID() {
    return group_id;
  }

  public String getType() {
    return "Group";
  }

  public boolean isProductReferer(String url, String referer) {
    throw new RuntimeException("unimplemented");
  }

  public String getName() {
    return group_id;
  }

  public String toString() {
    return getName();
  }

}
