package ch.galvovel.tools;

public class HTMLTools {

	/**
	 * Replace some hexadecimal codes by their characters or HTML entities
	 */
	public static String cleanFromHex(String str)
	{

		str = str.replaceAll("%c3%a7","&ccedil;");
		str = str.replaceAll("%c3%b4","&ocirc;");
		str = str.replaceAll("(?:%c3%a9|%e9)","&eacute;");
		str = str.replaceAll("(?i)(?:%c3%a8|%e8)","&egrave;");
		str = str.replaceAll("%22","\"");
		str = str.replaceAll("%27","'");
		str = str.replaceAll("%2b","+");
		str = str.replaceAll("%2c",",");
		str = str.replaceAll("(?i)%2D","\\-");
		str = str.replaceAll("%f4","ô");

		// management of recursive coding
		String new_str = str.replaceAll("%25","%");
		if (!new_str.equals(str)) str = cleanFromHex(new_str);

		return str;
	}

	/**
	 * Décode une chaine HTML et la tronque à max_length caractères en ajoutant
	 * "..." si elle est plus longue.
	 */
	public static String getTruncatedHTMLString(String html, int max_length)
	{
		String label = cleanFromHex(html);
		if (label.length()>max_length) label = label.substring(0,max_length)+"...";
		return label;
	}

	/**
	 * Remplace les caractères &lt; et &gt; d'une chaine par leurs entités HTML.
	 */
	public static String cleanFromCSSA(String str)
	{
		return str.replaceAll("<","&lt;").replaceAll(">","&gt;");
	}

}
