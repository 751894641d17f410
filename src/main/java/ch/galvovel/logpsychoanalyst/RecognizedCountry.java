/*
 * Statistics entry for a country code with its own daily activity storage. Equality and hash code
 * use the code, and display names come from Locale.getDisplayCountry, which uses the default
 * display locale.
 */
package ch.galvovel.logpsychoanalyst;

import java.util.Locale;

public class RecognizedCountry
  extends HTTPStatisticElement
  implements DailyActivityStorageOwner {

  private DailyActivityStorage daily_activity_storage = new DailyActivityStorage();

  public String country_code;


  public RecognizedCountry(String country_code) {
    this.country_code = country_code;
    // A null code leaves the storage unnamed, but the other methods dereference country_code, so
    // they need a non-null code.
    if (country_code != null) {
      daily_activity_storage.setName(new Locale("en", country_code).getDisplayCountry());
    }
  }

  public int hashCode() {
    return country_code.hashCode();
  }

  public DailyActivityStorage getDailyActivityStorage() {
    return daily_activity_storage;
  }

  public boolean equals(Object o) {
    if (o.getClass() != getClass()) {
      return false;
    }
    RecognizedCountry c = (RecognizedCountry) o;
    return country_code.equals(c.country_code);
  }

  public String getName() {
    // Builds an HTML fragment: a flag image named by the lower-cased code, e.g. "CH" gives
    // images/country_flag/ch.gif, followed by the country's display name.
    return "<img src=\"images/country_flag/" + country_code.toLowerCase() + ".gif\"> " + new Locale("en", country_code).getDisplayCountry();
  }

  public String toString() {
    return new Locale("en", country_code).getDisplayCountry() + " (" + nbr_pages + " pages, " + nbr_hits + " hits, " + size + " bytes)";
  }

}
