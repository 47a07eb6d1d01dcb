package com.wm.app.b2b.util;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Licence keys: invalid and expired keys are refused; the framing steps that need no secret
 * behave as written. No valid key is made here.
 */
public class LicenceKeyTest {

	@Test
	public void packageKeysThatDoNotDecodeAreRefused() throws Exception {
		for (String key : new String[] { null, "ABCD EFGH IJKL MNOP QRST UVWX YZ12 3456" }) {
			PackageKeyInfo info = new PackageKeyInfo(key);
			assertTrue(info.hasExpired());
			assertNull(info.getExpireDate());
			assertFalse(info.isPackage());
			assertEquals(key, info.getKeyString());
			assertTrue(info.toString(), info.toString().startsWith("key: -1, -1, 0, 2, null"));
		}
		assertFalse(KeyInfo.isPartner());
		assertEquals(0xfe01, KeyInfo.byteToInt2(new byte[] { (byte)0xfe, 1 }));
	}

	@Test
	public void stringMapRefusesExpiredWrongAndShortSecrets() {
		StringMap m = new StringMap();
		// demo key whose date (day 1, month 0, year 1900 + 99) has passed
		assertFalse(m.isValid('s', "dx" + (char)1 + (char)0 + (char)99));
		assertTrue(m.isDemo("dx"));
		assertEquals(1999, 1900 + m.getDate("dx" + (char)1 + (char)0 + (char)99).getYear());
		assertFalse(m.isValid('s', "t2abcdef"));
		assertFalse(m.isValid('t', "t2"));
		assertFalse(m.isValid('t', null));
		// a type-2 test key carries no customer unless its check character repeats the high byte
		assertFalse(m.isValid('t', "t2" + (char)1 + (char)2 + "xy" + (char)3));
		assertEquals(0, m.getCustID("t2" + (char)1 + (char)2 + "xy" + (char)3));
	}

	@Test
	public void stringMapFramingRoundTripsAndRejectsNoise() {
		StringMap m = new StringMap();
		assertEquals("0129", m.fixnum("[\\]d"));
		assertEquals("[\\]d", m.unfixnum("0129"));
		assertEquals("key", m.unflatten(m.flatten("key")));
		String framed = m.split("ABCDEFGH");
		assertEquals("ABCDEFGH", framed.replaceAll("(....). ", "$1"));
		assertEquals("ABCDEFGH", m.merge(framed));
		assertNull(m.merge(framed.replace(' ', '-')));
		assertNull(m.merge("ABCD" + (char)(framed.charAt(4) + 1) + " "));
		assertNull(m.extract("NOT A KEY"));
		assertNull(m.unmangle("short"));
	}
}
