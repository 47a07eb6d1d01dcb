package com.wm.lang.schema.sim;

/**
 * Ends the simulator session after this command.
 */
public class ShutdownExp extends Expression {

   public ShutdownExp(Simulator sim) {
      super(sim);
      _help = HelpExp.SHUTDOWN_HELP_STRING;
   }

   public void interpret(String[] tokens) {
      _simulator.setShutdown();
   }
}
