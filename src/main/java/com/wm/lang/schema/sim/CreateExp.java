/*
 * Implements the simulator's create command, which dispatches on its second token. create schema
 * parses a DTD or gathers XSD sources from a URL, compiles them into the simulator namespace under
 * the given name, stores isSuccessful in the pipeline, and then either records the created schema
 * names or prints a report. create script validates an XML test-case file against a script schema
 * and, when that passes, writes a script of create, load, validate and delete commands built from
 * its case and edi-case elements. create record only prints that it is not implemented.
 */
package com.wm.lang.schema.sim;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.schema.gen.DTDCompiler;
import com.wm.lang.schema.xsd.XSDCompiler;
import com.wm.lang.schema.xsd.XSDSource;
import com.wm.lang.schema.xsd.XSDSourceBuilder;
import com.wm.lang.xml.DTD;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.Name;
import com.wm.util.Values;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.Date;
import java.util.Stack;

public class CreateExp extends Expression {

    static final String HELP_STRING
        = "Creates a schema or record from XSD or DTD\n" +
        "\n" +
          "Syntax is \n" +
          "create schema NSName -dtd url [-verbose] [-t]\n" +
          "create record NSName -xsd url [-verbose] [-t]\n" +
        "\n" +
        "\tNSName = name of the record or schema to be created\n" + 
        "\t-verbose = spits out verbose description\n" +
        "\t-t = measure time taken for creation\n" ;

    /**
     * These qualifiers are compared with the lowercased fourth token, so -DTD and -Xsd are
     * accepted too.
     */
    static final String DTD = "-dtd";
    static final String XSD = "-xsd";
    /**
     * Local names of the test-case children. createScript compares them by identity (==), not with
     * equals.
     */
    static final Name CASE = Name.create("case");
    static final Name EDI_CASE = Name.create("edi-case");
    
    static final String OPTIONAL_VERBOSE = "-verbose";
    static final String OPTIONAL_MEASURE_TIME = "-t";
    /**
     * Read only by createScript, where it must be the fifth token followed by the rate, as in
     * create script cases.xml out.txt -s 5.
     */
    static final String OPTIONAL_SAMPLING_RATE = "-s";
    
    
    static final String BANNER = 
        "Script created by the Simulator on ";
    
    /**
     * Both characters are newlines: END_OF_LINE ends a command and NEW_LINE adds a blank line
     * between blocks of the generated script.
     */
    static final char END_OF_LINE = '\n';
    static final char NEW_LINE = '\n';
    
    /**
     * The generated script opens with set outcome, each failed check runs reset outcome, and the
     * FINAL_DECISION lines branch on outcome to type PASSED or FAILED.
     */
    static final String SET_OUTCOME = "set outcome"; 
    
    static final String CREATE_SCHEMA_PREFIX = "create schema ";
    /**
     * Appended to every generated create schema command so each creation reports its time, as -t
     * does in HELP_STRING.
     */
    static final String CREATE_SCHEMA_SUFFIX = " -t";
    
    static final String LOAD_NODE = "load node $node ";
    
    static final String VALIDATE_NODE_PREFIX = "validate $node ";
    static final String VALIDATE_NODE_SUFFIX = " -maxerrors -1 -t";

    /**
     * INTER_DECISION_1 and 2 follow each generated validate command: they type a pass marker when
     * isValid holds, and otherwise reset outcome and print the errors.
     */
    static final String INTER_DECISION_1    = "if isValid type PASSED rOuNd TrIp PrOcCeSsInG else reset outcome";
    static final String INTER_DECISION_2    = "if isValid type ----------------------------- else print values errors";
    
    static final String DELETE_SCHEMA       = "delete schema ";
    
