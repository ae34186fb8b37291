/*
 * Maps each mail protocol constant to the lowercase string JavaMail uses, which toString() returns
 * and callers build into "mail.<proto>.*" keys; value() and fromValue() use the constant name
 * instead. namelist() and list() fill both lists on first call and then return the same shared
 * lists.
 */
package net.sourceforge.quatetra.util;

import java.util.ArrayList;
import java.util.List;

public enum Protocol
{
    SMTP("smtp"), SMTPS("smtps"), IMAP("imap"), IMAPS("imaps"), POP3("pop3"), POP3S("pop3s");

    private String   proto;
    private static List nameList;
    private static List protoList;

    Protocol(String name)
    {
        proto = name;
    }

    @Override
    public String toString()
    {
        return proto;
    }

    public String value() 
    {
        return name();
    }
	
    public synchronized static List namelist()
    {
        // Built lazily on first use, under the class lock like buildList(). One buildList() call
        // fills both lists.
        if(nameList != null)
        {
            return nameList;
        }
        else
        {
            buildList();
            return nameList;
        }
    }
	
    public synchronized static List list()
    {
        if(protoList != null)
        {
            return protoList;
        }
        else
        {
            buildList();
            return protoList;
        }
    }

    private synchronized static List buildList()
    {
        nameList = new ArrayList();
        protoList = new ArrayList();
        // Both lists follow declaration order, so index i in nameList pairs with index i in
        // protoList.
        for(Protocol c: Protocol.values())
        {
            nameList.add(c.name());
            protoList.add(c.proto);
        }
        return nameList;
    }


    public static Protocol fromValue(String v) 
    {
        // Matches constant names such as "IMAPS", not "imaps"; an unknown name throws
        // IllegalArgumentException.
        return valueOf(v); 
    }
}
