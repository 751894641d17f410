/*
 * Declares a builder that is given a StatisticsBuilder and produces a report from a Statistics
 * object.
 */
package ch.galvovel.logpsychoanalyst.report;

public interface ReportBuilder
  {

  public void setStatisticsBuilder(StatisticsBuilder statisticsBuilder);
  public void buildReport(Statistics stats);


  }