    static final String FINAL_DECISION_1    = "if outcome type ____________________ else type ____________________";
    static final String FINAL_DECISION_2    = "if outcome type PASSED PASSED PASSED else type FAILED FAILED FAILED";
    static final String FINAL_DECISION_3    = "if outcome type ____________________ else type ____________________";

	
    /**
     * Together these build create schema workspace:script -xsd ..\script.xsd -t, with the XSD path
     * relative and using a backslash separator.
     */
    static final String SCRIPT_XSD          = " -xsd ..\\script.xsd";
    static final String SCRIPT_XSD_OPT1     = " -xsd ";
    static final String WORKSPACE           = "workspace:";
    static final String SCRIPT_SCHEMA       = "workspace:script";

    static final FilenameFilter FILTER = new XMLFilter();
    /**
     * Variants of INTER_DECISION_1 and 2 for the tests emitted by walk. They test isSuccessful
     * from schema creation because those tests validate no instance.
     */
    static final String INTER_DECISION_3    = "if isSuccessful type PASSED rOuNd TrIp PrOcCeSsInG else reset outcome";  
    static final String INTER_DECISION_4    = "if isSuccessful type ----------------------------- else print values errors";

    
    /**
     * Four tokens is the fewest any form accepts; interpret adds one to this count to require the
     * URL token for schema and record.
     */
    public CreateExp(Simulator simulator) { 
        super(simulator);
        _help = HELP_STRING; 
        _minimumTokens = 4; 
    }
    
    void createRecord(String[] context) { 
        _simulator.writeln("Create record is not implemented"); 
        
    }
    
