package ch.galvovel.logpsychoanalyst.database;

import ch.galvovel.logpsychoanalyst.MimeType;

import java.io.File;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for the MimeType database.
 */
public class MimeTypeDatabaseParser extends DefaultHandler {
  // singleton reference
  private static MimeTypeDatabaseParser default_parser = null;
  // data
  private MimeTypeDatabase default_database = null;
  // stack
  public String filename_extension = null;
  public String mime_type = null;
  public boolean in_mime_type = false;
  public boolean in_mime_mapping = false;
  public boolean in_filename_extension = false;

  /**
   * Constructor (private to obey the rules of the Singleton pattern)
   */
  private MimeTypeDatabaseParser() {
    default_database = new MimeTypeDatabase();
    // Loading happens inside the constructor, so the first getDefaultDatabase call blocks until
    // the file is read.
    parse();
  }

  /**
   * returns the pre-loaded default MimeType database
   */
  public static MimeTypeDatabase getDefaultDatabase() {
    if (default_parser == null) {
      default_parser = new MimeTypeDatabaseParser();
    }
    return(default_parser.default_database);
  }

  /**
   * parses the Mime Type database
   */
  public void parse() {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    try {
      SAXParser saxParser = factory.newSAXParser();
      // The path is relative to the working directory. Errors are only printed, which can leave
      // the database partial.
      saxParser.parse(new File("data/mime_type_database.xml"), this);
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
    // This counts distinct extensions, so a duplicated extension in the file is counted once.
    System.out.println("MimeType database: "+default_database.getMimeTypes().size()+" mime-types");
  }

  /**
   * Receive notification of the beginning of an element.
   */
  public void startElement(String namespaceURI, String sName, String qName,
                           Attributes attrs) throws SAXException {
    // Falls back to the qualified name when the parser supplies no local name.
    String eName = sName; // element name
    if ("".equals(eName)) eName = qName;
    if (eName.equals("MimeType")) {
      // we start to record a new Mime Type
      String mimetype = attrs.getValue("mimetype");
      String extension = attrs.getValue("extension");
      String icon = attrs.getValue("icon");
      // A missing or empty icon attribute is stored as "unknown".
      if (icon == null || icon.equals("")) { icon = "unknown"; }
      String description = attrs.getValue("description");
      // A duplicate extension overwrites the entry added before it.
      default_database.add(new MimeType(mimetype, extension, icon, description));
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
