/*
 * Drives the command-line simulator end to end by feeding it commands on standard input and
 * searching what it prints to standard output. The tests cover building a schema from an XSD file
 * and validating documents against it, running a script file with positional arguments and flags,
 * and reporting a node that is not a schema. Each run passes the temporary folder after -h, and
 * the commands then load files from that folder by bare name.
 */
package com.wm.lang.schema.sim;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimulatorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * An integer element capped at ten, plus a line element whose children are typed int,
     * positiveInteger and date and which carries a language attribute; the good and bad documents
     * below are written against these.
     */
    static final String XSD = "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:sim'>"
        + "<xsd:element name='qty'><xsd:simpleType><xsd:restriction base='xsd:integer'>"
        + "<xsd:maxInclusive value='10'/></xsd:restriction></xsd:simpleType></xsd:element>"
        + "<xsd:element name='line'><xsd:complexType><xsd:sequence><xsd:element name='n' type='xsd:int'/>"
        + "<xsd:element name='count' type='xsd:positiveInteger'/><xsd:element name='due' type='xsd:date'/></xsd:sequence>"
        + "<xsd:attribute name='lang' type='xsd:language'/></xsd:complexType></xsd:element></xsd:schema>";

    /**
     * Writes the text as UTF-8 into the temporary folder under the given name, replacing any
     * earlier file of that name.
     */
    void write(String name, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), name));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** Runs the simulator's main with the given -b folder on the commands given as its standard input. */
    String simulate(String boot, String commands, String[] extraArgs) throws Exception {
        String dir = tmp.getRoot().getPath();
        // The first four slots always hold -b with the boot folder and -h with the temporary
        // folder; extra arguments, such as a script name and its values, follow them.
        String[] args = new String[4 + extraArgs.length];
        args[0] = "-b"; args[1] = boot; args[2] = "-h"; args[3] = dir;
        System.arraycopy(extraArgs, 0, args, 4, extraArgs.length);
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Standard input and output are process-wide, so they are swapped only for this call and
        // restored in finally even if main throws.
        try {
            System.setIn(new ByteArrayInputStream(commands.getBytes("UTF-8")));
            System.setOut(new PrintStream(buf, true));
            Simulator.main(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return buf.toString("UTF-8");
    }

    @Test
    public void validatesDocumentsAgainstSchemaFromXsdUntilEndOfInput() throws Exception {
        write("qty.xsd", XSD);
        write("good.xml", "<qty xmlns='urn:sim'>7</qty>");
        write("bad.xml", "<qty xmlns='urn:sim'>70</qty>");
        write("line.xml", "<s:line xmlns:s='urn:sim' lang='en-GB'><n>15</n><count>3</count><due>2024-02-29</due></s:line>");
        write("badline.xml", "<s:line xmlns:s='urn:sim'><n>1.5</n><count>-3</count><due>2023-02-30</due></s:line>");
        // The main resources folder serves as boot folder, and the run is expected to report the
        // built-in datatypes schema as loaded; -maxerrors -1 makes badline report all of its
        // errors rather than stop at the first.
        String out = simulate("src/main/resources", "create schema sim:qty -xsd qty.xsd\n"
            + "load node good good.xml\nvalidate good sim:qty\nif isValid type GOOD else type BAD\n"
            + "load node bad bad.xml\nvalidate bad sim:qty\nif isValid type GOOD else type BAD\n"
            + "load node line line.xml\nvalidate line sim:qty\nif isValid type LINE else type NOLINE\n"
            + "load node badline badline.xml\nvalidate badline sim:qty -maxerrors -1\nprint values result\n"
            + "print registry\n", new String[0]);
        assertTrue(out, out.contains("pub.schema.w3c:datatypes (Schema) loaded into the Namespace successfully"));
        assertTrue(out, out.contains("Created schema from qty.xsd successfully"));
        // GOOD must come before the first BAD, and line must pass even though its root uses a
        // prefix instead of a default namespace.
        assertTrue(out, out.indexOf("GOOD") < out.indexOf("BAD") && out.contains("LINE") && !out.contains("NOLINE"));
        // Errors are searched only after the last isValid = false, which is the printout of the
        // badline result.
        String errors = out.substring(out.lastIndexOf("isValid = false"));
        assertTrue(errors, errors.contains("/line/n\n  errorCode = DT-007") && errors.contains("/line/count\n  errorCode = DT-008")
            && errors.contains("/line/due\n  errorCode = DT-001"));
        assertTrue(out, out.contains("urn:sim = [sim:qty]"));
        // Reaching the end of input acts as quit, so the last thing printed is the shutdown
        // notice.
        assertTrue(out, out.endsWith("Shutting down ... "));
    }

    @Test
    public void runsScriptWithArgumentsFlagsAndShutdown() throws Exception {
        // %1 and %2 stand for the words after the script name, set and reset toggle a flag, and
        // the unknown last command must be reported.
        write("t.script", "set done\nif done type %1 else type no\nreset done\nif done type yes else type %2\n"
            + "frobnicate\n");
        String out = simulate(tmp.getRoot().getPath(), "", new String[] {"t.script", "first", "second"});
        assertTrue(out, out.contains("first \n") && out.contains("second \n"));
        assertTrue(out, out.contains("Unrecognized command"));
        // s and q act as set and quit here, so the echo after q must never run.
        String interactive = simulate(tmp.getRoot().getPath(), "s flag\nif flag echo set\nq\necho gone\n", new String[0]);
        assertTrue(interactive, interactive.contains("set \n") && !interactive.contains("gone"));
    }

    @Test
    public void printingANodeThatIsNoSchemaReportsItNotFound() throws Exception {
        // A record node is put under the name, so print schema finds a node that is not a schema;
        // it must report not found and then go on to the next command.
        com.wm.lang.ns.NSRecord rec = new com.wm.lang.ns.NSRecord(DNamespace.current());
        rec.setNSName(com.wm.lang.ns.NSName.create("simtest:rec"));
        DNamespace.current().putNode(rec);
        String out = simulate(tmp.getRoot().getPath(), "print schema simtest:rec\ntype after\n", new String[0]);
        assertTrue(out, out.contains("Error: schema \"simtest:rec\" not found") && out.contains("after"));
    }
}
