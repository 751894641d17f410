package ch.galvovel.logpsychoanalyst;

import java.util.Hashtable;

//=============================================================================
/**
 * Looks up a host in the AHBL DNS black list: the A records of &lt;reversed ip&gt;.dnsbl.ahbl.org.
 * Each answer is 127.0.0.x, where x is a code of ahbl_codes.
 */
public class DNSQueryAHBL implements Runnable
{
    /**
     * Results keyed by RecognizedHost: the InetAddress[] answers, an empty array when the host is
     * not listed or the lookup failed.
     */
    public static Hashtable resolved_hosts = new Hashtable();

    /** Meaning of each answer, indexed by the last octet of 127.0.0.x. */
    public static String[] ahbl_codes = new String[256];

    static
    {
        for (int i=0; i<ahbl_codes.length; i++) ahbl_codes[i] = "unknown ("+i+")";
        ahbl_codes[2] = "open relay";
        ahbl_codes[3] = "open proxy";
        ahbl_codes[4] = "spam source";
        ahbl_codes[5] = "provisional spam source";
        ahbl_codes[6] = "formmail spam";
        ahbl_codes[7] = "spam supporter";
        ahbl_codes[8] = "spam supporter (indirect)";
        ahbl_codes[9] = "end user";
        ahbl_codes[10] = "shoot on sight";
        ahbl_codes[11] = "non-RFC compliant (missing postmaster or abuse)";
        ahbl_codes[12] = "does not handle 5xx errors";
        ahbl_codes[13] = "other non-RFC compliant";
        ahbl_codes[14] = "compromised system (DDoS)";
        ahbl_codes[15] = "compromised system (relay)";
        ahbl_codes[16] = "compromised system (autorooter/scanner)";
        ahbl_codes[17] = "compromised system (worm or mass mailing virus)";
        ahbl_codes[18] = "compromised system (other virus)";
        ahbl_codes[19] = "open proxy";
        ahbl_codes[20] = "blog/wiki/comment spammer";
        ahbl_codes[127] = "other";
    }

    RecognizedHost host;

    //-------------------------------------------------------------------------
    public DNSQueryAHBL(RecognizedHost host)
    {
        this.host = host;
    }//DNSQueryAHBL

    //-------------------------------------------------------------------------
    public void run()
    {
        resolved_hosts.put(host, DNSQuerySORBS.queryA(host.getReverseIPAsString() + ".dnsbl.ahbl.org"));
    }//run

}//DNSQueryAHBL
