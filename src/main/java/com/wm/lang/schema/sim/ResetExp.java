/*
 * Handles the reset command: with a key after the command name, it stores the text "false" under
 * that key in the simulator pipeline.
 */
package com.wm.lang.schema.sim;

/**
 * Sets a flag of the pipeline to "false".
 */
public class ResetExp extends Expression {

   static final String HELP_STRING = "Resets a flag in the PipeLine\n\n"
+ "Syntax is\n" + RESET + " key\n\n"
+ "\tkey = Key (pipeline)\n";

   public ResetExp(Simulator sim) {
      super(sim);
      _help = HELP_STRING;
      _minimumTokens = 2;
   }

   public void interpret(String[] tokens) {
      if (tokens.length < _minimumTokens) {
         usage();
         return;
      }
      // The text "false" counts as false for the if command, because only Boolean true or the text
      // "true" count as true.
      _simulator.putPipeLine(tokens[1], "false");
   }
}
