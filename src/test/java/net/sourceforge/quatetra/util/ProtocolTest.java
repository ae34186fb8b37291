/*
 * Protocol lists its JavaMail names in lower case and its constant names in upper case, in the
 * same order, and fromValue accepts only the constant names.
 */
package net.sourceforge.quatetra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

public class ProtocolTest {

	@Test
	public void listsJavaMailAndConstantNames() {
		assertEquals(Arrays.asList("smtp", "smtps", "imap", "imaps", "pop3", "pop3s"), Protocol.list());
		assertEquals(Arrays.asList("SMTP", "SMTPS", "IMAP", "IMAPS", "POP3", "POP3S"), Protocol.namelist());
		assertSame(Protocol.SMTPS, Protocol.fromValue("SMTPS"));
	}

	/**
	 * The lower-case JavaMail form is rejected with IllegalArgumentException.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void fromValueRejectsTheJavaMailName() {
		Protocol.fromValue("smtps");
	}
}
