package ch.galvovel.logpsychoanalyst.database;

import ch.galvovel.logpsychoanalyst.Referer;

import java.io.File;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for the referer black list (data/referer_blacklist.xml): each
 * &lt;Referer id="..." name="..."/&gt; is added to the black list of the default Referer database.
 * A referer whose name contains a black listed name is not counted as an external referer.
 */
public class RefererBlackListParser extends DefaultHandler {
  public static File blacklist_file = new File("data/referer_blacklist.xml");

  // the list is loaded once per run
  private static boolean loaded = false;

  private RefererDatabase database = null;

  private RefererBlackListParser(RefererDatabase database) {
    this.database = database;
  }

  /**
   * Fills the black list of the default Referer database, the first time only. A missing file
   * only prints a warning.
   */
  public static void load() {
    if (loaded) return;
    loaded = true;
    if (!blacklist_file.exists()) {
      System.out.println("WARNING: referer black list not found: " + blacklist_file.getAbsolutePath());
      return;
    }
    SAXParserFactory factory = SAXParserFactory.newInstance();
    try {
      SAXParser saxParser = factory.newSAXParser();
      saxParser.parse(blacklist_file, new RefererBlackListParser(RefererDatabaseParser.getDefaultDatabase()));
    } catch (SAXParseException e) {
      System.out.println("exception at line "+e.getLineNumber()+", column "+e.getColumnNumber()+" :");
      e.printStackTrace();
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Receive notification of the beginning of an element.
   */
  public void startElement(String namespaceURI, String sName, String qName,
                           Attributes attrs) throws SAXException {
    String eName = sName; // element name
    if ("".equals(eName)) eName = qName;
    if (eName.equals("Referer")) {
      String id = attrs.getValue("id");
      String name = attrs.getValue("name");
      if (name == null) {
        throw new SAXException("no 'name' provided for black listed referer "+id);
      }
      database.addToBlackList(new Referer(id, name, null, null, null));
    }
  }
}
