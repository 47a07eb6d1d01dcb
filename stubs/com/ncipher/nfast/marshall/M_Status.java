// Stand-in for the hardware security module's client API: the status codes of a reply.
package com.ncipher.nfast.marshall;

public class M_Status {

  public static final long OK = 0L;
  /** The connection does not know the command number. */
  public static final long UnknownCommand = 1L;
  /** The key or the message is not usable (a missing key value, a message not below the modulus). */
  public static final long InvalidData = 2L;

  public static String toString(long status) {
    if (status == OK) return "OK";
    if (status == UnknownCommand) return "UnknownCommand";
    if (status == InvalidData) return "InvalidData";
    return "status " + status;
  }
}
