package net.sourceforge.quatetra.check;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;

import net.sourceforge.quatetra.smtp.MXLookup;
import net.sourceforge.quatetra.util.ExecStats;

public class SMTPServerCheck {

	private static final Logger logger = Logger.getLogger(SMTPServerCheck.class.getName());

	public SMTPServerCheck() {

	}

	/**
	 * Reads one SMTP reply, skipping continuation lines like "250-..." until a line that is only the
	 * code or whose fourth character is not '-'. Returns that last line's three-digit code, -1 if
	 * the prefix is not numeric, and 0 if the stream ends before any line.
	 */
	private int hear(BufferedReader in) throws IOException {
		String line = null;
		int res = 0;

		while ((line = in.readLine()) != null) {
			String pfx = line.substring(0, 3);
			try {
				res = Integer.parseInt(pfx);
			} catch (Exception ex) {
				res = -1;
			}
			if (line.length() < 4 || line.charAt(3) != '-') {
				break;
			}
		}

		return res;
	}

	/**
	 * Each command gets CRLF and is flushed at once, so the server has it before the next hear().
	 */
	private void say(BufferedWriter wr, String text) throws IOException {
		wr.write(text + "\r\n");
		wr.flush();
	}

	/**
	 * Succeeds as soon as one exchanger passes simplePing. Hosts are tried in ascending key order
	 * of the TreeMap, and a DNS failure leaves success false.
	 */
	public ExecStats simpleMXPing(String mailDomainName, String localhostName) {
		TreeMap<Integer, String> mxList = null;
		ExecStats result = new ExecStats(new Date());
		try {
			mxList = new MXLookup().getMXHosts(mailDomainName);

			Iterator<Map.Entry<Integer, String>> ite = mxList.entrySet().iterator();
			// Iterate mx records
			while (ite.hasNext()) {
				Map.Entry<Integer, String> mx = ite.next();
				if (simplePing(mx.getValue(), localhostName).isSuccess()) {
					result.setSuccess(true);
					break;
				}
			}
		} catch (NamingException ex) {
			logger.log(Level.FINE, "mailDomainHost not found via DNS.", ex);
			// No dns record for the mail domain
			// Success is false through initialization
		}

		result.setEndDate(new Date());
		return result;
	}

	/**
	 * Succeeds only if port 25 answers 220 to the greeting, then 250 to EHLO, 250 to NOOP and 221
	 * to QUIT, in that order. Any other code or error is logged at FINE and leaves success false.
	 */
	public ExecStats simplePing(String exchangerHostName, String localhostName) {
		ExecStats result = new ExecStats(new Date());
		Socket socket = null;
		try {
			// With no name given, EHLO uses this machine's host name.
			if (localhostName == null) {
				localhostName = InetAddress.getLocalHost().getHostName();
			}

			socket = new Socket(exchangerHostName, 25);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			int res = hear(bufferedReader);
			if (res != 220) {
				throw new Exception("Invalid header of SMTP server.");
			}

			say(bufferedWriter, "EHLO " + localhostName);
			res = hear(bufferedReader);
			if (res != 250) {
				throw new Exception("Not ESMTP");
			}

			say(bufferedWriter, "NOOP");
			res = hear(bufferedReader);
			if (res != 250) {
				throw new Exception("NOOP is not supported");
			}

			say(bufferedWriter, "QUIT");
			res = hear(bufferedReader);
			if (res != 221) {
				throw new Exception("QUIT doesn't work as expected");
			}

			result.setSuccess(true);
			bufferedReader.close();
			bufferedWriter.close();
			socket.close();
		} catch (Exception ex) {
			logger.log(Level.FINE, "Error while testing certain mail hosts: " + exchangerHostName, ex);
		} finally {
			// A failed dialogue skips the closes above, so the socket is closed here as well.
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ex) {
					// The result is already set.
				}
			}
		}
		result.setEndDate(new Date());

		return result;
	}
}
