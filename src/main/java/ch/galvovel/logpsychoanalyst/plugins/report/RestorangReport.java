/*
 * Adds one Resto-rang.ch section per tracked key to the HTML report. Six static getters turn the
 * RestorangStatus elements of a DailyActivityStorage range into plot series: three counts (views
 * per day, votes and comments) and three ratings. getReport finds the RestorangTracker in the stat
 * builder's plugins and walks its ht_stats table. For each key it writes two PNGs through the
 * report builder, one from the count getters and one from the rating getters, then appends a table
 * that shows both. The views and votes getters write corrected values back into the elements they
 * read, so any later read of those elements sees the adjusted numbers.
 */
package ch.galvovel.logpsychoanalyst.plugins.report;

import ch.galvovel.logpsychoanalyst.DailyActivityStorage;
import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.RestorangStatus;
import ch.galvovel.logpsychoanalyst.StatisticElement;
import ch.galvovel.logpsychoanalyst.StatisticElementArrayGetter;
import ch.galvovel.logpsychoanalyst.plugins.PluginConfigurator;
import ch.galvovel.logpsychoanalyst.plugins.PluginManager;
import ch.galvovel.logpsychoanalyst.plugins.RestorangTracker;
import ch.galvovel.logpsychoanalyst.report.HTTPStatisticsHTMLReportBuilder;

import java.util.Enumeration;

public class RestorangReport implements ReportPlugin
{
    static
    {
        // Registered with PluginManager once, when the class is initialised.
        PluginManager.registerReportPlugin(new RestorangReport());
    }

    /**
     * Overwritten by every getReport call, so it holds the builder from the most recent call.
     */
    HTTPStatisticsHTMLReportBuilder report_builder = null;

    /**
     * Turns a running view total into views per day. Zero totals are first filled by spreading the
     * next non-zero total over the gap. Each day is then the difference from the previous total,
     * or the total itself when it falls below the previous one.
     */
    public static final StatisticElementArrayGetter getter_nbr_views =
            new StatisticElementArrayGetter()
            {
                public String getValueName()
                {
                    return "Nombre de vues/jour";
                }

                public double[] getValues(DailyActivityStorage das, long first_date, long last_date)
                {
                    StatisticElement[] elements = das.getRange(first_date, last_date);

                    double[] values = new double[elements.length];

                    // Double.MIN_VALUE is the smallest positive double, so the first day's value
                    // is its own total minus a negligible amount.
                    double nbr_views_this_month_yesterday = Double.MIN_VALUE;
                    double nbr_views_this_month;

                    for (int i = 0; i < elements.length; i++)
                    {
                        RestorangStatus el = (RestorangStatus) elements[i];

                        nbr_views_this_month = el.nbr_views;

                        if (nbr_views_this_month == 0)
                        {
                        	/*
                        	 No views recorded for this day: spread the next non-zero
                        	 value linearly over the gap up to that element.
                        	 */
                        	
                        	int next_non_zero_index = i + 1;
                        	
                        	// Stays false when every later element is also zero; the day then
                        	// keeps 0 and no element is rewritten.
                        	boolean found_non_zero = false;
                        	
                        	double next_non_zero_views = 0.0;
                        	
                        	for(int j=i+1;j<elements.length;j++)
                        	{
                        		next_non_zero_views = ((RestorangStatus)elements[j]).nbr_views;
                        		
                        		if(next_non_zero_views != 0.0)
                        		{
                            		next_non_zero_index = j;
                            		
                            		found_non_zero = true;
                            		
                            		break;
                        		}
                        	}
                        	
                        	if(found_non_zero)
                        	{
                        		// Divides by the count of elements from i to the non-zero one,
                        		// both included. For example, totals [0, 0, 9] at i=0 give
                        		// next_non_zero_index 2 and a mean of 9/3 = 3.
                        		double mean_value = next_non_zero_views / (next_non_zero_index - i + 1.0);
                        		
                        		System.out.println("spreading value: " + mean_value);
                        		
                        		// This day's total becomes the truncated mean, here 3.
                        		nbr_views_this_month = (long)mean_value;
                        		
                             	// Writes a linear ramp back into the elements, here 3, 6, 9, so
                             	// the next iterations read 6 and 9 instead of 0 and each day's
                             	// difference is 3. The long casts truncate: totals [0, 0, 7] give
                             	// a mean of 2.33 and a ramp of 2, 4, 7.
                             	for(int j=i;j<=next_non_zero_index;j++)
                            	{
                            		((RestorangStatus)elements[j]).nbr_views = (long)(mean_value * (j - i + 1));
                            	}
                        	}
                        }
                        
                        double nbr_views_this_day;
                                
                        // A negative total on either day gives 0 for this day.
                        if (nbr_views_this_month_yesterday < 0
                                || nbr_views_this_month < 0)
                        {
                            nbr_views_this_day = 0;
                        }
                        else
                        {
                            // A total below yesterday's is treated as a counter restart, so the
                            // new total itself is the day's count. Yesterday 120 and today 15
                            // gives 15; today 135 also gives 15, by subtraction.
                            if (nbr_views_this_month < nbr_views_this_month_yesterday)
                            {
                                nbr_views_this_day = nbr_views_this_month;
                            }
                            else
                            {
                                nbr_views_this_day = nbr_views_this_month - nbr_views_this_month_yesterday;
                            }
                        }

                        values[i] = nbr_views_this_day;
                        
                        System.out.println(nbr_views_this_month + " " + nbr_views_this_month_yesterday + " " + nbr_views_this_day);

                        // Carries this day's total, spread or not, into the next iteration.
                        nbr_views_this_month_yesterday = nbr_views_this_month;
                    }

                    return values;
                }
            };

