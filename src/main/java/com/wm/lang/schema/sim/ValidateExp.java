/*
 * Validates one pipeline object against a namespace record or schema and reports the outcome.
 * interpret looks up the object by the second token and the namespace node by the third, lets
 * Validator.create choose a validator for that pair, applies optional flags from the fourth token
 * on, and then calls validate. The result is stored in the pipeline under "result" and also merged
 * into the pipeline itself, and the console shows whether isValid is true.
 */
package com.wm.lang.schema.sim;

import com.wm.lang.ns.NSNode;
import com.wm.lang.schema.Validator;
import com.wm.lang.xml.Node;
import com.wm.util.Values;

// --------------------------------------------------------------------------
// public class ValidateExp
// --------------------------------------------------------------------------
public class ValidateExp extends Expression
{
  /**
   * public ValidateExp(Simulator)
   *
   * Constructor 
   */
  public ValidateExp(Simulator simulator)
  {
    super(simulator);
	  _help = HELP_STRING;
    // Three tokens are required (the command word, the pipeline key and the NSName), so "validate
    // doc" alone prints usage.
    _minimumTokens = 3;
  }
  /**
   * void interpret(String[])
   *
   * Interprets the context of the command
   */
  public void interpret(String[] context)
  {
    if(context.length < _minimumTokens)
    {
      usage();
      return;
    }
    // get the object to be validated
    Object object = _simulator.getPipeLineObject(context[1]);
    if(object == null)
    {
      _simulator.write("Error: PipeLine object \"" + context[1] + "\" not found\n");
      return;
    }
    // get the namespace schema element
    NSNode nsnode = _simulator.getNamespaceObject(context[2]);
    // A missing namespace node is tolerated only for an XML Node object, and in that case
    // Validator.create receives a null node.
    if (nsnode == null && !(object instanceof Node))
    {
      _simulator.write("Error: Namespace object \"" + context[2] + "\" not found\n");
      return;
    }
    // get the appropriate validator
    Validator validator = Validator.create(object, nsnode);
    // A null validator means this object and node combination has no validator, so nothing runs
    // and the pipeline is left untouched.
    if(validator == null)
    {
      _simulator.write("Error: Today, Integration Server does not support this type of validation\n");
      return;
    }
    // set the Namespace
    validator.setNamespace(_simulator.getNamespace());
    Values result = null;
    boolean measureTime = false;
    long startTime = 0;
    long endTime = 0;
    boolean maxErrorsSpecified = false;
    // now look for optional arguments
    if(context.length > _minimumTokens)
    {
      // Flags may come in any order, and tokens that match no flag are skipped without a message.
      for(int index = 3; index < context.length; index++)
      {
        if(context[index].equals(OPTIONAL_IGNORE_CONTENT))
          validator.setIgnoreContent(true);
        else if(context[index].equals(OPTIONAL_MAXIMUM_ERRORS))
          maxErrorsSpecified = true;
        else if(context[index].equals(OPTIONAL_MEASURE_TIME))
          measureTime = true;
        else if(context[index].equals(OPTIONAL_VERBOSE))
          validator.setVerbose(true);

        // -maxerrors takes the next token only when it parses as an int: "-maxerrors 5 -t" sets 5
        // and skips the "5", while "-maxerrors x" leaves "x" to be scanned as a flag.
        if(maxErrorsSpecified)
          if(index + 1 < context.length)
          {
            String number = context[index + 1];
            try 
            {
              int maxErrors = Integer.parseInt(number);
              validator.setMaximumErrors(maxErrors);
              index++;
            }
            catch(NumberFormatException ignore) 
            {
            }
            finally
            {
              maxErrorsSpecified = false;
            }
          }
      }
    }
    // Timing covers only the validate call, measured in wall-clock milliseconds.
    if(measureTime)
      startTime = System.currentTimeMillis();
    try 
    { 
      // Any exception from validation prints a stack trace and returns before the pipeline is
      // changed.
      result = Values.use(validator.validate());
    }
    catch(Exception ex)
    {
      _simulator.writeln("Unable to validate .. 'cos");
      ex.printStackTrace();
      return;
    }
    if(measureTime)
      endTime = System.currentTimeMillis();
    // set the result in the pipeline
    _simulator.putPipeLine("result", result);
    _simulator.getPipeLine().copyFrom(result);
    // show the status
    if(result.getBoolean(IS_VALID))
      _simulator.write("Validation successful\n");
    else
      _simulator.write("Validation unsuccessful\n");
    if(measureTime)
      _simulator.write("Time taken = " + (endTime - startTime) + " (ms)\n");
    // The hint works because "print values" looks up the "result" key stored above.
    _simulator.write("Use \"print values result\" to view complete results\n");
  }
  // validate other options
  static final String OPTIONAL_IGNORE_CONTENT = "-ignorecontent";
  static final String OPTIONAL_MAXIMUM_ERRORS = "-maxerrors";
  static final String OPTIONAL_MEASURE_TIME = "-t";
  static final String OPTIONAL_VERBOSE = "-verbose";
  static final String IS_VALID = "isValid";
  static final int NODE_SCHEMA = 20;
  // help string
  static final String HELP_STRING = 
    "Validates a values | node object in the PipeLine using a record | schema in the Namespace\n\n" +
    "Syntax is \n" +
    "validate object-name NSName [-ignorecontent] [-maxerrors #] [-verbose] [-t]\n\n" +
    "\tobject-name = name of the object to be validated\n" +
    "\tNSName = name of the record or schema in the Namespace that\n" +
    "\t\tcontains validatable information\n" + 
    "\t-ignorecontent = ignores content during validation\n" +
    "\t-maxerrors # = specify maximum number of acceptable errors\n" +
    "\t-verbose = turn on verbose mode\n" +
    "\t\t(default is 1)\n" +
    "\t-t = measure time taken for validation\n";
}
