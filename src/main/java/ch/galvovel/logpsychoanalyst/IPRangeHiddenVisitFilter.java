package ch.galvovel.logpsychoanalyst;

import ch.galvovel.logpsychoanalyst.geography.IPGeographyUtil;
import ch.galvovel.logpsychoanalyst.logformat.LogFormat;

/**
 * Hidden-visit filter bounded by a start and a stop address, both kept here as unparsed strings
 * and compared as addresses.
 */
public class IPRangeHiddenVisitFilter extends HiddenVisitFilter {

	String ip_start;
	String ip_stop;
	
	public IPRangeHiddenVisitFilter() {
	}
	
	public String getType() {
		return "IP range";
	}

	public boolean isHidden(LogFormat lf) {
		return lf.getHost() >= IPGeographyUtil.getIPAsLong(ip_start) && lf.getHost() <= IPGeographyUtil.getIPAsLong(ip_stop);
	}
	
	public String getIPStart() {
		return ip_start;
	}
	
	public void setIPStart(String ip_start) {
		this.ip_start = ip_start;
	}

	public String getIPStop() {
		return ip_stop;
	}
	
	public void setIPStop(String ip_stop) {
		this.ip_stop = ip_stop;
	}
	
}
