package iaik.security.random;

import com.solrator.toolkit.security.provider.AnsiRandom;

import java.security.SecureRandom;

/** 
 * A <code>SecRandom</code> is a cryptographically strong 
 * random number generator.  New <code>SecRandom</code>s must 
 * subclass this class.
 *
 * <p>Then <code>setSeed</code> method should be called to seed
 * the generator before any calls to the nextBytes() method.  
 * If no seed is explicitly set, one will be generated the first
 * time the nextBytes() method is called.
 *
 * <p>Derived classes should override the engineSetSeed() and engineNextBytes()
 * methods.
 *
 * @see java.security.SecureRandom
 * @see java.util.Random
 */

public abstract class SecRandom extends SecureRandom {
  
  private boolean seeded = false;
  
  /** 
   * Set once construction is complete; seeds passed before that
   * (by the superclass constructor) are ignored.
   */
  private boolean ready = false;

  /** 
   * The implementation of the random generator used if none is specified.
   */
  private static Class   defaultClass = AnsiRandom.class;
					  
  /** 
   * Debug switch.
   */
  private static final boolean DEBUG = false;

  
  /** 
   * Used to internally convert a long to a byte array.
   * The most significant byte is stored in the first array element.
   *
   * @param	aLong	a long to be converted to byte[] 
   * @return		a <code>byte</code> array containing the number
   *	that was shifted in.
   */
  static byte[] longToBytes(long aLong) {
    // Indices 7 down to 0 are filled. Example: 0x0102030405060708L gives {01, 02, 03, 04, 05,
    // 06, 07, 08}.
    byte[] result = new byte[8];
    //	Read in the lowest byte.
    int i = 7;
    int tmp = (int)aLong;
    do {
      result[i] = (byte)tmp;
      //	Shift to the second lowest byte.
      aLong >>>= 8;
      tmp = (int)aLong;
      i--;
    } while (i >= 0);
    return result;
  }
  
  
  /** 
   * Sets the seed for this provider.
   *
   * @param	seed	The seed supplied by the user.
   */
  protected abstract void engineSetSeed(byte[] seed);

  /** 
   * This method fills the byte array bytes with random bytes.
   * <p>Note:  This is the function that should be overridden.  
   * Remember to override the <code>engineSetSeed(byte[])</code> method
   * as well.
   *
   * @param	bytes	The array to be filled with random bytes.
   */
  protected abstract void engineNextBytes(byte[] bytes);

    /** 
     * Generate a random number generator seed byte array.
     * <p>Calls <code>setSeed(SeedGenerator.getDefault().getSeed());</code>
     * @see #setSeed(byte[])
     */ 
    public final void setSeed() {
      setSeed(SeedGenerator.getDefault().getSeed());
  }

  /** 
   * Generate a random number generator seed.
   * <p>Calls <code>setSeed(longToBytes(seed));</code>.
   *
   * @param seed The seed supplied by the user.
   * @see #setSeed(byte[])
   */ 
  public final void setSeed(long seed) {
    setSeed(longToBytes(seed));
  }

  /** 
   * Seeds the underlying generator with the given bytes.
   * <p>Calls made before construction has finished are ignored.
   *
   * @param	seed	The seed byte[] initialised by the user.
   * @see iaik.security.random.SeedGenerator
   */
  public final synchronized void setSeed(byte[] seed) 
  {
    // The superclass constructor runs before the subclass fields are initialized, so passing a
    // seed to engineSetSeed at that point could touch unset engine state.
    if (!ready)
      return;

    engineSetSeed(seed);
    // Set only after engineSetSeed returns, so a failing engine leaves the generator unseeded and
    // the next nextBytes call tries again.
    seeded = true;
  }

  /**
   * Generates a user-specified number of random bytes.
   * <p>If the seed is not set, setSeed() will be called
   * by this function by default.
   *
   * @param	bytes	The array to initialised with bytes.
   * @see	#setSeed()
   */
  public final synchronized void nextBytes(byte[] bytes) 
  {
    // Lazy seeding draws from SeedGenerator.getDefault(). The lock is held throughout, so
    // concurrent callers cannot seed twice.
    if (!seeded) {
      setSeed();
    } // if
 
    engineNextBytes(bytes);
  }

  /**
   * Set the default SecRandom.
   *
   * @param	newClass	the new class to set as default.
   * @exception	RandomException		An error occurred, possibly
   *					because a class was used that 
   *					doesn't have the right constructor,
   *					or isn't a SecureRandom class.
   */
  public static final void setDefault(Class newClass) throws RandomException 
  {
    //	Throws a RandomException if there is a problem.
    instantiate(newClass);

    // The trial instance above is discarded. It only ensures that a class without a usable
    // no-argument constructor never becomes the default.
    defaultClass = newClass;
  }

  /**
   * Gets a new instance of the default SecRandom.
   * <p>If no SecRandom has been set as default, this will return
   * an instance of com.solrator.toolkit.security.provider.AnsiRandom.
   *
   * @return	a new instance of the default class.
   */
  public static final SecureRandom getDefault() 
  {
    // Each call returns a new, unseeded instance. A SecRandom subclass seeds itself on its first
    // nextBytes call.
    return instantiate(defaultClass);
  }

  /**
   * Creates a new instance of <code>SecureRandom</code> using the
   * provided arguments.
   *
   * @return A new instance of <code>SecureRandom</code>.
   */
  private static SecureRandom 
  instantiate(Class aClass) 
    throws RandomException
  {
    try {
      // Needs an accessible no-argument constructor. A class that is not a SecureRandom fails the
      // cast and is also reported as a RandomException.
      return (SecureRandom)aClass.newInstance();
    }
    catch (Exception e) {
      //	Translate whatever happens into a RandomException.
      throw new RandomException("Error instantiating SecureRandom: " 
				+ e.toString());
    }
  }


  /**
   * Creates a new instance of <code>SecRandom</code>.
   */
  protected SecRandom() { 
    // This seed never reaches the engine, because ready is still false while the superclass
    // constructor runs.
    super(new byte[8]);

    // From here on, setSeed calls reach engineSetSeed. Since seeded is still false, the first
    // nextBytes call seeds from SeedGenerator.
    ready = true;
  }
}//	End of class SecRandom
