/*
 * Handles the help command. With no argument it prints its own list of commands. With an argument
 * it looks that command up through the simulator (lowercased) and prints that command's help text,
 * or else a not-supported message that echoes the name exactly as typed.
 */
package com.wm.lang.schema.sim;

public class HelpExp extends Expression {

   /**
    * Text shown for a bare "help"; it lists the primary command names only, not their aliases.
    */
   static final String HELP_STRING = HELP + " [command-name]\n\n"
                                     +"command-name may be one of:\n\n"
                                     +"\t" + HELP + "\n"
                                     +"\t" + LOAD + "\n"
                                     +"\t" + PRINT + "\n"
                                     +"\t" + VALIDATE + "\n"
                                     +"\t" + RUN + "\n"
                                     +"\t" + TYPE + "\n"
                                     +"\t" + CREATE + "\n"
                                     +"\t" + DELETE + "\n"
                                     +"\t" + SET + "\n"
                                     +"\t" + SHUTDOWN + "\n";

   static final String SHUTDOWN_HELP_STRING = "Shuts down the simulator\n";

   static final String COMMAND_NOT_SUPPORTED = " - this command is not supported\n";

   public HelpExp(Simulator sim) {
      super(sim);
      _help = HELP_STRING;
   }

   public void interpret(String[] tokens) {
      if (tokens.length == 1) {
         help();
         return;
      }

      // Lowercased so that "help LOAD" finds the same command as "help load".
      String command = tokens[1].toLowerCase();
      Expression expr = _simulator.getExpression(command);

      if (expr != null) 
         expr.help();
      else
         _simulator.write(tokens[1]+COMMAND_NOT_SUPPORTED);
   }
}
