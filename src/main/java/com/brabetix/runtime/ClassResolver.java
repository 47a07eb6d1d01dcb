/*
 * Loads classes and finds public methods by reflection, trying the name the caller gives first and
 * turning to a static Hashtable only when that lookup fails. The fallback key is the requested
 * name, or a method signature string built from class, method and argument types, passed through
 * decodeKey. The table is filled once by the static initializer and is only read afterwards. When
 * the fallback finds no entry, the caller gets the original reflection exception, so it cannot
 * tell whether the fallback was tried.
 */
package com.brabetix.runtime;

import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Maps encoded class and method names to the names they were renamed to,
 * so that lookups by the original name still succeed.
 */
public class ClassResolver {

	/**
	 * Maps strings in the form decodeKey returns to fully qualified class names; both lookup
	 * methods read it with get and nothing writes to it after class initialization.
	 */
	private static Hashtable classTable;

	static {
		// Filled during class initialization, so the table is complete before findMethod or
		// loadClass can run.
		classTable = new Hashtable();
		// Each put stores a key in decodeKey's output form against a class name; a later put with
		// an equal key replaces the earlier value, as Hashtable keeps one value per key.
		classTable.put("", "iaik.utils.e");
		classTable.put("", "iaik.security.ssl.m");
		classTable.put("", "iaik.security.ssl.o");
		classTable.put("", "iaik.security.smime.b");
		classTable.put("", "iaik.security.ssl.ab");
		classTable.put("", "iaik.security.ssl.bb");
		classTable.put("", "iaik.security.cipher.h");
		classTable.put("", "com.solrator.toolkit.credentials.u");
		classTable.put("", "org.w3c.www.protocol.http.cookies.b");
		classTable.put("", "");
		classTable.put("", "org.w3c.www.protocol.http.proxy.d");
		classTable.put("", "javax.crypto.a");
		classTable.put("", "com.solrator.toolkit.roaming.d");
		classTable.put("", "org.w3c.www.protocol.http.auth.c");
		classTable.put("", "iaik.security.ssl.p");
		classTable.put("", "com.solrator.toolkit.credentials.r");
		classTable.put("", "iaik.security.ssl.j");
		classTable.put("", "com.solrator.toolkit.credentials.t");
		classTable.put("", "");
		classTable.put("", "org.w3c.www.protocol.http.cookies.a");
		classTable.put("", "iaik.security.cipher.f");
		classTable.put("", "com.solrator.toolkit.xencrypt.algorithms.a");
		classTable.put("", "com.solrator.toolkit.credentials.n");
		classTable.put("", "com.solrator.toolkit.credentials.s");
		classTable.put("", "com.solrator.toolkit.credentials.f");
		classTable.put("", "org.w3c.www.protocol.http.auth.d");
		classTable.put("", "com.solrator.toolkit.xencrypt.core.h");
		classTable.put("", "iaik.security.ssl.y");
		classTable.put("", "iaik.security.cipher.j");
		classTable.put("", "iaik.security.cipher.m");
		classTable.put("", "iaik.security.ssl.s");
		classTable.put("", "iaik.x509.extensions.qualified.structures.a");
		classTable.put("", "com.solrator.toolkit.xencrypt.core.l");
		classTable.put("", "com.solrator.toolkit.credentials.q");
		classTable.put("", "iaik.security.smime.a");
		classTable.put("", "com.solrator.toolkit.credentials.m");
		classTable.put("", "iaik.ixsil.core.a");
		classTable.put("", "iaik.security.cipher.b");
		classTable.put("", "com.solrator.toolkit.x509.certstore.b");
		classTable.put("", "iaik.utils.b");
		classTable.put("", "iaik.ixsil.core.c");
		classTable.put("", "com.solrator.toolkit.security.provider.a");
		classTable.put("", "org.w3c.www.protocol.http.g");
		classTable.put("", "com.solrator.toolkit.xencrypt.core.i");
		classTable.put("", "iaik.smime.f");
		classTable.put("", "iaik.security.jsse.net.b");
		classTable.put("", "iaik.security.smime.c");
		classTable.put("", "org.w3c.www.protocol.http.proxy.e");
		classTable.put("", "org.w3c.www.protocol.http.b");
		classTable.put("", "com.solrator.toolkit.a");
		classTable.put("", "iaik.security.ssl.e");
		classTable.put("", "iaik.security.ssl.a");
		classTable.put("", "com.solrator.toolkit.xencrypt.core.c");
		classTable.put("", "iaik.security.cipher.o");
		classTable.put("", "com.brabetix.runtime.a");
		classTable.put("", "com.solrator.toolkit.x509.certstore.f");
		classTable.put("", "com.solrator.toolkit.x509.policies.b");
		classTable.put("", "iaik.smime.g");
		classTable.put("", "iaik.security.cipher.d");
		classTable.put("", "iaik.security.cipher.e");
		classTable.put("", "iaik.security.cipher.p");
		classTable.put("", "com.solrator.toolkit.credentials.p");
		classTable.put("", "com.solrator.toolkit.credentials.e");
		classTable.put("", "org.w3c.www.protocol.http.proxy.c");
		classTable.put("", "com.solrator.toolkit.credentials.w");
		classTable.put("", "iaik.security.cipher.i");
		classTable.put("", "com.solrator.toolkit.xencrypt.algorithms.b");
		classTable.put("", "iaik.security.ssl.t");
		classTable.put("", "iaik.ixsil.core.d");
		classTable.put("", "iaik.security.ssl.l");
		classTable.put("", "iaik.utils.a");
		classTable.put("", "org.w3c.www.protocol.http.f");
		classTable.put("", "com.solrator.toolkit.x509.policies.e");
		classTable.put("", "com.solrator.toolkit.security.provider.f");
		classTable.put("", "com.solrator.toolkit.xencrypt.core.k");
		classTable.put("", "com.solrator.toolkit.xencrypt.core.b");
		classTable.put("", "iaik.security.cipher.k");
		classTable.put("", "iaik.pkcs.pkcs7.a");
		classTable.put("", "iaik.utils.d");
		classTable.put("", "iaik.pkcs.pkcs7.c");
		classTable.put("", "iaik.security.cipher.l");
		classTable.put("", "com.solrator.toolkit.x509.policies.a");
		classTable.put("", "com.solrator.toolkit.xencrypt.core.e");
		classTable.put("", "iaik.security.smime.e");
		classTable.put("", "com.solrator.toolkit.x509.certstore.d");
		classTable.put("", "com.solrator.toolkit.roaming.c");
		classTable.put("", "");
		classTable.put("", "iaik.security.jsse.net.c");
		classTable.put("", "iaik.ixsil.core.b");
		classTable.put("", "iaik.security.ssl.q");
		classTable.put("", "com.solrator.toolkit.xencrypt.core.j");
		classTable.put("", "com.solrator.toolkit.credentials.l");
		classTable.put("", "com.brabetix.runtime.b");
		classTable.put("", "org.w3c.www.protocol.http.proxy.b");
		classTable.put("", "iaik.smime.d");
		classTable.put("", "iaik.pkcs.pkcs12.a");
		classTable.put("", "com.solrator.toolkit.credentials.v");
		classTable.put("", "iaik.security.ssl.x");
		classTable.put("", "");
		classTable.put("", "com.solrator.toolkit.xencrypt.algorithms.c");
		classTable.put("", "com.solrator.toolkit.roaming.a");
		classTable.put("", "com.solrator.toolkit.security.provider.c");
		classTable.put("", "iaik.utils.f");
		classTable.put("", "iaik.security.cipher.q");
		classTable.put("", "iaik.security.cipher.g");
		classTable.put("", "com.solrator.toolkit.x509.policies.c");
		classTable.put("", "org.w3c.www.protocol.http.e");
		classTable.put("", "com.solrator.toolkit.x509.policies.d");
		classTable.put("", "iaik.security.ssl.z");
		classTable.put("", "iaik.security.ssl.h");
		classTable.put("", "iaik.smime.e");
		classTable.put("", "com.solrator.toolkit.xencrypt.core.o");
		classTable.put("", "iaik.security.ssl.u");
		classTable.put("", "iaik.pkcs.pkcs12.b");
		classTable.put("", "com.solrator.toolkit.x509.certstore.e");
		classTable.put("", "com.solrator.toolkit.credentials.k");
		classTable.put("", "com.solrator.toolkit.security.provider.b");
		classTable.put("", "com.solrator.toolkit.x509.revocation.a");
		classTable.put("", "com.solrator.toolkit.credentials.j");
		classTable.put("", "com.solrator.toolkit.xencrypt.core.a");
		classTable.put("", "com.solrator.toolkit.xencrypt.core.m");
		classTable.put("", "com.solrator.toolkit.xencrypt.core.n");
		classTable.put("", "iaik.security.smime.d");
		classTable.put("", "com.solrator.toolkit.x509.certstore.h");
		classTable.put("", "iaik.security.ssl.f");
		classTable.put("", "iaik.smime.b");
		classTable.put("", "iaik.security.md.a");
		classTable.put("", "org.w3c.www.protocol.http.auth.b");
		classTable.put("", "iaik.ixsil.core.f");
		classTable.put("", "iaik.security.cipher.n");
		classTable.put("", "com.solrator.toolkit.x509.certstore.c");
		classTable.put("", "iaik.security.ssl.k");
		classTable.put("", "");
		classTable.put("", "com.solrator.toolkit.xencrypt.core.g");
		classTable.put("", "org.w3c.www.protocol.http.a");
		classTable.put("", "org.w3c.www.protocol.http.c");
		classTable.put("", "iaik.security.jsse.net.a");
		classTable.put("", "iaik.security.ssl.c");
		classTable.put("", "iaik.security.cipher.c");
		classTable.put("", "iaik.utils.c");
		classTable.put("", "com.solrator.toolkit.security.provider.e");
		classTable.put("", "");
		classTable.put("", "iaik.smime.a");
		classTable.put("", "");
		classTable.put("", "iaik.ixsil.core.e");
		classTable.put("", "iaik.security.ssl.v");
		classTable.put("", "com.solrator.toolkit.credentials.c");
		classTable.put("", "com.solrator.toolkit.credentials.b");
		classTable.put("", "com.solrator.toolkit.xencrypt.core.f");
		classTable.put("", "iaik.security.ssl.w");
		classTable.put("", "iaik.pkcs.pkcs7.d");
		classTable.put("", "");
		classTable.put("", "org.w3c.www.protocol.http.proxy.a");
		classTable.put("", "com.solrator.toolkit.x509.certstore.g");
		classTable.put("", "com.solrator.toolkit.credentials.o");
		classTable.put("", "");
		classTable.put("", "com.solrator.toolkit.security.provider.d");
		classTable.put("", "org.w3c.www.protocol.http.auth.a");
		classTable.put("", "iaik.security.ssl.n");
		classTable.put("", "org.w3c.util.a");
		classTable.put("", "iaik.x509.a");
		classTable.put("", "iaik.security.ssl.g");
		classTable.put("", "iaik.smime.c");
		classTable.put("", "iaik.security.cipher.r");
		classTable.put("", "");
		classTable.put("", "com.solrator.toolkit.credentials.g");
		classTable.put("", "iaik.security.ssl.r");
		classTable.put("", "");
		classTable.put("", "iaik.security.cipher.a");
		classTable.put("", "");
		classTable.put("", "iaik.security.ssl.d");
		classTable.put("", "");
		classTable.put("", "com.solrator.toolkit.x509.certstore.a");
		classTable.put("", "com.solrator.toolkit.credentials.h");
		classTable.put("", "com.solrator.toolkit.roaming.b");
		classTable.put("", "");
		classTable.put("", "iaik.security.ssl.i");
		classTable.put("", "iaik.security.ssl.b");
		classTable.put("", "iaik.pkcs.pkcs7.b");
		classTable.put("", "com.solrator.toolkit.xencrypt.core.d");
		classTable.put("", "org.w3c.www.protocol.http.proxy.f");
		classTable.put("", "");
		classTable.put("", "com.solrator.toolkit.credentials.d");
		classTable.put("", "org.w3c.www.protocol.http.d");
	}

