package ch.galvovel.logpsychoanalyst.plugins;

import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.Visit;
import ch.galvovel.logpsychoanalyst.logformat.LogFormat;
import ch.galvovel.logpsychoanalyst.report.HTTPStatistics;

import java.util.Vector;

/**
 * Debug plugin: for requests from the listed host addresses, collects each distinct user agent
 * other than "Mozilla/4.0 (compatible;)".
 */
public class IECacheChecker    implements GeneralPlugin
{
	static
	{
		PluginManager.registerPlugin(new IECacheChecker());
	}
	
	public IECacheChecker()
	{
		// Compared as exact strings against getHostAsString, so another notation of the same
		// address does not match.
		v.add("203.0.113.1");
		v.add("203.0.113.2");
		v.add("203.0.113.3");
		v.add("203.0.113.4");
		v.add("203.0.113.5");
		v.add("203.0.113.6");
		v.add("203.0.113.7");
		v.add("203.0.113.8");
		v.add("203.0.113.9");
		v.add("203.0.113.10");
		v.add("203.0.113.11");
		v.add("203.0.113.12");
		v.add("203.0.113.13");
		v.add("203.0.113.14");
		v.add("203.0.113.15");
		v.add("203.0.113.16");
		v.add("203.0.113.17");
		v.add("203.0.113.18");
		
		other_useragents = new Vector();
	}
	
	Vector v = new Vector(),
			other_useragents;
	
	public Object getValue(String s)
	{
		return null;
	}    
	
    public void processRecord(LogFormat lf, Visit visit, HTTPStatistics stats)
	{
        if (v.contains(lf.getHostAsString()) )
        {
            if (!lf.getUserAgent().equals("Mozilla/4.0 (compatible;)"))
            {
            	// Keeps each user agent once, in first-seen order.
            	if (!other_useragents.contains(lf.getUserAgent()))
            	{
                	other_useragents.add(lf.getUserAgent());
            	}
            } 
        }
    }
    
    public boolean isAHit(LogFormat lf) {
    return false;
    }
    
    public String toString() {
        return this.getClass().getSimpleName()+" (debug plugin for IECacheChecker)";        
    }
    
    public PluginConfigurator getConfigPanel(Host h)
	{
    	return null;
	}
}
