package iaik.security.provider;

import iaik.security.md.Md5;
import iaik.security.md.Md5Old;
import iaik.utils.ExtendedProvider;

import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.Hashtable;

/**
 * This class implements the security provider of the IAIK.
 * To install the provider as default in the Java Virtual Machine just add the
 * IAIK Extended Security Provider by addAsProvider()
 */
public final class IAIK extends ExtendedProvider {


  /**
   * the singleton provider instance
   */
  private static IAIK instance;


  /**
   * Flag specifying whether to use old implementation of MD5.
   */
  private static boolean useOldMd5;



  /**
   * The version of the provider.
   */
  public static final double version = 2.61;


  /**
   * The banner text of the provider.
   */
  private final static String bannerText = new StringBuffer()
  .append("IAIK Security Provider v")
  .append(version).toString();



  /**
   * Get a <code>MessageDigest</code> implementing the MD5 hash algorithm.
   *
   * @return a MessageDigest implementing MD5.
   */
  public static MessageDigest getMd5() {
    // A new digest is created on each call, and the flag is read at call time, so no MD5 state is
    // shared between callers.
    return useOldMd5 ? (MessageDigest) new Md5Old()
                     : (MessageDigest) new Md5();
  }



  /**
   * Indicate whether to use old implementation of MD5 algorithm.
   * By default the new implementation of MD5 is used by the IAIK providers.
   *
   * @return true if the old implementation of MD5 is used;
   *         false else.
   */
  public static boolean getUseOldMd5() {
    return useOldMd5;
  }



  /**
   * Use old implementation of MD5 algorithm.
   * By default the new implementation of MD5 is used by the IAIK providers.
   *
   * @param useOldMd5 Specifies whether to use old MD5 implementation.
   */
  public static void setUseOldMd5(final boolean useOldMd5) {
    // This static flag applies to every later getMd5 call and to providers constructed afterwards,
    // but not to providers that already exist.
    IAIK.useOldMd5 = useOldMd5;
  }



  /**
   * This may be useful for some applications requiring installed Providers.
   * It inserts an instance of the IAIK Security Provider at the first
   * position.
   *
   * @param print <code>true</code> to write debugging information on System.out,
   *              <code>false</code> else.
   */
  public static void addAsProvider(final boolean print) {

    // Position 1 is the most preferred slot, so this provider is searched before any other
    // installed one. Each call builds a fresh instance, which also becomes the one getInstance
    // returns. If a provider named "IAIK" is already installed, insertProviderAt leaves the list
    // unchanged and returns -1.
    Security.insertProviderAt(new IAIK(), 1);

    if (print) {
      System.out.println("adding Provider IAIK...\n");

      // System.getProperties returns a Properties object, which is a Hashtable. A property that is
      // not set comes back as null and is printed as "null".
      final Hashtable properties = System.getProperties();

      // print some information about the system we are running on
      System.out.println("Java version number: " + properties.get("java.version"));
      System.out.println("Java compiler: " + properties.get("java.compiler"));
      System.out.println("Java vendor-specific string: " + properties.get("java.vendor"));
      System.out.println("Java vendor URL: " + properties.get("java.vendor.url"));
      System.out.println("Java installation directory: " + properties.get("java.home"));
      System.out.println("Java class format version number: " + properties.get("java.class.version"));
      System.out.println("Java class path: " + properties.get("java.class.path"));
      System.out.println("Operating system name: " + properties.get("os.name"));
      System.out.println("Operating system architecture: " + properties.get("os.arch"));
      System.out.println("Operating system version: " + properties.get("os.version"));
      System.out.println();

      System.out.println("Installed security providers providers:\n");

      final Provider[] providers = Security.getProviders();

      // Counting starts at 1 so the printed numbers match the positions used by insertProviderAt.
      for (int i = 0; i < providers.length; i++) {
        final Provider provider = providers[i];

        System.out.println("Provider " + (i + 1) + ": " + provider.getName() +
                           "  version: " + provider.getVersion());
      }
    }
  }



