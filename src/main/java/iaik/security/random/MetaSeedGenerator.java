package iaik.security.random;

import java.security.SecureRandom;

/**
 * This class implements a <code>MetaSeedGenerator</code>. It is used 
 * to generate seeds with one of the support security providers.<br> 
 *
 * @see SeedGenerator 
 */
public class MetaSeedGenerator extends SeedGenerator
{
  //--------------------------------------------------------------------------
  // protected and private class variables
  //

  /**
   * This is the set seed.
   */ 
  private byte[] seed;

  /**
   * the number of bits reported as status
   */ 
  private int bits;

  /**
   * Shared by every instance. It stays null until setSeed is called, and until then the
   * constructors refuse to run.
   */
  private static SecureRandom random;

  private final static int SEED_LENGTH = 20;

  private final static int DEFAULT_BITS = SEED_LENGTH * 8;

  //--------------------------------------------------------------------------
  // public methods
  //

  /**
   * Returns the seed of this seed generator.
   * @return the seed byte array.
   */
  public synchronized byte[] getSeed() 
  {
    // The seed is drawn once per instance. Later calls return the same 20-byte array.
    if (seed == null) {
      seed = new byte[SEED_LENGTH];
      random.nextBytes(seed);
    }
    return seed; 
  }

  
  /**
   * Both entries are the seedBits hint, which has no effect on the 20-byte seed length.
   */
  public int[] getStatus() {
    return new int[] { bits, bits };
  }
 
  /**
   * Each call replaces the shared generator with a fresh default instance, so earlier seed
   * material is dropped.
   */
  public static synchronized void setSeed(byte[] seed) 
  {
    random = SecRandom.getDefault();
    random.setSeed(seed);
  }
  
  //--------------------------------------------------------------------------
  // constructors
  //

  /**
   * Creates a new instance of MetaSeedGenerator.
   * @param seedBits hint for desired length of seed 
   * @exception RandomException if an error occurs when creating the SeedGenerator.
   */
  public MetaSeedGenerator(int seedBits) 
    throws RandomException
  {
    if (random == null)
      throw new RandomException("Initial seed not set!");
    bits = seedBits;
  }

  public MetaSeedGenerator() 
  {
    // The default hint is 20 * 8 = 160 bits. Fails like the other constructor if no seed was set.
    this(DEFAULT_BITS);
  }
}
