package com.solrator.toolkit;

import com.solrator.toolkit.credentials.CredentialCreator;
import com.solrator.toolkit.credentials.FilenameProfileWriter;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.StandInCA;
import com.solrator.toolkit.x509.TestDirectory;
import com.solrator.toolkit.x509.directory.JNDIDirectory;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;
import java.io.FileWriter;

/**
 * Test helper: the stand-in CA and the LDAP directory it publishes to, both on 127.0.0.1, and the
 * client ini file pointing at them.
 */
public class StandInPki {

  public static final String CA_DN = "CN=Test CA,O=Test,C=US";

  public final StandInCA ca;
  public final InMemoryDirectoryServer ldap;
  public final int caPort;

  public StandInPki() throws Exception {
    ca = new StandInCA(CA_DN);
    caPort = ca.start(0);
    ldap = TestDirectory.start();
    ca.setDirectory("127.0.0.1", ldap.getListenPort());
  }

  public JNDIDirectory directory() {
    return new JNDIDirectory("127.0.0.1", ldap.getListenPort());
  }

  public ManagerTransport transport() {
    return new ManagerTransport("127.0.0.1", caPort);
  }

  /**
   * The client ini file: the CA and the directory ("Server"). Named "Authority", the CA is used
   * over PKIX-CMP for every profile; named "Manager", over the protocol of the profile's type.
   */
  public File ini(File dir, String caKey) throws Exception {
    File f = new File(dir, caKey + ".ini");
    FileWriter w = new FileWriter(f);
    // the section User reads is named after the toolkit's provider
    String section = new com.solrator.toolkit.security.provider.Entrust().getName() + " Settings";
    w.write("[" + section + "]\n" + caKey + "=127.0.0.1+" + caPort + "\nServer=127.0.0.1+" + ldap.getListenPort() + "\n");
    w.close();
    return f;
  }

  /** A user with its connections but no credentials yet. */
  public User user() throws Exception {
    User user = new User();
    user.setConnections(directory(), transport());
    return user;
  }

  /**
   * Creates a user at the CA (RSA keys, the given protocol version) with its profile written to
   * the file; the user is logged in.
   */
  public User enrol(String dn, File profile, String password, int certVersion) throws Exception {
    String[] codes = ca.addUser(dn);
    User user = user();
    user.setCredentialWriter(new FilenameProfileWriter(profile.getPath(), null, 0));
    user.login(new CredentialCreator(new SecureStringBuffer(codes[0]), new AuthorizationCode(new StringBuffer(codes[1])),
        CredentialCreator.RSASignature, 1024, certVersion), new SecureStringBuffer(password));
    return user;
  }

  public void stop() {
    ca.stop();
    ldap.shutDown(true);
  }
}
