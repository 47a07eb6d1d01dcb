// Stand-in for the hardware security module's client connection. No module or module server is
// reached: both constructors give an open connection in this process, and transact carries out
// the two RSA commands the tree sends (M_Cmd.RSAImmedSignDecrypt, M_Cmd.RSAImmedVerifyEncrypt) in
// software from the key material in the command. A closed connection throws IOException.
package com.ncipher.nfast.connect;

import com.ncipher.nfast.marshall.M_Bignum;
import com.ncipher.nfast.marshall.M_Cmd;
import com.ncipher.nfast.marshall.M_Cmd_Args_RSAImmedSignDecrypt;
import com.ncipher.nfast.marshall.M_Cmd_Args_RSAImmedVerifyEncrypt;
import com.ncipher.nfast.marshall.M_Cmd_Reply_RSAImmedSignDecrypt;
import com.ncipher.nfast.marshall.M_Command;
import com.ncipher.nfast.marshall.M_Reply;
import com.ncipher.nfast.marshall.M_Status;
import com.ncipher.nfast.marshall.MarshallTypeError;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;

public class NFConnection {

  private boolean open = true;

  public NFConnection(int flags) {
  }

  public NFConnection(int flags, InetAddress host, int port) {
  }

  public M_Reply transact(M_Command command) throws ClientException, CommandTooBig, IOException, MarshallTypeError {
    if (!open)
      throw new IOException("Connection closed");
    M_Reply reply = new M_Reply();
    reply.cmd = command.cmd;
    BigInteger r;
    if (command.cmd == M_Cmd.RSAImmedVerifyEncrypt) {
      if (!(command.args instanceof M_Cmd_Args_RSAImmedVerifyEncrypt))
        throw new MarshallTypeError("Arguments do not fit " + M_Cmd.toString(command.cmd));
      M_Cmd_Args_RSAImmedVerifyEncrypt a = (M_Cmd_Args_RSAImmedVerifyEncrypt)command.args;
      BigInteger e = value(a.k_e), n = value(a.k_n), m = value(a.m);
      if (e.signum() <= 0 || n.signum() <= 0 || m.signum() < 0 || m.compareTo(n) >= 0) {
        reply.status = M_Status.InvalidData;
        return reply;
      }
      r = m.modPow(e, n);
    } else if (command.cmd == M_Cmd.RSAImmedSignDecrypt) {
      if (!(command.args instanceof M_Cmd_Args_RSAImmedSignDecrypt))
        throw new MarshallTypeError("Arguments do not fit " + M_Cmd.toString(command.cmd));
      M_Cmd_Args_RSAImmedSignDecrypt a = (M_Cmd_Args_RSAImmedSignDecrypt)command.args;
      BigInteger p = value(a.k_p), q = value(a.k_q), dp = value(a.k_dmp1), dq = value(a.k_dmq1),
        qInv = value(a.k_iqmp), m = value(a.m);
      if (p.signum() <= 0 || q.signum() <= 0 || dp.signum() <= 0 || dq.signum() <= 0 || qInv.signum() <= 0
          || m.signum() < 0 || m.compareTo(p.multiply(q)) >= 0) {
        reply.status = M_Status.InvalidData;
        return reply;
      }
      // Chinese remainder: r = m2 + q * (qInv * (m1 - m2) mod p)
      BigInteger m1 = m.modPow(dp, p);
      BigInteger m2 = m.modPow(dq, q);
      r = m2.add(q.multiply(qInv.multiply(m1.subtract(m2)).mod(p)));
    } else {
      reply.status = M_Status.UnknownCommand;
      return reply;
    }
    reply.status = M_Status.OK;
    reply.reply = new M_Cmd_Reply_RSAImmedSignDecrypt(new M_Bignum(r));
    return reply;
  }

  public void close(boolean force) {
    open = false;
  }

  private static BigInteger value(M_Bignum b) throws MarshallTypeError {
    if (b == null || b.value == null)
      throw new MarshallTypeError("Missing number in command");
    return b.value;
  }
}
