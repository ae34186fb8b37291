/*
 * Runs four checks against mail settings given on the command line and prints one line for each:
 * an SMTP ping of the host, an MX ping of a domain, the standard send-and-receive probe, and a
 * round trip of a message built here. The protocol arguments go through Protocol.fromValue, so
 * they must be the upper-case constant names such as SMTPS; a lower-case name such as "smtps"
 * throws IllegalArgumentException. Each check returns an ExecStats, which print turns into
 * success, duration and inner-timeout flags.
 */
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import net.sourceforge.quatetra.check.SMTPServerCheck;
import net.sourceforge.quatetra.check.SendReceiveCheck;
import net.sourceforge.quatetra.util.ExecStats;
import net.sourceforge.quatetra.util.Protocol;

/**
 * Example caller: runs the SMTP ping, the MX ping, the standard probe and a custom message round
 * trip on the settings given as arguments, and prints each result.
 */
public class Probe {

	/**
	 * Passed unchanged as the last argument of both round-trip checks.
	 */
	private static final long TIMEOUT = 60000;

	public static void main(String[] args) throws Exception {
		// Exactly thirteen arguments are required, in the order the usage line shows; any other
		// count prints the usage and exits with status 2.
		if (args.length != 13) {
			System.err.println("usage: Probe SMTP_PROTOCOL SMTP_HOST SMTP_PORT SMTP_USER SMTP_PASSWORD"
					+ " STORE_PROTOCOL STORE_HOST STORE_PORT STORE_USER STORE_PASSWORD FROM TO MX_DOMAIN");
			System.exit(2);
		}
		Protocol smtpProtocol = Protocol.fromValue(args[0]);
		Protocol storeProtocol = Protocol.fromValue(args[5]);

		SMTPServerCheck serverCheck = new SMTPServerCheck();
		print("SMTP ping", serverCheck.simplePing(args[1], null));
		print("MX ping", serverCheck.simpleMXPing(args[12], null));

		SendReceiveCheck roundTrip = new SendReceiveCheck();
		// In this call args[11] (TO) is passed before args[10] (FROM), the reverse of their order
		// in the usage line.
		print("Standard probe", roundTrip.standardCheck(smtpProtocol, args[1], null, args[2], args[3], args[4],
				false, storeProtocol, args[6], args[7], args[8], args[9], false, "Standard probe", args[11], args[10],
				TIMEOUT));

		// The session only carries the message's headers and body; the check is given the finished
		// message.
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(args[10]);
		message.setRecipients(Message.RecipientType.TO, args[11]);
		message.setSubject("Custom probe");
		message.setText("Custom probe");
		print("Custom message", roundTrip.check(smtpProtocol, args[1], null, args[2], args[3], args[4], false,
				storeProtocol, args[6], args[7], args[8], args[9], false, message, TIMEOUT));
	}

	/**
	 * Duration is end minus start in milliseconds, so the check must have set an end date before
	 * this runs.
	 */
	private static void print(String probe, ExecStats stats) {
		System.out.println(probe + ": success=" + stats.isSuccess() + " duration="
				+ (stats.getEndDate().getTime() - stats.getStartDate().getTime()) + "ms innerTimeout="
				+ stats.isInnerTimeoutOccured());
	}
}
