/*
 * Builds resource bundles on disk, then looks them up through the static wmResourceBundleLoader.
 * The bundles are plain properties files, class bundles generated by wmResourceBundleWriter and
 * compiled with the platform Java compiler, and a properties entry inside a jar. The tests check
 * locale fallback, caching, missing-bundle errors, pickup of files added later by the folder
 * monitor, and the bundle listing. Because the loader and ResDirMonitor keep static state, each
 * test unregisters its folder and its monitor listener when it is done.
 */
package com.wm.g11n.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceBundleLoaderTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Parent folders are created first so nested package paths like "t/Msgs.properties" can be
   * written. Text is encoded as ISO-8859-1, the encoding that properties files use by default.
   */
  private static void write(File f, String text) throws Exception {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
  }

  @Test
  public void findsBundlesInFoldersAndJarsAndSeesNewOnes() throws Exception {
    File res = tmp.newFolder("res");
    write(new File(res, "t/Msgs.properties"), "hello=Hello\nbye=Bye\n");
    write(new File(res, "t/Msgs_fr.properties"), "hello=Bonjour\n");
    write(new File(res, "t/Only_fr.properties"), "k=v\n");
    // a class bundle, written as source and compiled into the folder
    wmResourceBundleWriter writer = new wmResourceBundleWriter("u", "Gen", "de_DE");
    writer.setPath(res.getPath());
    writer.addString("greet", "Gr\u00fc\u00df dich");
    writer.addInteger("n", Integer.valueOf(7));
    writer.write();
    // write() for locale de_DE is expected to produce both the de_DE source and a de source. Both
    // must compile with exit code 0, otherwise the compiler cannot find one of the files.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn",
        new File(res, "u/Gen_de_DE.java").getPath(), new File(res, "u/Gen_de.java").getPath()));
    // The jar is a plain zip with no manifest. The loader must still find entries inside jars
    // placed in a registered folder.
    ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(new File(res, "b.jar")));
    jar.putNextEntry(new ZipEntry("j/InJar.properties"));
    jar.write("x=from jar\n".getBytes("ISO-8859-1"));
    jar.close();

    wmResourceBundleLoader.init(5, 1);
    wmResourceBundleLoader.addResourceDirectory(res.getPath(), 1);

    ResourceBundle fr = wmResourceBundleLoader.getBundle("t.Msgs", Locale.FRENCH);
    // "hello" comes from Msgs_fr, while "bye" is missing there and falls back to the base Msgs
    // file.
    assertEquals("Bonjour", fr.getString("hello"));
    assertEquals("Bye", fr.getString("bye"));
    assertEquals(Locale.FRENCH, fr.getLocale());
    // A second lookup with the same name and locale must return the same object, so bundles are
    // cached.
    assertSame(fr, wmResourceBundleLoader.getBundle("t.Msgs", Locale.FRENCH));
    // Only a French file exists for "Only" and there is no base file, yet the French lookup still
    // succeeds.
    assertEquals("v", wmResourceBundleLoader.getBundle("t.Only", Locale.FRENCH).getString("k"));
    ResourceBundle de = wmResourceBundleLoader.getBundle("u.Gen", Locale.GERMANY);
    assertEquals("Gr\u00fc\u00df dich", de.getString("greet"));
    assertEquals(Integer.valueOf(7), de.getObject("n"));
    assertEquals("from jar", wmResourceBundleLoader.getBundle("j.InJar", Locale.ENGLISH).getString("x"));
    try {
      wmResourceBundleLoader.getBundle("Late", Locale.ROOT);
      fail();
    } catch (MissingResourceException e) {
      // For the root locale the reported class name is the base name followed by "_".
      assertEquals("Late_", e.getClassName());
    }

    // the folder monitor indexes a bundle added later, even one looked for before
    write(new File(res, "Late.properties"), "late=yes\n");
    // The monitor works in the background, so the lookup is retried every 100 ms up to 51 times,
    // about five seconds. The earlier failed lookup of "Late" must not be remembered as a
    // permanent miss.
    for (int i = 0; ; i++) {
      try {
        assertEquals("yes", wmResourceBundleLoader.getBundle("Late", Locale.ROOT).getString("late"));
        break;
      } catch (MissingResourceException e) {
        if (i == 50)
          throw e;
        Thread.sleep(100);
      }
    }
    ResDirMonitor.getInstance().removeDirChangeListener(res.getPath());
    wmResourceBundleLoader.removeResourceDirectory(res.getPath());
    // The settings are put back to the same values the listing test uses, so the order in which
    // tests run does not matter.
    wmResourceBundleLoader.init(5, 0);
  }

  @Test
  public void listsTheBundlesOfAFolderByPackage() throws Exception {
    File res = tmp.newFolder("list");
    write(new File(res, "p/Names.properties"), "a=b\n");
    wmResourceBundleLoader.init(5, 0);
    wmResourceBundleLoader.addResourceDirectory(res.getPath(), 0);
    try {
      // Entries are paths relative to the folder, with "/" separators, under the package folder
      // named by the argument.
      assertEquals("[p/Names.properties]", Collections.list(wmResourceBundleLoader.getBundleList("p")).toString());
    } finally {
      ResDirMonitor.getInstance().removeDirChangeListener(res.getPath());
      wmResourceBundleLoader.removeResourceDirectory(res.getPath());
    }
  }

  @Test
  public void writtenBundleKeepsQuotesLineBreaksAndLongs() throws Exception {
    File res = tmp.newFolder("gen");
    wmResourceBundleWriter writer = new wmResourceBundleWriter("v", "Q", "en");
    writer.setPath(res.getPath());
    // Quotes, a backslash and a newline must all be escaped in the generated Java string literal,
    // or the source would not compile or would read back differently.
    writer.addString("s", "say \"hi\"\\\n");
    // The value is beyond int range, so the generated source must keep it as a long.
    writer.addLong("big", Long.valueOf(10000000000L));
    writer.write();
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn",
        new File(res, "v/Q_en.java").getPath()));
    // The compiled class is loaded directly with a URLClassLoader, bypassing the bundle loader, so
    // only the writer's output is under test.
    ResourceBundle rb = (ResourceBundle) new URLClassLoader(new URL[] {res.toURI().toURL()})
        .loadClass("v.Q_en").getDeclaredConstructor().newInstance();
    assertEquals("say \"hi\"\\\n", rb.getString("s"));
    assertEquals(Long.valueOf(10000000000L), rb.getObject("big"));
  }

  @Test
  public void fileClassLoaderGivesTheSameClassTwice() throws Exception {
    File res = tmp.newFolder("twice");
    wmResourceBundleWriter writer = new wmResourceBundleWriter("w", "Twice", "en");
    writer.setPath(res.getPath());
    writer.addString("k", "v");
    writer.write();
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn",
        new File(res, "w/Twice_en.java").getPath()));
    FileClassLoader loader = new FileClassLoader();
    String path = new File(res, "w/Twice_en.class").getPath();
    // Defining the same class name twice in one class loader fails in the JVM, so the second call
    // must return the class it already defined.
    assertSame(loader.loadClass("w.Twice_en", path), loader.loadClass("w.Twice_en", path));
  }
}
