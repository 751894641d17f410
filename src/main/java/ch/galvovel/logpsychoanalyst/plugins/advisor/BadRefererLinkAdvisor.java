/*
 * Advisor that keeps only an HTTPStatisticsBuilder and ignores the report builder it is given.
 * getHTMLAdvice returns an empty string whether or not a builder has been set, because the buffer
 * it builds is never written to.
 */
package ch.galvovel.logpsychoanalyst.plugins.advisor;

import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.plugins.PluginConfigurator;
import ch.galvovel.logpsychoanalyst.report.HTTPStatisticsBuilder;
import ch.galvovel.logpsychoanalyst.report.ReportBuilder;
import ch.galvovel.logpsychoanalyst.report.StatisticsBuilder;

/**
 * Advisor plugin for bad referer links; it currently produces an empty advice.
 */
public class BadRefererLinkAdvisor implements AdvisorPlugin {

    HTTPStatisticsBuilder stat_builder = null;

    /**
     * Any other builder type leaves stat_builder unchanged.
     */
    public void setStatisticsBuilder(StatisticsBuilder stat_builder) {
        if (stat_builder instanceof HTTPStatisticsBuilder) {
            this.stat_builder = (HTTPStatisticsBuilder) stat_builder;
        }
    }

    public void setReportBuilder(ReportBuilder report_builder) {
    }

    public String getHTMLAdvice() {
        if (stat_builder == null) {
            return "";
        }

        StringBuffer buffer = new StringBuffer();
        return new String(buffer);
    }

    public PluginConfigurator getConfigPanel(Host host) {
        return null;
    }
}
