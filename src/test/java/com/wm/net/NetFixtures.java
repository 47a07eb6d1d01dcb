package com.wm.net;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Helpers for the network tests: programs started in their own JVM, a self-signed key. */
public class NetFixtures {

	/** Runs a program's main in its own JVM, as it is started, and returns what it printed. */
	public static String runMain(List<String> jvmOptions, String main, String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.addAll(jvmOptions);
		cmd.add(main);
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		p.waitFor();
		return out;
	}

	/** A PKCS#12 key store (password "changeit") with one RSA key "s" and its self-signed certificate. */
	public static KeyStore selfSigned(File dir, String dn) throws Exception {
		File f = new File(dir, "key.p12");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "s",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", dn, "-storetype", "PKCS12",
				"-keystore", f.getPath(), "-storepass", "changeit", "-keypass", "changeit")
				.redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		p.waitFor();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(f)) {
			ks.load(in, "changeit".toCharArray());
		}
		return ks;
	}
}
