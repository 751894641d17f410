package ch.galvovel.logpsychoanalyst.plugins;

import ch.galvovel.logpsychoanalyst.Visit;
import ch.galvovel.logpsychoanalyst.logformat.LogFormat;
import ch.galvovel.logpsychoanalyst.report.HTTPStatistics;

/**
 * A plugin fed every log record in turn: processRecord updates the visit and statistics, isAHit
 * lets the plugin declare the record a hit.
 */
public interface GeneralPlugin extends Plugin {

    /**
     * Get a value out of a plugin
     *
     * @param key name of the value
     *
     * @return the value, or null if unknown
     */

    Object getValue(String key);


    /**
     * The main method; its job is to ignore the record if its of no interest,
     * or process the data by updating counters/stats.
     * This is a "plug" in the pipeline.
     *
     * @param log_record the current record being processed
     * @param visit the current visit
     * @param stats the statistics being built
     */

    public void processRecord(LogFormat log_record, Visit visit, HTTPStatistics stats);


    /**
     *
     * @param lf LogFormat
     *
     * @return true if the record is a hit, otherwise false
     */
    public boolean isAHit(LogFormat lf);
}