    /**
     * Expects create schema NSName qualifier url [flags]: context[2] names the schema, context[3]
     * picks DTD or XSD, and context[4] is the source.
     */
    void createSchema(String[] context) { 
        String qualifier = context[3].toLowerCase();
        boolean verbose = false;
        boolean measureTime = false;
        long startTime = 0L;
		
        // Flags are matched from index 4 on, in any order; tokens that are neither -verbose nor -t
        // are ignored.
        if (context.length > _minimumTokens) {
            for (int i = _minimumTokens; i < context.length; i++) {
                if (context[i].equals(OPTIONAL_VERBOSE)) {
                    verbose = true;
                } else if (context[i].equals(OPTIONAL_MEASURE_TIME)) {
                    measureTime = true;
                }
            }
        }
        try {
            if (measureTime) {
                startTime = System.currentTimeMillis();
            }
            String url = qualify(context[4]);                
            Values results;
            if (qualifier.equals(DTD)) {
				// The DTD branch parses the whole document only to take its DTD, and the stream is
				// closed in finally even if parsing throws.
				InputStream is = Document.getHostServices().getInputStream(url);
                DTD dtd;
                try {
				    Document document = new Document(is, url, null, true);
                    dtd = document.getDTD();
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
                // The clock is restarted after parsing, so the DTD time covers compilation only,
                // whereas the XSD time also includes building the sources.
                if (measureTime) {
                    startTime = System.currentTimeMillis();
                }
                // verbose is not passed on this branch; the compiler receives the DTD as text.
                results =  DTDCompiler.compile(_simulator.getNamespace(),// Namespace resolver
                                        null, 	            // default namespace
                                        NSName.create(context[2]), // NSName
                                        null,
                                        dtd.getString(false), 	            // dtd string
                                        false,
                                        true
                                        );
            } else if (qualifier.equals(XSD)) { 
                XSDSource[] xsdSources = (XSDSource[]) XSDSourceBuilder.build(url);
                results =  XSDCompiler.compile(_simulator.getNamespace(),// Namespace resolver
                                        null, 	            // default namespace
                                        NSName.create(context[2]), // NSName
                                        xsdSources, 	    // xsd sources
                                        false,
                                        verbose,
                                        true
                                        ); 
            } else {
                // Any other qualifier prints usage and returns before timing, the pipeline update
                // and the report.
                usage();
                return;
            }
            if (measureTime) {
                long finishTime = System.currentTimeMillis();
                _simulator.writeln("Creation time is " + (finishTime - startTime) + "ms");
            }
            // Storing isSuccessful as a Boolean in the pipeline lets later script lines branch on
            // it, as INTER_DECISION_3 does.
            boolean successful = results.getBoolean("isSuccessful");
            _simulator.putPipeLine("isSuccessful", new Boolean(successful));
            if (successful) {
                finish(context, results);
            } else {
                report(context, results);
            }
        } catch (Exception ex) {
            // Any exception from reading, parsing or compiling lands here, and isSuccessful is
            // then not updated.
            _simulator.writeln("FAILED to create schema using - " + context[4] );
			ex.printStackTrace();
        }
    }


	
	/**
	 * Expects create script input output [-s rate]: context[2] is the test-case XML file and
	 * context[3] the script file to write.
	 */
	void createScript(String[] context) {
        String iFile = context[2];
        String oFile = context[3];
        String[] cmds = {
            CREATE_SCHEMA_PREFIX + SCRIPT_SCHEMA + SCRIPT_XSD + CREATE_SCHEMA_SUFFIX,
            LOAD_NODE + iFile,
            VALIDATE_NODE_PREFIX + SCRIPT_SCHEMA + VALIDATE_NODE_SUFFIX,
            DELETE_SCHEMA + SCRIPT_SCHEMA
        };
        
        // Runs every command but the last: create the script schema, load the input into $node and
        // validate it. The delete is held back so it runs after the checks, in either branch.
        for (int i = 0; i < cmds.length - 1; i++) {
            _simulator.interpret(cmds[i]);
        }
        Document doc = (Document)_simulator.getPipeLineObject("$node");
        // A script is written only when the script schema was created, validation put the string
        // "true" under isValid, and a document was loaded.
        if (_simulator.getNamespace().nodeExists(NSName.create(SCRIPT_SCHEMA)) && 
            ((String)_simulator.getPipeLineObject("isValid")).equals("true") &&
            doc != null) {
            _simulator.writeln("Creating script ... ");
            _simulator.interpret(cmds[cmds.length - 1]);
            try {
                ElementNode node = (ElementNode)doc.getFirstElement();
                StringBuffer sb = new StringBuffer();
                sb.append(BANNER + new Date().toString() + END_OF_LINE);
                sb.append(NEW_LINE);
                sb.append(NEW_LINE);
                sb.append(SET_OUTCOME + END_OF_LINE);
                sb.append(NEW_LINE);
                sb.append(NEW_LINE);
                // The root element's children are the test cases, handled in document order;
                // elements that are neither case nor edi-case go to processUnknownCase, which adds
                // nothing.
                for (Node testcase = node.getFirstChild(); testcase != null; testcase = testcase.getNextSibling()) {
                    // element nodes only
                    if (testcase.getNodeType() == 2) {
                        if (testcase.getLocalName() == CASE) {
                            processCase(testcase ,sb);
                        } else if (testcase.getLocalName() == EDI_CASE) {
                            int samplingRate = 1;
                            // The rate is read again for each edi-case, and a non-numeric value
                            // prints an error and leaves the rate at 1.
                            if (context.length >= _minimumTokens + 2 &&
                            (context[4].equals(OPTIONAL_SAMPLING_RATE))) {
                                try {
                                    samplingRate = Integer.parseInt(context[5]); 
                                } catch (Exception e) {
                                    _simulator.writeln("Error processing Sampling Rate");
                                }
                                
                            }
                            processEDICase(testcase, sb, samplingRate);
                        } else {
                            processUnknownCase(testcase, sb);
                        }
                    }
                }
                sb.append(FINAL_DECISION_1 + END_OF_LINE);
                sb.append(FINAL_DECISION_2 + END_OF_LINE);
                sb.append(FINAL_DECISION_3 + END_OF_LINE);
                // The script is written in a single call after every case is processed, so an
                // exception earlier in the try means writeToFile is never called.
                _simulator.writeToFile(oFile, sb.toString());
            } catch (Exception ex) {
                _simulator.writeln("Unable to create a script file");
                ex.printStackTrace();
            }
        } else {
            _simulator.interpret(cmds[cmds.length - 1]);
        }
    }

    /**
     * Pushes the NSName text of each returned schema in array order, so the last one ends on top,
     * and stores the stack under context[2]. A null schemaArray stores nothing but still prints
     * success.
     */
    void finish(String[] context, Values results) {
        NSSchema[] schemas = (NSSchema[])results.get("schemaArray");
        
        if (schemas != null) {
            Stack stack = new Stack();
            for (int i = 0; i < schemas.length; i++) {
                stack.push(schemas[i].getNSName().toString());
            }
            _simulator.putStack(context[2], stack);
        }
        _simulator.writeln("Created schema from " + context[4] + " successfully");
    }

    /**
     * Dispatches on the lowercased second token. schema and record need five tokens because they
     * read the URL at context[4]; script needs only four.
     */
    public void interpret(String[] context) {
        if (context.length >= _minimumTokens) {
            String modifier = context[1].toLowerCase();
            if (modifier.equals("record") && context.length >= _minimumTokens + 1) {
                createRecord(context);
            } else if (modifier.equals("schema") && context.length >= _minimumTokens + 1) {
                createSchema(context);
            } else if (modifier.equals("script") ) {
                createScript(context);
            } else {
                usage();
            }
        } else {
            usage();
        }
    }

    
    /**
     * Reads the first four element children by position, not by name: schema name, type, schema
     * location and instance directory. Extra elements are ignored, and missing ones stay null.
     */
    void processCase(Node testcase, StringBuffer sb) throws WMDocumentException {
        String name = null;         /* name of the schema */
        String B2BName = null;      /* name used in the createSchema command */
        String type = null;
        String schema = null;
        String instanceDirectory = null;
        Node item = testcase.getFirstChild();
        int i = 0;

        for (; item != null; item = item.getNextSibling()) {
            if (item.getNodeType() == 2) {
                switch (i) {
                    case 0:
                        name = item.getText();
                        i++;
                        break;
                    case 1:
                        type = item.getText();
                        i++;
                        break;
                    case 2:
                        schema = item.getText();
                        i++;
                        break;
                    case 3:
                        instanceDirectory = item.getText();
                        i++;
                        break;
                    default:
                        break;
                }
            }
        }
		
        // The instance directory is resolved against the simulator home directory. For name po,
        // type xsd, schema po.xsd and two matching files, the block is create schema workspace:po
        // -xsd po.xsd -t, then a load, a validate and two decision lines per file, then delete
        // schema workspace:po.
        File file = new File(_simulator.getHomeDirectory(), instanceDirectory);
        if (file.isDirectory()) {
            String[] xmlFiles = file.list(FILTER);
            // A directory with no files accepted by FILTER adds nothing and prints nothing; only a
            // path that is not a directory prints the warning.
            if (xmlFiles != null && xmlFiles.length > 0) {
                B2BName = WORKSPACE + name;
                // Any type other than exactly xsd, including a different case, produces -dtd.
                sb.append(CREATE_SCHEMA_PREFIX + B2BName + ' ' + 
                ((type.equals("xsd"))?XSD:DTD) +  ' ' + schema + CREATE_SCHEMA_SUFFIX + END_OF_LINE);
                sb.append(NEW_LINE);

                for (i = 0; i < xmlFiles.length; i++) {
                    sb.append(LOAD_NODE + file.getPath() + File.separatorChar + xmlFiles[i] + END_OF_LINE);
                    sb.append(VALIDATE_NODE_PREFIX + B2BName + VALIDATE_NODE_SUFFIX + END_OF_LINE);
                    sb.append(INTER_DECISION_1 + END_OF_LINE);
                    sb.append(INTER_DECISION_2 + END_OF_LINE);
                }
                sb.append(NEW_LINE);
                sb.append(DELETE_SCHEMA + B2BName + END_OF_LINE);
                sb.append(NEW_LINE);
                sb.append(NEW_LINE);
            }            
        } else {
            _simulator.writeln("Unable to use this test case - " + name);
        }
    } 



   /**
    * Like processCase, but reads only three elements, and the third names a directory of schema
    * files that walk turns into create-only tests sampled at samplingRate.
    */
   void processEDICase(Node testcase, StringBuffer sb, int samplingRate) throws WMDocumentException {
        String name = null;         /* name of the schema */
        String B2BName = null;      /* name used in the createSchema command */
        String type = null;
        String schema = null;
        Node item = testcase.getFirstChild();
        int i = 0;

        for (; item != null; item = item.getNextSibling()) {
            if (item.getNodeType() == 2) {
                switch (i) {
                    case 0:
                        name = item.getText();
                        i++;
                        break;
                    case 1:
                        type = item.getText();
                        i++;
                        break;
                    case 2:
                        schema = item.getText();
                        i++;
                        break;
                    default:
                        break;
                }
            }
        }
        B2BName = WORKSPACE + name;   
        // The whole walk shares one new empty stack, so files are grouped across subdirectories.
        File file = new File(_simulator.getHomeDirectory(), schema);
        if (file.isDirectory()) {
            walk(file.getPath(), B2BName, type, sb, new Stack(), samplingRate);
        } else {
            _simulator.writeln("Unable to use this test case - " + name);
        }

    }
 
    
    void processUnknownCase(Node testcase, StringBuffer sb)  throws WMDocumentException {
    }

    
    /**
     * Prints the failure line and then the result Values rendered as text by the inherited
     * appendReport.
     */
    void report(String[] context, Values results) {
        _simulator.writeln("Failed to create schema from " + context[4]);
        StringBuffer sb = new StringBuffer();
        appendReport(sb, 0, results);
        _simulator.writeln(sb.toString());

    }

    /**
     * Recurses depth first through schemaDirectory in file.list order, pushing each regular file
     * onto stack and descending into every other entry.
     */
    void walk(String schemaDirectory, String B2BName, String type, StringBuffer sb, Stack stack, int samplingRate) {
        File file = new File(schemaDirectory);
        if (file.isDirectory()) {
            String[] xsdFiles = file.list();
            if (xsdFiles != null && xsdFiles.length > 0) {
                for (int i = 0; i < xsdFiles.length; i++) {
                    String schema = file.getPath() + File.separatorChar + xsdFiles[i];
                    File child = new File(schema);
                    if (child.isFile()) {
                        stack.push(schema);
                        // once samplingRate files are collected, emit a test for one picked at random
                        if (stack.size() == samplingRate) {
                            // With rate 3 and files a to e, one test uses a, b or c; d and e stay
                            // in the stack and no test is made for them. A rate of 1 tests every
                            // file, and a rate below 1 never equals the size, so nothing is
                            // emitted.
                            int sample;
                            if (samplingRate == 1) {
                                sample = 0;
                            } else {
                                // Math.random is in [0, 1), so sample falls between 0 and
                                // samplingRate - 1 and indexes the full stack.
                                sample = (int)(Math.random() * samplingRate);
                            }
                            schema = (String)stack.elementAt(sample);
                            sb.append(CREATE_SCHEMA_PREFIX + B2BName + ' ' + 
                            ((type.equals("xsd"))?XSD:DTD) +  ' ' + schema + CREATE_SCHEMA_SUFFIX + END_OF_LINE);
                            sb.append(NEW_LINE);
                            sb.append( INTER_DECISION_3 + END_OF_LINE);
                            sb.append(INTER_DECISION_4 + END_OF_LINE);
                            sb.append(NEW_LINE);
                            sb.append(DELETE_SCHEMA + B2BName + END_OF_LINE);
                            sb.append(NEW_LINE);
                            sb.append(NEW_LINE);
                            // Clearing starts the next group, and the caller and sibling
                            // recursions see the cleared stack because they share it.
                            stack.removeAllElements();
                        }
                    } else {
                        walk(schema, B2BName, type, sb, stack, samplingRate);
                    }
                }
            }
        }
    }
}
