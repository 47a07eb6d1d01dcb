/* Replacement for the outside SSL engine class HandshakeOutput: writes the big-endian integers and
   length-prefixed byte strings handshake messages are made of. */
package iaik.security.ssl;

import java.io.IOException;
import java.io.OutputStream;

class HandshakeOutput {

  private final OutputStream out;

  HandshakeOutput(OutputStream out) {
    this.out = out;
  }

  void writeInt8(int v) throws IOException {
    out.write(v & 0xff);
  }

  void writeInt16(int v) throws IOException {
    if ((v >>> 16) != 0) {
      throw new SSLException("value too large for 16 bits: " + v);
    }
    writeInt8(v >> 8);
    writeInt8(v);
  }

  void writeInt24(int v) throws IOException {
    if ((v >>> 24) != 0) {
      throw new SSLException("value too large for 24 bits: " + v);
    }
    writeInt8(v >> 16);
    writeInt16(v & 0xffff);
  }

  void writeBytes8(byte[] b) throws IOException {
    if (b.length > 0xff) {
      throw new SSLException("byte string too long for an 8-bit length: " + b.length);
    }
    writeInt8(b.length);
    out.write(b);
  }

  void writeBytes16(byte[] b) throws IOException {
    writeInt16(b.length);
    out.write(b);
  }
}
