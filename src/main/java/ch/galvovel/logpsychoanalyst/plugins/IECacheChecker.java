/*
 * Collects, for requests coming from a fixed list of host addresses, each distinct user agent
 * other than the exact string "Mozilla/4.0 (compatible;)". The list is filled in the constructor,
 * and the agents accumulate in other_useragents for the life of the instance. Nothing is added to
 * the visit or the statistics.
 */
package ch.galvovel.logpsychoanalyst.plugins;

import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.Visit;
import ch.galvovel.logpsychoanalyst.logformat.LogFormat;
import ch.galvovel.logpsychoanalyst.report.HTTPStatistics;

import java.util.Vector;

public class IECacheChecker    implements GeneralPlugin
{
	static
	{
		PluginManager.registerPlugin(new IECacheChecker());
	}
	
	public IECacheChecker()
	{
		host_addresses.add("203.0.113.1");
		host_addresses.add("203.0.113.2");
		host_addresses.add("203.0.113.3");
		host_addresses.add("203.0.113.4");
		host_addresses.add("203.0.113.5");
		host_addresses.add("203.0.113.6");
		host_addresses.add("203.0.113.7");
		host_addresses.add("203.0.113.8");
		host_addresses.add("203.0.113.9");
		host_addresses.add("203.0.113.10");
		host_addresses.add("203.0.113.11");
		host_addresses.add("203.0.113.12");
		host_addresses.add("203.0.113.13");
		host_addresses.add("203.0.113.14");
		host_addresses.add("203.0.113.15");
		host_addresses.add("203.0.113.16");
		host_addresses.add("203.0.113.17");
		host_addresses.add("203.0.113.18");
		
		other_useragents = new Vector();
	}
	
	/**
	 * Both are Vectors searched with equals, so lookups are linear scans and a host must match its
	 * string form exactly.
	 */
	Vector host_addresses = new Vector(),
			other_useragents;
	
	public Object getValue(String s)
	{
		return null;
	}    
	
    public void processRecord(LogFormat lf, Visit visit, HTTPStatistics stats)
	{
        if (host_addresses.contains(lf.getHostAsString()) )
        {
            // Equality is exact, so any change of spacing or case counts as a different agent.
            if (!lf.getUserAgent().equals("Mozilla/4.0 (compatible;)"))
            {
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
