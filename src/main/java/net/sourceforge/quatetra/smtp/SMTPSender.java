package net.sourceforge.quatetra.smtp;

import java.io.InputStream;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import net.sourceforge.quatetra.util.ExecStats;
import net.sourceforge.quatetra.util.Protocol;

/**
 * Sends probe messages through a JavaMail Transport built fresh on each call from the settings
 * given to the constructor.
 */
public class SMTPSender
{
    private Protocol         protocol;
    private String           hostname;
    private String           ehloLocalhost;
    private int              port;
    private String           username;
    private String           password;
    private boolean          useStarttls;

    private static final Logger logger = Logger.getLogger(SMTPSender.class.getName());

    private SMTPSender()
    {
    }

    /**
     * The port arrives as text. A non-numeric value throws NumberFormatException here rather than
     * at send time.
     */
    public SMTPSender(Protocol protocol, String hostname, String ehloLocalhost, String port, String username, String password, boolean useStarttls)
    {
        this.protocol = protocol;
        this.hostname = hostname;
        this.ehloLocalhost = ehloLocalhost;

        if (port != null)
        {
            this.port = Integer.parseInt(port);
        }
        else
        {
            // -1 means no port was given. The send methods set the port property only when port >
            // 0, so the transport's default port then applies.
            this.port = -1;
        }

        this.username = username;
        this.password = password;
        this.useStarttls = useStarttls;
    }

    /**
     * Send a Message with the SMTP Protocol
     * 
     * <br/><br/>
     * 
     * <b>NOTE: </b>This method is for a custom message.
     *
     * @param mimeMessageStream The MimeMessage as an input stream
     * @param uuid              The QuateTra UUID which is placed in the header of the message
     * @return                  The ExecStats of the send action
     * @throws Exception        When the SMTP transport throws an error
     */
    public ExecStats sendMessage(InputStream mimeMessageStream, String uuid) throws Exception
    {
        /* SMTP settings, with the system properties as defaults */
        Properties props = new Properties(System.getProperties());
        // protocol.toString() is the lowercase name, so the keys become e.g. "mail.smtps.host".
        // Values set here override the system-property defaults.
        props.put("mail.transport.protocol", protocol.toString());
        props.setProperty("mail." + protocol.toString() + ".host", hostname);

        if (port > 0)
        {
            props.setProperty("mail." + protocol.toString() + ".port", Integer.toString(port));
        }

        // Milliseconds, so connecting and each socket read may take at most 30 s.
        props.setProperty("mail." + protocol.toString() + ".connectiontimeout", "30000");
        props.setProperty("mail." + protocol.toString() + ".timeout", "30000");

        if (ehloLocalhost != null)
        {
            props.setProperty("mail." + protocol.toString() + ".localhost", ehloLocalhost);
        }

        // Authentication is requested only when both username and password are non-null. Either
        // one alone gives an unauthenticated connect.
        if (username != null && password != null)
        {
            props.setProperty("mail." + protocol.toString() + ".auth", "true");
        }

        props.setProperty("mail." + protocol.toString() + ".starttls.enable", (useStarttls ? "true" : "false"));

        ExecStats result = new ExecStats(new Date());

        // getInstance gives each send its own session, so these properties never leak into another
        // sender.
        Session session = Session.getInstance(props, null);
        // Sender, recipients and all other headers come from the parsed stream.
        MimeMessage msg = new MimeMessage(session, mimeMessageStream);
        msg.setSentDate(new Date());
        // addHeader appends, so a stream that already carries this header ends up with two values.
        msg.addHeader("X-QuateTra-UUID", uuid);
        msg.saveChanges();

        Transport tr = session.getTransport(protocol.toString());
        if (username != null && password != null)
        {
            tr.connect(username, password);
        }
        else
    	{
            tr.connect();
        }
        try
        {
            // Recipients are taken from the parsed message's own headers.
            tr.sendMessage(msg, msg.getAllRecipients());
        }
        finally
        {
            tr.close();
        }
        // Reached only when the send completed. Any failure above propagates to the caller and no
        // ExecStats is returned.
        result.setSuccess(true);
        result.setEndDate(new Date());
        return result;
    }

    /**
     * Send a Message with the SMTP Protocol
     * 
     * <br/><br/>
     * 
     * <b>NOTE: </b>This method is for a normal probe.
     *
     * @param toAddress   The recipient address
     * @param fromAddress The sender address
     * @param uuid        The QuateTra UUID which is placed in the header of the message
     * @param content     The text of the message
     * @return            The ExecStats of the send action
     */
    public ExecStats sendStandardMessage(String toAddress, String fromAddress, String uuid, String content)
    {
        /* SMTP settings, with the system properties as defaults */
        Properties props = new Properties(System.getProperties());
        
        props.put("mail.transport.protocol", protocol.toString());
        props.setProperty("mail." + protocol.toString() + ".host", hostname);

        if (port > 0)
        {
            props.setProperty("mail." + protocol.toString() + ".port", Integer.toString(port));
        }

        props.setProperty("mail." + protocol.toString() + ".connectiontimeout", "30000");
        props.setProperty("mail." + protocol.toString() + ".timeout", "30000");

        if (ehloLocalhost != null)
        {
            props.setProperty("mail." + protocol.toString() + ".localhost", ehloLocalhost);
        }

        if (username != null && password != null)
        {
            props.setProperty("mail." + protocol.toString() + ".auth", "true");
        }

        props.setProperty("mail." + protocol.toString() + ".starttls.enable", (useStarttls ? "true" : "false"));

        ExecStats result = new ExecStats(new Date());

        // Unlike sendMessage, this never throws. Failures are logged, success stays unset, and the
        // end date is still recorded.
        try
        {
            Session session = Session.getInstance(props, null);

            MimeMessage msg = new MimeMessage(session);
            // A malformed address throws AddressException, which lands in the catch below.
            msg.setFrom(new InternetAddress(fromAddress));
            msg.setRecipient(Message.RecipientType.TO, new InternetAddress(toAddress));
            msg.setSubject("[QUATETRA] Standard Probe");
            msg.setSentDate(new Date());
            msg.addHeader("X-QuateTra-UUID", uuid);
            // Marks the message as a standard probe, as opposed to the custom messages sent by
            // sendMessage.
            msg.addHeader("X-Quatetra-Type", "Standard-SMTP");
            msg.setText(content);
            msg.saveChanges();

            Transport tr = session.getTransport(protocol.toString());
            if (username != null && password != null)
            {
                tr.connect(username, password);
            }
            else
            {
                tr.connect();
            }
            try
            {
                tr.sendMessage(msg, msg.getAllRecipients());
            }
            finally
            {
                tr.close();
            }
            result.setSuccess(true);
        }
        catch (Exception exception)
        {
            logger.log(Level.WARNING, "", exception);
        }
        // Set on both paths, so the measured duration also covers failed attempts.
        result.setEndDate(new Date());
        return result;
    }
}