  /**
   * Returns the most recently created IAIK provider instance, creating one
   * if none exists yet.
   *
   * @return IAIK
   */
  public static IAIK getInstance() {
    if (instance == null) {
      // The result is not kept because the constructor has already stored itself in instance.
      new IAIK();
    }
    return instance;
  }


  /**
   * Actually, this method calls addAsProvider(false).
   */
  public static void addAsProvider() { addAsProvider(false); }


  /**
   * register all algorithms provided by the IAIK Security Provider
   */
  private void registerAlgorithms() {

    // MessageDigests
    puta("MessageDigest.MD2", "iaik.security.md.Md2");
    // These two lines get opposite conditions from useOldMd5 as it stands when this provider is
    // built. Changing the flag later does not rerun them, so an existing provider keeps its MD5
    // choice.
    putc("MessageDigest.MD5", "iaik.security.md.Md5Old", useOldMd5);
    putc("MessageDigest.MD5", "iaik.security.md.Md5", !useOldMd5);
    puta("MessageDigest.SHA-1", "iaik.security.md.SHA");
    // An alias value must equal a registered standard name exactly, here "SHA-1". Otherwise a
    // lookup by the alias finds nothing.
    puta("Alg.Alias.MessageDigest.SHA", "SHA-1");
    // OID aliases let callers look up an algorithm by the dotted identifier taken from encoded
    // data.
    puta("Alg.Alias.MessageDigest.1.3.14.3.2.26", "SHA-1");
    puta("Alg.Alias.MessageDigest.SHA1", "SHA-1");

    // KeyPairGenerator for Diffie-Hellman
    puta("KeyPairGenerator.DH", "iaik.security.dh.DHKeyPairGenerator");
    puta("Alg.Alias.KeyPairGenerator.DiffieHellman", "DH");

    // KeyPairGenerator for ES-Diffie-Hellman
    puta("KeyPairGenerator.ESDH", "iaik.security.dh.ESDHKeyPairGenerator");
    puta("Alg.Alias.KeyPairGenerator.ESDiffieHellman", "ESDH");

    // KeyPairGenerator for DSA
    puta("KeyPairGenerator.DSA", "iaik.security.dsa.DSAKeyPairGenerator");
    // Both DSA OIDs map to the same generator, so keys tagged with either identifier resolve.
    puta("Alg.Alias.KeyPairGenerator.1.3.14.3.2.12", "DSA");
    puta("Alg.Alias.KeyPairGenerator.1.2.840.10040.4.1", "DSA");

    // Ciphers
    puta("Cipher.DES", "iaik.security.cipher.DES");
    puta("Cipher.DESede", "iaik.security.cipher.TripleDES");
    puta("Alg.Alias.Cipher.3DES", "DESede");

    putc("Cipher.IDEA", "iaik.security.cipher.IDEA");

    puta("Cipher.CAST128", "iaik.security.cipher.CAST128");
    puta("Alg.Alias.Cipher.CAST5", "CAST128");
    puta("Alg.Alias.Cipher.CAST",  "CAST128");

    puta("Cipher.RC2", "iaik.security.cipher.RC2");
    putc("Cipher.RC4", "iaik.security.cipher.RC4");
    puta("Cipher.Rijndael", "iaik.security.cipher.Rijndael");
    puta("Alg.Alias.Cipher.AES", "Rijndael");
    puta("Cipher.Rijndael-256", "iaik.security.cipher.Rijndael256");


    // Password-Based-Encryption
    puta("Cipher.PbeWithMD5AndDES_CBC", "iaik.security.cipher.PbeWithMD5AndDES_CBC");
    // This alias gives the mixed-case registered name a spelling with an upper-case "PBE" prefix.
    puta("Alg.Alias.Cipher.PBEWithMD5AndDES", "PbeWithMD5AndDES_CBC");
    puta("Cipher.PbeWithSHAAnd3_KeyTripleDES_CBC", "iaik.security.cipher.PbeWithSHAAnd3_KeyTripleDES_CBC");
    puta("Cipher.PbeWithSHAAnd40BitRC2_CBC", "iaik.security.cipher.PbeWithSHAAnd40BitRC2_CBC");


    // Wrap Ciphers
    puta("Cipher.DESedeWrapDESede", "iaik.security.cipher.TripleDESKeyWrap");
    puta("Alg.Alias.Cipher.3DESWrap3DES", "DESedeWrapDESede");
    puta("Alg.Alias.Cipher.TripleDESWrapTripleDES", "DESedeWrapDESede");

    puta("Cipher.RC2WrapRC2", "iaik.security.cipher.RC2KeyWrap");

    puta("Cipher.IDEAWrapIDEA", "iaik.security.cipher.IDEAKeyWrap");
    puta("Alg.Alias.Cipher.IdeaWrapIdea", "IDEAWrapIDEA");

    puta("Cipher.CAST128WrapCAST128", "iaik.security.cipher.CAST128KeyWrap");
    puta("Alg.Alias.Cipher.CAST5WrapCAST5", "CAST128WrapCAST128");
    puta("Alg.Alias.Cipher.CASTWrapCAST",  "CAST128WrapCAST128");

    // Key Generators
    puta("KeyGenerator.DES", "iaik.security.cipher.DESKeyGenerator");
    puta("KeyGenerator.DESede", "iaik.security.cipher.TripleDESKeyGenerator");
    puta("Alg.Alias.KeyGenerator.3DES", "DESede");

    putc("KeyGenerator.IDEA", "iaik.security.cipher.IDEAKeyGenerator");

    puta("KeyGenerator.CAST128", "iaik.security.cipher.CAST128KeyGenerator");
    puta("Alg.Alias.KeyGenerator.CAST5", "CAST128");
    puta("Alg.Alias.KeyGenerator.CAST",  "CAST128");

    puta("KeyGenerator.RC2", "iaik.security.cipher.RC2KeyGenerator");
    putc("KeyGenerator.RC4", "iaik.security.cipher.RC4KeyGenerator");
    puta("KeyGenerator.AES", "iaik.security.cipher.AESKeyGenerator");
    puta("KeyGenerator.Rijndael", "iaik.security.cipher.RijndaelKeyGenerator");
    // Rijndael-256 uses the same key generator class as Rijndael.
    puta("KeyGenerator.Rijndael-256", "iaik.security.cipher.RijndaelKeyGenerator");
    // The three PKCS#12 generators are registered under separate names so that key, IV and MAC
    // material each get their own generator.
    puta("KeyGenerator.PKCS#12", "iaik.pkcs.pkcs12.SecretKeyGenerator");
    puta("KeyGenerator.PKCS#12-IV", "iaik.pkcs.pkcs12.IvGenerator");
    puta("KeyGenerator.PKCS#12-MAC", "iaik.pkcs.pkcs12.MacKeyGenerator");
    puta("KeyGenerator.PBKDF2", "iaik.pkcs.pkcs5.PBKDF2");

    // Key Factories for public keys
    puta("KeyFactory.DSA", "iaik.security.dsa.DSAKeyFactory");
    puta("Alg.Alias.KeyFactory.1.3.14.3.2.12", "DSA");
    puta("Alg.Alias.KeyFactory.1.2.840.10040.4.1", "DSA");

    puta("KeyFactory.DH", "iaik.security.dh.DHKeyFactory");
    puta("Alg.Alias.KeyFactory.DiffieHellman", "DH");

    puta("KeyFactory.ESDH", "iaik.security.dh.ESDHKeyFactory");
    puta("Alg.Alias.KeyFactory.ESDiffieHellman", "ESDH");

    // Key Factory for symmetric keys
    puta("SecretKeyFactory.DES", "iaik.security.cipher.GeneralKeyFactory");
    // Every symmetric cipher except PBE and PKCS#12 shares one general key factory class. Adding a
    // cipher here only needs a new name mapping.
    puta("SecretKeyFactory.DESede", "iaik.security.cipher.GeneralKeyFactory");
    puta("Alg.Alias.SecretKeyFactory.3DES", "DESede");
    puta("SecretKeyFactory.IDEA", "iaik.security.cipher.GeneralKeyFactory");
    puta("SecretKeyFactory.CAST128", "iaik.security.cipher.GeneralKeyFactory");
    puta("Alg.Alias.SecretKeyFactory.CAST5", "CAST128");
    puta("Alg.Alias.SecretKeyFactory.CAST", "CAST128");
    puta("SecretKeyFactory.RC2", "iaik.security.cipher.GeneralKeyFactory");
    puta("SecretKeyFactory.RC4", "iaik.security.cipher.GeneralKeyFactory");
    puta("SecretKeyFactory.Rijndael", "iaik.security.cipher.GeneralKeyFactory");
    puta("Alg.Alias.SecretKeyFactory.AES", "Rijndael");
    puta("SecretKeyFactory.Rijndael-256", "iaik.security.cipher.GeneralKeyFactory");
    puta("SecretKeyFactory.PBE", "iaik.pkcs.pkcs5.KeyFactory");
    puta("Alg.Alias.SecretKeyFactory.PKCS#5", "PBE");
    puta("SecretKeyFactory.PKCS#12", "iaik.pkcs.pkcs12.KeyFactory");


    // KeyStore implementation
    puta("KeyStore.KeyStore", "iaik.security.keystore.IAIKKeyStore");
    puta("Alg.Alias.KeyStore.IAIKKeyStore", "KeyStore");


    // Key Agreement for Diffie-Hellman
    puta("KeyAgreement.DH", "iaik.security.dh.DHKeyAgreement");
    puta("Alg.Alias.KeyAgreement.DiffieHellman", "DH");

    puta("KeyAgreement.ESDH", "iaik.security.dh.ESDHKeyAgreement");
    puta("Alg.Alias.KeyAgreement.ESDiffieHellman", "ESDH");

    // AlgorithmParameterGenerator
    puta("AlgorithmParameterGenerator.DH", "iaik.security.dh.DHParameterGenerator");
    puta("Alg.Alias.AlgorithmParameterGenerator.DiffieHellman", "DH");

    puta("AlgorithmParameterGenerator.PBE", "iaik.security.pbe.PBEParameterGenerator");

    puta("AlgorithmParameterGenerator.ESDH", "iaik.security.dh.ESDHParameterGenerator");
    puta("Alg.Alias.AlgorithmParameterGenerator.ESDiffieHellman", "ESDH");

    // AlgorithmParameters
    puta("AlgorithmParameters.DH", "iaik.security.dh.DHParameters");
    puta("Alg.Alias.AlgorithmParameters.DiffieHellman", "DH");

    puta("AlgorithmParameters.ESDH", "iaik.security.dh.ESDHParameters");
    puta("Alg.Alias.AlgorithmParameters.ESDiffieHellman", "ESDH");
    puta("AlgorithmParameters.ESDHKEK", "iaik.security.dh.ESDHKEKParameters");

    puta("AlgorithmParameters.IV", "iaik.security.cipher.IvParameters");
    puta("Alg.Alias.AlgorithmParameters.iv", "IV");

    puta("AlgorithmParameters.PBE", "iaik.security.pbe.PBEParameters");

    // DES, DESede, IDEA and both Rijndael variants all share the plain IV parameter class. CAST128
    // and RC2 have their own parameter classes.
    puta("AlgorithmParameters.DES", "iaik.security.cipher.IvParameters");
    puta("AlgorithmParameters.DESede", "iaik.security.cipher.IvParameters");
    puta("Alg.Alias.AlgorithmParameters.3DES", "DESede");
    puta("AlgorithmParameters.IDEA", "iaik.security.cipher.IvParameters");
    puta("AlgorithmParameters.CAST128", "iaik.security.cipher.CAST128Parameters");
    puta("Alg.Alias.AlgorithmParameters.CAST5", "CAST128");
    puta("Alg.Alias.AlgorithmParameters.CAST",  "CAST128");
    puta("AlgorithmParameters.RC2", "iaik.security.cipher.RC2Parameters");
    puta("AlgorithmParameters.Rijndael", "iaik.security.cipher.IvParameters");
    puta("Alg.Alias.AlgorithmParameters.AES", "Rijndael");
    puta("AlgorithmParameters.Rijndael-256", "iaik.security.cipher.IvParameters");
    // AlgorithmParameters aliases must name a registered AlgorithmParameters entry such as
    // "RC2Wrap", not a Cipher entry.
    puta("Alg.Alias.AlgorithmParameters.RC2KeyWrap", "RC2Wrap");
    puta("AlgorithmParameters.RC2Wrap", "iaik.security.cipher.RC2WrapParameters");
    puta("Alg.Alias.AlgorithmParameters.RC2KeyWrap", "RC2Wrap");
    puta("Alg.Alias.AlgorithmParameters.RC2WrapRC2", "RC2Wrap");
    puta("AlgorithmParameters.CAST128Wrap", "iaik.security.cipher.CAST128WrapParameters");
    puta("Alg.Alias.AlgorithmParameters.CAST128KeyWrap", "CAST128Wrap");
    puta("Alg.Alias.AlgorithmParameters.CAST128WrapCAST128", "CAST128Wrap");
    puta("Alg.Alias.AlgorithmParameters.CASTWrap",  "CAST128Wrap");
    puta("Alg.Alias.AlgorithmParameters.CASTKeyWrap",  "CAST128Wrap");
    puta("Alg.Alias.AlgorithmParameters.CASTWrapCAST",  "CAST128Wrap");
    puta("Alg.Alias.AlgorithmParameters.CAST5Wrap",  "CAST128Wrap");
    puta("Alg.Alias.AlgorithmParameters.CAST5KeyWrap",  "CAST128Wrap");
    puta("Alg.Alias.AlgorithmParameters.CAST5WrapCAST5",  "CAST128Wrap");

    // Message Authentication Code
    puta("Mac.HMAC/MD5", "iaik.security.mac.HMacMd5");
    // These aliases map the HmacMD5 and HmacSHA1 spellings onto the slash-style names registered
    // here.
    puta("Alg.Alias.Mac.HmacMD5",  "HMAC/MD5");
    puta("Mac.HMAC/SHA", "iaik.security.mac.HMacSha");
    puta("Alg.Alias.Mac.HmacSHA1",  "HMAC/SHA");


    // X.509 certificates
    puta("CertificateFactory.X.509", "iaik.x509.CertificateFactory");
    // "Qualified" is an extra certificate factory name, separate from the standard "X.509" one.
    puta("CertificateFactory.Qualified", "iaik.x509.qualified.QualifiedCertificateFactory");
  }



  /**
   * Creates the IAIK Extended Security Provider. This method calls
   * <code>super(...)</code> with name, version and banner text and registers the
   * Algorithms to the keys.
   *
   * @throws RuntimeException if the basic security classes are not found meaning
   *           we are not running on Java 2
   */
  public IAIK() {
    // The name "IAIK" is the key insertProviderAt uses to detect duplicates. The banner reads
    // "IAIK Security Provider v2.61".
    super("IAIK", version, bannerText);

    // The constructor publishes itself, so getInstance always returns the most recently built
    // provider, including those created by addAsProvider.
    instance = this;

    // check if we are running on Java 2
    try {
      // These probe classes exist only from Java 2 on. Constructors cannot throw checked
      // exceptions, so a missing class is rethrown as a RuntimeException.
      Class.forName("java.security.spec.KeySpec");
      Class.forName("java.security.GeneralSecurityException");
    } catch (ClassNotFoundException ex) {
      throw new RuntimeException("Unable to find required JDK1.2 classes.");
    }

    // register the algorithms provided by IAIK
    registerAlgorithms();
  }


}
