/*
 * Drives the shell's Console through its main method with replaced standard input and output. This
 * covers script mode, where commands come from a file in the home directory, and interactive mode,
 * which reads prompted lines until input runs out. The -b option names the bootstrap directory and
 * -h the home directory; without -h, scripts are looked up in the bootstrap directory. The last
 * two tests use a SampleConsole directly: one checks that write failures go to standard error, and
 * one checks that keyword collection skips a class that cannot be loaded.
 */
package com.wm.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConsoleTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The only line in the command list that help prints in these runs.
   */
  static final String USAGE_LINE = "help\t\thelp [command-name]";

  /** Runs Console.main with the given standard input and returns what it wrote. */
  static String run(String stdin, String... args) throws Exception {
    // Both standard streams use UTF-8 and are put back in finally, so output can be compared as
    // exact text even when main throws.
    PrintStream out = System.out;
    InputStream in = System.in;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true, "UTF-8"));
    System.setIn(new ByteArrayInputStream(stdin.getBytes("UTF-8")));
    try {
      Console.main(args);
    } finally {
      System.setOut(out);
      System.setIn(in);
    }
    return bytes.toString("UTF-8");
  }

  static void write(File f, String text) throws Exception {
    FileOutputStream out = new FileOutputStream(f);
    out.write(text.getBytes("UTF-8"));
    out.close();
  }

  @Test
  public void scriptRunsFromTheHomeDirectory() throws Exception {
    File boot = tmp.newFolder("boot");
    File home = tmp.newFolder("home");
    // Trace: "help x y" has too many arguments, so it prints the syntax error and usage. "bogus"
    // prints only its message. The blank line prints nothing. "h topic", "? " and the bare "help"
    // each print usage.
    write(new File(home, "cmds.txt"), "help x y\nbogus\n\nh topic\n? \nhelp\n");
    String out = run("", "-b", boot.getPath(), "-h", home.getPath(), "cmds.txt");
    String usage = "help [command-name]\n\ncommand-name may be one of:\n\n" + USAGE_LINE + "\n";
    // Four usage blocks in all, none of them following "Unrecognized command".
    assertEquals("Syntax is incorrect\n" + usage + "Unrecognized command\n" + usage + usage + usage, out);
  }

  @Test
  public void homeDirectoryDefaultsToTheBootstrapDirectory() throws Exception {
    File boot = tmp.newFolder("boot");
    write(new File(boot, "cmds.txt"), "nothing here\n");
    // Without -h the script is found in the bootstrap folder; an unknown command prints its
    // message alone.
    assertTrue(run("", "-b", boot.getPath(), "cmds.txt").equals("Unrecognized command\n"));
    // A missing script is reported on standard output rather than thrown out of main.
    String missing = run("", "-b", boot.getPath(), "absent.txt");
    assertTrue(missing, missing.startsWith("Error occurred: while reading from file - absent.txt"));
  }

  /**
   * The timeout stops the run if the prompt loop does not end when input is exhausted.
   */
  @Test(timeout = 20000)
  public void interactiveModeEndsAtTheEndOfInput() throws Exception {
    // No script name means interactive mode; the backslash before the prompt's closing sign is
    // literal text.
    String out = run("help a b\nwhat\n", "-b", tmp.newFolder("boot").getPath());
    assertTrue(out, out.contains("IS Shell\\>Syntax is incorrect\n"));
    // Each line of input gets its own prompt, and end of input ends with the shutdown message
    // after one last prompt.
    assertTrue(out, out.contains(USAGE_LINE + "\nIS Shell\\>Unrecognized command\nIS Shell\\>Shutting down ... \n"));
  }

  @Test
  public void writeToAClosedWriterIsReportedOnStandardError() throws Exception {
    Console console = new SampleConsole();
    BufferedWriter closed = new BufferedWriter(new StringWriter());
    // Closing the writer beforehand makes the console's write fail.
    closed.close();
    console.pushOutputWriter(closed);
    PrintStream err = System.err;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setErr(new PrintStream(bytes, true, "UTF-8"));
    try {
      console.write("lost");
    } finally {
      System.setErr(err);
    }
    // The failure is printed, starting with getExceptionHeader, instead of being thrown to the
    // caller.
    assertTrue(bytes.toString("UTF-8").startsWith(console.getExceptionHeader()));
  }

  @Test
  public void keywordsLeaveOutAClassThatFailsToLoad() throws Exception {
    Console console = new SampleConsole();
    console.pushOutputWriter(new BufferedWriter(new StringWriter()));
    // Names one existing class and one that does not exist; getKeywords keeps help and drops the
    // unloadable class instead of failing the whole list.
    Expressions expressions = new Expressions(console) {
      protected String[] getExpressionClassNames() {
        return new String[] { "com.wm.shell.Help", "com.wm.shell.NoSuchExpression" };
      }
    };
    assertArrayEquals(new String[] { "help" }, expressions.getKeywords());
  }
}
