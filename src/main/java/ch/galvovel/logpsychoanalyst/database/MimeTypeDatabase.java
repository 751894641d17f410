package ch.galvovel.logpsychoanalyst.database;

import ch.galvovel.logpsychoanalyst.MimeType;

import java.util.Hashtable;

/**
 * This database contains the MimeTypes.
 */
public class MimeTypeDatabase {
  /**
   * filename extensions Hashtable (key: String extension, value: MimeType)
   */
  private Hashtable ht_mimetypes = new Hashtable();

  /**
   * returns the MimeType for the given filename extension
   */
  public MimeType getMimeType(String filename_extension) {
    // Returns null for an unknown extension. Matching is exact, so case must agree with the data
    // file.
    return((MimeType)ht_mimetypes.get(filename_extension));
  }

  /**
   * returns all the mime-types
   */
  public Hashtable getMimeTypes() {
    // This is the live table, not a copy.
    return(ht_mimetypes);
  }

  /**
   * adds a MimeType to the Database
   */
  public void add(MimeType m) {
    // Entries are keyed by extension, so a later MimeType with the same extension replaces the
    // earlier one.
    ht_mimetypes.put(m.extension, m);
  }
}
