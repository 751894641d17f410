/*
 * Builds the user-agent database once per run by reading data/useragents.xml with a validating
 * JDOM SAXBuilder. The private constructor creates an empty UserAgentDatabase and fills it at
 * once, and getDefaultDatabase makes that single parser on its first call. Parsing reads the
 * version_max_length constant and then the family search order. It then walks each family element
 * and its child agent elements, links each agent to its family and adds both to the database,
 * counting statistics that are printed at the end.
 */
package ch.galvovel.logpsychoanalyst.database;

import ch.galvovel.logpsychoanalyst.UserAgent;
import ch.galvovel.logpsychoanalyst.UserAgentFamily;

import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class UserAgentDatabaseParser {
	private static UserAgentDatabaseParser default_parser = null;
	private UserAgentDatabase singleton = null;
	private UserAgentFamily family = null;
	private UserAgent ua = null;
	
	/**
	 * nbr_ua counts distinct agent IDs that went into the database; nbr_ua_definitions counts
	 * every agent element, duplicates included.
	 */
	private int nbr_ua = 0;
	private int nbr_ua_definitions = 0;
	private int nbr_unknown_icon = 0;
	private int nbr_missing_url = 0;
	private int nbr_useragents_visible_traffic = 0;
	private int nbr_useragents_invisible_traffic = 0;
		
	private UserAgentDatabaseParser ()
	{
		// The database must exist before parse runs, since parse writes into it directly.
		singleton = new UserAgentDatabase();
		parse(); 
	}
	
	public static UserAgentDatabase getDefaultDatabase ()
	{
		// Only the first call builds the parser and reads the file; later calls return the same
		// database without parsing again.
		if (default_parser == null)
		{
			default_parser = new UserAgentDatabaseParser ();
		}
		
		return default_parser.singleton;
	}
	
	private void parse ()
	{
		SAXBuilder builder = new SAXBuilder(true);
		try {
			  Document doc = builder.build("data/useragents.xml");
			  Element root = doc.getRootElement();
			  
			  //read version_max_length constant
			  Iterator iter = root.getChildren().iterator();
				while (iter.hasNext())
				{
					Element el = (Element)iter.next();
					if (el.getName().equals("Constant") && el.getAttributeValue("name").equals("version_max_length"))
					{
						try {
							// A missing or non-integer value attribute makes this throw, so the
							// limit falls back to 50.
							singleton.version_max_length = el.getAttribute("value").getIntValue();
						}
						catch (Exception e)
						{
							singleton.version_max_length = 50;
						}
					}
				}
			  
			  
				//read family priority order
			  String order = root.getChild("UserAgentFamilyPriorityList").getAttributeValue("order");
			  // Splits on a comma plus any following whitespace, so "opera, msie,firefox" becomes
			  // opera, msie and firefox.
			  singleton.setFamilySearchOrder(order.split(",\\s*"));
			  
			  Iterator iter1 = root.getChild("UserAgentList").getChildren().iterator();
				while (iter1.hasNext())
				{
					Element el = (Element)iter1.next();
					
					String id = el.getAttributeValue("id");
					String regexp = el.getAttributeValue("regexp");
					String name = el.getAttributeValue("name");
					String icon = el.getAttributeValue("icon");
					String visitortype = el.getAttributeValue("visitortype");
					
					// Kept in a field so that each child agent built below is attached to the
					// family currently being read.
					family = new UserAgentFamily(id,regexp,name,icon,visitortype);
					singleton.add(family);
					
					Iterator iter2 = el.getChildren().iterator();
					while (iter2.hasNext())
					{
						Element el_ua = (Element)iter2.next();
						id = el_ua.getAttributeValue("id");
						String versionid = el_ua.getAttributeValue("versionid");
						regexp = el_ua.getAttributeValue("regexp");
						name = el_ua.getAttributeValue("name");
						icon = el_ua.getAttributeValue("icon");
						String url = el_ua.getAttributeValue("url");
						// Only a warning: an ID containing a space or slash is still built and
						// added.
						if (id.matches(".*[\\ /].*")) System.out.println ("Error (useragents.xml): the userAgend ID ("+id+") must not contains non filename characters (eg. space, \\).");
						ua = new UserAgent(family,id,versionid,regexp,name,icon,url);
						// Every definition joins its family's list, even when its ID repeats an
						// earlier one.
						family.add(ua);
						nbr_ua_definitions++;
						
						// Only the first definition of an ID enters the database-wide lookup and
						// the agent counters; later duplicates stay in their family only.
						if (singleton.getUserAgent(id)==null)
						{
							singleton.add(ua);
							nbr_ua++;
							// A family whose visitortype is exactly "human" counts as visible
							// traffic; any other value counts as invisible.
							if (family.getVisitorType().equals("human"))
							{
								nbr_useragents_visible_traffic++;
							}
							else
							{
								nbr_useragents_invisible_traffic++;
							}
						}
						
						if (icon.equals("unknown")) nbr_unknown_icon++;
						if (url==null||url.equals("")) nbr_missing_url++;
					}
			    }
			  
			  System.out.println ("UserAgentRecognition database: "+nbr_ua+" agents (human: "+nbr_useragents_visible_traffic+"; non-human: "+nbr_useragents_invisible_traffic+") using "+nbr_ua_definitions+" definitions");
			  System.out.println ("UserAgentRecognition database: "+nbr_missing_url+" missing URLs; "+nbr_unknown_icon+" without icon");
		  }
		  catch (JDOMException e) {
			  System.out.println ("Error loading XML: "+e.getMessage());
		  }
		  catch (Exception e) {
			  e.printStackTrace();
		  }
	}
	
}
