package net.sourceforge.quatetra.store;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.search.AndTerm;
import javax.mail.search.HeaderTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SubjectTerm;

import net.sourceforge.quatetra.util.Protocol;

/**
 * Wraps one opened INBOX. connect() must succeed before searching or disconnecting, since both
 * read the folder stored by connect().
 */
public class Mailstore
{
    private static final Logger logger = Logger.getLogger(Mailstore.class.getName());

    private Protocol            protocol;
    private String              hostname;
    private int                 port;
    private String              username;
    private String              password;
    private boolean             useStarttls;
    private Folder              inbox;

    private Mailstore()
    {
    }

    public Mailstore(Protocol protocol, String hostname, String port, String username, String password, boolean useStarttls)
    {
        this.protocol = protocol;
        this.hostname = hostname;
        // A null port gives -1, and openInbox() then sets no port property, so the store's default
        // port applies.
        if (port != null)
        {
            this.port = Integer.parseInt(port);
        }
        else
        {
            this.port = -1;
        }
        this.username = username;
        this.password = password;
        this.useStarttls = useStarttls;
    }

    @Override
    public String toString()
    {
        return protocol.toString() + "_" + hostname + "_" + String.valueOf(port) + "_" + username + "_" + password + "_" + String.valueOf(useStarttls);
    }

    /**
     * Searches for a Message which has a UUID and a subject-identifier
     * 
     * @param subjectIdent The Subject Name
     * @param uuid         The QuateTra UUID
     * @return             A matching Message, otherwise null
     */
    public Message searchForSubjectAndUUID(String subjectIdent, String uuid)
    {
        try
        {
            // Both must hold: the subject contains subjectIdent and the UUID header equals uuid.
            SearchTerm searchTerm = new AndTerm(new SubjectTerm(subjectIdent), new HeaderTerm("X-QuateTra-UUID", uuid));
            Message[] msgs = getInbox().search(searchTerm);
            logger.log(Level.FINE, "While searching INBOX: messages found: {0}", msgs.length);
            // Returns null both when nothing matches and when the search fails, so callers cannot
            // tell the two apart.
            if (msgs.length <= 0)
            {
                return null;
            }
            // Only the first match is returned; other messages with the same UUID are ignored.
            return msgs[0];
        }
        catch (MessagingException ex)
        {
            logger.log(Level.WARNING, "While searching INBOX", ex);
            return null;
        }
    }

    /**
     * Searches for a Message which has a UUID
     * 
     * @param uuid The QuateTra UUID
     * @return     A matching Message, otherwise null
     */
    public Message searchForUUID(String uuid)
    {
        try
        {
            SearchTerm searchTerm = new HeaderTerm("X-QuateTra-UUID", uuid);
            Message[] msgs = getInbox().search(searchTerm);
            logger.log(Level.FINE, "While searching INBOX: messages found: {0}", msgs.length);
            if (msgs.length <= 0)
            {
                return null;
            }
            return msgs[0];
        }
        catch (MessagingException ex)
        {
            logger.log(Level.WARNING, "While searching INBOX", ex);
            return null;
        }
    }

    /**
     * Connects to a Mailbox defined by the constructor parameters in the constructor
     * 
     * @return true if the INBOX could be opened
     */
    public boolean connect()
    {
        Folder result = openInbox();
        // A failed open stores null here, replacing any folder from an earlier connect.
        inbox = result;
        return result != null;
    }

    /**
     * Disconnects from a connected Mailbox
     * 
     * @param expunge Remove messages marked as deleted
     * @return        Was the disconnect sucessful
     */
    public boolean disconnect(boolean expunge)
    {
        try
        {
            // With expunge true, messages flagged as deleted are removed on close. The store is
            // closed after the folder.
            getInbox().close(expunge);
            getInbox().getStore().close();
            return true;
        }
        catch (MessagingException ex)
        {
            logger.log(Level.WARNING, "Disconnecting from INBOX", ex);
            return false;
        }
    }

    /**
     * Connects to a Mailbox and returns the INBOX Folder, if successful
     * 
     * @return A valid folder object, otherwise null
     */
    public Folder openInbox()
    {
        Properties props = new Properties(System.getProperties());
        props.setProperty("mail." + protocol.toString() + ".host", hostname);
        if (port > 0)
        {
            props.setProperty("mail." + protocol.toString() + ".port", Integer.toString(port));
        }
        props.setProperty("mail." + protocol.toString() + ".connectiontimeout", "30000");
        props.setProperty("mail." + protocol.toString() + ".timeout", "30000");
        // No auth property is set here. Credentials are passed straight to store.connect() when
        // both are non-null.
        props.setProperty("mail." + protocol.toString() + ".starttls.enable", (useStarttls ? "true" : "false"));

        Session session = Session.getInstance(props, null);

        Folder inboxFolder = null;

        try
        {
            Store store = session.getStore(protocol.toString());
            if (username != null && password != null)
            {
                store.connect(username, password);
            }
            else
            {
                store.connect();
            }
            try
            {
                inboxFolder = store.getDefaultFolder().getFolder("INBOX");
                // READ_WRITE so flag changes and expunge on close are allowed.
                inboxFolder.open(Folder.READ_WRITE);
            }
            catch (MessagingException messagingException)
            {
                store.close();
                throw messagingException;
            }
            // The Store stays connected until disconnect(); only the folder is kept by the caller.
            return inboxFolder;
        }
        catch (MessagingException messagingException)
        {
            logger.log(Level.WARNING, "", messagingException);
            return null;
        }
    }

    public Folder getInbox()
    {
        return inbox;
    }
}
