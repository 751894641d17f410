/*
 * Statistics entry for a language code with its own daily activity storage. Equality and hash code
 * use the code, and the name comes from Locale.getDisplayLanguage in the default display locale.
 */
package ch.galvovel.logpsychoanalyst;

import java.util.Locale;

public class RecognizedLanguage
  extends HTTPStatisticElement
  implements DailyActivityStorageOwner {

  private DailyActivityStorage daily_activity_storage = new DailyActivityStorage();

  public String language;


  public RecognizedLanguage(String language) {
    this.language = language;
    // With a null code the storage stays unnamed and getName reports "Unknown language", but
    // equals and hashCode still dereference the code, so they need it non-null.
    if (language != null) {
      daily_activity_storage.setName(getName());
    }
  }

  public int hashCode() {
    return language.hashCode();
  }

  public DailyActivityStorage getDailyActivityStorage() {
    return daily_activity_storage;
  }

  public boolean equals(Object o) {
    if (o.getClass() != getClass()) {
      return false;
    }
    RecognizedLanguage c = (RecognizedLanguage) o;
    return language.equals(c.language);
  }

  public String getName() {
    if (language == null) {
      return "Unknown language";
    }
    // For example, "de" yields the display name of German in the default display locale.
    return new Locale(language).getDisplayLanguage();
  }

  public String toString() {
    return getName() + " (" + nbr_pages + " pages, " + nbr_hits + " hits, " + size + " bytes)";
  }

}
