package ch.galvovel.logpsychoanalyst;

import ch.galvovel.logpsychoanalyst.logformat.LogFormat;
import ch.galvovel.logpsychoanalyst.report.HTTPStatistics;

import java.util.Hashtable;

public class SecretURLHiddenVisitFilter extends
		HiddenVisitFilter {
	String url;
	// date of the last line of each host whose visit entered by the secret URL
	Hashtable hidden_hosts = new Hashtable();
	
	public SecretURLHiddenVisitFilter() {
	}

	public String getType() {
		return "Secret URL";
	}

	/**
	 * Hides the secret URL's line and the same host's later lines until its visit ends (visit
	 * timeout).
	 */
	public boolean isHidden(LogFormat lf) {
		Long host = new Long(lf.getHost());
		Long last = (Long) hidden_hosts.get(host);
		long date = lf.getDate().getTimeInMillis();
		long visit_timeout = HTTPStatistics.host.getProcessingOptionsAsProcessingOptions().getVisitTimeoutAsInt()*60*1000L;
		if (lf.getURL().equals(url) || (last != null && date <= last.longValue()+visit_timeout)) {
			hidden_hosts.put(host, new Long(date));
			return true;
		}
		hidden_hosts.remove(host);
		return false;
	}
	
	/**
	 * The URL also becomes the filter's name, so the two stay equal.
	 */
	public void setURL(String url) {
		this.url = url;
		this.setName(url);
	}

	public String getURL() {
		return this.url;
	}
}
