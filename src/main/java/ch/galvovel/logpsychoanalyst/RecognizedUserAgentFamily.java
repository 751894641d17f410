/*
 * Holds statistics for one user agent family. Its daily activity storage gathers the activity of
 * that family's agents through addRecognizedUADailyActivity. Equality and hashing go by the
 * wrapped family object. getName builds an HTML label with the family icon, and for the family
 * whose id is "unknown" the name links to the given file.
 */
package ch.galvovel.logpsychoanalyst;

public class RecognizedUserAgentFamily extends HTTPStatisticElement
                                       implements DailyActivityStorageOwner
{
    public UserAgentFamily family;
    private DailyActivityStorage daily_activity_storage = null;

    public RecognizedUserAgentFamily()
    {
        // No family is set here, and the storage is built without a name argument.
        daily_activity_storage = new DailyActivityStorage();
    }

    public RecognizedUserAgentFamily(UserAgentFamily family)
    {
        this.family = family;
        // The storage is named after the family's display name.
        daily_activity_storage = new DailyActivityStorage(family.getName());
    }//constructor

    public void addRecognizedUADailyActivity(RecognizedUserAgent recognized_ua)
    {
        // Folds one agent's daily activity into this family's storage.
        daily_activity_storage.merge(recognized_ua.getDailyActivityStorage());
    }//addRecognizedUADailyActivity

    public DailyActivityStorage getDailyActivityStorage()
    {
        return daily_activity_storage;
    }//getDailyActivityStorage

    public boolean equals(Object o)
    {
        if (o.getClass() != this.getClass())
            return false;

        RecognizedUserAgentFamily other = (RecognizedUserAgentFamily)o;

        // Delegates to the family's own equals, and hashCode likewise uses the family's hash.
        return other.family.equals(family);
    }//equals

    public int hashCode()
    {
        return family.hashCode();
    }//hashCode

    public String getId()
    {
        return family.id;
    }//getId


    public String getName(String filename_unknown_family)
    {
        String result = new StringBuffer().append("<img src=\"images/useragent_icon/")
                                          .append(family.getIcon())
                                          .append("\">").toString();

        // Only the literal id "unknown" gets a link to filename_unknown_family. For icon x.png and
        // name Foo, any other family gives <img src="images/useragent_icon/x.png"> Foo.
        if (family.id.equals("unknown"))
        {
            result += " <a href=\"" + filename_unknown_family + "\">" +
                        family.getName() + "</a>";
        }
        else
        {
            result += " " + family.getName();
        }

        return result;
    }//getName


    public String toString()
    {
        return new StringBuffer().append(family.id)
                                 .append(" (")
                                 .append(nbr_pages).append(" pages, ")
                                 .append(nbr_hits).append(" hits, ")
                                 .append(size).append(" bytes)")
                                 .toString();
    }//toString

}//RecognizedUserAgentFamily
