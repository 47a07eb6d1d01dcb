package com.wm.lang.schema.sim;

/**
 * Sets a flag of the pipeline to "true" (or to the value given), for the if command.
 */
public class SetExp extends Expression {

   static final String HELP_STRING = "Sets a flag in the PipeLine\n\n"
+ "Syntax is\n" + SET + " key [value]\n\n"
+ "\tkey = Key (pipeline)\n"
+ "\tvalue = value of the flag, true if not given\n";

   public SetExp(Simulator sim) {
      super(sim);
      _help = HELP_STRING;
      _minimumTokens = 2;
   }

   public void interpret(String[] tokens) {
      if (tokens.length < _minimumTokens) {
         usage();
         return;
      }
      _simulator.putPipeLine(tokens[1], (tokens.length > 2) ? tokens[2] : "true");
   }
}
