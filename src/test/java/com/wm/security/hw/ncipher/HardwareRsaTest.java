/*
 * Exercises the hardware RSA provider end to end. First, its Test program installs the provider
 * and round-trips a text with a PKCS#1 key. Then keys built through the provider's KeyFactory and
 * KeyPairGenerator encrypt and decrypt through Util.Connection, and a Recording subclass counts
 * the commands sent there. Util.Connection and Util.IsConnected are static state shared with the
 * provider, so the test saves the connection, restores it and reruns Util.init in finally, and it
 * also removes the provider it found. The running command count shows which operations reach the
 * module and which fall back to software.
 */
package com.wm.security.hw.ncipher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ncipher.nfast.connect.NFConnection;
import com.ncipher.nfast.marshall.M_Command;
import com.ncipher.nfast.marshall.M_Reply;
import com.wm.security.TestPki;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** RSA through the hardware provider's keys and the module connection (the stand-in). */
public class HardwareRsaTest {

  /**
   * Holds the key file that both main programs are given as their only argument.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Records the commands sent to the module. */
  static class Recording extends NFConnection {
    /**
     * One entry per transact call, holding the command's cmd code in call order.
     */
    final List<Long> commands = new ArrayList<Long>();

    Recording() {
      super(Util.CONN_FLAGS);
    }

    public M_Reply transact(M_Command command) throws com.ncipher.nfast.connect.ClientException,
        com.ncipher.nfast.connect.CommandTooBig, java.io.IOException, com.ncipher.nfast.marshall.MarshallTypeError {
      // The command is recorded before it is forwarded, so it still counts if the module then
      // fails it.
      commands.add(command.cmd);
      return super.transact(command);
    }
  }

  /**
   * Calls a class's static main with the key path and returns what it printed, on standard error
   * if stderr is true and on standard output otherwise. The replaced stream is restored in finally
   * even when main throws.
   */
  static String run(boolean stderr, File key, Class<?> main) throws Exception {
    PrintStream old = stderr ? System.err : System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintStream p = new PrintStream(buf, true);
    if (stderr) System.setErr(p); else System.setOut(p);
    try {
      // The cast to Object passes the array as the single String[] argument rather than spreading
      // it as varargs.
      main.getMethod("main", String[].class).invoke(null, (Object) new String[] { key.getPath() });
    } finally {
      if (stderr) System.setErr(old); else System.setOut(old);
    }
    return buf.toString();
  }

  @Test
  public void providerKeysDoRsaThroughTheModule() throws Exception {
    TestPki pki = TestPki.ca("CN=key");
    File key = TestPki.write(tmp.newFile(), pki.pkcs1());
    Provider hw = null;
    NFConnection before = Util.Connection;
    try {
      // the program installs the provider first in line and round-trips a text with the key
      String out = run(false, key, com.wm.security.hw.ncipher.Test.class);
      assertTrue(out, out.trim().endsWith(" is awesome!"));
      // The program leaves the provider first for RSA, so a plain KeyFactory lookup finds it; hw
      // is kept so finally can remove it.
      hw = KeyFactory.getInstance("RSA").getProvider();
      assertEquals(RSAKeyFactory.class.getName(), hw.getProperty("KeyFactory.RSA"));

      // The software key's CRT parts are copied into a spec so the provider builds its own private
      // key from them.
      RSAPrivateCrtKey soft = (RSAPrivateCrtKey) pki.keys.getPrivate();
      KeyFactory f = KeyFactory.getInstance("RSA", hw);
      RSAPrivateKey priv = (RSAPrivateKey) f.generatePrivate(new RSAPrivateCrtKeySpec(soft.getModulus(),
          soft.getPublicExponent(), soft.getPrivateExponent(), soft.getPrimeP(), soft.getPrimeQ(),
          soft.getPrimeExponentP(), soft.getPrimeExponentQ(), soft.getCrtCoefficient()));
      RSAPublicKey pub = (RSAPublicKey) f.generatePublic(new RSAPublicKeySpec(soft.getModulus(), soft.getPublicExponent()));
      Recording module = new Recording();
      // Installed only after the keys exist, so the count below covers just the crypt calls.
      Util.Connection = module;
      // The bytes read as a positive number far below the modulus, so raw RSA gives the same value
      // back after a round trip.
      BigInteger m = new BigInteger(1, "message".getBytes());
      BigInteger c = pub.crypt(m);
      // Public crypt must equal m^e mod n computed with BigInteger.modPow.
      assertEquals(m.modPow(soft.getPublicExponent(), soft.getModulus()), c);
      assertEquals(m, priv.crypt(c));
      // One command for each of the two crypt calls.
      assertEquals(2, module.commands.size());

      // the provider's generator makes a pair that its factory reads back and the module runs
      KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", hw);
      // The total rises from two to six, one for each of the four crypt calls below, so
      // generating, getKeySpec and translateKey send no commands.
      g.initialize(1024);
      KeyPair pair = g.generateKeyPair();
      // The keys are rebuilt from a spec and translated to show that the factory accepts keys the
      // generator made.
      RSAPublicKey gpub = (RSAPublicKey) f.generatePublic(f.getKeySpec(pair.getPublic(), RSAPublicKeySpec.class));
      RSAPrivateKey gpriv = (RSAPrivateKey) f.translateKey(pair.getPrivate());
      assertEquals(m, gpriv.crypt(gpub.crypt(m)));
      assertEquals(m, ((RSAPrivateKey) pair.getPrivate()).crypt(((RSAPublicKey) pair.getPublic()).crypt(m)));
      assertEquals(6, module.commands.size());

      // a key without CRT values is refused by the module and done in software
      assertEquals(m, new RSAPrivateKey(soft.getModulus(), soft.getPrivateExponent()).crypt(c));
      // The count rises by one, so the module is tried once before software produces the same m.
      assertEquals(7, module.commands.size());

      // a lost connection: software from then on, no reconnect before the delay
      module.close(true);
      // After close(true), decryption still returns m and leaves Util.IsConnected false.
      assertEquals(m, priv.crypt(c));
      assertFalse(Util.IsConnected);
      assertEquals(c, pub.crypt(m));
      // These two calls together add just one command, so once the loss is seen no further command
      // is attempted.
      assertEquals(8, module.commands.size());
    } finally {
      // Removes the provider the program installed, so later lookups of RSA in this JVM do not
      // reach it.
      if (hw != null) Security.removeProvider(hw.getName());
      Util.Connection = before;
      // Runs after the saved connection is put back, so the timing run below starts from Util's
      // own setup instead of the closed recording.
      Util.init();
    }
    // RSAPublicKey's main prints timings to standard error, and both the software line and the
    // hardware line must be present.
    String timings = run(true, key, RSAPublicKey.class);
    assertTrue(timings, timings.contains("Encrypt/Decrypt (java) :") && timings.contains("Encrypt/Decrypt (hw)   :"));
  }
}
