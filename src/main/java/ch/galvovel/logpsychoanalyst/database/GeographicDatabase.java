package ch.galvovel.logpsychoanalyst.database;

import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Database containing the TimeZone for the various countries.
 */
public class GeographicDatabase {
  /**
   * all TimeZones (key: country, value: TimeZone)
   */
  private Hashtable ht_timezones = new Hashtable();

  /**
   * finds the TimeZone for the given country
   */
  public TimeZone getTimeZone(String country_code) {
    // Returns null when no TimeZone was added for this country code. Keys must match exactly.
    return((TimeZone)ht_timezones.get(country_code));
  }

  /**
   * returns all the defined timezones
   */
  public Hashtable getTimeZones() {
    // This is the live table, not a copy, so changes made through it change this database.
    return(ht_timezones);
  }

  /**
   * adds a TimeZone to the database
   */
  public void addTimeZone(String country_code, TimeZone tz) {
    // A second call with the same country code replaces the earlier TimeZone.
    ht_timezones.put(country_code, tz);
  }
}
