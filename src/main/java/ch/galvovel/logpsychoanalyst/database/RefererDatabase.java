package ch.galvovel.logpsychoanalyst.database;

import ch.galvovel.logpsychoanalyst.Referer;
import ch.galvovel.logpsychoanalyst.RefererFamily;
import ch.galvovel.logpsychoanalyst.RefererGroup;
import ch.galvovel.logpsychoanalyst.RefererOrRefererGroup;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Database of referers : referer is external web-site, search-engines, etc.
 */
public class RefererDatabase {
  /** flat list of all the referers */
  public Vector referers = new Vector();
  /** list of all the referer families */
  public Vector families = new Vector();
  /**
   * list of referers whose names describe hosts that shouldn't be considered
   * as external referers (internal domains must be blocked)
   */
  private Vector black_list = new Vector();

  // structure
  private RefererGroup root_group = null;
  private RefererGroup root_product_group = null;

  public void add(RefererFamily family) {
    families.add(family);
  }

  /**
   * checks if the given Referer's name contains a black listed name
   */
  public boolean isBlackListed(Referer ref) {
    Enumeration e = black_list.elements();
    Referer bl_ref;
    while (e.hasMoreElements()) {
      bl_ref = (Referer)e.nextElement();
      if (ref.getName().indexOf(bl_ref.getName()) != -1) return(true);
    }
    return(false);
  }

  /**
   * black listing
   */
  public void addToBlackList(Referer ref) {
    // Duplicates are allowed, and the order of the list does not affect the result.
    black_list.add(ref);
  }

  public void add(Referer referer) {
    // This is a flat list with no duplicate check. The parser also adds each referer to the group
    // tree.
    referers.add(referer);
  }

  /**
   * sets the root RefererGroup
   */
  public void setRootRefererGroup(RefererGroup g) {
    root_group = g;
  }

  /**
   * returns the root RefererGroup
   */
  public RefererGroup getRootRefererGroup() {
    return(root_group);
  }

  /**
   * gets the RefererGroup by its ID
   */
  public RefererOrRefererGroup getRefererGroupByID(String group_id) {
    RefererOrRefererGroup r;
    // The search is breadth-first from the root, so the shallowest node with the ID wins. Referers
    // are checked as well as groups.
    Enumeration e = getRootRefererGroup().breadthFirstEnumeration();
    while (e.hasMoreElements()) {
      r = (RefererOrRefererGroup)e.nextElement();
      // Returns null when no node has this ID.
      if (r.getID().equals(group_id)) return(r);
    }
    return(null);
  }

  /**
   * sets the root product RefererGroup
   */
  public void setRootProductRefererGroup(RefererGroup g) {
    root_product_group = g;
  }

  /**
   * returns the root product RefererGroup
   */
  public RefererGroup getRootProductRefererGroup() {
    return(root_product_group);
  }
}
