/*
 * Declares a plugin contract for handling one Visit against the running HTTPStatistics and for
 * returning computed values by a string identifier.
 */
package ch.galvovel.logpsychoanalyst.plugins.visit;

import ch.galvovel.logpsychoanalyst.Visit;
import ch.galvovel.logpsychoanalyst.plugins.Plugin;
import ch.galvovel.logpsychoanalyst.report.HTTPStatistics;

public interface VisitPlugin extends Plugin
  {

  void processVisit(Visit visit, HTTPStatistics statistics);

  public Object getValue(String identifier);

  }
