package com.wm.lang.schema.sim;

import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.schema.SchemaRegistry;
import com.wm.lang.xml.Document;
import com.wm.util.Values;

// --------------------------------------------------------------------------
// public class PrintExp
// --------------------------------------------------------------------------
public class PrintExp extends Expression
{
  /**
   * public PrintExp (Simulator)
   *
   * Constructor
   */
  public PrintExp(Simulator simulator)
  {
    super(simulator);
	  _help = HELP_STRING;
    _minimumTokens = 2;
  }
  /** 
   * void interpret(String[])
   * 
   * Interprets the context of the command
   */
  public void interpret(String[] context)
  {
    // context[0] is the command word and context[1] the object type, so fewer than two tokens
    // leaves nothing to print.
    if(context.length < _minimumTokens)
    {
      usage();
      return;
    }
    String modifier = context[1].toLowerCase();
    // With a third token, context[2] is a name for record, values, node and schema, and a filename
    // for pipeline, registry and history.
    if(context.length > _minimumTokens)
    {
      if(modifier.equals("record"))
        printRecord(context);
      else if(modifier.equals("values"))
        printValues(context);
      else if(modifier.equals("node"))
        printNode(context);
      else if(modifier.equals("schema"))
        printSchema(context);
      else if(modifier.equals("pipeline"))
        printPipeline(context);
      else if(modifier.equals("registry"))
        printRegistry(context);
      else if(modifier.equals("history"))
        printHistory(context);
      else 
        usage();
    }
    else
    {
      // Only types that take no name are accepted here, because the others read context[2].
      if(modifier.equals("pipeline"))
        printPipeline(context);
      else if(modifier.equals("registry"))
        printRegistry(context);
      else if(modifier.equals("history"))
        printHistory(context);
      else 
        usage();
    }
  }
  /**
   * void print(String[], String)
   *
   * Generic print function
   */
  void print(String[] context, String output)
  {
    // Used only by pipeline and registry, where context[2] is the filename. For example, "print
    // pipeline out.txt" writes the report to out.txt under the home directory.
    if(context.length > _minimumTokens)
      _simulator.writeToFile(context[2], output);
    else
      _simulator.write(output);
  }
  /**
   * void printHistory(String[])
   *
   * Prints the history of all the statements used so far 
   * to the console or file
   */
  void printHistory(String[] context)
  {
    if (context.length > _minimumTokens)
      _simulator.writeToFile(context[2], _simulator.getHistory());
    else
      _simulator.write(_simulator.getHistory());
  }
  /**
   * void printNode(String[])
   *
   * Obtains from the pipeLine a node and prints it to the 
   * console or file
   */
  void printNode(String[] context)
  {
    // context[2] is a pipeline key, and an optional context[3] is the output file.
    Object o = _simulator.getPipeLineObject(context[2]);
    if(o == null)
    {
      _simulator.write("Error: node \"" + context[2] + "\" not found\n");
      return;
    }
    // Only a Document can produce markup, so any other pipeline value gets the error below.
    if(o instanceof Document)
    {
      StringBuffer sb = new StringBuffer();
      Document doc = (Document)o;

      try
      {
        doc.appendGeneratedMarkup(sb);
        
        // _minimumTokens + 1 is 3, so a fourth token means write to that file.
        if(context.length > (_minimumTokens + 1))
          _simulator.writeToFile(context[3], sb.toString());
        else
          _simulator.writeln(sb.toString());
      }
      catch(Exception ex)
      {
        // A failure while generating or writing goes only to the stack trace, and nothing is
        // written to the simulator output.
        ex.printStackTrace();
      }
    }
    else
      _simulator.writeln("Error: \"" + context[2] + "\" is not a node");
  }
  /**
   * void printPipeline(String[])
   *
   * Prints the complete pipeLine to the console or file
   */
  void printPipeline(String[] context)
  {
    StringBuffer sb = new StringBuffer();
    appendReport(sb, 0, _simulator.getPipeLine());
    print(context, sb.toString());
  }
  /**
   * void printRecord(String[])
   *
   * Obtains from the Namespace a record and prints it to the
   * console or file
   */
  void printRecord(String[] context)
  {
    // getRecord returns null both for a missing name and for a node that is not a record, so both
    // report "not found".
    NSRecord nsr = _simulator.getRecord(context[2]);

    if(nsr != null)
    {
      if(context.length > (_minimumTokens + 1))
      {
        _simulator.writeToFile(context[3], nsr.toString());
      }
      else
        _simulator.write(nsr.toString() + "\n");
    }
    else
      _simulator.write("Error: record \"" + context[2] + "\" not found\n");
  }
  /**
   * void printRegistry(String[])
   *
   * Prints to console or file, the composition of the current 
   * schema registry
   */
  void printRegistry(String[] context)
  {
    print(context, SchemaRegistry.current().toString());
  }
  /**
   * void printSchema(String[])
   *
   * Prints a Namespace schema to the console or file 
   */
  void printSchema(String[] context)
  {
    Object o = _simulator.getNamespaceObject(context[2]);
    NSSchema nss = (o instanceof NSSchema) ? (NSSchema)o : null;

    if(nss != null)
    {
      if(context.length > (_minimumTokens + 1))
      {
        _simulator.writeToFile(context[3], nss.toString());
      }
      else
        _simulator.write(nss.toString() + "\n");
    }
    else
      _simulator.write("Error: schema \"" + context[2] + "\" not found\n");
  }
  /**
   * void printValues(String[])
   *
   * Obtains from the pipeLine an Values object and prints it
   * to the console or file
   */
  void printValues(String[] context)
  {
    // getValues yields null when the key holds something other than a single Values.
    Values val = _simulator.getValues(context[2]);
    if(val == null)
    {
      Object o = _simulator.getPipeLineObject(context[2]);
      // A Values[] is wrapped in a new Values under its own key so that appendReport can print it.
      // For example, key "docs" holding two Values prints as one record with a "docs" array of two
      // entries.
      if(o instanceof Values[])
      {
        val = new Values();
        val.put(context[2], o);
      }
    }
    
    if(val != null)
    {
      StringBuffer sb = new StringBuffer();
      appendReport(sb, 0, val);
      if(context.length > (_minimumTokens + 1))
        _simulator.writeToFile(context[3], sb.toString());
      else
        _simulator.write(sb.toString() + "\n");
    }
    else
      _simulator.write("Error: values \"" + context[2] + "\" not found\n");
  }
  // print help string
  static final String HELP_STRING = 
    "Prints a record object | values object | node object | schema object | contents of pipeline | contents of schema registry | history of commands to the console | file\n\n" +
    "Syntax is\n" +
    "print object-type name [filename]\n\n" +
    "object-type may be one of:\n\n" +
    "\trecord\n" + 
    "\tvalues\n" +
    "\tnode\n" +
    "\tschema\n" +
    "\tpipeline\n" +
    "\tregistry\n" +
    "\thistory\n\n"+
    "name has one of the following values:\n\n" +
    "\tname = NSName (namespace) if object-type=record\n" +
    "\tname = Key (pipeline) if object-type=values\n" +
    "\tname = Key (pipeline) if object-type=node\n" +
    "\tname = NSName (namespace) if object-type=schema\n" +
    "\tname = Not required if object-type=pipeline\n" +
    "\tname = Not required if object-type=registry\n" +
    "\tname = Not required if object-type=history\n\n" +
    "filename is optional, if not specified then the output is re-directed to console\n";
}
