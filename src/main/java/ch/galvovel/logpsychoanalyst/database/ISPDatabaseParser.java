package ch.galvovel.logpsychoanalyst.database;

import ch.galvovel.logpsychoanalyst.Alias;
import ch.galvovel.logpsychoanalyst.DefaultPage;
import ch.galvovel.logpsychoanalyst.ISP;
import ch.galvovel.logpsychoanalyst.logformat.ApacheCombined3;
import ch.galvovel.logpsychoanalyst.logformat.LogFormat;

import java.io.File;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for the ISP database
 */
public class ISPDatabaseParser extends DefaultHandler {
  // singleton reference
  private static ISPDatabaseParser default_parser = null;
  // data
  private ISPDatabase singleton = null;

  /**
   * Constructor (private to obey the rules of the Singleton pattern)
   */
  private ISPDatabaseParser() {
    singleton = new ISPDatabase();
    // The file is read inside the constructor, so the first getDefaultDatabase call blocks until
    // loading ends.
    parse();
  }

  /**
   * returns the pre-loaded ISP database
   */
  public static ISPDatabase getDefaultDatabase() {
    // The file is parsed only once. Later calls return the same database, even if the file has
    // since changed.
    if (default_parser == null) {
      default_parser = new ISPDatabaseParser();
    }
    return(default_parser.singleton);
  }

  /**
   * parses the ISP database
   */
  public void parse() {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    try {
      SAXParser saxParser = factory.newSAXParser();
      // The path is relative to the working directory. Errors are printed, not rethrown, so the
      // database may be empty or only partly filled.
      saxParser.parse(new File("data/isp_database.xml"), this);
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
    // The count covers every ISP element read, with no duplicate check.
    System.out.println("ISP database: "+singleton.size()+" ISPs");
  }

  /**
   * Receive notification of the beginning of an element.
   */
  public void startElement(String namespaceURI, String sName, String qName,
                             Attributes attrs) throws SAXException {
    // A parser that is not namespace-aware reports an empty local name, so the qualified name is
    // used instead.
    String eName = sName; // element name
    if ("".equals(eName)) eName = qName;
    if (eName.equals("ISP")) {
      // we start to record a new ISP
      ISP isp = new ISP();
      // No attribute is required. A missing attribute leaves its field null, and the ISP is still
      // added.
      isp.name = attrs.getValue("name");
      isp.first_ip = attrs.getValue("firstIP");
      isp.last_ip = attrs.getValue("lastIP");
      isp.country = attrs.getValue("country");
      // When timezone is absent, isp.timezone keeps its initial value. An unrecognised ID makes
      // TimeZone.getTimeZone return GMT.
      String tz = attrs.getValue("timezone");
      if (tz != null) {
        isp.timezone = TimeZone.getTimeZone(tz);
      }
      isp.isp_url = attrs.getValue("url");
      isp.log_url = attrs.getValue("log_url");
      isp.log_directory = attrs.getValue("log_directory");
      isp.log_file_regexp = attrs.getValue("log_file_regexp");
      String log_format_class = attrs.getValue("log_format");
      // ApacheCombined3 is the fallback. It stays if log_format is absent or the named class
      // cannot be loaded.
      isp.log_format = new ApacheCombined3();
      if (log_format_class != null) {        
          try {
            // The class needs a public no-argument constructor and must implement LogFormat.
            // Otherwise the exception is printed and the fallback remains.
            isp.log_format = (LogFormat)Class.forName(log_format_class).newInstance();
          } catch (Exception e) {
            e.printStackTrace();
          }      
      }
      // default pages
      String dps = attrs.getValue("defaultPages");
      if (dps != null) {
        // Spaces, semicolons and commas all separate entries, and repeated separators yield no
        // empty tokens. For example, "index.html, index.htm" gives two pages.
        StringTokenizer st = new StringTokenizer(dps, " ;,");
        while (st.hasMoreTokens()) {
          isp.addDefaultPage(new DefaultPage(st.nextToken()));
        }
      }
      // aliases
      String aliases = attrs.getValue("aliases");
      if (aliases != null) {
        StringTokenizer st = new StringTokenizer(aliases, " ;,");
        while (st.hasMoreTokens()) {
          isp.addAlias(new Alias(st.nextToken()));
        }
      }
      // we've got a newly defined ISP
      singleton.add(isp);
    }
  }

  /**
   * Receive notification of the end of an element.
   */
  public void endElement(String namespaceURI, String sName, String qName) throws SAXException {
  }

  /**
   * Receive notification of character data
   */
  public void characters(char buf [], int offset, int len) throws SAXException {
  }
}
