package ch.galvovel.logpsychoanalyst.report;

import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.plugins.PluginManager;

import java.awt.Color;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Builds the HTML report for HTTP statistics.
 */
public class HTTPStatisticsHTMLReportBuilder implements ReportBuilder {
	
    Color[] colors={Color.red, Color.green, Color.blue, Color.black, Color.cyan, Color.gray, Color.orange.darker(), Color.magenta, Color.green.darker().darker(), Color.pink};

    public int nbr_displayed_hosts=10;
    public int nbr_displayed_countries=10;
    public int nbr_displayed_bad_links=10;
    public int nbr_displayed_bad_referer_links=10;
    public int nbr_displayed_os=10;
    public int nbr_displayed_pages=10;
    public int nbr_displayed_referers=13;

    public boolean report_unknown_language=false;
    public boolean generate_visit_map=false;
    public boolean generate_detailed_useragent_graphs=true;
    public boolean generate_detailed_unknow_ua_graphs=true;

    
    /**
     * One more entry than bins, so every bin has both a start and an end.
     */
    public GregorianCalendar[] timestamps_hours=new GregorianCalendar[HTTPStatistics.nbr_bins_server_activity_hours+1];
    public GregorianCalendar[] timestamps_days_of_week=new GregorianCalendar[8];
    public GregorianCalendar[] timestamps_days=null;
    
    
    // Configuration
    
    boolean do_sorbs=false;
    boolean do_ahbl=false;

    // Icons
    final String unknown_icon="<img alt=\"Displays details about unknown informations\" src=\"images/unknown.png\" style=\"border: 0px solid ; width: 16px; height: 16px;\" align=\"middle\">";
    final String details_icon="<img src=\"images/details.png\" border=0>";
    
    final String URL_IMAGE_YES="<img src=\"images/yes.png\" border=0>";
    final String URL_IMAGE_NO="<img src=\"images/no.png\" border=0>";
    

    public HTTPStatisticsBuilder stat_builder = null;
    private double avg_pages_per_visit = -1;
    
    /**
     * Stores the report host.
     *
     * @see Host
     */
    public Host host;

    /**
     * Stores the report directory.
     */
    public String report_directory=null;

    /**
     * Stores the plugin implementations.
     *
     * @see PluginManager
     */
    Vector plugins=PluginManager.getReportPlugins();

    /**
     * Constructs a HTTP statistics HTML report builder.
     */
    public HTTPStatisticsHTMLReportBuilder() {
        
        // Populate the hour timestamps.
        {
            int hours_in_day=24;
            int minutes_in_hour=60;
            for (int i=0; i<timestamps_hours.length-1; i++) {
                // Splits the day into equal bins. With 48 bins, i=3 gives 1.5 hours, so 01:30.
                double full_hour=(double)i*hours_in_day/(timestamps_hours.length-1);
                int hour=(int)full_hour;
                int minute=(int)((full_hour-hour)*minutes_in_hour);
                timestamps_hours[i]=new GregorianCalendar(2004, 2, 1, hour, minute, 0);
            }
            // The extra slot closes the last bin. Hour 24 is accepted by the lenient calendar and
            // becomes midnight of the next day.
            timestamps_hours[timestamps_hours.length-1]=new GregorianCalendar(2004, 2, 1, hours_in_day, 0, 0);
        }
        // Populate the day of week timestamps.
        {
            for (int i=0; i<timestamps_days_of_week.length-1; i++) {
                // Months are zero-based. The entries are seven consecutive midnights.
                timestamps_days_of_week[i]=new GregorianCalendar(2004, 9, 3+i, 0, 0, 0);
            }
            // The eighth entry, one day past the seventh, closes the week.
            timestamps_days_of_week[timestamps_days_of_week.length-1]=new GregorianCalendar(2004, 9, 10, 0, 0, 0);
        }

        
    }

    /**
     * Computes the log2 of a number.
     *
     * @param n the number to compute the log2 for.
     */
    public double log2(double n) {
        // For example, log2(8) is 3. Zero gives negative infinity and negative input gives NaN.
        return Math.log(n)/Math.log(2.0);
    }

    /**
     * Sets the statistics builder to use to obtain the required stats.
     *
     * @param stat_builder the statistics builder to use.
     */
    public void setStatisticsBuilder(StatisticsBuilder stat_builder) {
        // Throws ClassCastException for any builder that is not an HTTPStatisticsBuilder.
        this.stat_builder=(HTTPStatisticsBuilder)stat_builder;
    }

    static { 
    	Class c=null;
    	// Registers this builder with the factory for HTTPStatistics as soon as the class loads. A
    	// lookup failure becomes NoClassDefFoundError, so loading the class fails outright.
    	try { c=Class.forName("ch.galvovel.logpsychoanalyst.report.HTTPStatisticsHTMLReportBuilder"); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } builderClass=c;
        Class stat=null;
        try { stat=Class.forName("ch.galvovel.logpsychoanalyst.report.HTTPStatistics"); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } statisticsClass=stat;
    	ReportBuilderFactory.registerReportBuilder(c, stat);
    }
    // Classes used to register the ReportBuilder with the ReportBuilderFactory.
    static Class builderClass;
    /**
     * These fields have no initializers, so the values set by the static block above stay. An
     * initializer added here would run after the block and overwrite them.
     */
    static Class statisticsClass;
    
}
