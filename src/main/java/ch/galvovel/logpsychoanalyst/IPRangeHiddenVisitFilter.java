package ch.galvovel.logpsychoanalyst;

/**
 * Hidden-visit filter bounded by a start and a stop address, both kept here as unparsed strings.
 */
public class IPRangeHiddenVisitFilter extends HiddenVisitFilter {

	String ip_start;
	String ip_stop;
	
	public IPRangeHiddenVisitFilter() {
	}
	
	public String getType() {
		return "IP range";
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
