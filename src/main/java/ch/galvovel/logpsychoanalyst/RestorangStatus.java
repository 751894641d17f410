/*
 * Holds nbr_views, nbr_app, nbr_comments and three double values. RestorangUpdater writes these
 * values in.
 */
package ch.galvovel.logpsychoanalyst;

public class RestorangStatus implements StatisticElement
{
    public long nbr_views;
    public long nbr_app;
    public long nbr_comments;
    public double app_globale;
    public double app_cuisine;
    public double app_contexte;

    public RestorangStatus()
    {
        reset();
    }//constructor

    public void merge(StatisticElement e)
    {
        throw new RuntimeException("not yet implemented");
    }//merge

    public void reset()
    {
        // nbr_views starts at -1, so a fresh or reset element shows -1 until an updater writes it.
        nbr_views = -1;
        nbr_app = 0;
        nbr_comments = 0;
        app_globale = 0;
        app_cuisine = 0;
        app_contexte = 0;
    }//reset


    /**
     * Copies all six fields into a new instance.
     */
    public Object clone()
    {
        RestorangStatus el = new RestorangStatus();
        el.nbr_views = nbr_views;
        el.nbr_app = nbr_app;
        el.nbr_comments = nbr_comments;
        el.app_globale = app_globale;
        el.app_cuisine = app_cuisine;
        el.app_contexte = app_contexte;
        return el;
    }

    public String toString()
    {
        throw new RuntimeException("not yet implemented");
    }//toString

}//RestorangStatus
