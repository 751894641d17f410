package ch.galvovel.logpsychoanalyst;

import java.net.InetAddress;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

//=============================================================================
/**
 * Looks up a host in the SORBS DNS black list: the A records of &lt;reversed ip&gt;.dnsbl.sorbs.net.
 * Each answer is 127.0.0.x, where x is a code of sorbs_codes.
 */
public class DNSQuerySORBS implements Runnable
{
    /**
     * Results keyed by RecognizedHost: the InetAddress[] answers, an empty array when the host is
     * not listed or the lookup failed.
     */
    public static Hashtable resolved_hosts = new Hashtable();

    /** Meaning of each answer, indexed by the last octet of 127.0.0.x. */
    public static String[] sorbs_codes = new String[256];

    static
    {
        for (int i=0; i<sorbs_codes.length; i++) sorbs_codes[i] = "unknown ("+i+")";
        sorbs_codes[2] = "open HTTP proxy";
        sorbs_codes[3] = "open SOCKS proxy";
        sorbs_codes[4] = "open proxy";
        sorbs_codes[5] = "open SMTP relay";
        sorbs_codes[6] = "spam source";
        sorbs_codes[7] = "vulnerable web server";
        sorbs_codes[8] = "no testing wanted";
        sorbs_codes[9] = "zombie network";
        sorbs_codes[10] = "dynamic IP";
        sorbs_codes[11] = "bad mail configuration";
        sorbs_codes[12] = "domain sends no mail";
        sorbs_codes[14] = "no server expected";
    }

    RecognizedHost host;

    //-------------------------------------------------------------------------
    public DNSQuerySORBS(RecognizedHost host)
    {
        this.host = host;
    }//DNSQuerySORBS

    //-------------------------------------------------------------------------
    public void run()
    {
        resolved_hosts.put(host, queryA(host.getReverseIPAsString() + ".dnsbl.sorbs.net"));
    }//run

    //-------------------------------------------------------------------------
    /**
     * The A records of the name through JNDI DNS, an empty array when there is none.
     */
    static InetAddress[] queryA(String name)
    {
        try
        {
            Hashtable env = new Hashtable();
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.sun.jndi.dns.DnsContextFactory");
            DirContext ictx = new InitialDirContext( env );
            Attributes attrs1 = ictx.getAttributes(name, new String[] { "A" } );

            Attribute attrib = attrs1.get( "A" );
            InetAddress[] addresses = new InetAddress[attrib.size()];
            for (int i=0; i<addresses.length; i++)
            {
                // the answer is a dotted address, so no further lookup is made
                addresses[i] = InetAddress.getByName((String) attrib.get(i));
            }
            return addresses;
        }
        catch (Exception e)
        {
            // Not listed (no such name) or any lookup error.
            return new InetAddress[0];
        }
    }//queryA

}//DNSQuerySORBS
