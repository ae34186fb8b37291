/*
 * Runs SendReceiveCheck against GreenMail's SMTP, POP3 and IMAP servers, all reached on loopback.
 * The helpers send from and to one GreenMail user, then read the mailbox back: the standard probe
 * logs in to SMTP and reads over IMAP, while the custom probe sends without SMTP login and reads
 * over POP3. After each run the tests count GreenMail's stored messages to confirm deletion, and
 * count established TCP connections in /proc, which ties them to Linux.
 */
package net.sourceforge.quatetra.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

import net.sourceforge.quatetra.util.ExecStats;
import net.sourceforge.quatetra.util.Protocol;

public class SendReceiveCheckTest {

	/**
	 * Sender and recipient are the same, so each probe lands in the mailbox the check then logs in
	 * to.
	 */
	private static final String ADDRESS = "probe@probe.test";

	/**
	 * This setup listens on 3025 for SMTP, 3110 for POP3 and 3143 for IMAP, the ports the helpers
	 * use.
	 */
	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP_POP3_IMAP);

	@Before
	public void addUser() {
		// Login "probe" with password "secret"; the tests pass "wrong" as the mailstore password
		// to make the store login fail.
		greenMail.setUser(ADDRESS, "probe", "secret");
	}

	private ExecStats standardCheck(String mailstorePassword) {
		return new SendReceiveCheck().standardCheck(Protocol.SMTP, "127.0.0.1", "probe.test", "3025", "probe",
				"secret", false, Protocol.IMAP, "127.0.0.1", "3143", "probe", mailstorePassword, false,
				"Standard probe text", ADDRESS, ADDRESS, 30000);
	}

	/** Connections that this machine holds established to the given loopback port. */
	private static long openConnectionsTo(int port) throws IOException {
		// In /proc/net/tcp the remote address ends with the port in four upper-case hex digits,
		// followed by the state, where 01 is established; 3025 gives ":0BD1 01 ". The local
		// address is followed by another address rather than a state, so listening and server-side
		// entries never match.
		String remotePortEstablished = String.format(":%04X 01 ", port);
		try (Stream<String> lines = Stream.concat(Files.lines(Paths.get("/proc/net/tcp")),
				Files.lines(Paths.get("/proc/net/tcp6")))) {
			return lines.filter(line -> line.contains(remotePortEstablished)).count();
		}
	}

	/**
	 * The SMTP user and password are null here, unlike standardCheck, which logs in.
	 */
	private ExecStats check(String subject, String mailstorePassword, long timeout) throws MessagingException {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(ADDRESS);
		message.setRecipients(Message.RecipientType.TO, ADDRESS);
		message.setSubject(subject);
		message.setText("Custom probe text");
		return new SendReceiveCheck().check(Protocol.SMTP, "127.0.0.1", "probe.test", "3025", null, null, false,
				Protocol.POP3, "127.0.0.1", "3110", "probe", mailstorePassword, false, message, timeout);
	}

	@Test
	public void standardCheckFindsAndDeletesTheProbe() throws IOException {
		ExecStats stats = standardCheck("secret");
		assertTrue(stats.isSuccess());
		assertFalse(stats.isInnerTimeoutOccured());
		// An empty server store shows the probe was deleted once found.
		assertEquals(0, greenMail.getReceivedMessages().length);
		assertEquals(0, openConnectionsTo(3025));
		assertEquals(0, openConnectionsTo(3143));
	}

	@Test
	public void concurrentChecksShareOneStoreCheckerAndDeleteTheirMessages() throws Exception {
		// Three threads let all three checks run at the same time against the one mailbox.
		ExecutorService pool = Executors.newFixedThreadPool(3);
		Future<ExecStats> first = pool.submit(() -> check("First custom probe", "secret", 30000));
		Future<ExecStats> second = pool.submit(() -> check("Second custom probe", "secret", 30000));
		// A mailstore that refuses the login fails its own check only.
		Future<ExecStats> refused = pool.submit(() -> check("Refused custom probe", "wrong", 30000));
		assertTrue(first.get().isSuccess());
		assertTrue(second.get().isSuccess());
		assertFalse(refused.get().isSuccess());
		// A refused login counts as a plain failure, not as a timeout.
		assertFalse(refused.get().isInnerTimeoutOccured());
		pool.shutdown();
		// Only the refused probe's message is left.
		assertEquals(1, greenMail.getReceivedMessages().length);
		// Every SMTP connection is closed again, including the failed check's.
		assertEquals(0, openConnectionsTo(3025));
	}

	@Test
	public void timeoutAndRefusedLoginFail() throws Exception {
		// A timeout of zero must end in failure, flagged as an inner timeout.
		ExecStats late = check("Late custom probe", "secret", 0);
		assertFalse(late.isSuccess());
		assertTrue(late.isInnerTimeoutOccured());

		ExecStats refused = standardCheck("wrong");
		assertFalse(refused.isSuccess());
		assertFalse(refused.isInnerTimeoutOccured());
	}
}
