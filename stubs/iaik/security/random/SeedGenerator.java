// Replacement for the outside crypto library's class iaik.security.random.SeedGenerator: the base
// of seed sources and the registry of the default one (setDefault(Class) / getDefault()). Until a
// default class is set, seeds come from the platform's own entropy source (the SUN provider).
package iaik.security.random;

import java.security.SecureRandom;

public abstract class SeedGenerator {

  private static Class defaultClass;
  private static SeedGenerator defaultInstance;

  protected SeedGenerator() {
  }

  /** A fresh seed. */
  public abstract byte[] getSeed();

  /** How many bits of the seed are ready, and how many are wanted. */
  public abstract int[] getStatus();

  /** Makes instances of the given SeedGenerator subclass the default seed source. */
  public static synchronized void setDefault(Class seedGeneratorClass) {
    if (!SeedGenerator.class.isAssignableFrom(seedGeneratorClass))
      throw new RandomException(seedGeneratorClass.getName() + " is no SeedGenerator");
    defaultClass = seedGeneratorClass;
    defaultInstance = null;
  }

  /** The default seed source (created on first use after setDefault). */
  public static synchronized SeedGenerator getDefault() {
    if (defaultInstance == null) {
      if (defaultClass == null) {
        defaultInstance = new PlatformSeedGenerator();
      } else {
        try {
          defaultInstance = (SeedGenerator)defaultClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
          throw new RandomException("Cannot create seed generator " + defaultClass.getName() + ": " + e);
        }
      }
    }
    return defaultInstance;
  }

  static final class PlatformSeedGenerator extends SeedGenerator {

    private final SecureRandom source;

    PlatformSeedGenerator() {
      SecureRandom r;
      try {
        r = SecureRandom.getInstance("SHA1PRNG", "SUN");
      } catch (Exception e) {
        throw new RandomException("No platform seed source: " + e);
      }
      source = r;
    }

    public byte[] getSeed() {
      return source.generateSeed(20);
    }

    public int[] getStatus() {
      return new int[] { 160, 160 };
    }
  }
}
