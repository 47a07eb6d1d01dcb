// Stand-in for the hardware security module's client API: a command (its number, see M_Cmd, and
// the argument object of that command).
package com.ncipher.nfast.marshall;

public class M_Command {

  public long cmd;
  public Object args;
}
