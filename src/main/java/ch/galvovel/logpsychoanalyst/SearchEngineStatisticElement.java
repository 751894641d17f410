/*
 * Counts search-engine phrases for one search engine, next to the inherited HTTP counters and a
 * per-day activity store. Phrases are SearchEngineKeywords keys in the public ht_keywords table,
 * each mapped to an IntegerCounter whose object points back to its key. addKeywords feeds counts
 * in, and merge folds in another element's counters, daily activity and phrases.
 * getKeywordHistogram splits the phrases into single cleaned words and sums the counts per word.
 * removeKeywords drops a phrase and subtracts its count from the inherited nbr_visits.
 */
package ch.galvovel.logpsychoanalyst;

import ch.galvovel.tools.HTMLTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Maintains statistics about search engine. Note: this object is
 * editable from outside the class for efficiency reasons.
 * 
 */
public class SearchEngineStatisticElement extends HTTPStatisticElement implements DailyActivityStorageOwner {
	private DailyActivityStorage daily_activity_storage = new DailyActivityStorage();
	public Hashtable ht_keywords = new Hashtable();

	public DailyActivityStorage getDailyActivityStorage() {
		return daily_activity_storage;
	}

	/**
	 * Each call records one more occurrence of the phrase. Phrases that are equal as keys share
	 * one counter, which is created the first time the phrase is seen.
	 */
	public void addKeywords(String[] args) {
		SearchEngineKeywords key = new SearchEngineKeywords(args);
		IntegerCounter count = (IntegerCounter) ht_keywords.get(key);
		if (count == null) {
			count = new IntegerCounter();
			count.object = key;
			ht_keywords.put(key, count);
		}
		count.inc();
	}

	/**
	 * Keeps a counter of its own and raises it by count.i, so the source table's counter is never
	 * stored here and stays untouched.
	 */
	public void addKeywords(SearchEngineKeywords key, IntegerCounter count) {
		IntegerCounter old_count = (IntegerCounter) ht_keywords.get(key);
		if (old_count == null) {
			old_count = new IntegerCounter();
			old_count.object = key;
			ht_keywords.put(key, old_count);
		}
		old_count.inc(count.i);
	}

	public IntegerCounter getCount(SearchEngineKeywords key) {
		return (IntegerCounter) ht_keywords.get(key);
	}

	/**
	 * A phrase that is not in the table is ignored. A known phrase leaves the table and its count
	 * comes off nbr_visits.
	 */
	public void removeKeywords(SearchEngineKeywords key) {
		IntegerCounter count = (IntegerCounter) ht_keywords.remove(key);
		if (count != null) {
			this.nbr_visits -= count.i;
		}
	}

	/**
	 * Scans every phrase, so the cost grows with the table size. The list order follows Hashtable
	 * enumeration, which is unspecified.
	 */
	public List getKeyphrasesWithKeywords(String[] keywords) {
		List list = new ArrayList();
		Enumeration e = ht_keywords.keys();
		while (e.hasMoreElements()) {
			SearchEngineKeywords key = (SearchEngineKeywords) e
					.nextElement();
			if (key.hasKeywords(keywords))
				list.add(key);
		}
		return list;
	}

	public Hashtable getKeywordHistogram() {
		Hashtable ht_keywords2 = new Hashtable();
		// Stopwords are the "stopwords" entry of the lang.Referer resource bundle, split at each
		// single whitespace character. A missing bundle or key throws MissingResourceException.
		List stopwords = Arrays.asList(ResourceBundle.getBundle("lang.Referer").getString("stopwords").split("\\s"));
		// Short curation of keywords
		// << Do it in merge() ??
		Enumeration e = ht_keywords.keys();
		while (e.hasMoreElements()) {
			SearchEngineKeywords key = (SearchEngineKeywords) e
					.nextElement();
			IntegerCounter key_count = (IntegerCounter) ht_keywords.get(key);
			// Request words
			String[] keywords = key.getKeywords();
			for (int i = 0; i < keywords.length; i++) {
				// Each word is decoded from hex, then stripped of double quotes and percent signs.
				// Words left empty and exact, case-sensitive stopword matches are skipped.
				String kw = HTMLTools.cleanFromHex(keywords[i]);
				kw = kw.replaceAll("\\\"", "");
				kw = kw.replaceAll("%", "");
				if (stopwords.contains(kw) == false && kw.length() > 0) {
					IntegerCounter count = (IntegerCounter) ht_keywords2.get(kw);
					if (count == null) {
						count = new IntegerCounter();
						count.object = kw;
						ht_keywords2.put(kw, count);
					}
					// Each word gets its phrase's full count: the phrase "a b" seen 4 times adds 4
					// to a and 4 to b. A word repeated inside one phrase is added once per repeat.
					count.i += key_count.i;
				}
			}
		}
		return ht_keywords2;
	}

	public boolean hasKeywords() {
		if (ht_keywords.size() > 0)
			return true;
		return false;
	}

	/**
	 * Produces one "phrase (n hits)" line per phrase in unspecified order, or an empty string when
	 * there are no phrases.
	 */
	public String getKeywordsString() {
		String result = "";
		Enumeration e = ht_keywords.keys();
		while (e.hasMoreElements()) {
			SearchEngineKeywords key = (SearchEngineKeywords) e
					.nextElement();
			IntegerCounter count = (IntegerCounter) ht_keywords.get(key);
			result += key.toString() + " (" + (count.i) + " hits)\n";
		}
		return result;
	}

	/**
	 * Reset total stat.
	 */
	public void reset() {
		super.reset();
		this.ht_keywords.clear();
	}

	public void merge(SearchEngineStatisticElement stat) {
		super.merge(stat);
		// The daily activity is merged here explicitly. The keyword counts are then added phrase
		// by phrase through addKeywords.
		this.daily_activity_storage.merge(stat.getDailyActivityStorage());
		Enumeration e = stat.ht_keywords.keys();
		while (e.hasMoreElements()) {
			SearchEngineKeywords key = (SearchEngineKeywords) e
					.nextElement();
			IntegerCounter count = (IntegerCounter) stat.ht_keywords.get(key);
			addKeywords(key, count);
		}
	}

}
