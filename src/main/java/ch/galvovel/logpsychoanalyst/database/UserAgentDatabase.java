package ch.galvovel.logpsychoanalyst.database;

import ch.galvovel.logpsychoanalyst.UserAgent;
import ch.galvovel.logpsychoanalyst.UserAgentFamily;

import java.util.Hashtable;

/**
 * Database of User-Agents (web-browsers).
 */
public class UserAgentDatabase {
  /** HashTable: (key = UserAgent ID, data = UserAgent) */
  private Hashtable ht_browsers = new Hashtable();
  /** HashTable: (key = UserAgentFamily ID, data = UserAgentFamily) */
  private Hashtable ht_families = new Hashtable();
  /** UserAgentFamily IDs in search priority order */
  private String[] family_priority = null;

  // constraints
  /** maximum length for versions */
  public int version_max_length = 50;

  /**
   * adds a new user agent family to the database
   */
  public void add(UserAgentFamily ua_family) {
    // A family with an existing ID replaces the earlier one.
    ht_families.put(ua_family.getId(), ua_family);
  }

  /**
   * adds a new user agent to the database
   */
  public void add(UserAgent ua) {
    // A user agent with an existing ID replaces the earlier one.
    ht_browsers.put(ua.getId(), ua);
  }

  /**
   * sets the search order of the UA families
   */
  public void setFamilySearchOrder(String[] order) {
    // The array is stored as given, so later changes by the caller show through.
    family_priority = order;
  }

  /**
   * gets the sorted UA families
   */
  public String[] getFamilySearchOrder() {
    // Returns null until setFamilySearchOrder has been called.
    return(family_priority);
  }

  /**
   * get an UserAgent by its ID
   */
  public UserAgent getUserAgent(String user_agent_id) {
    // Returns null for an unknown ID.
    return((UserAgent)ht_browsers.get(user_agent_id));
  }

  /**
   * get an UserAgentFamily by its ID
   */
  public UserAgentFamily getUserAgentFamily(String user_agent_familyid) {
    // Returns null for an unknown family ID.
    return((UserAgentFamily)ht_families.get(user_agent_familyid));
  }
}
