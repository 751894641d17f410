package ch.galvovel.logpsychoanalyst.database;

import ch.galvovel.logpsychoanalyst.OS;
import ch.galvovel.logpsychoanalyst.OSFamily;

import java.io.File;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for the OS database
 */
public class OSDatabaseParser extends DefaultHandler {
  // singleton reference
  private static OSDatabaseParser default_parser = null;
  // data
  private OSDatabase singleton = null;

  // stack
  /**
   * family is the most recently started Family element. Every following OS attaches to it until
   * the next Family begins, because endElement does not reset it.
   */
  public OSFamily family = null;
  public OS os = null;

  // statistics
  int nbr_os = 0;
  /**
   * nbr_os counts unique OS IDs, while nbr_os_definitions counts every OS element, duplicates
   * included.
   */
  int nbr_os_definitions = 0;
  int nbr_unknown_icon = 0;
  int nbr_missing_url = 0;

  // constraints
  /** maximum length for versions */
  public int version_max_length = 50;

  // debugging
  public static boolean debug = false;

  /**
   * Constructor (private to obey the rules of the Singleton pattern)
   */
  private OSDatabaseParser() {
    singleton = new OSDatabase();
    // The file is parsed in the constructor, so the database is complete once getDefaultDatabase
    // returns.
    parse();
  }

  /**
   * returns the pre-loaded default OS database
   */
  public static OSDatabase getDefaultDatabase() {
    if (default_parser == null) {
      default_parser = new OSDatabaseParser();
    }
    return(default_parser.singleton);
  }

  /**
   * parses the OSDatabase database
   */
  public void parse() {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    try {
      SAXParser saxParser = factory.newSAXParser();
      // The path is relative to the working directory. Errors are printed and parsing stops,
      // leaving the database partial.
      saxParser.parse(new File("data/os_list.xml"), this);
    } catch (SAXParseException e) {
      System.out.println("exception at line "+e.getLineNumber()+", column "+e.getColumnNumber()+" :");
      e.printStackTrace();
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Receive notification of the beginning of a document.
   */
  public void startDocument() throws SAXException {
  }

  /**
   * Receive notification of the end of a document.
   */
  public void endDocument() throws SAXException {
    // Only first definitions of each ID are counted here.
    System.out.println("OSRecognition database: "+nbr_os+" OS");
    System.out.println("OSRecognition database: "+nbr_missing_url+" missing URLs; "+
                               nbr_unknown_icon+" without icon");
  }

  /**
   * Receive notification of the beginning of an element.
   */
  public void startElement(String namespaceURI, String sName, String qName,
                           Attributes attrs) throws SAXException {
    String eName = sName; // element name
    if ("".equals(eName)) eName = qName;
    if (eName.equals("Family")) {
      String familyid = attrs.getValue("id");
      String name = attrs.getValue("name");
      String icon = attrs.getValue("icon");
      // A repeated family ID replaces the earlier family in the database, but OS elements already
      // attached to the earlier family stay with it.
      family = new OSFamily(familyid, name, icon);
      singleton.add(family);
    }
    else if (eName.equals("OS")) {
      String id = attrs.getValue("id");
      String regexp = attrs.getValue("regexp");
      String name = attrs.getValue("name");
      String icon = attrs.getValue("icon");
      String url = attrs.getValue("url");
      os = new OS(family, id, regexp, name, icon, url);
      // The OS joins its family before the duplicate check, so a duplicate still appears under the
      // family.
      family.add(os);
      nbr_os_definitions++;
      // The first definition of an ID wins. Later ones are reported and kept out of ht_os and
      // os_list_order.
      if (singleton.getOS(id) == null) {
        singleton.add(os);
        nbr_os++;
      }
      else {
        System.out.println("ERROR: more than one OS have the id '"+id+"'");
      }
      // Only the literal icon name "unknown" counts as missing.
      if (icon.equals("unknown")) {
        nbr_unknown_icon++;
      }
      // An absent or empty url attribute both count as missing.
      if ((url==null)||(url.equals(""))) {
        nbr_missing_url++;
      }
    }
  }

  /**
   * Receive notification of the end of an element.
   */
  public void endElement(String namespaceURI, String sName, String qName) throws SAXException {
    String eName = sName; // element name
    if ("".equals(eName)) eName = qName;
  }

  /**
   * Receive notification of character data
   */
  public void characters(char buf [], int offset, int len) throws SAXException {
    // SAX may split one text node into several calls, so debug output can show it over several
    // lines.
    if (debug) {
      String s = new String(buf, offset, len);
      System.out.println(s);
    }
  }
}
