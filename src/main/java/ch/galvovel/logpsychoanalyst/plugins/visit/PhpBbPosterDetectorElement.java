/*
 * Holds what the detector keeps about a flagged host: the recognized host, the date of the visit's
 * last page and its recognized user agent, filled in when the host is first counted.
 */
package ch.galvovel.logpsychoanalyst.plugins.visit;

import ch.galvovel.logpsychoanalyst.RecognizedHost;
import ch.galvovel.logpsychoanalyst.RecognizedUserAgent;

public class PhpBbPosterDetectorElement
{
	private long lastVisitDate=0;

	private RecognizedHost host=null;

	private RecognizedUserAgent userAgent=null;


	public RecognizedHost getHost()
	{ return host;	}

	public void setHost(RecognizedHost host)
	{ this.host = host;	}
	
	public long getLastVisitDate()
	{ return lastVisitDate;	}
	
	public void setLastVisitDate(long lastVisitDate)
	{ this.lastVisitDate = lastVisitDate; }
	
	public RecognizedUserAgent getUserAgent()
	{ return userAgent; }

	public void setUserAgent(RecognizedUserAgent userAgent)
	{ this.userAgent = userAgent;	}

}
