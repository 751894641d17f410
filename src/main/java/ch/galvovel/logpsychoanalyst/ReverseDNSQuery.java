/*
 * Runs one reverse DNS lookup for a host through JNDI's DNS provider, as a Runnable that can run
 * on its own thread. A name that is found is stored in the shared static resolved_hosts table,
 * keyed by the host. Any failure leaves the table untouched.
 */
package ch.galvovel.logpsychoanalyst;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

//=============================================================================
public class ReverseDNSQuery implements Runnable
{
    /**
     * Shared by all queries. Hashtable's synchronized methods let several query threads put
     * entries into it.
     */
    public static Hashtable resolved_hosts = new Hashtable();

    RecognizedHost host;

    static
    {
        System.setProperty("networkaddress.cache.ttl" , "10");
    }

    //-------------------------------------------------------------------------
    public ReverseDNSQuery(RecognizedHost host)
    {
        this.host = host;
    }//ReverseDNSQuery

    //-------------------------------------------------------------------------
    public void run()
    {
        // This string is placed in front of .in-addr.arpa, the reverse-lookup zone, which lists an
        // address's octets in reverse order.
        String reverse_address = host.getReverseIPAsString();

        String host_name=null;
        DirContext ictx = null;

        try
        {
            Hashtable env = new Hashtable();
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.sun.jndi.dns.DnsContextFactory");
            ictx = new InitialDirContext( env );
            Attributes attrs1 =
                ictx.getAttributes(reverse_address + ".in-addr.arpa",
                                   new String[] { "PTR" } );

            Attribute attrib = attrs1.get( "PTR" );
            NamingEnumeration attrvals = attrib.getAll();

            // Only the first PTR record is used.
            host_name=(String) attrvals.next();
            // Drops the last character, the trailing dot of the fully qualified name, so
            // "host.example.org." becomes "host.example.org".
            host_name=host_name.substring(0,host_name.length()-1);

        }
        catch (Exception e)
        {
            // Any failure, including a missing PTR record, leaves the name null.
            host_name = null;
        }
        finally
        {
            // The context is closed whether the lookup worked or not.
            try { if (ictx != null) ictx.close(); } catch (Exception e) {}
        }

        // Hashtable takes no null value: a host without a name gets no entry.
        if (host_name != null) resolved_hosts.put(host,host_name);

    }//run

}//ReverseDNSQuery
