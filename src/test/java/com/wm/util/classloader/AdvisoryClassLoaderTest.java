/*
 * Checks that AdvisoryClassLoader searches its advisory path, whether folders or jars, before its
 * ordinary class path and defines the class itself. compile writes and compiles two copies of the
 * same class name that return different text from toString, so the output shows which copy was
 * loaded.
 */
package com.wm.util.classloader;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdvisoryClassLoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Compiles adv.Hello (toString gives text) into a new folder. */
	private File compile(String folder, String text) throws Exception {
		File dir = tmp.newFolder(folder);
		File src = new File(dir, "Hello.java");
		Files.write(src.toPath(), ("package adv; public class Hello { public String toString() { return \"" + text
				+ "\"; } }").getBytes("UTF-8"));
		// 0 means compilation succeeded; getSystemJavaCompiler returns null on a Java runtime
		// without a compiler, so this needs a JDK.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), src.getPath()));
		return dir;
	}

	@Test
	public void advisoryPathComesBeforeTheClasspath() throws Exception {
		File system = compile("system", "system");
		File advisor = compile("advisor", "advisor");
		// The first array is the ordinary class path and the second the advisory path; both hold
		// adv.Hello, and the advisory copy must win.
		AdvisoryClassLoader loader = new AdvisoryClassLoader(new URL[] { system.toURI().toURL() },
				new URL[] { advisor.toURI().toURL() }, null, null);
		Class c = loader.loadClass("adv.Hello");
		// The class is defined by this loader rather than a parent, and loading it again returns
		// the same Class.
		assertSame(loader, c.getClassLoader());
		assertEquals("advisor", c.getDeclaredConstructor().newInstance().toString());
		assertSame(c, loader.loadClass("adv.Hello"));

		// A class path given as a string with no advisory path finds the system copy, and a
		// missing class raises ClassNotFoundException.
		AdvisoryClassLoader plain = new AdvisoryClassLoader(system.getPath() + "/", null, null, null);
		assertEquals("system", plain.loadClass("adv.Hello").getDeclaredConstructor().newInstance().toString());
		try {
			plain.loadClass("adv.Missing");
			fail();
		} catch (ClassNotFoundException expected) {
		}
	}

	@Test
	public void advisoryJar() throws Exception {
		File advisor = compile("classes", "from jar");
		File jar = new File(tmp.getRoot(), "adv.jar");
		ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(jar));
		// The jar holds only the compiled class, stored under its package path.
		zo.putNextEntry(new ZipEntry("adv/Hello.class"));
		zo.write(Files.readAllBytes(new File(advisor, "adv/Hello.class").toPath()));
		zo.close();
		AdvisoryClassLoader loader = new AdvisoryClassLoader();
		loader.addAdvisorClasspathItem(jar.toURI().toURL());
		// Adding the same URL a second time leaves a single entry.
		loader.addAdvisorClasspathItem(jar.toURI().toURL());
		assertEquals(1, loader.getAdvisoryClasspathItems().length);
		assertEquals("from jar", loader.loadClass("adv.Hello").getDeclaredConstructor().newInstance().toString());
	}
}
