/*
 * Carries six values, and update copies each one onto a RestorangStatus, replacing what it held.
 * Passing any other StatisticElement type fails the cast.
 */
package ch.galvovel.logpsychoanalyst;

public class RestorangUpdater implements StatisticElementUpdater
{
    public long nbr_views = 0;
    public long nbr_app = 0;
    public long nbr_comments = 0;
    public double app_globale = 0;
    public double app_cuisine = 0;
    public double app_contexte = 0;

    public void update(StatisticElement element)
    {
        RestorangStatus el = (RestorangStatus)element;
        el.nbr_views = nbr_views;
        el.nbr_app = nbr_app;
        el.nbr_comments = nbr_comments;
        el.app_globale = app_globale;
        el.app_cuisine = app_cuisine;
        el.app_contexte = app_contexte;
    }//update

}//RestorangUpdater
