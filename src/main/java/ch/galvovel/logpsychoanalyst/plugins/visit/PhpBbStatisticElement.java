/*
 * Per-day counters for the phpBB detector, summed by merge and cleared by reset. The two static
 * getters turn a date range of a DailyActivityStorage into one double per returned element, for
 * deleted users or deleted posts, casting each element to this class.
 */
package ch.galvovel.logpsychoanalyst.plugins.visit;

import ch.galvovel.logpsychoanalyst.DailyActivityStorage;
import ch.galvovel.logpsychoanalyst.StatisticElement;
import ch.galvovel.logpsychoanalyst.StatisticElementArrayGetter;

public class PhpBbStatisticElement implements StatisticElement 
{
	
  public int nbr_deleted_users=0;
  public int nbr_deleted_posts=0;
  public int nbr_email_collectors=0;
  
  
  	// Value Getters
    public static final StatisticElementArrayGetter getter_deleted_users=new StatisticElementArrayGetter()
    { public String getValueName() { return "Deleted users"; }
    
      public double[] getValues( DailyActivityStorage das ,long first_date,long last_date )
      { StatisticElement[] full=das.getRange(first_date,last_date);
        double[] users=new double[ full.length ];
        for(int i=0;i<users.length;i++)
        { PhpBbStatisticElement el=(PhpBbStatisticElement ) full[i];
          users[i]= el.nbr_deleted_users;
          
        }
        return users;
      }
    };
    
    public static final StatisticElementArrayGetter getter_deleted_posts=new StatisticElementArrayGetter()
    { public String getValueName() { return "Deleted posts"; }
    
      public double[] getValues( DailyActivityStorage das ,long first_date,long last_date )
      { StatisticElement[] full=das.getRange(first_date,last_date);
        double[] posts=new double[ full.length ];
        for(int i=0;i<posts.length;i++)
        { PhpBbStatisticElement el=(PhpBbStatisticElement ) full[i];
          posts[i]= el.nbr_deleted_posts;
          
        }
        return posts;
      }
    };
    
    
//  Implements StatisticElement ----------------------------------------------------------------
  public void merge(StatisticElement other)
  {
    // The other element must be of this class; counts are added field by field, so merging a day
    // with 2 deleted posts into one with 3 gives 5.
    PhpBbStatisticElement el=(PhpBbStatisticElement) other;
    nbr_deleted_users+=el.nbr_deleted_users ;
    nbr_deleted_posts+=el.nbr_deleted_posts ;
    nbr_email_collectors+=el.nbr_email_collectors ;
  }
  public void reset()
  {
    nbr_deleted_users=0;
    nbr_deleted_posts=0;
    nbr_email_collectors=0;
  }
  /**
   * The copy is built by merging into a fresh zeroed element, so it shares no state with this one.
   */
  public Object clone()
  { PhpBbStatisticElement el=new PhpBbStatisticElement ();
    el.merge(this);
    return el;
  }
  
  
  public String toString()
  {  return "nbr_deleted_users="+nbr_deleted_users+"  nbr_deleted_posts="+nbr_deleted_posts+"  nbr_email_collectors="+nbr_email_collectors;
  }
  
}
