package ch.galvovel.logpsychoanalyst;

import ch.galvovel.logpsychoanalyst.database.UserAgentDatabaseParser;
import ch.galvovel.logpsychoanalyst.geography.IPGeographyUtil;
import ch.galvovel.tools.XMLCommentedElement;

/**
 * Class which represents an HostUserAgent parsed from the config.xml file.
 */
public class HostUserAgent extends UserAgent implements XMLCommentedElement {
  public long ip_address; // ip address as long, also used as id
  public String ip; // ip address as given in text form

  protected String xml_comment = null;
  
  public HostUserAgent() {
      url = "";
      icon = "unknown";
  }

  public HostUserAgent(long ip) {
      url = "";
      icon = "unknown";
      setIp(IPGeographyUtil.getIP(ip));
  }

  /**
   * Returns the XML comment for this element, null unless one has been set.
   */
  
  public String getXMLComment() {
  	return xml_comment;
  }
  
  public void setDefaultXMLComment(String comment)
  {
  	xml_comment = comment;
  }
  
  public void setIp(long ip_address) {
      // Also derives the display name and the id from the numeric address, with the id as its
      // decimal string. The text form ip is left as it was.
      this.ip_address = ip_address;
      name = "HostUserAgent: "+IPGeographyUtil.getIP(ip_address);
      this.id = String.valueOf(ip_address);
  }

  public void setIp(String ip) {  
  		// The text is stored before conversion, so getIp returns exactly the configured text.
  		this.ip = ip;
  		setIp(IPGeographyUtil.getIPAsLong(ip));
  }

  public String getIp() {
	  return this.ip;
  }
  
  public boolean matchesHostByIp(String ip_address) {
    // Compares the configured text exactly. The same address written in a different form does not
    // match.
    return getIp().equals(ip_address);
  }


  public void setName(String name) {
      this.name = name;
  }

  public String getName() {
      return name;
  }

  public void setFamilyID(String familyid) {
      family = UserAgentDatabaseParser.getDefaultDatabase().getUserAgentFamily(familyid);
  }

  public String getFamilyID() {
      return family.getId();
  }

  public String toString() {
	  return name;
  }

}
