// Stand-in for the hardware security module's client API: the answer to a command (the command
// number, a status, see M_Status, and the reply object when the status is OK).
package com.ncipher.nfast.marshall;

public class M_Reply {

  public long cmd;
  public long status;
  public Object reply;
}
