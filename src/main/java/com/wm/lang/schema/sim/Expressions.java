package com.wm.lang.schema.sim;

import java.util.Hashtable;

/**
 * The simulator's command table: each command name and alias to its handler. A name put twice
 * keeps the handler put last.
 */
public class Expressions {

   Hashtable _expressions = new Hashtable();

   /**
    * @return the handler of the command name (lowercase), or null.
    */
   Expression getExpression(String name) {
      return (Expression)_expressions.get(name);
   }

   /**
    * Runs the command named by the first token, in any letter case.
    *
    * @return false when there is no such command.
    */
   boolean interpret(String[] tokens) {
      Expression exp = getExpression(tokens[0].toLowerCase());
      if (exp == null)
         return false;
      exp.interpret(tokens);
      return true;
   }

   void put(String[] names, Expression exp) {
      for (int i = 0; i < names.length; i++)
         _expressions.put(names[i], exp);
   }
}
