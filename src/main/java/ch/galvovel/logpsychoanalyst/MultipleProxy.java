/*
 * A named group of Proxy entries. Equality and hashing go by name only, and hasIP checks whether
 * any member proxy has a given address.
 */
package ch.galvovel.logpsychoanalyst;

import java.util.Enumeration;
import java.util.Vector;

public class MultipleProxy {

    private String name = null;
    Vector proxies = new Vector();
    
    public MultipleProxy() {
    }
    
	public MultipleProxy(String name) {
		this.name = name;
	}

	public void addProxy(Proxy ip){
		proxies.add(ip);
	}
	
	public Vector getProxy(){
		return proxies;
	}
	
	/**
	 * Scans every proxy and compares its getIPAsLong value with ip.
	 */
	public boolean hasIP(long ip){
		Proxy proxy;
		for(Enumeration e = proxies.elements(); e.hasMoreElements(); ) {
			proxy = (Proxy)(e.nextElement());
			if(proxy.getIPAsLong() == ip) return true;
		}
		return false;
	}
	
	public int hashCode() {
		return name.hashCode();
	}
	
	public boolean equals(Object o){
		if(o.getClass() != this.getClass()) return false;
		return ((MultipleProxy)o).getName().equals(this.getName());
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getName(){
		return name;
	}
}
