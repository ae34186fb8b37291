/*
 * Checks a mail round trip: each method sends a message tagged with a fresh random UUID through
 * SMTPSender, then polls a Mailstore every five seconds until a message carrying that UUID appears
 * or the timeout passes. check writes a given MimeMessage to bytes and leaves the search to the
 * shared StoreChecker, while standardCheck connects, searches and disconnects on its own each
 * pass. Both return the send's ExecStats, marked failed on errors and flagged on an inner timeout.
 */
package net.sourceforge.quatetra.check;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import net.sourceforge.quatetra.smtp.SMTPSender;
import net.sourceforge.quatetra.store.Mailstore;
import net.sourceforge.quatetra.util.ExecStats;
import net.sourceforge.quatetra.util.Protocol;

public class SendReceiveCheck {

	private static final Logger logger = Logger.getLogger(SendReceiveCheck.class.getName());

	public ExecStats check(Protocol smtpProtocol, String smtpHostname, String smtpEhloLocalhost, String smtpPort,
			String smtpUsername, String smtpPassword, boolean smtpUseStarttls,
			Protocol mailstoreProtocol, String mailstoreHostname, String mailstorePort,
			String mailstoreUsername, String mailstorePassword, boolean mailstoreUseStarttls,
			MimeMessage mimeMessage, long timeout) {

		// Send mail

		SMTPSender smtpSender = new SMTPSender(smtpProtocol, smtpHostname, smtpEhloLocalhost, smtpPort,
				smtpUsername, smtpPassword, smtpUseStarttls);

		// The search matches on this UUID, so a fresh one per call keeps concurrent checks apart.
		String UUID = java.util.UUID.randomUUID().toString();

		ByteArrayOutputStream baos = null;
		try {
			// getSize can report -1 when the size is unknown, so only a positive value presizes
			// the buffer.
			int size = mimeMessage.getSize();
			if (size > 0) {
				baos = new ByteArrayOutputStream(size);
			} else {
				baos = new ByteArrayOutputStream();
			}

			mimeMessage.writeTo(baos);
			baos.close();
		} catch (Exception exception) {
			// If the message cannot be written out, nothing is sent and a failed result is
			// returned at once.
			ExecStats result = new ExecStats(new Date());
			// if an error occurs then always false
			result.setSuccess(false);
			result.setEndDate(new Date());
			logger.log(Level.WARNING, "While copying mimeMessage", exception);
			return result;
		}



		ExecStats result = new ExecStats(new Date());

		try {
			// The send's own ExecStats replaces the placeholder, so its start date anchors the
			// deadline.
			result = smtpSender.sendMessage(new ByteArrayInputStream(baos.toByteArray()), UUID);

			// For example, a send starting at 1000 ms with a timeout of 60000 gives a deadline of
			// 61000 ms.
			Date timeoutDate = new Date(result.getStartDate().getTime() + timeout);

			Mailstore mailstore = new Mailstore(mailstoreProtocol, mailstoreHostname, mailstorePort,
					mailstoreUsername, mailstorePassword, mailstoreUseStarttls);

			boolean foundMail = false;

			//use Store Checker for efficient
			StoreChecker storeChecker = StoreChecker.getInstance();
			// The deadline is tested before the five second sleep, so the last search can start up
			// to five seconds past it.
			while (!foundMail) {
				if (timeoutDate.getTime() < new Date().getTime()) {
					throw new InterruptedException("Inner timeout in standardCheck occured");
				}
				Thread.sleep(5000);

				logger.log(Level.FINE, "Before storeChecker on UUID: {0}", UUID);
				// searchUUID may return false without searching when the shared checker ran within
				// the last five seconds; a later pass then picks up the result.
				foundMail = storeChecker.searchUUID(mailstore, UUID);

				logger.log(Level.FINE, "After storeChecker on UUID: {0}", UUID);
			}
		} catch (InterruptedException interruptedException) {
			result.setSuccess(false);
			// A real interruption of the sleep also lands here and is reported as a timeout.
			result.setInnerTimeoutOccured(true);
			logger.log(Level.WARNING, interruptedException.getMessage());
		} catch (Exception ex) {
			// if an error occurs then always false
			result.setSuccess(false);
			// Other failures, such as searchUUID's MessagingException when this caller's mailstore
			// cannot connect, fail the run without the timeout flag.
			logger.log(Level.WARNING, ex.getMessage());
		}

		result.setEndDate(new Date());
		return result;
	}

	/**
	 * Same round trip, but it connects to its own mailstore on every pass and searches for the
	 * "[QUATETRA]" subject together with the UUID.
	 */
	public ExecStats standardCheck(Protocol smtpProtocol, String smtpHostname, String smtpEhloLocalhost, String smtpPort,
			String smtpUsername, String smtpPassword, boolean smtpUseStarttls,
			Protocol mailstoreProtocol, String mailstoreHostname, String mailstorePort,
			String mailstoreUsername, String mailstorePassword, boolean mailstoreUseStarttls,
			String mailText, String toAddress, String fromAddress, long timeout) {

		// Send mail
		SMTPSender smtpSender = new SMTPSender(smtpProtocol, smtpHostname, smtpEhloLocalhost, smtpPort,
				smtpUsername, smtpPassword, smtpUseStarttls);
		String UUID = java.util.UUID.randomUUID().toString();

		// Send standard message
		ExecStats result = smtpSender.sendStandardMessage(toAddress, fromAddress, UUID, mailText);

		Date timeoutDate = new Date(result.getStartDate().getTime() + timeout);


		Mailstore mailstore = new Mailstore(mailstoreProtocol, mailstoreHostname, mailstorePort,
				mailstoreUsername, mailstorePassword, mailstoreUseStarttls);
		try {
			boolean foundMail = false;

			Message msg = null;
			while (!foundMail) {
				if (timeoutDate.getTime() < new Date().getTime()) {
					throw new InterruptedException("Inner timeout in standardCheck occured");
				}
				Thread.sleep(5000);
				// Each pass opens a new connection, so mail that arrived since the last pass is
				// visible.
				boolean connectSuccesful = mailstore.connect();
				if (!connectSuccesful) {
					throw new MessagingException("Connect to INBOX wasn't successful.");
				}

				msg = mailstore.searchForSubjectAndUUID("[QUATETRA]", UUID);
				if (msg != null) {
					foundMail = true;

					try {
						// Delete messages.
						msg.setFlag(Flags.Flag.DELETED, true);
					} finally {
						// disconnect(true) removes the message flagged as deleted; the finally
						// closes the store even if setting the flag fails.
						mailstore.disconnect(true);
					}
				} else {
					// Nothing found: close without removing anything and try again on the next
					// pass.
					mailstore.disconnect(false);

				}
			}
		} catch (InterruptedException interruptedException) {
			result.setSuccess(false);
			result.setInnerTimeoutOccured(true);
			logger.log(Level.WARNING, "",interruptedException);
		} catch (MessagingException messagingException) {
			// if an error occurs then always false
			result.setSuccess(false);
			logger.log(Level.WARNING, "", messagingException);
		}

		result.setEndDate(new Date());
		return result;
	}
}
