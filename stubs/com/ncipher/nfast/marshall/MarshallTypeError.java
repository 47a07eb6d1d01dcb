// Stand-in for the hardware security module's client API: a command whose arguments do not fit
// its command number, or lack a value.
package com.ncipher.nfast.marshall;

public class MarshallTypeError extends Exception {

  public MarshallTypeError(String message) {
    super(message);
  }
}
