package ch.galvovel.logpsychoanalyst.database;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Parser for the geographic database: data/country_timezones.txt holds one line per country, its
 * code in lower case then its time zone ID (e.g. "ch Europe/Zurich"). Empty lines and lines
 * starting with '#' are skipped.
 */
public class GeographicDatabaseParser {
  // singleton reference
  private static GeographicDatabaseParser default_parser = null;
  // data
  private GeographicDatabase singleton = null;

  /**
   * Constructor (private to obey the rules of the Singleton pattern)
   */
  private GeographicDatabaseParser() {
    singleton = new GeographicDatabase();
    parse();
  }

  /**
   * returns the pre-loaded default geographic database
   */
  public static GeographicDatabase getDefaultDatabase() {
    if (default_parser == null) {
      default_parser = new GeographicDatabaseParser();
    }
    return(default_parser.singleton);
  }

  /**
   * parses the geographic database. It runs in IPGeographyUtil's static block, so errors are
   * printed and never thrown: a missing file leaves the database empty.
   */
  public void parse() {
    BufferedReader in = null;
    try {
      in = new BufferedReader(new InputStreamReader(new FileInputStream("data/country_timezones.txt"), "UTF-8"));
      String line;
      while ((line = in.readLine()) != null) {
        line = line.trim();
        if (line.length() == 0 || line.startsWith("#")) continue;
        StringTokenizer st = new StringTokenizer(line);
        String country_code = st.nextToken();
        singleton.addTimeZone(country_code, TimeZone.getTimeZone(st.nextToken()));
      }
      System.out.println("Geographic database: "+singleton.getTimeZones().size()+" countries");
    } catch (Exception e) {
      System.out.println("Error loading data/country_timezones.txt: "+e);
    } finally {
      try {
        if (in != null) in.close();
      } catch (IOException e) {}
    }
  }
}
