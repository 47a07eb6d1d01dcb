/* Replacement for the outside SSL engine class HandshakeInput: reads the big-endian integers and
   length-prefixed byte strings handshake messages are made of. */
package iaik.security.ssl;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

class HandshakeInput {

  private final DataInputStream in;

  HandshakeInput(InputStream in) {
    this.in = new DataInputStream(in);
  }

  int readInt8() throws IOException {
    return in.readUnsignedByte();
  }

  int readInt16() throws IOException {
    return in.readUnsignedShort();
  }

  int readInt24() throws IOException {
    return (readInt8() << 16) | readInt16();
  }

  byte[] readBytes8() throws IOException {
    return readBytes(readInt8());
  }

  byte[] readBytes16() throws IOException {
    return readBytes(readInt16());
  }

  private byte[] readBytes(int len) throws IOException {
    byte[] b = new byte[len];
    in.readFully(b);
    return b;
  }
}
