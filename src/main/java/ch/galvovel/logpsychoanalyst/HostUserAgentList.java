/*
 * Holds a host known by one or more IP addresses, kept as longs, plus the name and user-agent
 * family used to identify it, and attaches an XML comment through XMLCommentedElement. Addresses
 * come in as a ", "-separated string, are stored in ip_addresses, and the first one is also handed
 * to the parent class. getIp turns the array back into the same string form, and matchesHostByIp
 * checks a lookup address against every stored entry. setIp must run before getIp or
 * matchesHostByIp, because ip_addresses is null until then.
 */
package ch.galvovel.logpsychoanalyst;

import ch.galvovel.logpsychoanalyst.database.UserAgentDatabaseParser;
import ch.galvovel.logpsychoanalyst.geography.IPGeographyUtil;
import ch.galvovel.tools.XMLCommentedElement;

public class HostUserAgentList extends HostUserAgent implements XMLCommentedElement {

	private long ip_addresses[] = null;
	protected String xml_comment = null;
	
	public HostUserAgentList(){
	    url = "";
	    icon = "unknown";
	}
	
	/**
	 * The long is turned into text and parsed back by setIp, so this host ends up with a
	 * one-element address array.
	 */
	public HostUserAgentList(long ip){
	    url = "";
	    icon = "unknown";
	    this.setIp(IPGeographyUtil.getIP(ip));
	}

	@Override
	public String getXMLComment(){
	    return xml_comment;
	}
	
	@Override
	public void setDefaultXMLComment(String comment){
	    xml_comment = comment;
	}	
	
    /**
     * The separator is exactly comma plus space: "a, b" gives two entries, while "a,b" stays one
     * entry. The parent class only sees the first address.
     */
    public void setIp(String ip_addresses_str) {
        String ips[] = ip_addresses_str.split(", ");
        this.ip_addresses = new long[ips.length];
        for (int i=0;i<ip_addresses.length;i++) {
            // wildcard entries are left as 0
            if (ips[i].indexOf("*")<0) {
                this.ip_addresses[i] = IPGeographyUtil.getIPAsLong(ips[i]);
            }
        }
        super.setIp(this.ip_addresses[0]);
    }

	/**
	 * Joins every stored address with ", " and then drops the trailing separator, so [a, b] gives
	 * "a, b".
	 */
	public String getIp(){
	    StringBuffer buf = new StringBuffer();
	    for (int i=0;i<ip_addresses.length;i++) {
	        buf.append(IPGeographyUtil.getIP(ip_addresses[i]));
	        buf.append(", ");
	    }
	    
		return (buf.length()>0)?buf.substring(0,buf.length()-", ".length()):"";
	}
	
	@Override
	public boolean matchesHostByIp(String ip_address){
	    long ip_to_look = IPGeographyUtil.getIPAsLong(ip_address);
	    for (int i=0;i<ip_addresses.length;i++) {
	        if (ip_addresses[i]==ip_to_look) return true;
	    }
	    return false;
	}
	
	public void setName(String name){
	    this.name = name;
	}
	
	public String getName(){
	    return name;
	}
	
	public void setFamilyID(String familyid){
	    this.family = UserAgentDatabaseParser.getDefaultDatabase().getUserAgentFamily(familyid);		
	}
	
	/**
	 * This needs family to have been set through setFamilyID first.
	 */
	public String getFamilyID(){
		return family.getId();
	}

    public String toString() {
        return name;
    }	
}
