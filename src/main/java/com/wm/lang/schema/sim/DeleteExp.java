/*
 * Handles the delete command, whose line is "delete object-type name". interpret requires at least
 * three tokens, lowercases the object type and dispatches on it. The schema branch removes entries
 * from the simulator's namespace through the Simulator. A name may either stand for a stack kept
 * by the simulator, in which case every name in that stack is removed, or be a namespace name
 * itself.
 */
package com.wm.lang.schema.sim;

import java.util.Stack;

public class DeleteExp extends Expression {
   /**
    * Built from the shared type constants in Expression, so the listed types always match what
    * interpret compares against.
    */
   static final String HELP_STRING = "Deletes a record object from the Namespace | values object from the PipeLine | node object from the PipeLine | schema from the Namespace\n\n"
+ "Syntax is\n" + "Delete object-type name\n\n"
+ "object-type may be one of:\n\n" + "\t" + RECORD + "\n" + "\t" + VALUES + "\n" + "\t" + NODE + "\n" + "\t" + SCHEMA + "\n\n"
+ "name may be one of:\n\n" + "\tname = NSName (namespace) if object-type=" + RECORD + "\n" + "\tname = Key (pipeline) if object-type=" + VALUES + "\n" + "\tname = Key (pipeline) if object-type=" + NODE + "\n" + "\tname = NSName (namespace) if object-type=" + SCHEMA + "\n";

   public DeleteExp(Simulator sim) {
      super(sim);
      _help = HELP_STRING;
      // Command word, object type and name, for example "delete schema foo".
      _minimumTokens = 3;
   }

   void deleteNode(String[] tokens) { // BUGBUG: Not implemented
      _simulator.writeln("Not implemented");
   }

   void deleteRecord(String[] tokens) { // BUGBUG: Not implemented
      _simulator.writeln("Not implemented");
   }

   void deleteSchema(String[] tokens) {
      // A non-null stack means tokens[2] names a group of namespace entries rather than one entry.
      Stack s = _simulator.getStack(tokens[2]);

      if (s != null) {
         // copyInto fills the array in stack index order, bottom to top. Every element must be a
         // String, or copyInto throws ArrayStoreException.
         String[] node_names = new String[s.size()];
         s.copyInto(node_names);
         for (int i = 0; i < node_names.length; i++) {
            _simulator.removeNamespaceObject(node_names[i]);
            _simulator.writeln("Deleted - " + node_names[i] + " successfully");
         }
         // The stack itself is dropped only after each of its names has been removed.
         _simulator.removeStack(tokens[2]);
      }
      else {
         // With no stack under that name, the token is treated as a single namespace name.
         _simulator.removeNamespaceObject(tokens[2]);
         _simulator.writeln("Deleted - " + tokens[2] + " successfully");
      }
   }

   void deleteValues(String[] tokens) { // BUGBUG: Not implemented
      _simulator.writeln("Not implemented");
   }

   public void interpret(String[] tokens) {
      // Stops before tokens[1] and tokens[2] are read.
      if (tokens.length < _minimumTokens) {
         usage();
         return;
      }

      // The constants are lowercase, so "Schema" and "SCHEMA" match too.
      String obj_type = tokens[1].toLowerCase();

      if (obj_type.equals(RECORD))
         deleteRecord(tokens);

      else if (obj_type.equals(VALUES))
         deleteValues(tokens);

      else if (obj_type.equals(NODE))
         deleteNode(tokens);

      else if (obj_type.equals(SCHEMA))
         deleteSchema(tokens);

      else
         usage();
   }
}
