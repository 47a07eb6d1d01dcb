/*
 * Base class for the simulator's commands. Each subclass sets _help, and optionally
 * _minimumTokens, in its constructor and implements interpret, which receives one command line
 * split into tokens with the command word at index 0. createExpressions builds the registry that
 * maps each command name and its aliases to one shared command instance. The shared helpers work
 * as follows: usage prints a syntax-error banner followed by the command's help, qualify resolves
 * a file name against the simulator's home directory, and appendReport renders an IData tree as
 * indented text.
 */
package com.wm.lang.schema.sim;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.File;

public abstract class Expression {

   /**
    * The Simulator that every command writes its output to and reads its state from.
    */
   Simulator _simulator;
   String _help;
   /**
    * Stays 0 unless the subclass sets it; each subclass decides whether and where to check it.
    */
   int _minimumTokens;

   static final String INCORRECT_SYNTAX = "Syntax of this command is incorrect\n"
                                         +"correct usage is - \n\n";

   static final String HELP = "help",
                       LOAD = "load",
                       PRINT = "print",
                       VALIDATE = "validate",
                       SHUTDOWN = "shutdown",
                       RUN = "run",
                       TYPE = "type",
                       DELETE = "delete",
                       CREATE = "create",
                       SET = "set",
                       RESET = "reset",
                       IF = "if";

   static final String HELP_ALIAS_1 = "h",
                       HELP_ALIAS_2 = "?",
                       LOAD_ALIAS_1 = "l",
                       PRINT_ALIAS_1 = "p",
                       VALIDATE_ALIAS_1 = "v",
                       SHUTDOWN_ALIAS_1 = "q",
                       SHUTDOWN_ALIAS_2 = "s",
                       SHUTDOWN_ALIAS_3 = "quit",
                       SHUTDOWN_ALIAS_4 = "exit",
                       RUN_ALIAS_1 = "r",
                       RUN_ALIAS_2 = "execute",
                       TYPE_ALIAS_1 = "t",
                       TYPE_ALIAS_2 = "echo",
                       DELETE_ALIAS_1 = "d",
                       CREATE_ALIAS = "c",
                       SET_ALIAS = "s";

   static final String RECORD = "record",
                       VALUES = "values",
                       NODE = "node",
                       SCHEMA = "schema",
                       PIPELINE = "pipeline",
                       REGISTRY = "registry",
                       HISTORY = "history",
                       RESULT = "result",
                       SCRIPT = "script";
   
   Expression(Simulator sim) {

      _simulator = sim;
   }

   /**
    * Writes indent spaces and then the key. An indent of 0 adds no padding.
    */
   void appendKey(StringBuffer buf, int indent, 
                  String key) {
            char[] spaces = new char[indent];

            for (int i = 0; i < spaces.length; i++)
               spaces[i] = ' ';

            buf.append(spaces);
            buf.append(key);
   }

   /**
    * Writes one line per cursor entry. Nested IData values, and the elements of IData arrays, are
    * rendered by recursion at indent+2. For example, key "a" holding an IData with b="x", at
    * indent 0, gives "a = " and then "  b = x".
    */
   void appendReport(StringBuffer buf, int indent, IData in) {
      IDataCursor ic = in.getCursor();

      while (ic.next()) {
         String key = ic.getKey();
         Object n = ic.getValue();

         if (n == null)
            appendKey(buf, indent, key+" = null\n");
         else if (n instanceof Object[]) {
            // IData[] and String[] must be tested before the generic Object[] case, because both
            // are Object[] subtypes.
            if (n instanceof IData[]) {
               IData[] arr = (IData[])n;
               for (int i = 0; i < arr.length; i++) {
                  // Each element gets a "key[i]" heading; a null element gets only the heading.
                  appendKey(buf, indent, key+'['+i+']'+'\n');
                  if (arr[i] != null)
                     appendReport(buf, indent + 2, arr[i]);
               }
            }
            else if (n instanceof String[]) {
               // Printed inline: {"x","y"} under key k becomes "k = {x, y}", and a null element
               // prints as "null".
               String[] sarr = (String[])n;
               appendKey(buf, indent, key+" = {");
               for (int i = 0; i < sarr.length; i++) {
                  buf.append(sarr[i]);
                  if (i+1 < sarr.length)
                     buf.append(", ");
               }
               buf.append("}\n");
            }
            else {
               Object[] arr = (Object[])n;
               // Other arrays show only their length, not their contents.
               appendKey(buf, indent, key+" = *object[], size="+arr.length+'\n');
            }
         }
         else if (n instanceof IData) {
            appendKey(buf, indent, key+" = \n");
            appendReport(buf, indent+2, (IData)n);
         }
         else if (n instanceof String) {
            String s = (String)n;
            appendKey(buf, indent, key+" = "+s+"\n");
         }
         else 
            appendKey(buf, indent, key+" = " + n.toString() +" (" + n.getClass() +")\n");
      }
   }
   
   /**
    * Each command is created once, and all of its names are passed together with that single
    * instance.
    */
   public static Expressions createExpressions(Simulator sim) {
      Expressions exps = new Expressions();

      // help
      String[] arr = {HELP, HELP_ALIAS_1, HELP_ALIAS_2};
      exps.put(arr, new HelpExp(sim));

      // load
      String[] arr1 = {LOAD, LOAD_ALIAS_1};
      exps.put(arr1, new LoadExp(sim));

      // print
      String[] arr2 = {PRINT, PRINT_ALIAS_1};
      exps.put(arr2, new PrintExp(sim));

      // validate
      String[] arr3 = {VALIDATE, VALIDATE_ALIAS_1};
      exps.put(arr3, new ValidateExp(sim));

      // shutdown
      String[] arr4 = {SHUTDOWN, SHUTDOWN_ALIAS_1, SHUTDOWN_ALIAS_2, 
                       SHUTDOWN_ALIAS_3, SHUTDOWN_ALIAS_4};
      exps.put(arr4, new ShutdownExp(sim));

      // run
      String[] arr5 = {RUN, RUN_ALIAS_1, RUN_ALIAS_2};
      exps.put(arr5, new RunExp(sim));

      // type
      String[] arr6 = {TYPE, TYPE_ALIAS_1, TYPE_ALIAS_2};
      exps.put(arr6, new TypeExp(sim));

      // delete
      String[] arr7 = {DELETE, DELETE_ALIAS_1};
      exps.put(arr7, new DeleteExp(sim));

      // create
      String[] arr8 = {CREATE, CREATE_ALIAS};
      exps.put(arr8, new CreateExp(sim));

      // set
      String[] arr9 = {SET, SET_ALIAS};
      exps.put(arr9, new SetExp(sim));

      // reset
      String[] arr10 = {RESET};
      exps.put(arr10, new ResetExp(sim));

      // if
      String[] arr11 = {IF};
      exps.put(arr11, new IfExp(sim));

      return exps;
   }

   /**
    * Writes the text as it is, with no newline added.
    */
   public void help() {
      _simulator.write(_help);
   }

   public abstract void interpret(String[] tokens);

   /**
    * Gives the absolute path when the file exists under the home directory; otherwise the name is
    * returned unchanged for the caller to resolve.
    */
   String qualify(String fname) {
      File f = new File(_simulator.getHomeDirectory(), fname);

      if (f.exists())
         return f.getAbsolutePath();

      return fname;
   }

   public void usage() {
      _simulator.write(INCORRECT_SYNTAX);
      help();
   }
}
