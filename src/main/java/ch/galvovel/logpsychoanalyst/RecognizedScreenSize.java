package ch.galvovel.logpsychoanalyst;

import java.awt.Dimension;

public class RecognizedScreenSize extends HTTPStatisticElement
                                  implements DailyActivityStorageOwner
{
    private DailyActivityStorage daily_activity_storage =
                                   new DailyActivityStorage();

    public Dimension screen_size;

    public RecognizedScreenSize() {}

    public RecognizedScreenSize(Dimension screen_size)
    {
        this.screen_size = screen_size;
        // Storage names use the plain-text forms, since they hold no HTML.
        daily_activity_storage.setName(getNameNoHTML());
        daily_activity_storage.setShortName(getShortNameNoHTML());
    }//constructor

    public DailyActivityStorage getDailyActivityStorage()
    {
        return daily_activity_storage;
    }//getDailyActivityStorage

    public String getName()
    {
        // A width or height of -1 means the size is unknown, so no ratio is computed.
        if ((screen_size.width == -1) || (screen_size.height == -1))
            return "Unknown screen size";

        // For 1024 x 768 the ratio is 1.333, which getQuotient turns into "4:3". The HTML form
        // uses &nbsp; where getNameNoHTML uses two spaces.
        return screen_size.width + " x " + screen_size.height + " &nbsp; " +
                                    "(" + getQuotient((float)screen_size.width / screen_size.height) + ")";
    }//getName

    public String getNameNoHTML()
    {
        if ((screen_size.width == -1) || (screen_size.height == -1))
            return "Unknown screen size";

        return screen_size.width + " x " + screen_size.height + "  " +
                                    "(" + getQuotient((float)screen_size.width / screen_size.height) + ")";
    }//getNameNoHTML

    public String getShortNameNoHTML()
    {
        if ((screen_size.width == -1) || (screen_size.height == -1))
            return "Unknown";

        return screen_size.width + "x" + screen_size.height;
    }//getShortNameNoHTML

    /**
     * Tries multipliers 2 to 9 and keeps the one whose product with n is closest to a whole
     * number. Because the test is strict <, the smallest multiplier wins a tie. The result is
     * "round(n*i):i".
     */
    public String getQuotient(float n)
    {
        float min_erreur = Float.MAX_VALUE;
        int   min_index = 0;

        for (int i = 2; i < 10; i++)
        {
            float erreur = Math.abs(Math.round(n*i) - n*i);
            if (erreur < min_erreur)
            {
                min_erreur = erreur;
                min_index = i;
            }
        }

        return (Math.round(n*min_index)) + ":" + min_index;
    }//getQuotient

}//RecognizedScreenSize
