package ch.galvovel.logpsychoanalyst;

import java.util.regex.Pattern;

/**
 * A worm of the worm database: its regexp recognizes the requested URL, and target names what it
 * attacks.
 */
public class Worm {

	public String name;
	public Pattern regexp;
	public String target;

	public Worm(String id, String name, String regexp, String target, String url) {
		this.name = name;
		this.regexp = Pattern.compile(regexp);
		this.target = target;
	}

	public String getName() {
		return name;
	}

	public String getTarget() {
		return target;
	}

}
