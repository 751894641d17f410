/*
 * Contract for plugins that turn collected statistics into HTML advice: the host passes in its
 * statistics and report builders, then asks for the advice text.
 */
package ch.galvovel.logpsychoanalyst.plugins.advisor;

import ch.galvovel.logpsychoanalyst.plugins.Plugin;
import ch.galvovel.logpsychoanalyst.report.ReportBuilder;
import ch.galvovel.logpsychoanalyst.report.StatisticsBuilder;

/**
 * Interface for a plugin to advice on site improvements.
 * 
 */
public interface AdvisorPlugin extends Plugin {
    public void setStatisticsBuilder(StatisticsBuilder stat_builder);

    public void setReportBuilder(ReportBuilder report_builder);

    public String getHTMLAdvice();
}
