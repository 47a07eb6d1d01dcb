/*
 * Parses an XML or HTML document from a local file or an http URL, prints the namespace prefixes
 * and URIs the document reports, then prints either the parse tree structure or markup regenerated
 * from the tree. Flags after the input path choose XML mode, incremental loading and
 * structure-only output.
 */
package com.wm.lang.xml;

import com.wm.util.Name;
import com.wm.util.Values;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

public class FactoryTest {

/**
  * main
  *
  * usage: ParseTreeTest <input-file> [<options>]
  */
public static void main(String[] args) 
	throws IOException,
		   FileNotFoundException,
		   WMDocumentException {

    InputStream  ins = null;
    boolean xmlmode = false;
    boolean incremental = false;
    boolean structureonly = false;

	if (args.length < 1) {
		usage();
		return;
	}
	// Starts at 1 because args[0] is the input path; flags match by prefix, so "-xml" counts as
	// -x, and any other argument prints usage and returns before anything is opened.
	for (int i = 1; i < args.length; i++) {
		String arg = args[i];
		if (arg.startsWith("-i")) {
		    incremental = true;
		} else if (arg.startsWith("-x")) {
		    xmlmode = true;
		} else if (arg.startsWith("-p")) {
			structureonly = true;
		} else {
		    usage();
		    return;
		}
	}

    String inputFile = args[0];
    
    if (inputFile.startsWith("http://", 0)) {
        URL url = new URL(inputFile);
        ins = url.openStream();
    } else {
        ins = new FileInputStream(inputFile);
    }

	Document  doc = null;
	try	{

		String namespace = "";

		doc = new Document(ins, namespace, null, false, xmlmode);
		// With -i the full load is skipped, so the output step below pulls the remaining tokens as
		// it walks the children, and parse errors met there land in the second catch.
		if (!incremental) {
			  doc.completeLoad(); // one hit; load all
		}

	} catch(WMDocumentException ex)	{
         System.err.println("Error: WMDocumentException caught! " + ex.getMessage());
		 doc = null;
		 System.exit(-1);
	}

	if (doc == null)
		return;
			 
	// Let's write out the namespaces that are included on this document
	// to verify what's in the tree.

	System.out.println("Namespace definitions: ");
	Values result = doc.getNamespaces();
	if (result != null) {
		Enumeration prefixes = result.keys();
		while(prefixes.hasMoreElements()) {
			String keystring = (String)prefixes.nextElement();
			String uri = ((Name)result.get(keystring)).toString();
			System.out.println("Prefix: " + keystring + "\tUri: " + uri);
		}
	}


		// The -p flag prints the tree through toFormatedString; otherwise markup is regenerated
		// into a buffer with an initial capacity of 1024.
		try	{
            if (structureonly) {
                System.out.println("Printing tree structure...");
                System.out.println(doc.toFormatedString(0));
            } else {
                StringBuffer sb = new StringBuffer(1024);
                doc.appendGeneratedMarkup(sb);
                System.out.println(sb);
            }
		}
		catch(WMDocumentException ex)	{
		   System.err.println("WMDocumentException caught: " + ex.getMessage());
		   ex.printStackTrace(System.err);
		}
}

static void usage() {
	System.out.println("java ParseTreeTest <input-file> [<output-file>] [<options>]");
	System.out.println();
	System.out.println("<options>:");
	System.out.println("  -x   xml  mode (default is html)");
	System.out.println("  -i   using incremental binding");
	System.out.println("  -p   Output parse structure, not source.");
}

}
