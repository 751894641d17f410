/*
 * Contract for plugins that return an HTML report section for a given builder and visitor type.
 */
package ch.galvovel.logpsychoanalyst.plugins.report;

import ch.galvovel.logpsychoanalyst.plugins.Plugin;
import ch.galvovel.logpsychoanalyst.report.HTTPStatisticsHTMLReportBuilder;

public interface ReportPlugin extends Plugin
{
    public String getReport(HTTPStatisticsHTMLReportBuilder report_builder, String visitor_type);
}
