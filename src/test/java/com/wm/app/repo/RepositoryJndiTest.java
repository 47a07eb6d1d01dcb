/*
 * Tests the wmrepo: JNDI scheme. With com.wm.app.repo.jndi as the URL package prefix, names under
 * wmrepo:/ resolve to repository contexts, bound Values become nested contexts, and their string
 * fields are looked up by path. localRepository sets up a file repository under the temporary
 * folder for each test, and reset drops the cached repository and the home property afterwards.
 * useLocalRepository is public and static so other tests, such as the job manager's, can point the
 * repository at their own folder.
 */
package com.wm.app.repo;

import static org.junit.Assert.*;

import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * wmrepo: names through the JNDI initial context, on a local file repository in a temporary
 * folder (watt.server.homeDir).
 */
public class RepositoryJndiTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	InitialContext ic;

	@Before
	public void localRepository() throws Exception {
		useLocalRepository(tmp.getRoot());
		Hashtable env = new Hashtable();
		// Lets the initial context find the URL context factory for the wmrepo scheme under this
		// package prefix.
		env.put(Context.URL_PKG_PREFIXES, "com.wm.app.repo.jndi");
		ic = new InitialContext(env);
	}

	/** Points watt.server.homeDir at home, with a local file repository configured under it. */
	public static void useLocalRepository(File home) throws Exception {
		// The configuration goes to config/repository2.cnf under home, the file readCnf in
		// RepositoryToolsTest reads back.
		new File(home, "config").mkdir();
		Values cnf = new Values();
		cnf.put("class", "com.wm.app.repo.FSRepositoryConfig");
		cnf.put("remote", "false");
		cnf.put("path", new File(home, "store").getPath());
		new XMLCoder().writeToFile(new File(home, "config/repository2.cnf"), cnf);
		System.setProperty("watt.server.homeDir", home.getPath());
		// Clearing the cached repository makes the next Repository.getCurrent build one from this
		// configuration.
		RepositoryBase._repository = null;
	}

	@After
	public void reset() {
		RepositoryBase._repository = null;
		System.clearProperty("watt.server.homeDir");
	}

	@Test
	public void namesLookUpAndBindRepositoryContexts() throws Exception {
		assertTrue(ic.createSubcontext("wmrepo:/orders") instanceof RepositoryContext);
		Values o1 = new Values();
		o1.put("qty", "3");
		Values item = new Values();
		item.put("sku", "A-1");
		o1.put("item", item);
		// Binding a Values stores it as an entry; its string fields and nested Values are then
		// reachable one name component at a time.
		ic.bind("wmrepo:/orders/o1", o1);

		assertEquals("3", ic.lookup("wmrepo:/orders/o1/qty"));
		assertEquals("A-1", ic.lookup("wmrepo:/orders/o1/item/sku"));
		assertTrue(ic.lookup("wmrepo:/orders/o1") instanceof ValuesContext);
		assertTrue(ic.lookup("wmrepo:/orders") instanceof RepositoryContext);

		List<String> names = new ArrayList<String>();
		// Listing the root shows only orders at this point, because gd is created afterwards.
		NamingEnumeration e = ic.list("wmrepo:/");
		while (e.hasMore())
			names.add(((NameClassPair)e.next()).getName());
		assertEquals("[orders]", names.toString());

		// the escaped name RepoHelper uses and the JNDI component name reach one context
		RepositoryContext gd = RepositoryContextFactory.create("SYSTEM\\/SERVER\\/gd");
		gd.add("k", o1);
		assertEquals("3", ic.lookup("wmrepo:/SYSTEM\\/SERVER\\/gd/k/qty"));
		assertEquals("SYSTEM/SERVER/gd", gd.getKey());
		assertTrue(Repository.getCurrent().contextExists("SYSTEM/SERVER/gd"));

		// destroySubcontext deletes the repository context itself, not only the name.
		ic.destroySubcontext("wmrepo:/orders");
		assertFalse(Repository.getCurrent().contextExists("orders"));
	}

	@Test
	public void badNamesAreRefused() throws Exception {
		ic.createSubcontext("wmrepo:/orders");
		try {
			ic.createSubcontext("wmrepo:/orders");
			fail("created twice");
		} catch (NamingException expected) {
		}
		try {
			ic.lookup("wmrepo:/missing/x");
			fail("found a missing context");
		} catch (NamingException expected) {
		}
		try {
			ic.bind("wmrepo:/orders", new Values());
			fail("bound over a context");
		} catch (NamingException expected) {
		}
		try {
			ic.bind("wmrepo:/orders/o1", "text");
			fail("bound a String");
		} catch (NamingException expected) {
		}
		try {
			// A trailing backslash escapes nothing and is refused.
			Repository.getCurrent().createContext("bad\\");
			fail("took an unfinished escape");
		} catch (RepositoryException expected) {
		}
	}

	@Test
	public void lookupKeepsTheLockTheCallerHolds() throws Exception {
		RepositoryContext orders = (RepositoryContext) ic.createSubcontext("wmrepo:/orders");
		Values o1 = new Values();
		o1.put("qty", "3");
		assertTrue(orders.add("o1", o1));
		// This thread takes an exclusive lock on o1; a lookup through the same context still reads
		// it, and after put the next lookup sees the new value.
		Values got = orders.get("o1", RepositoryContext.EXCLUSIVE);
		assertEquals("3", orders.lookup("o1/qty"));
		got.put("qty", "4");
		orders.put("o1", got);
		assertEquals("4", orders.lookup("o1/qty"));
	}

	@Test
	public void refusedBindsLeaveTheEntryUnlocked() throws Exception {
		final RepositoryContext orders = (RepositoryContext) ic.createSubcontext("wmrepo:/orders");
		Values o1 = new Values();
		o1.put("qty", "3");
		orders.bind("o1", o1);
		// Unlocked here, so any lock left on o1 afterwards can only come from the refused calls
		// below.
		orders.unlockEntry("o1");
		try {
			orders.bind("o1", new Values());
			fail("bound over an entry");
		} catch (NamingException expected) {
		}
		try {
			orders.createSubcontext("o1/qty");
			fail("created over a value");
		} catch (NamingException expected) {
		}
		final boolean[] got = new boolean[1];
		// Another thread asks for an exclusive lock and gets it only if neither refused call left
		// o1 locked.
		Thread t = new Thread() {
			public void run() {
				try {
					got[0] = orders.lockEntry("o1", RepositoryContext.EXCLUSIVE, 0);
				} catch (RepositoryException e) {
				}
			}
		};
		t.start();
		// The join is bounded at ten seconds, so a thread stuck waiting fails the assertion
		// instead of hanging the test.
		t.join(10000);
		assertTrue(got[0]);
	}
}
