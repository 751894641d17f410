package ch.galvovel.logpsychoanalyst;

import ch.galvovel.logpsychoanalyst.logformat.LogFormat;
import ch.galvovel.tools.XMLCommentedElement;

/**
 *  Abstract class of a filter of visit to be hidden. There are usually 3 types of hidden 
 *  visit filter, by increasing security order:
 *  <ul>
 *    <li>Secret URL: the first page of the visit is a secret URL on the web site. From this page, the user is redirected on the home page.</li>
 *    <li>IP address range: hide all visits coming from computers within the specified IP address range.</li>
 *    <li>Authenticated user: the specified logged user visits will be hidden.</li>
 *  </ul>   
 */

public abstract class HiddenVisitFilter implements XMLCommentedElement {
    /**
     * Holds "?" until setName is called.
     */
    private String name = "?";
    private String processing_type = "";

    protected String xml_comment = "\n\n HiddenVisitFilter: filters which hide some visits.\n"+
    "  There are 3 types of hidden visit filter, by increasing security order:\n"+
    "     1. Secret URL: the first page of the visit is a secret URL on the web site. From this page, the user is redirected on the home page.\n"+
    "     2. IP address range: hide all visits coming from computers within the specified IP address range.\n"+
    "     3. Authenticated user: the specified logged user visits will be hidden.\n   ";

    
    /**
     * Returns the XML comment describing the hidden visit filters.
     */    
    public String getXMLComment() {
    	return xml_comment;
    }
    
    /**
     * Replaces the comment for this instance only. Other filters keep the default text.
     */
    public void setDefaultXMLComment(String comment)
    {
    	xml_comment = comment;
    }
    
    /**
     * Returns true when this http message should be hidden. The default implementation
     * always returns false.
     */
    public boolean isHidden(LogFormat lf) {
        return false;
    }   
    
    /**
     * Identifies the concrete filter kind, and every subclass must supply it.
     */
    public abstract String getType();
    
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    
    public String getProcessingType() { return processing_type; }
    public void setProcessingType(String processing_type) { this.processing_type = processing_type; }
    
}
