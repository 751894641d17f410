package ch.galvovel.logpsychoanalyst;

/**
 * An HTTP User-Agent string of the recognition test files, with the family, browser, version and
 * OS it should be recognized as.
 */
public class UserAgentString {

	public String ua;
	public String familyid;
	public String browserid;
	public String versionid;
	public String os_familyid;
	public String osid;

	public UserAgentString(String ua, String familyid, String browserid, String versionid) {
		this.ua = ua;
		this.familyid = familyid;
		this.browserid = browserid;
		this.versionid = versionid;
	}

	public UserAgentString(String ua, String familyid, String browserid, String versionid, String os_familyid, String osid) {
		this(ua, familyid, browserid, versionid);
		this.os_familyid = os_familyid;
		this.osid = osid;
	}

}
