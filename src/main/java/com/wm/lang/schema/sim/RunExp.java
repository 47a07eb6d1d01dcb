package com.wm.lang.schema.sim;

/**
 * Runs the commands of a script file (relative to the home directory); the arguments after
 * the file name replace %1 to %9 in its lines.
 */
public class RunExp extends Expression {

   static final String HELP_STRING = "Runs a script file\n\n"
+ "Syntax is\n" + RUN + " filename [arguments]\n\n"
+ "\tfilename = script file, one command a line\n"
+ "\targuments = values of %1 to %9 in the script\n";

   public RunExp(Simulator sim) {
      super(sim);
      _help = HELP_STRING;
      _minimumTokens = 2;
   }

   public void interpret(String[] tokens) {
      if (tokens.length < _minimumTokens) {
         usage();
         return;
      }
      String[] args = null;
      if (tokens.length > _minimumTokens) {
         args = new String[tokens.length - _minimumTokens];
         System.arraycopy(tokens, _minimumTokens, args, 0, args.length);
      }
      _simulator.run(tokens[1], args);
   }
}
