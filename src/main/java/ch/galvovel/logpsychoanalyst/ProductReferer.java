/*
 * Abstract base for referer matchers: it stores an optional XML comment, and each subclass
 * supplies a type label, a name and the isProductReferer test on a URL and referer.
 */
package ch.galvovel.logpsychoanalyst;

import ch.galvovel.tools.XMLCommentedElement;

public abstract class ProductReferer
  implements XMLCommentedElement {

  protected String xml_comment = null;

  public ProductReferer() {
  }


  public String getXMLComment() {
    return xml_comment;
  }

  public void setDefaultXMLComment(String comment) {
    xml_comment = comment;
  }

  public abstract String getType();

  public abstract String getName();

  public abstract boolean isProductReferer(String url, String referer);

}
