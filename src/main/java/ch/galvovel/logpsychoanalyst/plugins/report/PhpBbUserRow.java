/*
 * Mutable holder for one poster's report row: post count, spam probability, a prebuilt HTML string
 * and the last post time as a long; every field starts at zero or empty, and the setters store
 * values without checks.
 */
package ch.galvovel.logpsychoanalyst.plugins.report;

public class PhpBbUserRow {

	private int nbrPosts = 0;
	
	private int spamProbability = 0;
	
	private String htmlRowInnerHtml = "";
	
	private long lastPostDate = 0;

	public int getNbrPosts() {
		return nbrPosts;
	}

	public void setNbrPosts(int nbrPosts) {
		this.nbrPosts = nbrPosts;
	}

	public int getSpamProbability() {
		return spamProbability;
	}

	public void setSpamProbability(int spamProbability) {
		this.spamProbability = spamProbability;
	}

	public String getHtmlRowInnerHtml() {
		return htmlRowInnerHtml;
	}

	public void setHtmlRowInnerHtml(String htmlRowInnerHtml) {
		this.htmlRowInnerHtml = htmlRowInnerHtml;
	}

	public long getLastPostDate() {
		return lastPostDate;
	}

	public void setLastPostDate(long lastPostDate) {
		this.lastPostDate = lastPostDate;
	}
	
	
	
}
