package ch.galvovel.logpsychoanalyst.database;

import ch.galvovel.logpsychoanalyst.UserAgentString;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for the OS database tests that is used to validate the
 * OS detection algorithm.
 */
public class OSDatabaseTestParser extends DefaultHandler {
  // data
  /**
   * ht_os is static and shared by all instances, so distinct-ID counting carries over between
   * parses. user_agents belongs to each instance.
   */
  private static Hashtable ht_os = new Hashtable();
  private Vector user_agents = new Vector();
  // statistics
  private int nbr_os = 0;
  private int nbr_useragent_string = 0;

  private OSDatabaseTestParser() {
  }

  public static void validate(OSDatabase database) {
  }

  /**
   * parses the OS test database
   */
  public void parse() {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    try {
      SAXParser saxParser = factory.newSAXParser();
      // The path is relative to the working directory. Errors are printed, not thrown.
      saxParser.parse(new File("data/os_list_test.xml"), this);
    } catch (SAXParseException e) {
      System.out.println("exception at line "+e.getLineNumber()+", column "+e.getColumnNumber()+" :");
      e.printStackTrace();
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Receive notification of the end of a document.
   */
  public void endDocument() throws SAXException {
    // nbr_useragent_string counts every entry, while nbr_os counts distinct OS IDs.
    System.out.println("OSRecognition validation: "+nbr_useragent_string+" HTTP UserAgent strings ("+
                       nbr_os+" different user-agents)");
  }

  /**
   * Receive notification of the beginning of an element.
   */
  public void startElement(String namespaceURI, String sName, String qName,
                           Attributes attrs) throws SAXException {
    String eName = sName; // element name
    if ("".equals(eName)) eName = qName;
    if (eName.equals("UserAgentString")) {
      // OS ID
      String id = attrs.getValue("id");
      // OS family ID
      String familyid = attrs.getValue("familyid");
      // user agent string
      String ua = attrs.getValue("ua");
      // Only ua, familyid and id come from the file. The other three fields are empty strings.
      user_agents.add(new UserAgentString(ua, "","","", familyid, id));
      nbr_useragent_string++;
      // The table works as a set. For example, three entries with the same id give
      // nbr_useragent_string 3 and nbr_os 1.
      if (ht_os.get(id) == null) {
        ht_os.put(id, "");
        nbr_os++;
      }
    }
  }
}