    /**
     * Plots the vote count per day as stored. A negative value that follows a positive one is
     * replaced by that previous value and written back into the element, so [5, -1, -1] becomes
     * [5, 5, 5].
     */
    public static final StatisticElementArrayGetter getter_nbr_app =
            new StatisticElementArrayGetter()
            {
                public String getValueName()
                {
                    return "Nombre de votes";
                }

                public double[] getValues(DailyActivityStorage das, long first_date, long last_date)
                {
                    StatisticElement[] elements = das.getRange(first_date, last_date);

                    double[] values = new double[elements.length];

                    // Starts at -1, so a negative first element, or a negative one after a zero or
                    // negative run, is left as it is.
                    long nbr_app_yesterday = -1;

                    for (int i = 0; i < elements.length; i++)
                    {
                        RestorangStatus el = (RestorangStatus) elements[i];

                        if (el.nbr_app < 0
                                && nbr_app_yesterday > 0)
                        {
                            el.nbr_app = nbr_app_yesterday;
                        }

                        values[i] = el.nbr_app;

                        nbr_app_yesterday = el.nbr_app;
                    }

                    return values;
                }
            };

    /**
     * Plots each element's comment count unchanged.
     */
    public static final StatisticElementArrayGetter getter_nbr_comments =
            new StatisticElementArrayGetter()
            {
                public String getValueName()
                {
                    return "Nombre de commentaires";
                }


                public double[] getValues(DailyActivityStorage das, long first_date, long last_date)
                {
                    StatisticElement[] elements = das.getRange(first_date, last_date);

                    double[] values = new double[elements.length];

                    for (int i = 0; i < elements.length; i++)
                    {
                        RestorangStatus el = (RestorangStatus) elements[i];

                        values[i] = el.nbr_comments;
                    }

                    return values;
                }
            };

    /**
     * This getter and the two below each copy one rating field per element, without adjustment.
     */
    public static final StatisticElementArrayGetter getter_app_globale =
            new StatisticElementArrayGetter()
            {
                public String getValueName()
                {
                    return "Note globale";
                }

                public double[] getValues(DailyActivityStorage das, long first_date, long last_date)
                {
                    StatisticElement[] elements = das.getRange(first_date, last_date);

                    double[] values = new double[elements.length];

                    for (int i = 0; i < elements.length; i++)
                    {
                        RestorangStatus el = (RestorangStatus) elements[i];

                        values[i] = el.app_globale;
                    }

                    return values;
                }
            };

    public static final StatisticElementArrayGetter getter_app_cuisine =
            new StatisticElementArrayGetter()
            {
                public String getValueName()
                {
                    return "Note cuisine";
                }

                public double[] getValues(DailyActivityStorage das, long first_date, long last_date)
                {
                    StatisticElement[] elements = das.getRange(first_date, last_date);

                    double[] values = new double[elements.length];

                    for (int i = 0; i < elements.length; i++)
                    {
                        RestorangStatus el = (RestorangStatus) elements[i];

                        values[i] = el.app_cuisine;
                    }

                    return values;
                }
            };

