/*
 * Statistics entry for one MimeType with its own daily activity storage, which is named after the
 * type's mimetype string. Equality and hash code delegate to the MimeType, and merge combines both
 * the counters and the daily activity of two entries.
 */
package ch.galvovel.logpsychoanalyst;

public class RecognizedMimeType
  extends HTTPStatisticElement
  implements DailyActivityStorageOwner {

  public MimeType mime_type = null;
  private DailyActivityStorage daily_activity_storage = new DailyActivityStorage();


  /**
   * Leaves mime_type null and the storage unnamed. getName, equals, hashCode and toString need
   * setMimeType to be called first.
   */
  public RecognizedMimeType() {
  }

  public RecognizedMimeType(MimeType mime_type) {
    this.mime_type = mime_type;
    daily_activity_storage.setName(mime_type.mimetype);
  }

  public MimeType getMimeType() {
    return mime_type;
  }

  public String getName() {
    return mime_type.getNameHTML();
  }

  /**
   * Replaces the type without renaming the daily storage, which keeps the name given at
   * construction.
   */
  public void setMimeType(MimeType mime_type) {
    this.mime_type = mime_type;
  }

  /**
   * Adds the other entry's counters through the superclass, then its daily activity, so both
   * tallies stay in step.
   */
  public void merge(RecognizedMimeType other) {
    super.merge(other);
    daily_activity_storage.merge(other.getDailyActivityStorage());
  }

  public DailyActivityStorage getDailyActivityStorage() {
    return daily_activity_storage;
  }

  public boolean equals(Object o) {
    if (o.getClass() != getClass()) {
      return false;
    }
    RecognizedMimeType other = (RecognizedMimeType) o;
    return other.mime_type.equals(mime_type);
  }

  public int hashCode() {
    return mime_type.hashCode();
  }

  public String toString() {
    return mime_type.toString() + " (" + nbr_pages + " pages, " + nbr_hits + " hits, " + size + " bytes)";
  }

}
