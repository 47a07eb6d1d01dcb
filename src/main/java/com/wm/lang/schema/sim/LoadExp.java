/*
 * Handles the load command, which reads files from the simulator's home directory into the
 * namespace or the pipeline. Record and schema files are decoded with XMLCoder into Values, then
 * turned into an NSRecord or NSSchema in the simulator's namespace. A values file is stored whole
 * in the pipeline under a key. A node file is parsed into an XML Document and stored in the
 * pipeline under a key. Record and schema take the file name at tokens[2]; values and node take
 * the pipeline key at tokens[2] and the file name at tokens[3]. Failures are reported through the
 * simulator's output rather than thrown.
 */
package com.wm.lang.schema.sim;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.xml.Document;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class LoadExp extends Expression {
   static final String HELP_STRING = "Loads a record object into the Namespace | Loads a values object into the PipeLine | Loads a node object into the PipeLine | Loads a schema into the Namespace\n\n"
+ "Syntax is\n" + LOAD + " object-type name filename\n\n"
+ "object-type may be one of:\n\n" + "\t" + RECORD + "\n" + "\t" + VALUES + "\n" + "\t" + NODE + "\n" + "\t" + SCHEMA + "\n\n"
+ "name may be one of:\n\n" + "\tname = Not required if object-type=" + RECORD + "\n" + "\tname = Key (pipeline) if object-type=" + VALUES + "\n" + "\tname = Key (pipeline) if object-type=" + NODE + "\n" + "\tname = Not requiried if object-type=" + SCHEMA + "\n\n"
+ "filename = a valid file name\n";

   public LoadExp(Simulator sim) {
      super(sim);
      _help = HELP_STRING;
      // Checked only by loadSchema; the other loaders do their own token checks.
      _minimumTokens = 3;
   }

   public void interpret(String[] tokens) {
      // Only a bare "load" is rejected here; each loader checks the rest of the tokens itself.
      if (tokens.length == 1) {
         usage();
         return;
      }

      String obj_type = tokens[1].toLowerCase();

      if (obj_type.equals(RECORD))
         loadRecord(tokens);
      else if (obj_type.equals(VALUES))
         loadValues(tokens);
      else if (obj_type.equals(NODE))
         loadNode(tokens);
      else if (obj_type.equals(SCHEMA))
         loadSchema(tokens);
      else
         usage();
   }

   /**
    * Reads the file named by tokens[2] relative to the home directory. On an IOException it writes
    * a message and returns null, so callers must check for null.
    */
   Values loadNDF(String[] tokens) {
      String filename = tokens[2];

      Values val=null;
      XMLCoder xc = new XMLCoder(true);

      try {
         File f = new File(_simulator.getHomeDirectory(), filename);
         val = xc.readFromFile(f);
      }
      catch (IOException e) {
         // FileNotFoundException is an IOException subclass; it is picked out only to give a
         // clearer message.
         if (e instanceof FileNotFoundException)
            _simulator.write("Load error: file not found: "+filename+'\n');
         else
            _simulator.write("Load error: "+e+'\n');
         return null;
      }

      return val;
   }

   void loadNode(String[] tokens) {
      // Needs the command word, "node", the key and the file name.
      if (tokens.length < 4) {
         _simulator.write("Load error: no filename specified\n");
         return;
      }

      String pipeline_key = tokens[2];

      try {
         // qualify is applied to both the stream and the Document's name, so both use the same
         // resolved path.
         InputStream in = Document.getHostServices().getInputStream(qualify(tokens[3]));

         Document doc = new Document(in, qualify(tokens[3]), null, true, true);

         _simulator.putPipeLine(pipeline_key, doc);
         
         _simulator.write("Loaded node, "+tokens[3]+", into the PipeLine successfully\n");
      }
      catch(Exception e) {
         if (e instanceof FileNotFoundException)
            _simulator.write("Load error: file not found: "+tokens[3]+'\n');
         else
            _simulator.write("Load error: "+e+'\n');
         e.printStackTrace();
      }
   }  
      
   /**
    * Decodes the file, takes its "record" sub-Values and builds the node through NSField.create,
    * cast to NSRecord. The node is stored with putNode rather than makeNode.
    */
   void loadRecord(String[] tokens) {
      String filename = tokens[2];

      Values val=null;
      NSRecord rec=null;
      XMLCoder xc = new XMLCoder(true);

      try {
         File f = new File(_simulator.getHomeDirectory(), filename);

         val = xc.readFromFile(f);

         Namespace ns = _simulator.getNamespace();

         rec = (NSRecord)NSField.create(ns, val.getValues("record"));

         if (rec != null) 
            ns.putNode(rec);
         else {
            _simulator.write("Couldn't create an NSRecord\n");
            return;
         }
      }
      catch (IOException e) {
         if (e instanceof FileNotFoundException)
            _simulator.write("Load error: file not found: "+filename+'\n');
         else
            _simulator.write("Load error: "+e+'\n');
         return;
      }

      // Reached only when the record was created and stored; both failure paths return earlier.
      _simulator.write("Record '"+rec.getNSName().getFullName()+"' loaded into the Namespace successfully\n");
   }

   /**
    * Every failure falls through to the final "Unable to load schema" line. That includes a null
    * decode, a null schema and an exception from makeNode, whose stack trace is also printed.
    */
   void loadSchema(String[] tokens) {
      if (tokens.length < _minimumTokens) {
         usage();
         return;
      }

      Values val=null;
      NSSchema schema = null;

      if ( (val=loadNDF(tokens)) != null ) { 
         Values val1 = val.getValues("schema");

         // Built from the "schema" sub-Values of the decoded file.
         schema = NSSchema.create(_simulator.getNamespace(), val1);

         if (schema != null) {
            try {
               // Unlike loadRecord, this uses makeNode, which in DNamespace throws when the name
               // is already present.
               _simulator.getNamespace().makeNode(schema);
               _simulator.write(schema.getNSName().toString()+" (Schema)"+" loaded into the Namespace successfully\n");
               // Returning here skips the failure message below.
               return;
            }
            catch(Exception e) {
               e.printStackTrace();
            }
         }
      }
      _simulator.writeln("Unable to load schema");
   }
   /**
    * Needs the command word, "values", the pipeline key and the file name.
    */
   void loadValues(String[] tokens) {
      if (tokens.length < 4) {
         _simulator.write("Load error: no filename specified\n");
         return;
      }

      Values val=null;
      String name = tokens[2];
      String filename = tokens[3];
      XMLCoder xc = new XMLCoder(true);

      try {
         File f = new File(_simulator.getHomeDirectory(), filename);
         val = xc.readFromFile(f);

         // Stored only after the read succeeds, so a failed read leaves the pipeline unchanged.
         _simulator.putPipeLine(name, val);
      }
      catch (IOException e) {
         if (e instanceof FileNotFoundException)
            _simulator.write("Load error: file not found: "+filename+'\n');
         else
            _simulator.write("Load error: "+e+'\n');
         return;
      }

      _simulator.write("Values loaded into the PipeLine successfully\n");
   }
}
