/*
 * Starts an in-memory LDAP directory on a loopback port before each test and opens a JNDI context
 * to it, closing both after the test, context first. The test writes entries through
 * JNDIReaderWriter, reads search results back as Values, limits which attributes are returned,
 * rewrites an entry and checks that a failed write is reported as Values rather than thrown.
 */
package com.wm.util;

import static org.junit.Assert.*;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JNDIReaderWriterTest {
	InMemoryDirectoryServer server;
	DirContext ctx;

	@Before
	public void startDirectory() throws Exception {
		// Base DN of the directory; the provider URL points at it, so names such as cn=alice are
		// relative to it.
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		cfg.addAdditionalBindCredentials("cn=admin", "secret");
		// Port 0 lets the system choose a free port, which is read back with getListenPort for the
		// URL.
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0,
				null));
		server = new InMemoryDirectoryServer(cfg);
		// The base entry has to exist before entries can be added under it.
		server.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		server.startListening();
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://127.0.0.1:" + server.getListenPort() + "/dc=example,dc=com");
		env.put(Context.SECURITY_PRINCIPAL, "cn=admin");
		env.put(Context.SECURITY_CREDENTIALS, "secret");
		ctx = new InitialDirContext(env);
	}

	@After
	public void stopDirectory() throws Exception {
		ctx.close();
		server.shutDown(true);
	}

	/**
	 * true makes attribute IDs case-insensitive; the entry gets the object classes top and person
	 * plus cn and sn.
	 */
	private static BasicAttributes person(String cn, String sn) {
		BasicAttributes a = new BasicAttributes(true);
		BasicAttribute oc = new BasicAttribute("objectClass");
		oc.add("top");
		oc.add("person");
		a.put(oc);
		a.put("cn", cn);
		a.put("sn", sn);
		return a;
	}

	/**
	 * Subtree scope lets a search from the context root find entries at any depth below it.
	 */
	private static SearchControls subtree() {
		SearchControls sc = new SearchControls();
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		return sc;
	}

	@Test
	public void searchResultsToValuesAndBack() throws Exception {
		JNDIReaderWriter rw = new JNDIReaderWriter();
		BasicAttributes alice = person("alice", "Smith");
		BasicAttribute desc = new BasicAttribute("description");
		desc.add("one");
		desc.add("two");
		alice.put(desc);
		// A successful write returns null; a failed one returns Values describing the error, as
		// the last lines check.
		assertNull(rw.write(ctx, "cn=alice", null, alice));
		assertNull(rw.write(ctx, "cn=bob", null, person("bob", "Jones")));

		Values[] found = rw.read(ctx.search("", "(cn=alice)", subtree()));
		assertEquals(1, found.length);
		// The entry's name is stored under $name, and a multi-valued attribute comes back as a
		// String array.
		assertEquals("cn=alice", found[0].get("$name"));
		assertEquals("Smith", found[0].get("sn"));
		assertArrayEquals(new String[] { "one", "two" }, (String[]) found[0].get("description"));

		// Restricts reading to sn and mail: mail, which no entry has, still appears as a key with
		// a null value, while cn is not returned.
		rw.returnAttributes(new String[] { "sn", "mail" });
		Values[] people = rw.readAttributes(ctx.search("", "(objectClass=person)", subtree()));
		assertEquals(2, people.length);
		assertTrue(people[0].containsKey("mail"));
		assertNull(people[0].get("mail"));
		assertNull(people[0].get("cn"));

		// writing again replaces the entry
		assertNull(rw.write(ctx, "cn=bob", null, person("bob", "Brown")));
		assertEquals("Brown", rw.read(ctx.search("", "(cn=bob)", subtree()))[0].get("sn"));
		// A search with no hits returns null rather than an empty array.
		assertNull(rw.read(ctx.search("", "(cn=nobody)", subtree())));

		// The parent ou=missing does not exist, so the write fails and the exception's class name
		// is given under $errorType.
		Values err = rw.write(ctx, "cn=carol,ou=missing", null, person("carol", "X"));
		assertNotNull(err);
		assertEquals("javax.naming.NameNotFoundException", err.get("$errorType"));
	}
}
