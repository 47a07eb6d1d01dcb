// Stand-in for the hardware security module's client API: a command the module answered with an
// error, or a reply that does not fit the command.
package com.ncipher.nfast.connect;

public class ClientException extends Exception {

  public ClientException(String message) {
    super(message);
  }
}
