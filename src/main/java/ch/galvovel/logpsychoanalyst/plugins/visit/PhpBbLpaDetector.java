/*
 * Flags visits to a phpBB forum whose page sequence matches a spam-registration scheme for a user
 * who does not exist, and tallies deleted posts seen in visits. Each visit runs through
 * processVisit, which first counts viewtopic post ids that the forum reports as missing. It then
 * tries each visit pattern in turn, and on a match records the visit and a per-host counter. Every
 * visit with a last page, matched or not, then feeds the shared incrementer into the daily
 * histogram under the visit's first hit date. A static block registers one instance with the
 * plugin manager when the class loads.
 */
package ch.galvovel.logpsychoanalyst.plugins.visit;

import ch.galvovel.logpsychoanalyst.DailyActivityStorage;
import ch.galvovel.logpsychoanalyst.DailyActivityStorageOwner;
import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.IntegerCounter;
import ch.galvovel.logpsychoanalyst.StatisticElement;
import ch.galvovel.logpsychoanalyst.StatisticElementUpdater;
import ch.galvovel.logpsychoanalyst.Visit;
import ch.galvovel.logpsychoanalyst.VisitedURL;
import ch.galvovel.logpsychoanalyst.plugins.PluginConfigurator;
import ch.galvovel.logpsychoanalyst.plugins.PluginManager;
import ch.galvovel.logpsychoanalyst.report.HTTPStatistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhpBbLpaDetector implements VisitPlugin,DailyActivityStorageOwner 
{
	
	public PhpBbLpaDetector() 
	{
		// Field initializers run before this body, so daily_histogram already exists here; the
		// empty element is the template each day starts from.
		this.daily_histogram.setEmptyActivity(new PhpBbStatisticElement());
		this.visit_incrementer=new PhpBbIncrementer();
		this.integerCounters=new ArrayList();
		this.debug=false;
		pat_viewtopic=Pattern.compile("/viewtopic\\.php\\?p=(\\d+)");
		// Holds post ids already found missing, so each deleted post is counted once for the life
		// of this detector.
		ht_deleted_post_found=new Hashtable();
	}
	int nbr_email_collector_found=0;
	/**
	 * Cleared on the first visit when no forum URL is configured, and never set back to true here.
	 */
	public boolean used=true;


	/**
	 * Returns null for every key.
	 */
	public Object getValue(String key)
	{ return null; }




	public void processVisit(Visit v,HTTPStatistics stats)
    { if ( ! used  ) return ;
      // Configuration is loaded lazily on the first visit. If no forum URL is configured, the
      // plugin switches itself off and this visit and later ones return at once.
      if ( PhpBbUtils.phpbb_url==null)
      { 	PhpBbUtils.init(HTTPStatistics.host.getPluginProperties(getClass().getName()),HTTPStatistics.host.getConfigDirectory());
	      if(PhpBbUtils.phpbb_url==null) { used=false; return; /* phpBB options are not configured */ }
    	}
    	boolean matched=false;
    	// Visits without a last page are skipped entirely, so they add nothing to the histogram
    	// either.
    	if ( v.getLastVisitedPage()==null ) return;
    	// Count number of deleted posts reached in this visit
    	
    	int nbr_deleted_posts=0;
		Iterator iter=v.getVisitedPages().iterator();
		while(iter.hasNext())
		{
			VisitedURL vurl=(VisitedURL)iter.next();
			String url=( vurl.getURL()!=null )?vurl.getURL().url:"" ;
			Matcher m=pat_viewtopic.matcher(url);
			if(m.find())
			{
				String post_id=m.group(1);
				Boolean post_already_found=(Boolean)ht_deleted_post_found.get(post_id);
				// Only missing posts are stored, so a post that still exists is queried again each
				// time it appears.
				if(post_already_found==null)
				{
					boolean exists=PhpBbUtils.doesPhpBbPostExists(post_id);
					if(!exists)
					{
						nbr_deleted_posts++;
						ht_deleted_post_found.put(post_id,Boolean.TRUE);
					}
				}
			}
		}
    	// Is the visit matching a spammer scheme ?
    	PhpBbVisitPattern visit_pat=null;
    	int num_visit_pat=0;
    	// Patterns are tried in array order and the loop stops at the first match; the index still
    	// advances, but visit_pat keeps the pattern that matched.
    	for(;num_visit_pat<visit_patterns.length && !matched; num_visit_pat++  )
	    {
    		visit_pat=visit_patterns[ num_visit_pat ];
    		visit_pat.reset();
    		boolean continue_visit=true;
    		iter=v.getVisitedPages().iterator();
    		for(; iter.hasNext() && continue_visit; )
    		{   VisitedURL vurl=(VisitedURL)iter.next();
	            String url=( vurl.getURL()!=null )?vurl.getURL().url:"" ;	
    			// A pattern returns false once it stops taking URLs; a match also needs a user id
    			// captured by that pattern.
    			continue_visit=visit_pat.processUrl(url);
    		}
    		matched=(!continue_visit && visit_pat.getUserId()!=null );
    	}
    	
    		// The incrementer is one shared object, so both its counts are overwritten for each
    		// visit before it is applied.
    		visit_incrementer.nbr_deleted_users=0;
    		PhpBbUser user=PhpBbUtils.getUser(visit_pat.getUserId(),null);
    		
    		if(matched && (user==null || !user.isExisting()))
    		{
	    		nbr_email_collector_found++;
	    		if(debug) System.out.println("----------------PhpBbPosterDetector ("+nbr_email_collector_found+") "+visit_pat.getClass().getSimpleName()+" -----------------");
	    		IntegerCounter count=(IntegerCounter)ht_hosts.get( v.host.getHostName() );
	    		if ( count==null ) 
	    		{ count=new IntegerCounter(); 
	    		  PhpBbPosterDetectorElement el= new PhpBbPosterDetectorElement();
	    		  el.setHost(v.host);
	    		  el.setLastVisitDate( v.getLastVisitedPageDate() );
	    		  el.setUserAgent(v.getUserAgent());
	    		  count.object=el ;
	    		  ht_hosts.put( v.host.getHostName() , count );
	    		}
	    		// The weight is the deleted posts plus one for the visit itself, for example two
	    		// deleted posts add 3 to the host's counter.
	    		count.inc( nbr_deleted_posts+1 );
	    		if(debug)System.out.println("  USERAGENT:"+v.getUserAgent()+"      host="+v.host.getIPAsString()+"   date="+v.getLastVisitedPageDate());
	    		
	    		// The sorted list is rebuilt from all host counters on each match, so
	    		// getIntegerCounters returns the latest order.
	    		integerCounters=new ArrayList(ht_hosts.values());
	    		Collections.sort(integerCounters);
			    
	    		if(debug)
	    		{ iter=v.getVisitedPages().iterator();
	    		while(iter.hasNext())
	    		{
	    			VisitedURL vurl=(VisitedURL)iter.next();
	    				System.out.println("  "+vurl.toString());
	    		}
	    		}
	    		detectedVisits.add(v);
	    		visit_incrementer.nbr_deleted_users=1; 
    		}
    		visit_incrementer.nbr_deleted_posts=nbr_deleted_posts;
    		// Runs for every visit that gets this far, matched or not, so deleted posts are
    		// counted even without a pattern match, while deleted users is 1 only for a match.
    		daily_histogram.update(v.getFirstHitDate(), visit_incrementer);
    }
	
	private Vector detectedVisits=new Vector();
	Hashtable ht_hosts=new Hashtable(); // key=Hostname Value=IntegerCounter
	private List integerCounters; 
    private DailyActivityStorage daily_histogram=new DailyActivityStorage();
    
    /**
     * Order sets priority, since the first pattern that matches wins.
     */
    public PhpBbVisitPattern visit_patterns[]=
    { 	new PhpBbVisitPatternRegisterActivateNewtopic() ,
    	new PhpBbVisitPatternRegisterActivate(),
		new PhpBbVisitPatternActivateNewtopic(),
		new PhpBbVisitPatternActivate()
	};
    /**
     * Applied to one day's element by the histogram; it adds the counts that processVisit sets
     * just before the update call.
     */
    public class PhpBbIncrementer implements StatisticElementUpdater
    {  public int nbr_deleted_users=1;
       public int nbr_deleted_posts=0;
	   public void update(StatisticElement element)  
	   { PhpBbStatisticElement el=(PhpBbStatisticElement)element;
	     el.nbr_deleted_posts+=nbr_deleted_posts;
	     el.nbr_deleted_users+=nbr_deleted_users;
	   }
    }
    PhpBbIncrementer visit_incrementer;
    
    
    
 	public List getIntegerCounters()
	{ return integerCounters; }
    
	public Vector getDetectedVisits()
	{ return detectedVisits ;}
	public DailyActivityStorage getDailyActivityStorage()
	{ return daily_histogram ;	}
	
	
	private boolean debug;
	private Pattern pat_viewtopic;
	private Hashtable ht_deleted_post_found;
    
    static { PluginManager.registerVisitPlugin(new PhpBbLpaDetector()); }

    
    public String toString()
	{ return (getClass().getSimpleName()+" (recognizes PhpBB patterns, LPA)");  }
    
    /**
     * The host argument is not used; a new configurator is made on each call.
     */
    public PluginConfigurator getConfigPanel(Host h)
    { return new PhpBbLpaDectorConfigurator();   }

}
