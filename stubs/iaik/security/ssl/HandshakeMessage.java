/* Replacement for the outside SSL engine class HandshakeMessage: base of the handshake message
   classes, holding the message type (the first byte of a handshake message). */
package iaik.security.ssl;

class HandshakeMessage {

  final int msgType;

  HandshakeMessage(int msgType) {
    this.msgType = msgType;
  }
}
