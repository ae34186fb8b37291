/*
 * Exercises SMTPServerCheck against local servers. The host ping must succeed against GreenMail
 * and fail against a hand-written server that refuses EHLO, and that server's read shows whether
 * the ping closed its socket. The MX ping is pointed at a dnsmasq instance started for the test,
 * through the DNS server property that MXLookup reads. It needs permission to bind port 25 and a
 * dnsmasq executable on the path.
 */
package net.sourceforge.quatetra.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;

import net.sourceforge.quatetra.util.ExecStats;

public class SMTPServerCheckTest {

	/**
	 * The pings below are given a host but no port, so this server and the refusing one both
	 * listen on 25.
	 */
	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(
			new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

	@Test
	public void simplePingPassesOnlyTheWholeDialogue() throws Exception {
		SMTPServerCheck check = new SMTPServerCheck();
		ExecStats stats = check.simplePing("localhost", "probe.test");
		assertTrue(stats.isSuccess());
		assertNotNull(stats.getEndDate());

		// A server on port 25 that greets, then refuses EHLO.
		try (ServerSocket refusing = new ServerSocket(25, 1, InetAddress.getByName("127.0.0.2"))) {
			// The future yields -1 if the client closes after the 502 reply, or -2 on any
			// IOException, including a read that times out because the socket was left open.
			CompletableFuture<Integer> afterRefusal = CompletableFuture.supplyAsync(() -> {
				try (Socket socket = refusing.accept()) {
					Writer out = new OutputStreamWriter(socket.getOutputStream());
					out.write("220 fake ESMTP\r\n");
					out.flush();
					new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
					out.write("502 EHLO not implemented\r\n");
					out.flush();
					// Without this limit, a ping that left the connection open would block the
					// read forever instead of yielding -2.
					socket.setSoTimeout(5000);
					return socket.getInputStream().read();
				} catch (IOException ex) {
					return -2;
				}
			});
			assertFalse(check.simplePing("127.0.0.2", "probe.test").isSuccess());
			// The failed ping still closes its connection.
			assertEquals(-1, (int) afterRefusal.get());
		}
	}

	@Test
	public void simpleMXPingFindsTheExchangerThatAnswers() throws Exception {
		// Binding port 0 lets the system choose a free UDP port, which is released again so
		// dnsmasq can take it.
		int port;
		try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		// Nothing listens on 127.0.0.2, the exchanger with the lower preference; nomx.test has an
		// address but no MX record.
		Process dnsmasq = new ProcessBuilder("dnsmasq", "--keep-in-foreground", "--port=" + port,
				"--listen-address=127.0.0.1", "--bind-interfaces", "--no-resolv", "--no-hosts",
				"--conf-file=/dev/null", "--log-facility=-", "--local=/test/",
				"--host-record=nomx.test,127.0.0.1", "--mx-host=probe.test,127.0.0.2,10",
				"--mx-host=probe.test,localhost,20")
				.redirectErrorStream(true).start();
		try {
			BufferedReader log = new BufferedReader(new InputStreamReader(dnsmasq.getInputStream()));
			String line;
			// Queries are held back until dnsmasq logs that it has started; the loop also ends if
			// the process exits and the stream closes.
			while ((line = log.readLine()) != null && !line.contains("started")) {
			}
			System.setProperty("java.naming.provider.url", "dns://127.0.0.1:" + port);

			SMTPServerCheck check = new SMTPServerCheck();
			assertTrue(check.simpleMXPing("probe.test", "probe.test").isSuccess());
			// For nomx.test MXLookup throws NameNotFoundException; the ping must report failure
			// rather than pass the exception on.
			assertFalse(check.simpleMXPing("nomx.test", "probe.test").isSuccess());
		} finally {
			// Clearing the property returns later lookups to the system DNS, and waiting for
			// dnsmasq frees its port before the next test.
			System.clearProperty("java.naming.provider.url");
			dnsmasq.destroy();
			dnsmasq.waitFor();
		}
	}
}
