package ch.galvovel.logpsychoanalyst;

import ch.galvovel.logpsychoanalyst.logformat.LogFormat;

import java.util.Comparator;
import java.util.Date;

/**
 * One hit of a visit: the recognized page (null unless the hit is a valid page), the time of the
 * hit and whether it is a page. Equality and hashing use the URL only, so reloads of a page compare
 * as equal.
 */
public class VisitedURL {

	private RecognizedURL url;
	private long date;
	public boolean is_page;

	/**
	 * Sorts in ascending order of date.
	 */
	public static final Comparator DATE_COMPARATOR = new Comparator() {
		public int compare(Object o1, Object o2) {
			return Long.compare(((VisitedURL)o1).date, ((VisitedURL)o2).date);
		}
	};

	public VisitedURL(RecognizedURL url, long date, boolean is_page) {
		this.url = url;
		this.date = date;
		this.is_page = is_page;
	}

	public RecognizedURL getURL() {
		return url;
	}

	public long getDate() {
		return date;
	}

	public boolean equals(Object o) {
		if (!(o instanceof VisitedURL)) return false;
		RecognizedURL other_url = ((VisitedURL)o).url;
		return (url == null) ? (other_url == null) : url.equals(other_url);
	}

	public int hashCode() {
		return (url == null) ? 0 : url.hashCode();
	}

	public String toString() {
		return new StringBuffer().append(LogFormat.df.format(new Date(date))).append(" ")
		.append(url == null ? "-" : url.url).toString();
	}

}
