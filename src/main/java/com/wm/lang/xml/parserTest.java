/*
 * Turns a directory listing into a script. For each .xml, .XML, .html or .htm file in the
 * directory named by args[0], it prints a java command that runs Document on that file with the
 * remaining arguments and sends the output to the file's absolute path plus "Result". An encoding
 * found in the file name adds an -e option, and -oldReader switches the reader through a system
 * property. Argument problems are raised as IllegalArgumentException, which main turns into the
 * usage text.
 */
package com.wm.lang.xml;

import java.io.File;

/**
 * Writes to standard output a batch script that runs the command line
 * version of Document on every XML or HTML file of a directory.
 */
public class parserTest {
	static boolean writeDTD = false;
	static boolean writeContent = true;

	static void generateBatchFile(String[] args) throws Exception {
			    		boolean oldReader = false;
			    		if (args.length < 1) {
								throw new IllegalArgumentException("too few arguments");
						}

						File batchDir = new File(args[0]);

						// Only existing plain files are rejected here; a missing path passes this
						// check and is caught by the null from list() below.
						if (batchDir.isFile()) {
								throw new IllegalArgumentException(batchDir.getPath() + " is not a directory!");
						}
						
						// Each option starts and ends with a space so the result fits between the
						// path and the next token; args {dir, "-x", "-d"} give " -x -d ".
						String arg = " ";
						
						for (int i = 1; i < args.length; i++) {
								// Matched without regard to case and kept out of arg, so Document
								// never sees it.
								if (args[i].equalsIgnoreCase("-oldReader")) {
								    oldReader = true;
								    continue;
								}
								arg += args[i] + " ";	
						}

						String osName = System.getProperty("os.name");
						// The shebang line is printed only for these two exact os.name values; any
						// other system gets no header line.
						if (osName.equals("Linux") || osName.equals("Unix")) {
								System.out.println("#!/bin/sh");
						}
						
						String[] filenames = batchDir.list();
						if (filenames == null) {
								throw new IllegalArgumentException(batchDir.getPath() + " is not a directory!");
						}
						for (int i = 0; i < filenames.length; i++) {
								File testFile = new File(batchDir.getPath(), filenames[i]);
								if (!testFile.exists()) {
									throw new IllegalArgumentException(testFile.getPath() + " doesn't exist");
								}
								
								// The extension match is case-sensitive apart from .XML, so a file
								// ending in .HTML or .Xml is skipped.
								if (testFile.isFile() && (testFile.getPath().endsWith(".xml") || 
																					testFile.getPath().endsWith(".XML") ||
																					testFile.getPath().endsWith(".html") || 
																					testFile.getPath().endsWith(".htm"))) {

										// an encoding may be given in the file name as "_encode<encoding>."
										String fn = testFile.getName();
										String e = null;
										String encodeEsc = "_encode";
										String encodeEnd = ".";
										// Example: "doc_encodeSJIS.xml" gives e = "SJIS", which is
										// emitted as " -eSJIS" after the other options.
										int ndx = fn.indexOf(encodeEsc);
										
										int end;
										
										if (ndx >= 0) {
											// Searching from ndx finds the first dot after the
											// marker; with no dot, e stays null and the file is
											// handled as having no encoding.
											end = fn.indexOf(encodeEnd, ndx);
										
											if (end > 0) {
												e = fn.substring(ndx + encodeEsc.length(), end);						
											}	
										}
										
										// This branch adds -e directly after arg's trailing space
										// and ignores -oldReader.
										if (e != null) {
											System.out.println();
										  System.out.println("java com.wm.lang.xml.Document " + testFile.getAbsolutePath() + arg +"-e" + e + " > " + testFile.getAbsolutePath() + "Result");
											
										} else {
											System.out.println();
											
											if (oldReader) {
											    System.out.println("java -Dwatt.core.xmlreader=sun com.wm.lang.xml.Document " + testFile.getAbsolutePath() + arg + "> " + testFile.getAbsolutePath() + "Result");
											} else {
											    System.out.println("java com.wm.lang.xml.Document " + testFile.getAbsolutePath() + arg + "> " + testFile.getAbsolutePath() + "Result");
											}
											System.out.println();
										}					
								}
						}
	}

	 /**
	  * Argument errors print the usage text; any other exception only prints its stack trace.
	  */
	 public static void main(final String args[]) {     
		        try {
		            generateBatchFile(args);
		        } catch (IllegalArgumentException x) {
		            usage(x.getMessage());
		            return;
		        } catch (Exception x) {
		            x.printStackTrace();
		        }
		    }
		    
		    /**
		     * A null message skips the Error line and prints the usage alone.
		     */
		    static void usage(String message) {
		        if (message != null) { 
		            System.out.println("Error: " + message);
		        }
		        System.out.println("java ParserTest < file directory> [<options>] > <out put batch file>");
		        System.out.println();
		        System.out.println("<options>:");
		        System.out.println("  -x  : force parsing as XML");
		        System.out.println("  -h  : force parsing as HTML");
		        System.out.println("  -ts : time source generation");
		        System.out.println("  -d  : display generated source");
		        System.out.println("  -o[<encoding>] < file> : output file");
		        System.out.println("  -qf : display DTD without expanding it");
		        System.out.println("  -qs : display DTD after expanding it");
		        System.out.println("  -r  : test webtap reconstitution");
		        System.out.println("  -n# : number of iterations");
		        System.out.println("  -m  : parse from memory");
		        System.out.println("  -e<encoding> : input document encoding");
		        System.out.println("  -p<parser> : <parser> = SunSAX");		
		        System.out.println("  -!  : run temporary testing code");
		        System.out.println("  -c  : display cannonical source");
		        System.out.println("  -v  : verify expected properties");
		        System.out.println("  -oldReader: use sun's xmlReader");
		    }
}
