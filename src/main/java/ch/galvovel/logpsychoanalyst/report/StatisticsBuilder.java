/*
 * Abstract producer that processes log files for a Host and exposes the resulting Statistics,
 * which stays null until a subclass assigns it.
 */
package ch.galvovel.logpsychoanalyst.report;

import ch.galvovel.logpsychoanalyst.Host;

public abstract class StatisticsBuilder
  {
  protected Statistics statistics = null;

  public abstract String toString();

  public abstract void processLogFiles(Host host);


  public Statistics getStatistics()
    {
    return statistics;
    }


  }
