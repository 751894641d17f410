package ch.galvovel.logpsychoanalyst.database;

import ch.galvovel.logpsychoanalyst.OS;
import ch.galvovel.logpsychoanalyst.OSFamily;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Database of operating systems.
 */
public class OSDatabase {
  /** HashTable: (key = Family ID, data = OSFamily) */
  public Hashtable ht_families = new Hashtable();
  /** HashTable: (key = OS ID, data = OS) */
  public Hashtable ht_os = new Hashtable();
  /** complete list of OS, in the order they were added */
  public Vector os_list_order = new Vector();
  public String[] family_priority = null;
  // statistics
  int nbr_os = 0;
  int nbr_os_definitions = 0;
  int nbr_unknown_icon = 0;
  int nbr_missing_url = 0;

  public OS getOS(String os_id) {
    // Returns null for an unknown OS ID.
    return((OS)ht_os.get(os_id));
  }

  public OSFamily getOSFamily(String family_id) {
    return((OSFamily)ht_families.get(family_id));
  }

  public void add(OSFamily osf) {
    // A family with an existing ID replaces the earlier one.
    ht_families.put(osf.getId(), osf);
  }

  public void add(OS os) {
    // ht_os keeps one OS per ID, but os_list_order keeps every call. The parser therefore only
    // calls this for IDs not yet present, so the two stay in step.
    ht_os.put(os.getId(), os);
    os_list_order.add(os);
  }
}
