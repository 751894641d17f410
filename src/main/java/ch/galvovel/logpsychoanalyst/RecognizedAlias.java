/*
 * Statistics entry for an alias, with its own daily activity storage named after the alias.
 * Equality and hash code depend only on the alias name.
 */
package ch.galvovel.logpsychoanalyst;

public class RecognizedAlias
  extends HTTPStatisticElement
  implements DailyActivityStorageOwner {

  public Alias alias;

  private DailyActivityStorage daily_activity_storage = null;

  public RecognizedAlias(String alias) {
    this.alias = new Alias(alias);
    daily_activity_storage = new DailyActivityStorage(alias);
  }

  /**
   * Compares only objects of exactly the same class, by alias name, matching hashCode so that two
   * entries for one name act as one key in hash collections.
   */
  public boolean equals(Object o) {
    if (o.getClass() != getClass()) {
      return false;
    }
    RecognizedAlias other = (RecognizedAlias) o;
    return other.alias.getName().equals(alias.getName());
  }

  public DailyActivityStorage getDailyActivityStorage() {
    return daily_activity_storage;
  }

  public int hashCode() {
    return alias.getName().hashCode();
  }

  /**
   * Ignores unknown_url and returns the alias name.
   */
  public String getName(String unknown_url) {
    return alias.getName();
  }

  public String toString() {
    return alias.getName() + "    (" + nbr_pages + " pages, " + nbr_hits + " hits, " + size + " bytes)";
  }

}
