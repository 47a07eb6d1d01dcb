/*
 * Starts an in-process LDAP server for the x509 tests and fills it with binary attributes; start
 * must run first, and add then creates or extends entries under the base entry that start made.
 */
package com.solrator.toolkit.x509;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.net.InetAddress;

/**
 * An in-process LDAP server on 127.0.0.1 holding entries under o=Test,c=US, without schema checks.
 */
public class TestDirectory {

  public static final String BASE = "o=Test,c=US";

  public static InMemoryDirectoryServer start() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
    // Without a schema, entries and attributes of any name are accepted.
    config.setSchema(null);
    // Port 0 lets the system choose a free port, which callers read back with getListenPort.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    server.add(new Entry(BASE, new Attribute("objectClass", "organization"), new Attribute("o", "Test")));
    server.startListening();
    return server;
  }

  /** Adds a binary attribute to the entry of the DN, making the entry if there is none. */
  public static void add(InMemoryDirectoryServer server, String dn, String attribute, byte[][] values) throws Exception {
    if (server.getEntry(dn) != null) {
      // An existing entry gets the new values added to the attribute.
      server.modify(dn, new Modification(ModificationType.ADD, attribute, values));
      return;
    }
    // The first DN component names a new entry: for "cn=Sub CA,o=Test,c=US" the attribute cn gets
    // the value "Sub CA". The DN must therefore contain a comma.
    String rdn = dn.substring(0, dn.indexOf(','));
    server.add(new Entry(dn, new Attribute("objectClass", "top"),
        new Attribute(rdn.substring(0, rdn.indexOf('=')), rdn.substring(rdn.indexOf('=') + 1)),
        new Attribute(attribute, values)));
  }
}