	/**
	 * Encodes a name into the form used as a key in the table
	 */
	private final static String decodeKey(String key) {
		// Works on a copy of the characters, so the argument string is left unchanged and the
		// result has the same length.
		char[] tmp = key.toCharArray();
		// Each character is transformed on its own, so walking from the end gives the same result
		// as walking from the start.
		for (int i = tmp.length - 1; i >= 0; --i) {
			char chr = tmp[i];
			// Characters 0 to 11 are left as they are.
			if (chr > 11) {
				// True only for characters 0 to 127; for example 'é' (233) gives 233|127 = 255, so
				// it and every other non-ASCII character pass through unchanged.
				if ((chr | 127) == 127) {
					// Adds 11 modulo 128: 'a' (97) becomes 108 ('l'), while 'z' (122) gives 133 &
					// 127 = 5, a control character; results can therefore fall below 12.
					tmp[i] = (char) ((tmp[i] + 11) & 127);
				}
			}
		}
		return new String(tmp);
	}

	/**
	 * Finds a public method, falling back to the renamed method name from the table
	 */
	public static Method findMethod(Class cls, String methodName, Class[] args)
			throws NoSuchMethodException {
		// The plain lookup comes first, so the table is consulted only for names that do not
		// resolve as given.
		try {
			return cls.getMethod(methodName, args);
		} catch (NoSuchMethodException e) {
			// Builds a signature key such as "p.Q/run(Ljava/lang/String;)" for class p.Q, method
			// run and one String argument; the class name keeps its dots while argument class
			// names use slashes.
			StringBuffer sb = new StringBuffer(cls.getName());
			sb.append('/');
			sb.append(methodName);
			sb.append('(');
			// A null argument array yields empty parentheses, the same key as a zero-length array.
			if (args != null) {
				for (int i = 0; i < args.length; i++) {
					// Null elements add nothing to the key, so {null, String.class} and
					// {String.class} give the same key.
					if (args[i] != null) {
						sb.append('L');
						// Every argument is wrapped as L...; whatever its kind: int.class gives
						// "Lint;" and String[].class, whose name is "[Ljava.lang.String;", gives
						// "L[Ljava/lang/String;;".
						sb.append(args[i].getName().replace('.', '/'));
						sb.append(';');
					}
				}
			}
			sb.append(')');
			// The whole signature string, class name included, goes through decodeKey before the
			// lookup.
			String realMethod = (String) classTable.get(decodeKey(sb.toString()));
			if (realMethod != null) {
				// Retries on the same class with the same argument types; if this second lookup
				// also fails, its own NoSuchMethodException reaches the caller instead of the
				// first one.
				return cls.getMethod(realMethod, args);
			} else {
				// No table entry: the exception from the first getMethod is rethrown unchanged.
				throw e;
			}
		}
	}

	/**
	 * Loads a class using the provided name, falling back to the renamed class from the table
	 */
	public static Class loadClass(String className)
			throws ClassNotFoundException {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// Only the class name is transformed here; no signature is built, unlike in
			// findMethod.
			String realclass = (String) classTable
					.get(ClassResolver.decodeKey(className));
			if (realclass != null) {
				// If the mapped name cannot be loaded either, this call's ClassNotFoundException
				// propagates rather than the original one.
				return Class.forName(realclass);
			} else {
				// No table entry: the original ClassNotFoundException is rethrown.
				throw e;
			}
		}
	}

}
