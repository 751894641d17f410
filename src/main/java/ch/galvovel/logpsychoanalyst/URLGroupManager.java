package ch.galvovel.logpsychoanalyst;

import java.util.Hashtable;

/**
 * Keeps one RecognizedURL per page and places each one in the page tree (root) by its path, the
 * part before '?': one directory node per path segment, and the page as a leaf of its directory.
 */
public class URLGroupManager {

	public URLGroup root;

	/** HashTable: (key = page as given, data = RecognizedURL) */
	private Hashtable ht_urls = new Hashtable();

	/** next free group_id */
	private int next_group_id = 0;

	public URLGroupManager() {
		root = new URLGroup(String.valueOf(next_group_id++), "", "/");
	}

	/**
	 * Gets the RecognizedURL of the page, creating it and its place in the tree the first time;
	 * never null. Its url keeps the query, while the tree only splits the path before '?'. For
	 * example "/forum/profile.php?mode=register" becomes the page "profile.php?mode=register" of
	 * the directory "forum", and "/" the page "" of the root.
	 */
	public RecognizedURL getRecognizedURL2(String page) {
		RecognizedURL recognized_url = (RecognizedURL)ht_urls.get(page);
		if (recognized_url == null) {
			recognized_url = new RecognizedURL(page);
			ht_urls.put(page, recognized_url);

			int index_query = page.indexOf('?');
			String path = (index_query < 0) ? page : page.substring(0, index_query);
			String[] names = path.split("/", -1);
			// a leading '/' gives an empty first name, which is the root itself
			int first = (names.length > 1 && names[0].length() == 0) ? 1 : 0;
			StringBuffer directory_path = new StringBuffer(first == 1 ? "/" : "");
			URLGroup group = root;
			for (int i = first; i < names.length - 1; i++) {
				directory_path.append(names[i]).append("/");
				URLGroup directory = group.getDirectory(names[i]);
				if (directory == null) {
					directory = new URLGroup(String.valueOf(next_group_id++), names[i], directory_path.toString());
					group.addGroup(directory);
				}
				group = directory;
			}
			String file_name = names[names.length - 1] + page.substring(path.length());
			group.addGroup(new URLGroup(String.valueOf(next_group_id++), file_name, recognized_url));
		}
		return recognized_url;
	}

}
