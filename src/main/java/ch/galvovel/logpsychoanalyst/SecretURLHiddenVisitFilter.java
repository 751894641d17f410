package ch.galvovel.logpsychoanalyst;

public class SecretURLHiddenVisitFilter extends
		HiddenVisitFilter {
	String url;
	
	public SecretURLHiddenVisitFilter() {
	}

	public String getType() {
		return "Secret URL";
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
