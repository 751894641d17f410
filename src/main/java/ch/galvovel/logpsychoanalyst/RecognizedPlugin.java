/*
 * Counts visits, hits and pages for one named plugin, using counters inherited from
 * HTTPStatisticElement, and keeps a DailyActivityStorage labelled with the name minus any leading
 * tag. Equality and hashing go by plugin_name alone, so one instance can stand for each plugin in
 * a hash table. getValue derives four figures by index, including an estimate that splits hits
 * into installed and not installed, and COMPARATOR orders plugins by visits, most first.
 */
package ch.galvovel.logpsychoanalyst;

import java.util.Comparator;

public class RecognizedPlugin extends HTTPStatisticElement
                                     implements DailyActivityStorageOwner
{
    private DailyActivityStorage daily_activity_storage =
                                   new DailyActivityStorage();

    public String plugin_name;

    /**
     * Sorts in descending order of nbr_visits: a plugin with 50 visits comes before one with 20,
     * because 20 - 50 is negative.
     */
    public static final Comparator COMPARATOR = new Comparator()
    {
        public int compare(Object o1, Object o2)
        {
            RecognizedPlugin p1 = (RecognizedPlugin)o1;
            RecognizedPlugin p2 = (RecognizedPlugin)o2;
            return (int)(p2.nbr_visits - p1.nbr_visits);
        }
        public boolean equals(Object o)
        {
            return true;
        }
    };



    public RecognizedPlugin()
    {
    }

    public RecognizedPlugin(String plugin_name)
    {
        this.plugin_name = plugin_name;
        // The greedy pattern removes everything from the first '<' to the last "> " followed by
        // the text after it, so "<b>x</b> Flash" becomes "Flash".
        daily_activity_storage.setName(plugin_name.replaceAll("<.*> ",""));
        // The empty activity is a blank instance made by the no-argument constructor, which sets
        // no name on its storage.
        daily_activity_storage.setEmptyActivity(new RecognizedPlugin());
    }//constructor

    public DailyActivityStorage getDailyActivityStorage()
    {
        return daily_activity_storage;
    }//getDailyActivityStorage

    /**
     * Two plugins are equal when their names are equal; hashCode uses the same name, so equal
     * objects hash alike.
     */
    public boolean equals(Object o)
    {
        if (o.getClass() != this.getClass())
            return false;

        RecognizedPlugin p = (RecognizedPlugin)o;

        return p.plugin_name.equals(plugin_name);
    }//equals

    public int hashCode()
    {
        return plugin_name.hashCode();
    }//hashCode

    public long getTotal(int index)
    {
        // The sum of visits, hits and pages; with 3, 10 and 5 it gives 18.
        return nbr_visits+nbr_hits+nbr_pages;
    }//getTotal

    public long getValue(int index)
    {
        // Estimates installs as hits scaled by the share of visits in visits plus pages, using
        // integer division. With 100 hits, 30 visits and 70 pages this gives 3000/100 = 30
        // installed, so index 3 gives 70. max(1, ...) prevents a division by zero when both counts
        // are 0.
        long nbr_installed_predicted =
          (nbr_hits * nbr_visits)/(Math.max(1,nbr_visits + nbr_pages));

        long value;
        if (index == 1)//nbr_visits
            value = nbr_visits;
        else if (index == 2)//nbr_installed
            value = nbr_installed_predicted;
        else if (index == 3)//nbr_not_installed
            value = (nbr_hits - nbr_installed_predicted);
        else if (index == 4)//nbr_contents_with_plugin
            value = nbr_pages;
        else
            throw new RuntimeException("unexpected argument");

        return value;
    }//getValue

    public String getName(String unknown_url)
    {
        return plugin_name;
    }

    public String toString()
    {
        return new StringBuffer().append(getName())
                                 .append("    (")
                                 .append(nbr_pages).append(" pages, ")
                                 .append(nbr_hits).append(" hits, ")
                                 .append(size).append(" bytes)")
                                 .toString();
    }//toString

    public Object clone()
    {
        // The copy gets its own new storage from the constructor. Only the visit, page and hit
        // counters are carried over.
        RecognizedPlugin p;

        if (plugin_name != null)
        {
            p = new RecognizedPlugin(plugin_name);
        }
        else
        {
            p = new RecognizedPlugin();
        }

        p.nbr_visits = nbr_visits;
        p.nbr_pages = nbr_pages;
        p.nbr_hits = nbr_hits;

        return p;
    }//clone


}//RecognizedPlugin
