package net.sourceforge.quatetra.smtp;

import java.util.Hashtable;
import java.util.TreeMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;

/**
 * Looks up a domain's mail exchangers through the JDK's JNDI DNS provider. The DNS server is the
 * system's, or the one that the system property java.naming.provider.url names.
 */
public class MXLookup
{
    /**
     * @param domainName The mail domain
     * @return           MX preference to exchanger host name, without the trailing dot
     * @throws NamingException When DNS has no MX record for the domain, or no answer at all
     */
    public TreeMap<Integer, String> getMXHosts(String domainName) throws NamingException
    {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        InitialDirContext ctx = new InitialDirContext(env);
        Attribute mx = ctx.getAttributes(domainName, new String[] {"MX"}).get("MX");
        ctx.close();
        if (mx == null)
        {
            throw new NameNotFoundException("No MX record for " + domainName);
        }

        TreeMap<Integer, String> result = new TreeMap<Integer, String>();
        NamingEnumeration<?> records = mx.getAll();
        while (records.hasMore())
        {
            // Each record reads "preference host.", e.g. "10 mx.example.org."
            String[] record = records.next().toString().split(" ");
            String host = record[1];
            if (host.endsWith("."))
            {
                host = host.substring(0, host.length() - 1);
            }
            result.put(Integer.valueOf(record[0]), host);
        }
        return result;
    }
}
