/*
 * Echoes a message to the simulator console: every token after the command word is joined back
 * with single spaces and written as one line.
 */
package com.wm.lang.schema.sim;

// --------------------------------------------------------------------------
// public class TypeExp
// --------------------------------------------------------------------------
public class TypeExp extends Expression
{
  /**
   * public TypeExp(Simulator)
   *
   * Constructor
   */
  public TypeExp(Simulator simulator)
  {
    super(simulator);
	  _help = HELP_STRING;
    _minimumTokens = 2;
  }
  /**
   * void interpret(String[])
   *
   * Types something to the standard out
   */
  public void interpret(String[] context)
  {
    if(context.length < _minimumTokens)
    {
      usage();
      return;
    }
    StringBuffer sb = new StringBuffer();
    for(int i = 1; i < context.length; i++)
    {
      // Each token gets a trailing space, so "type hello  world" writes "hello world " and then a
      // newline.
      sb.append(context[i] + ' ');
    }
    _simulator.writeln(sb.toString());
  }
  // help string
  static final String HELP_STRING = 
    "Types a message\n\n" +
    "Syntax is \n" +
    "type message\n\n" +
    "\tmessage = message to be typed\n";
}
