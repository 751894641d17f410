package ch.galvovel.logpsychoanalyst;

import java.util.Vector;
import java.util.regex.Pattern;

/**
 * A family of user agents of the user agent database. Its regexp is tried before the regexps of
 * its user agents, and its visitor type ("human", "non-human"...) chooses the StatisticBag its
 * user agents are counted in. Equality and hashCode use only the id.
 */
public class UserAgentFamily {

	public String id;
	public Pattern regexp = null;
	private String name;
	private String icon;
	private String visitortype;
	/** the user agents of this family, in file order */
	private Vector useragents = new Vector();

	public UserAgentFamily(String id, String regexp, String name, String icon, String visitortype) {
		this.id = id;
		if (regexp != null) {
			this.regexp = Pattern.compile(regexp);
		}
		this.name = name;
		this.icon = icon;
		this.visitortype = visitortype;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * The icon file name, with its extension (images/useragent_icon/).
	 */
	public String getIcon() {
		return icon;
	}

	public String getVisitorType() {
		return visitortype;
	}

	public void add(UserAgent ua) {
		useragents.add(ua);
	}

	public Vector getUserAgents() {
		return useragents;
	}

	public boolean equals(Object o) {
		if (!(o instanceof UserAgentFamily)) return false;
		return ((UserAgentFamily)o).id.equals(this.id);
	}

	public int hashCode() {
		return id.hashCode();
	}

}
