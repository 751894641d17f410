/*
 * Reads data/useragent_database_test.xml with a SAX parser that calls back into this handler. Each
 * UserAgentString element becomes a UserAgentString object, and the handler counts how many
 * strings there are and how many distinct browser IDs they use. endDocument prints both totals.
 * The constructor is private, so only this class can create an instance and call parse.
 */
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

public class UserAgentDatabaseTestParser extends DefaultHandler {

	/**
	 * Used as a set of browser IDs seen so far; the stored values are empty strings and carry no
	 * meaning.
	 */
	private Hashtable ht_browsers = new Hashtable();
	private Vector user_agents = new Vector();
	private int nbr_browsers = 0;
	private int nbr_useragent_string = 0;
	
	private UserAgentDatabaseTestParser (){}
	
	public static void validate (UserAgentDatabase database)
	{
	}

	public void parse ()
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {

			SAXParser saxParser = factory.newSAXParser();
			// The parser calls startElement and endDocument on this object while it reads the
			// file.
			saxParser.parse( new File("data/useragent_database_test.xml"), this );

		} catch (SAXParseException err) {
			// A parse error reports its line and column before the stack trace; any other failure
			// only prints the trace.
			System.out.println ("exception at line "+err.getLineNumber ()+", column "+err.getColumnNumber ()+" :");
			err.printStackTrace ();
		} catch (Throwable t) {
			t.printStackTrace ();
		}


	}
	
	public void endDocument ()
	throws SAXException {
		System.out.println ("UserAgentRecognition validation: "+nbr_useragent_string+" HTTP UserAgent strings ("+nbr_browsers+" different user-agents)");
	}

	public void startElement (String namespaceURI,
	                          String sName, // simple name
	                          String qName, // qualified name
	                          Attributes attrs)
	throws SAXException {
		String eName = sName; // element name
		// Without namespace awareness the simple name comes through empty, so the qualified name
		// is used instead.
		if ("".equals (eName)) eName = qName; // namespaceAware = false
		
		if (eName.equals("UserAgentString"))
		{
			String browserid = attrs.getValue("browserid");
			String versionid = attrs.getValue("versionid");
			String familyid = attrs.getValue("familyid");
			String ua = attrs.getValue("ua");
			user_agents.add(new UserAgentString(ua,familyid,browserid,versionid));
			nbr_useragent_string++;
			// A browser ID counts once, the first time it is seen. For example, strings with IDs
			// a, b, a give 3 strings and 2 browsers.
			if (ht_browsers.get(browserid)==null)
			{
				ht_browsers.put(browserid, "");
				nbr_browsers++;
			}
		}

	}

}
