package ch.galvovel.logpsychoanalyst;

import java.util.regex.Pattern;

/**
 * A worm of the worm database: its regexp recognizes the requested URL, and target names what it
 * attacks.
 */
public class Worm {

	public String id;
	public String name;
	public Pattern regexp;
	public String target;
	public String url;

	public Worm(String id, String name, String regexp, String target, String url) {
		this.id = id;
		this.name = name;
		this.regexp = Pattern.compile(regexp);
		this.target = target;
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public String getTarget() {
		return target;
	}

}
