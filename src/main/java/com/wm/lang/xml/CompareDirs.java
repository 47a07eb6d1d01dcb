package com.wm.lang.xml;

import com.wm.util.EncUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * This driver tool parses the files in one directory and compares
 * the generated output against same-named files in another.
 */
public class CompareDirs {

    /** If true, write the expanded DTD onto output document */
    static boolean writeDTD = false;
    /** If true, write the expanded document content onto output document */
    static boolean writeContent = true;

    /** Compare files using diff */
    static void compareFiles(File testFile, File canonicalFile) throws Exception {

        // Needs a diff command on the path. Each path is passed to exec as a separate argument.
        String[] exec = { "diff", testFile.getPath(), canonicalFile.getPath() };
        Runtime runtime = Runtime.getRuntime();
        Process process = runtime.exec(exec);

        // Only diff's standard output is echoed, decoded with the file encoding from EncUtil.
        InputStream inputStream = process.getInputStream();

        InputStreamReader inputReader = new InputStreamReader(inputStream, EncUtil.getFileEncoding());
        BufferedReader reader = new BufferedReader(inputReader);
        String            line;
        System.out.println();
        System.out.println("---------------------------------------------------------------");
        System.out.println(testFile.getName());
        System.out.println();
        while ((line = reader.readLine()) != null) {
            System.out.println(line);
        }
        // Called only after all output has been read. The exit code is ignored, so differences
        // show only as printed lines.
        process.waitFor();
        reader.close();
        process.getErrorStream().close();
        process.getOutputStream().close();
    }

    /**
     * There are two modes of operation:
     *    (1)  Compare output to the input (canonicalDir == null).  When using this mode,
     *         the input files must be well-formed XML (i.e. have no DTDs).
     *    (2)  Compare output to pre-existing output (e.g. IBM's oasis-apps directory).
     */
    static void doCompare(String[] args) throws Exception {
        // Expects indir and outdir first. After them, -d, -c- and a canonical directory may come
        // in any order, and the last non-option argument wins.
        if (args.length < 2)
            throw new IllegalArgumentException("too few arguments");

        File inputDir  = new File(args[0]);
        // isFile rejects only an existing plain file. A path that does not exist passes this
        // check.
        if (inputDir.isFile())
            throw new IllegalArgumentException(inputDir.getPath() + " is not a directory");

        File outputDir = new File(args[1]);
        if (outputDir.isFile())
            throw new IllegalArgumentException(outputDir.getPath() + " is not a directory");

        File canonicalDir = null;

        for (int i = 2; i < args.length; i++) {
            // Prefix tests, so any argument starting with -d or -c- sets the flag.
            if (args[i].startsWith("-d")) {
                writeDTD = true;
            } else if (args[i].startsWith("-c-")) {
                writeContent = false;
            } else {
                canonicalDir = new File(args[i]);
                if (canonicalDir.isFile())
                    throw new IllegalArgumentException(canonicalDir.getPath() + " is not a directory");
            }
        }

        // list returns null when inputDir cannot be listed, e.g. when it does not exist.
        String[] filenames = inputDir.list();
        if (filenames == null)
            throw new IllegalArgumentException(inputDir.getPath() + " is not a directory");
        for (int i = 0; i < filenames.length; i++) {
            File inputFile = new File(inputDir.getPath(), filenames[i]);
            if (!inputFile.exists())
                throw new IllegalArgumentException(inputFile.getPath() + " doesn't exist");
            // Only plain files whose name ends in .xml (any case) are processed. Subdirectories
            // are not entered.
            if (inputFile.isFile() && (inputFile.getPath().toUpperCase().endsWith(".XML"))) {

                // Parse the input file and write the generated markup out
                File outputFile = new File(outputDir, inputFile.getName());
                parseFile(inputFile, outputFile);

                // Compare the file just written out either to a same-named file
                // in the canonical directory or to the input file itself.
                File canonicalFile;
                if (canonicalDir != null) {
                    canonicalFile = new File(canonicalDir, inputFile.getName());
                    if (!canonicalFile.exists())
                        throw new IllegalArgumentException(canonicalFile.getPath() + " doesn't exist");
                } else
                    canonicalFile = inputFile;
        
                compareFiles(outputFile, canonicalFile);
            }
        }
    }

    public static void main(String[] args) {
        // Set before any parse so every node writes canonical markup: no comments, and CDATA
        // written as escaped text.
        Document.canonicalize = true;
        try {
            doCompare(args);
        }
        catch (IllegalArgumentException x) {
            // Argument errors print the usage text. Any other exception prints a trace, and the
            // files not yet reached are skipped.
            usage(x.getMessage());
            return;
        }
        catch (Exception x) {
            x.printStackTrace();
        }
    }

    /** Parse XML from input file and write to outputFile */
    static void parseFile(File inputFile, File outputFile) throws Exception {
        FileInputStream inStream = new FileInputStream(inputFile);
        Document doc = new Document(inStream, inputFile.getPath(), null, true, true);
        if (doc != null) {
            FileOutputStream outputStream = new FileOutputStream(outputFile);
            // Output is always UTF-8, and diff compares it byte for byte with the canonical file.
            OutputStreamWriter outputWriter = new OutputStreamWriter(outputStream, "UTF8");
            StringBuffer sb = new StringBuffer();
            // When requested, the DTD text precedes the document markup in the same output file.
            if (writeDTD) {
                DTD dtd = doc.getDTD();
                if (dtd == null) {
                    sb.append("No DTD found.\n");
                } else {
                    dtd.append(sb, true);
                }
            }
            if (writeContent) {
                doc.appendGeneratedMarkup(sb);
            }
            String s = sb.toString();
            if (s != null) {
                outputWriter.write(s, 0, s.length());
            }
            outputWriter.close();
        }
    }

    static void usage(String message) {
        if (message != null)
            System.out.println("Error: " + message);

        System.out.println("java com.wm.xml.lang.CompareDirs <indir> <outdir> [<canonicaldir>] [options]");
        System.out.println();
        System.out.println("  <indir> Directory of documents to parse (may contain DTDs that affect parse)");
        System.out.println("  <outdir> Directory into which to write source generated from our parse trees");
        System.out.println("  <canonicaldir> Directory of files with which to compare generated files.\n" +
                           "     These files won't contain DTDs.  If <canonical-dir> is not provided,\n" +
                           "     output files will be compared with input files.");
        System.out.println("  -d  : Write the fully expanded DTD");
        System.out.println("  -c- : Don't write document content");
    }
}
