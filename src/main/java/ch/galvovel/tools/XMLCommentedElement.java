package ch.galvovel.tools;

/**
 * If classes may have an XML comment (in an XML config file), they can
 * implement this interface.
 *
 */
public interface XMLCommentedElement {
	
	/**
	 * Sets the default XML comment, ie the comment if no one exists.
	 *
	 * @see XMLCommentedElement#getXMLComment
	 */
	public void setDefaultXMLComment(String comment);

	/**
	 * Obtain the XML comment, <tt>null</tt> if no comment has been specified
	 * for this <tt>Element</tt>.
	 *
	 * @see XMLCommentedElement#setDefaultXMLComment
	 */
	public String getXMLComment();
}
