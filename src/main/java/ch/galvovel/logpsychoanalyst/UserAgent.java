package ch.galvovel.logpsychoanalyst;

import java.util.regex.Pattern;

/**
 * A user agent (web browser, robot...) of the user agent database, member of one family. Its
 * regexp recognizes the HTTP User-Agent string, and versionid (for example "$1") turns the matched
 * string into the version.
 */
public class UserAgent {

	protected UserAgentFamily family;
	protected String id;
	protected String name;
	protected String icon;
	protected String url;

	public Pattern regexp = null;
	public String versionid;

	public UserAgent() {
	}

	public UserAgent(UserAgentFamily family, String id, String versionid, String regexp, String name, String icon, String url) {
		this.family = family;
		this.id = id;
		this.versionid = versionid;
		// A null expression leaves regexp null, and the recognition skips this user agent.
		if (regexp != null) {
			this.regexp = Pattern.compile(regexp);
		}
		this.name = name;
		this.icon = icon;
		this.url = url;
	}

	public String getId() {
		return id;
	}

	public UserAgentFamily getFamily() {
		return family;
	}

	public String getName() {
		return name;
	}

	/**
	 * The icon name without its ".png" extension.
	 */
	public String getIcon() {
		return icon;
	}

	/**
	 * A missing url reads as "".
	 */
	public String getURL() {
		return (url == null) ? "" : url;
	}

}
