/*
 * Base of the referer tree, built on Swing's DefaultMutableTreeNode, which supplies the parent and
 * child links. Each node has an id, a name and a SearchEngineStatisticElement whose daily activity
 * storage is labelled with the name. Subclasses supply computeTotals and the HTML label, and sort
 * reorders only the direct children.
 */
package ch.galvovel.logpsychoanalyst;

import java.util.Collections;
import java.util.Comparator;

import javax.swing.tree.DefaultMutableTreeNode;

//=============================================================================
public abstract class RefererOrRefererGroup extends DefaultMutableTreeNode
{
   public SearchEngineStatisticElement stat = new SearchEngineStatisticElement();
   protected String name;
   protected String id;

   //-------------------------------------------------------------------------
   public RefererOrRefererGroup(String id, String name)
   {
       this.name = name;
       this.id = id;
       stat.getDailyActivityStorage().setName(name);
   }//RefererOrRefererGroup

   //-------------------------------------------------------------------------
   public abstract void computeTotals();

   //-------------------------------------------------------------------------
   public void sort(Comparator comp)
   {
       // children stays null until a child is added, so sorting a node that has no children does
       // nothing.
       if (children != null)
           Collections.sort(children, comp);
   }//sort

   //-------------------------------------------------------------------------
   public void sort()
   {
       // By default the children are ordered by their stat using COMPARATOR_VISITS.
       // Collections.sort is stable, so children that tie keep their current order. Grandchildren
       // are not sorted.
       sort(new Comparator()
       {
           public int compare(Object o1, Object o2)
           {
               HTTPStatisticElement u1 =
                                   ((RefererOrRefererGroup)o1).stat;
               HTTPStatisticElement u2 =
                                   ((RefererOrRefererGroup)o2).stat;
               return HTTPStatisticElement.COMPARATOR_VISITS.compare(u1,u2);
           }//compare
       });
   }//sort

    //-------------------------------------------------------------------------
    public String getName()
    {
        return name;
    }//getName

    //-------------------------------------------------------------------------
    public String getID()
    {
        return id;
    }//getID


    //-------------------------------------------------------------------------
    public abstract String getHTMLString();

}//RefererOrRefererGroup
