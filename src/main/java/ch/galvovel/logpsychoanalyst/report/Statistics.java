/*
 * Marker type with no methods; it serves as the key type for report builder registration and as
 * the argument of buildReport.
 */
package ch.galvovel.logpsychoanalyst.report;

public interface Statistics
  {

  }
