// Stand-in for the hardware security module's client API: a command larger than the module takes.
package com.ncipher.nfast.connect;

public class CommandTooBig extends Exception {

  public CommandTooBig(String message) {
    super(message);
  }
}