    public static final StatisticElementArrayGetter getter_app_contexte =
            new StatisticElementArrayGetter()
            {
                public String getValueName()
                {
                    return "Note contexte";
                }

                public double[] getValues(DailyActivityStorage das, long first_date, long last_date)
                {
                    StatisticElement[] elements = das.getRange(first_date, last_date);

                    double[] values = new double[elements.length];

                    for (int i = 0; i < elements.length; i++)
                    {
                        RestorangStatus el = (RestorangStatus) elements[i];

                        values[i] = el.app_contexte;
                    }

                    return values;
                }
            };


    /**
     * Emits one section per key of ht_stats, in the order keys() returns them; empty for
     * "non-human" visitors or a missing or unused tracker.
     */
    public String getReport(HTTPStatisticsHTMLReportBuilder report_builder, String visitor_type)
    {
        if(visitor_type.equals("non-human")) return "";

        this.report_builder = report_builder;

        RestorangTracker cn_tracker = null;

        // Unlike the PhpBB report, this looks in the stat builder's own plugin list and takes the
        // first RestorangTracker found.
        Enumeration e = report_builder.stat_builder.plugins.elements();

        while (e.hasMoreElements())
        {
            Object plugin = e.nextElement();

            if (plugin instanceof RestorangTracker)
            {
                cn_tracker = (RestorangTracker) plugin;

                break;
            }
        }

        // Without a tracker, or with one whose used flag is false, no graphics are written and the
        // result is empty.
        if (cn_tracker == null || cn_tracker.used == false) return "";

        String key;

        String result = "";

        // Sections follow the order of the ht_stats key enumeration; each key's value is cast to
        // DailyActivityStorage, so any other value type throws ClassCastException.
        Enumeration keys = cn_tracker.ht_stats.keys();

        while (keys.hasMoreElements())
        {
            key = (String) keys.nextElement();

            DailyActivityStorage das =
                    (DailyActivityStorage) cn_tracker.ht_stats.get(key);

            String figure_title = "Nombre de vues/commentaires/votes";

            String figure_xlabel = "Time";
            String figure_ylabel = "";

            // Each key gets its own pair of image files, named after the key, under
            // report_directory.
            String filename = "resto-rang." + key + ".nbr.png";

            boolean normalized = false;
            int figure_width = 450;
            int figure_height = 150;

            StatisticElementArrayGetter[] getters = new StatisticElementArrayGetter[]
                    {
                            getter_nbr_views,
                            getter_nbr_app,
                            getter_nbr_comments,
                    };

            // The count graphic is drawn first; its views and votes getters rewrite elements of
            // das before the rating graphic below reads the same storage, though that graphic
            // reads only rating fields.
            report_builder.writeGraphic(report_builder.timestamps_days,
                    das, report_builder.report_directory + filename, normalized,
                    getters, figure_title, figure_xlabel, figure_ylabel, figure_width, figure_height, 14);


            {
                String figure_title2 = "Votes";

                String filename2 = "resto-rang." + key + ".app.png";

                StatisticElementArrayGetter[] getters2 = new StatisticElementArrayGetter[]
                        {
                                getter_app_globale,
                                getter_app_cuisine,
                                getter_app_contexte,
                        };

                boolean normalized2 = false;

                report_builder.writeGraphic(report_builder.timestamps_days,
                        das, report_builder.report_directory + filename2, normalized2,
                        getters2, figure_title2, figure_xlabel, figure_ylabel, figure_width, figure_height, 3);

                // Each key's block is appended to result; with no keys, the method returns an
                // empty string.
                result += "<p><table class=\"reporttable\"><tr>"
                        + "<td class=\"tabletitle\">&nbsp;Resto-rang.ch (" + key + ")</td>"
                        + "<td align=right><a href=help/restorang.html><img border=0 src=images/help.png></a></td>"
                        + "</tr>"
                        + "<tr><td colspan=2 nowrap>"
                        + "<img src=\"" + filename + "\">"
                        + "<img src=\"" + filename2 + "\">"
                        + "</td></tr></table>";
            }
        }

        return result;
    }

    public String toString()
    {
        return getClass().getSimpleName() + " (build Resto-rang.ch report)";
    }

    public PluginConfigurator getConfigPanel(Host h)
    {
        return null;
    }
}
