package com.wm.lang.schema.sim;

/**
 * Runs one command when a flag of the pipeline is true (Boolean true or the text "true", as
 * set, validate and create leave them) and another, after "else", when it is not.
 */
public class IfExp extends Expression {

   static final String ELSE = "else";

   static final String HELP_STRING = "Runs a command depending on a flag in the PipeLine\n\n"
+ "Syntax is\n" + IF + " key command [" + ELSE + " command]\n\n"
+ "\tkey = Key (pipeline) of a flag, true or false\n"
+ "\tcommand = a simulator command\n";

   public IfExp(Simulator sim) {
      super(sim);
      _help = HELP_STRING;
      _minimumTokens = 3;
   }

   public void interpret(String[] tokens) {
      if (tokens.length < _minimumTokens) {
         usage();
         return;
      }
      int elseIndex = tokens.length;
      for (int i = 2; i < tokens.length; i++) {
         if (tokens[i].equalsIgnoreCase(ELSE)) {
            elseIndex = i;
            break;
         }
      }
      Object flag = _simulator.getPipeLineObject(tokens[1]);
      boolean isTrue = (flag instanceof Boolean) ? ((Boolean)flag).booleanValue() : "true".equals(flag);
      int from = isTrue ? 2 : elseIndex + 1;
      int to = isTrue ? elseIndex : tokens.length;
      if (from < to) {
         String[] command = new String[to - from];
         System.arraycopy(tokens, from, command, 0, command.length);
         _simulator.interpret(command);
      }
   }
}
