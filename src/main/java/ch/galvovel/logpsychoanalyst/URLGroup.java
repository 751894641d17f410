package ch.galvovel.logpsychoanalyst;

import ch.galvovel.tools.HTMLTools;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the report's page tree: a directory (which allows children) or a page (a leaf). A
 * page's stat is the RecognizedURL counted during processing; a directory's stat is the sum of its
 * children, built by computeTotals.
 */
public class URLGroup extends DefaultMutableTreeNode {

	private static final long serialVersionUID = 1L;

	/**
	 * Icon put before every directory name in getDirectoryNameHTML.
	 */
	private final static String IMAGE_URLGROUP = "images/urlgroup.png";

	/** Identifier of the node, unique in its tree; used in file names */
	public String group_id;

	public RecognizedURL stat;

	/** directory name, or file name (with its query) for a page */
	private String name;

	/** HashTable: (key = directory name, data = URLGroup of the subdirectory) */
	private Hashtable ht_directories = null;

	/**
	 * A directory node; its stat counts the path given.
	 */
	public URLGroup(String group_id, String name, String path) {
		this.group_id = group_id;
		this.name = name;
		this.stat = new RecognizedURL(path);
		this.ht_directories = new Hashtable();
		setAllowsChildren(true);
	}

	/**
	 * A page node, holding the page's own statistics.
	 */
	public URLGroup(String group_id, String name, RecognizedURL stat) {
		this.group_id = group_id;
		this.name = name;
		this.stat = stat;
		setAllowsChildren(false);
	}

	public RecognizedURL getRecognizedURL() {
		return stat;
	}

	/**
	 * Returns the subdirectory of that name, or null.
	 */
	URLGroup getDirectory(String directory_name) {
		return (URLGroup)ht_directories.get(directory_name);
	}

	/**
	 * Adds a subdirectory or a page below this directory.
	 */
	void addGroup(URLGroup group) {
		add(group);
		if (group.getAllowsChildren()) ht_directories.put(group.name, group);
	}

	/**
	 * A directory's stat becomes the sum of its children's (computed first); a page keeps its own.
	 * Repeated calls rebuild the sum instead of adding onto the last one.
	 */
	public void computeTotals() {
		if (!getAllowsChildren()) return;
		stat.reset();
		Enumeration e = children();
		while (e.hasMoreElements()) {
			URLGroup group = (URLGroup)e.nextElement();
			group.computeTotals();
			stat.merge(group.stat);
		}
	}

	/**
	 * Sorts the direct children by pages, most first.
	 */
	public void sort() {
		if (children == null) return;
		Collections.sort(children, new Comparator() {
			public int compare(Object o1, Object o2) {
				return HTTPStatisticElement.COMPARATOR_PAGES.compare(((URLGroup)o1).stat, ((URLGroup)o2).stat);
			}
		});
	}

	public String getDirectoryName() {
		return name;
	}

	public String getDirectoryNameHTML() {
		return getDirectoryNameHTML(0);
	}

	/**
	 * The directory name with its icon, for a page that lies depth directories below the report
	 * directory: the image path gets "../" once per level.
	 */
	public String getDirectoryNameHTML(int depth) {
		StringBuffer image_path = new StringBuffer();
		for (int i = 0; i < depth; i++)
			image_path.append("../");
		image_path.append(IMAGE_URLGROUP);
		return new StringBuffer().append("<img border=0 src=").append(image_path).append("> ")
		.append(HTMLTools.cleanFromCSSA(name)).append("/").toString();
	}

	/**
	 * The file name of a page, with its query; empty for the directory's default page.
	 */
	public String getFileName() {
		return name;
	}

}
