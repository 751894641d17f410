package ch.galvovel.logpsychoanalyst.database;

import ch.galvovel.logpsychoanalyst.Referer;
import ch.galvovel.logpsychoanalyst.RefererGroup;

import java.io.File;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for the Referer database
 */
public class RefererDatabaseParser extends DefaultHandler {
  // singleton reference
  private static RefererDatabaseParser default_parser = null;
  // data
  private RefererDatabase singleton = null;

  // stack
  RefererGroup root_group = null;
  /**
   * current_group is the innermost open RefererGroup. It is null before the first group starts.
   */
  private RefererGroup current_group = null;

  // statistics
  private int nbr_ua = 0;
  private int nbr_ua_definitions = 0;
  private int nbr_unknown_icon = 0;
  private int nbr_missing_url = 0;
  private int nbr_useragents_visible_traffic = 0;
  private int nbr_useragents_invisible_traffic = 0;

  // debugging
  public static boolean debug = false;

  /**
   * Constructor (private to obey the rules of the Singleton pattern)
   */
  private RefererDatabaseParser() {
    singleton = new RefererDatabase();
    // Parsing runs in the constructor, so the first getDefaultDatabase call pays the loading cost.
    parse();
  }

  /**
   * returns the pre-loaded default Referer database
   */
  public static RefererDatabase getDefaultDatabase() {
    if (default_parser == null) {
      default_parser = new RefererDatabaseParser();
    }
    return(default_parser.singleton);
  }

  /**
   * parses the RefererDatabase database
   */
  public void parse() {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    try {
      SAXParser saxParser = factory.newSAXParser();
      // The path is relative to the working directory. Parse errors, including the SAXExceptions
      // thrown below, are printed and end loading early.
      saxParser.parse(new File("data/referer_database.xml"), this);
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
    // The summary is printed only in debug mode.
    if (debug) {
      System.out.println("Referer database: "+nbr_ua+" agents (human: "+nbr_useragents_visible_traffic+"; non-human: "+
                         nbr_useragents_invisible_traffic+") using "+nbr_ua_definitions+" definitions");
      System.out.println("Referer database: "+nbr_missing_url+" missing URLs; "+
                         nbr_unknown_icon+" without icon");
    }
  }

  /**
   * Receive notification of the beginning of an element.
   */
  public void startElement(String namespaceURI, String sName, String qName,
                           Attributes attrs) throws SAXException {
    String eName = sName; // element name
    if ("".equals(eName)) eName = qName;
    // id and name are read for every element, including those ignored below.
    String id = attrs.getValue("id");
    String localized_name = attrs.getValue("name");
    // Without a name attribute, the display name comes from the lang.Referer bundle keyed by id.
    if (localized_name == null) {
      // automatic-translation via the language files
      try {
        // If the bundle or key is missing, getString's MissingResourceException falls back to the
        // id itself.
        localized_name = ResourceBundle.getBundle("lang.Referer").getString(id);
      } catch (MissingResourceException e) {
        localized_name = id;
      }
    }
    // Group nesting follows XML nesting, and endElement must undo each step.
    if (eName.equals("RefererGroup")) {
      RefererGroup new_group = new RefererGroup(id, localized_name);
      // create root group
      if (current_group == null) {
        // A group that starts while no group is open becomes the root and is registered with the
        // database.
        root_group = new_group;
        // register it as THE COMPLETE ROOT
        singleton.setRootRefererGroup(root_group);
      }
      else {
        // A nested group becomes a child of the enclosing group.
        current_group.add(new_group);
      }
      // there's now a new REFERER GROUP deeper into the hierarchy
      current_group = new_group;
    }
    else if (eName.equals("SearchEngine")) {
      // regular expressions
      String name_regex = attrs.getValue("name_regex");
      // query_regex is optional and is passed on even when null.
      String query_regex = attrs.getValue("query_regex");
      // inside a referer group, everything belongs to this group -> no indices needed
      if (name_regex == null) {
        // Throwing aborts the whole parse, so elements after this one are not loaded.
        throw new SAXException("no 'name_regex' provided for "+localized_name);
      }
      Referer referer = new Referer(id, localized_name, name_regex, query_regex, null);
      // Each referer goes both into its group and into the flat list.
      current_group.add(referer);
      // register all referers
      singleton.add(referer);
    }
    else if (eName.equals("Referer")) {
      // regular expressions
      String name_regex = attrs.getValue("name_regex");
      String query_regex = attrs.getValue("query_regex");
      // inside a referer group, everything belongs to this group -> no indices needed
      if (name_regex == null) {
        throw new SAXException("no 'name_regex' provided for "+localized_name);
      }
      Referer referer = new Referer(id, localized_name, name_regex, query_regex, null);
      // isURLParam is handed over as the raw string. When it is absent, the Referer keeps its own
      // default.
      String isURLParam_str = attrs.getValue("isURLParam");
      if (isURLParam_str != null) {
        referer.setIsURLParam(isURLParam_str);
      }
      current_group.add(referer);
      // register all referers
      singleton.add(referer);
    }
    else if (eName.equals("Forum")) {
      // regular expressions
      String name_regex = attrs.getValue("name_regex");
      String query_regex = attrs.getValue("query_regex");
      // inside a referer group, everything belongs to this group -> no indices needed
      if (name_regex == null) {
        throw new SAXException("no 'name_regex' provided for "+localized_name);
      }
      // Forum entries are built exactly like SearchEngine entries, and the element name is not
      // stored.
      Referer referer = new Referer(id, localized_name, name_regex, query_regex, null);
      current_group.add(referer);
      // register all referers
      singleton.add(referer);
    }
    else if (eName.equals("Webmail")) {
      // regular expressions
      String name_regex = attrs.getValue("name_regex");
      String query_regex = attrs.getValue("query_regex");
      // inside a referer group, everything belongs to this group -> no indices needed
      if (name_regex == null) {
        throw new SAXException("no 'name_regex' provided for "+localized_name);
      }
      Referer referer = new Referer(id, localized_name, name_regex, query_regex, null);
      // Webmail entries are built like Forum and SearchEngine entries.
      current_group.add(referer);
      // register all referers
      singleton.add(referer);
    }
  }

  /**
   * Receive notification of the end of an element.
   */
  public void endElement(String namespaceURI, String sName, String qName) throws SAXException {
    String eName = sName; // element name
    if ("".equals(eName)) eName = qName;
    // Closing a group moves back to its parent, so later elements attach one level up.
    if (eName.equals("RefererGroup")) {
      // go one step back in the hierarchy
      current_group = (RefererGroup)current_group.getParent();
    }
  }

  /**
   * Receive notification of character data
   */
  public void characters(char buf [], int offset, int len) throws SAXException {
  }
}
