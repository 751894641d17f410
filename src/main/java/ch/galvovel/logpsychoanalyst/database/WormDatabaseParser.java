/*
 * Loads data/worm_database.xml once through SAX callbacks into a WormDatabase. Each Worm element
 * becomes a Worm object, and the contains attribute of each PossibleWorm element is added as a
 * string to the possible-worms list. getDefaultDatabase creates the parser on its first call, and
 * the constructor creates the database before parsing so the callbacks have somewhere to write.
 * The worm count is printed when the document ends.
 */
package ch.galvovel.logpsychoanalyst.database;

import ch.galvovel.logpsychoanalyst.Worm;

import java.io.File;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class WormDatabaseParser extends DefaultHandler {
	private static WormDatabaseParser default_parser = null;
	private WormDatabase singleton = null;

	
	private WormDatabaseParser ()
	{
		singleton = new WormDatabase();
		parse(); 
	}
	
	public static WormDatabase getDefaultDatabase ()
	{
		if (default_parser == null)
		{
			// Later calls reuse this parser's database without reading the file again.
			default_parser = new WormDatabaseParser ();
		}
		
		return default_parser.singleton;
	}
	
	public void parse ()
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {

			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse( new File("data/worm_database.xml"), this );

		} catch (SAXParseException err) {
			// A parse error reports its position first; whatever was added before the error stays
			// in the database.
			System.out.println ("exception at line "+err.getLineNumber ()+", column "+err.getColumnNumber ()+" :");
			err.printStackTrace ();
		} catch (Throwable t) {
			t.printStackTrace ();
		}


	}
	
	public void endDocument ()
	throws SAXException {
		System.out.println ("WormRecognition database: "+singleton.getWorms().size()+" worms");
	}
	
	public void startElement (String namespaceURI,
            String sName, // simple name
            String qName, // qualified name
            Attributes attrs)
throws SAXException {
String eName = sName; // element name
// Without namespace awareness the simple name is empty, so the qualified name is matched instead.
if ("".equals (eName)) eName = qName; // namespaceAware = false

if (eName.equals("Worm"))
{
	String id = attrs.getValue("id");
	String name = attrs.getValue("name");
	String regexp = attrs.getValue("regexp");
	String target = attrs.getValue("target");
	String url = attrs.getValue("url");
	singleton.add(new Worm(id,name,regexp,target,url));
}
else if (eName.equals("PossibleWorm"))
{
	String contains = attrs.getValue("contains");
	// Added through the getter because it returns the stored Vector itself, and WormDatabase has
	// no add method for this list.
	singleton.getPossibleWorms().add(contains);
}
} 

}
