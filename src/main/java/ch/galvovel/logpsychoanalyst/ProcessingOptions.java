/*
 * Holds the analysis switches and numeric limits. Each one is stored as a typed field but exposed
 * through a String setter and getter pair plus a typed getter. The String forms parse on the way
 * in and format on the way out, so a value read through a String getter and passed back to its
 * setter round-trips unchanged. An XML comment string is carried alongside to serve the
 * XMLCommentedElement interface.
 */
package ch.galvovel.logpsychoanalyst;

import ch.galvovel.tools.XMLCommentedElement;

public class ProcessingOptions
  implements XMLCommentedElement {

  /**
   * Starts null; setDefaultXMLComment stores it and getXMLComment returns it as is.
   */
  protected String xml_comment = null;

  /**
   * Defaults: country, MIME type, worm, robot-trap, temporal country lookup and detailed
   * unknown-user-agent reports start on; reverse DNS, sorbs, ahbl, visit map and detailed
   * user-agent reports start off.
   */
  private boolean recognize_country = true;
  private boolean recognize_mime_type = true;
  private boolean detect_worms = true;
  private boolean robot_trap = true;
  private boolean reverse_dns = false;
  private boolean sorbs = false;
  private boolean ahbl = false;
  private boolean temporal_ip_to_country = true;
  private boolean generate_visit_map = false;
  private boolean generate_detailed_ua_reports = false;
  private boolean generate_detailed_uua_reports = true;

  /**
   * Integer defaults of 30, 30 and 60. They change only through the String setters below, which
   * parse the text.
   */
  private int visit_timeout = 30;
  private int max_visit_duration = 30;
  private int nbr_bins_visit_duration_histo = 60;


  public ProcessingOptions() {
  }

  public String getXMLComment() {
    return xml_comment;
  }

  public void setDefaultXMLComment(String comment) {
    xml_comment = comment;
  }

  /**
   * Boolean.parseBoolean yields true only for "true" in any letter case. Null, "yes", "1" or any
   * other text turns the option off instead of failing. The same holds for every boolean setter in
   * this class.
   */
  public void setIPtoCountry(String boolean_value) {
    recognize_country = Boolean.parseBoolean(boolean_value);
  }

  /**
   * Returns "true" or "false", which is the form the setter accepts back.
   */
  public String getIPtoCountry() {
    return Boolean.toString(recognize_country);
  }

  /**
   * The AsBoolean getters give processing code the raw field, while the String pair serves
   * text-based configuration.
   */
  public boolean getIPtoCountryAsBoolean() {
    return recognize_country;
  }

  public void setRecognizeMimeType(String boolean_value) {
    recognize_mime_type = Boolean.parseBoolean(boolean_value);
  }

  public String getRecognizeMimeType() {
    return Boolean.toString(recognize_mime_type);
  }

  public boolean getRecognizeMimeTypeAsBoolean() {
    return recognize_mime_type;
  }

  public void setDetectWorms(String boolean_value) {
    detect_worms = Boolean.parseBoolean(boolean_value);
  }

  public String getDetectWorms() {
    return Boolean.toString(detect_worms);
  }

  public boolean getDetectWormsAsBoolean() {
    return detect_worms;
  }

  public void setDetectRobotTrap(String boolean_value) {
    robot_trap = Boolean.parseBoolean(boolean_value);
  }

  public String getDetectRobotTrap() {
    return Boolean.toString(robot_trap);
  }

  public boolean getDetectRobotTrapAsBoolean() {
    return robot_trap;
  }

  public void setTemporalIPtoCountry(String boolean_value) {
    temporal_ip_to_country = Boolean.parseBoolean(boolean_value);
  }

  public String getTemporalIPtoCountry() {
    return Boolean.toString(temporal_ip_to_country);
  }

  public boolean getTemporalIPtoCountryAsBoolean() {
    return temporal_ip_to_country;
  }

  public void setReverseDNS(String boolean_value) {
    reverse_dns = Boolean.parseBoolean(boolean_value);
  }

  public String getReverseDNS() {
    return Boolean.toString(reverse_dns);
  }

  public boolean getReverseDNSAsBoolean() {
    return reverse_dns;
  }

  public void setSorbs(String boolean_value) {
    sorbs = Boolean.parseBoolean(boolean_value);
  }

  public String getSorbs() {
    return Boolean.toString(sorbs);
  }

  public boolean getSorbsAsBoolean() {
    return sorbs;
  }

  public void setAhbl(String boolean_value) {
    ahbl = Boolean.parseBoolean(boolean_value);
  }

  public String getAhbl() {
    return Boolean.toString(ahbl);
  }

  public boolean getAhblAsBoolean() {
    return ahbl;
  }

  public void setGenerateVisitMap(String boolean_value) {
    generate_visit_map = Boolean.parseBoolean(boolean_value);
  }

  public String getGenerateVisitMap() {
    return Boolean.toString(generate_visit_map);
  }

  public boolean getGenerateVisitMapAsBoolean() {
    return generate_visit_map;
  }

  public void setGenerateDetailedUseragentReports(String boolean_value) {
    generate_detailed_ua_reports = Boolean.parseBoolean(boolean_value);
  }

  public String getGenerateDetailedUseragentReports() {
    return Boolean.toString(generate_detailed_ua_reports);
  }

  public boolean getGenerateDetailedUseragentReportsAsBoolean() {
    return generate_detailed_ua_reports;
  }

  public void setGenerateDetailedUnknownUseragentsReports(String boolean_value) {
    generate_detailed_uua_reports = Boolean.parseBoolean(boolean_value);
  }

  public String getGenerateDetailedUnknownUseragentsReports() {
    return Boolean.toString(generate_detailed_uua_reports);
  }

  public boolean getGenerateDetailedUnknownUseragentsReportsAsBoolean() {
    return generate_detailed_uua_reports;
  }

  /**
   * Integer.parseInt throws NumberFormatException on null, empty, non-numeric or out-of-int-range
   * text, and visit_timeout then keeps its previous value. No range check is made, so zero or
   * negative values are stored as given.
   */
  public void setVisitTimeout(String int_value) {
    visit_timeout = Integer.parseInt(int_value);
  }

  /**
   * Formats the stored int, e.g. 30 becomes "30", which setVisitTimeout parses back to the same
   * value.
   */
  public String getVisitTimeout() {
    return Integer.toString(visit_timeout);
  }

  public int getVisitTimeoutAsInt() {
    return visit_timeout;
  }

  /**
   * Follows the same parsing and failure rules as setVisitTimeout.
   */
  public void setMaxVisitDuration(String int_value) {
    max_visit_duration = Integer.parseInt(int_value);
  }

  public String getMaxVisitDuration() {
    return Integer.toString(max_visit_duration);
  }

  /**
   * Returns the parsed max_visit_duration for numeric use.
   */
  public int geMaxVisitDurationAsInt() {
    return max_visit_duration;
  }

  /**
   * Parses with Integer.parseInt like the other numeric setters; for example, "60" sets the bin
   * count to 60, and malformed text throws and leaves the previous count in place.
   */
  public void setNbrBinsVisitDurationHist(String int_value) {
    nbr_bins_visit_duration_histo = Integer.parseInt(int_value);
  }

  public String getNbrBinsVisitDurationHist() {
    return Integer.toString(nbr_bins_visit_duration_histo);
  }

  /**
   * Returns the parsed histogram bin count for numeric use.
   */
  public int geNbrBinsVisitDurationHistAsInt() {
    return nbr_bins_visit_duration_histo;
  }

}
