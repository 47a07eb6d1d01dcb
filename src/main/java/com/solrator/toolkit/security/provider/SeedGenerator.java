/*
 * Seed source that hashes memory readings, the clock, the caller's bytes, and either a timing
 * measurement or bytes from a shared AnsiRandom. getSeed calls getStrongSeed with null.
 * getStrongSeed creates the shared generator on its first call, uses the costly timing seed once,
 * and draws from the generator on later calls. The timing seed spins on currentTimeMillis and
 * records loop counts and tick lengths. It scores these in per-level move-to-front tables until
 * one level's score reaches the target, then hashes the recorded text with SHA.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.ExtendedHasher;

import iaik.security.md.SHA;

import java.security.MessageDigest;
import java.security.SecureRandom;

final public class SeedGenerator extends  iaik.security.random.SeedGenerator
{

  private static boolean entrustChecked=false;

  /**
   * Running sums per level, plus how many entries each level has folded in since it was last
   * cleared; level l sums 4^(l-1) raw samples.
   */
  private long[] elapsedSums;
  private long[] countSums;
  private long[] levelHits;
  /**
   * Fill counts give how many front positions of each level's row are in use, at most tableSize.
   */
  private long[] secondFill;
  private long[][] secondSlots;
  private static int sampleCount = 16;
  private long[] firstFill;
  private long[][] firstSlots;
  private static int tableSize = 16;
  private static int levelCount = 5;
  private static int hitThreshold = 4;
  private static int timingMultiplier = 10;
  private static long[] stepWeights = new long[18];
  /**
   * 0 before the first strong seed, 1 while the timing seed is due, 2 afterwards; guarded by the
   * class lock.
   */
  private static int strongSeedState=0;
  private static SecureRandom metaRandom=null;

  {

    // Weights by row position. Positions 0 and 1 stay 0, so a value that repeats the latest or
    // second-latest adds nothing. A new value in a full row lands at 16 and adds 40.
    stepWeights[2]  = 10;
    stepWeights[3]  = 16;
    stepWeights[4]  = 20;
    stepWeights[5]  = 23;
    stepWeights[6]  = 26;
    stepWeights[7]  = 28;
    stepWeights[8]  = 30;
    stepWeights[9]  = 32;
    stepWeights[10] = 33;
    stepWeights[11] = 35;
    stepWeights[12] = 36;
    stepWeights[13] = 37;
    stepWeights[14] = 38;
    stepWeights[15] = 39;
    stepWeights[16] = 40;
    stepWeights[17] = 41;

    firstSlots = new long[levelCount][tableSize];
  }

  // Folds the samples into the per-level tables; true once the estimate reaches the target
  private boolean runTimingRound(long[] levelSums, long target, long[] counts, long[] elapsed)
  {
    // Samples 1 to sampleCount feed the tables; sample 0 only goes into the hash.
    for (int rounds = 1; rounds <= sampleCount; ++rounds)
    {
      if (placeInSlots(0, levelSums, target, counts[rounds], elapsed[rounds], firstSlots[0], firstFill, secondSlots[0], secondFill))
      {
        return true;
      }

      boolean isNotDone = true;
      // Each raw sample is also added into level 1. When a level has 4 hits, its sums are passed
      // up one level, scored at that level and cleared, so level 2 scores 16-sample sums and level
      // 4 scores 64-sample sums.
      countSums[1] += counts[rounds];
      elapsedSums[1] += elapsed[rounds];
      ++levelHits[1];

      for (int l = 1; l < levelCount && isNotDone; ++l)
      {

        if (levelHits[l] < hitThreshold)
        {
          isNotDone = false;
        }
        else
        {
          if (l < levelCount - 1)
          {
            countSums[l + 1] += countSums[l];
            elapsedSums[l + 1] += elapsedSums[l];
            ++levelHits[l + 1];
          }

          if (placeInSlots(l, levelSums, target, countSums[l], elapsedSums[l], firstSlots[l], firstFill, secondSlots[l], secondFill))
          {
            return true;
          }
          else
          {
            levelHits[l] = 0;
            countSums[l] = 0;
            elapsedSums[l] = 0;
          }
        }
      }
    }
    return false;
  }

  // Moves each value to the front of its table and adds the weight of its previous position
  private boolean placeInSlots(int level, long[] levelSums, long target, long tick,
          long elapsed, long[] firstSlotRow, long[] firstFillCounts,
          long[] secondSlotRow, long[] secondFillCounts)
  {
    long toInsert = tick;
    int slot;
    // Each front entry is shifted back one place until the value itself or the end of the used
    // part is reached. Example: row [5,7,9] given 9 becomes [9,5,7] with slot 2, score 10. A new 4
    // gives [4,5,7,9] with slot 3, score 16.
    for (slot = 0; slot < firstFillCounts[level]&& tick != firstSlotRow[slot]; ++slot)
    {
      long temp = firstSlotRow[slot];
      firstSlotRow[slot] = toInsert;
      toInsert = temp;
    }
    // In a full row a new value ends at slot 16, and the last shifted entry is dropped.
    if (slot < tableSize)
    {
      // Insert at first available slot
      firstSlotRow[slot] = toInsert;
      if (slot == firstFillCounts[level])
        firstFillCounts[level]++;
    }
    levelSums[level] += stepWeights[slot];

    toInsert = elapsed;
    for (slot = 0; slot < secondFillCounts[level] && elapsed != secondSlotRow[slot]; ++slot)
    {
      long temp = secondSlotRow[slot];
      secondSlotRow[slot] = toInsert;
      toInsert = temp;
    }
    if (slot < tableSize)
    {
      // Insert at first available slot
      secondSlotRow[slot] = toInsert;
      if (slot == secondFillCounts[level])
        secondFillCounts[level]++;
    }
    levelSums[level] += stepWeights[slot];

    // Scores build up per level across rounds until getTimingSeed resets them, and any one level
    // reaching the target ends the measurement.
    if (levelSums[level] < target)
    {
      return false;
    }

    return true;
  }

  private void measureTicks(long counts[], long elapsed[])
  {

    // Each of the sampleCount + 1 samples busy-waits for the millisecond clock to change,
    // recording the iterations and the tick length.
    for (int i = 0; i <= sampleCount; ++i)
    {
      long t0;
      long t1 = 0;
      counts[i] = 0;
      t0 = System.currentTimeMillis();
      do
      {
        counts[i] += 1;
        t1 = System.currentTimeMillis();
      }
      while (t0 == t1);
      elapsed[i] = t1 - t0;
    }
  }

  final static void setEntrustChecked(boolean checked)
  {
    entrustChecked=checked;
  }

  public synchronized byte[] getTimingSeed(int numSpins)
  {
    long[] levelSums    = new long[levelCount];
    long[] countNums    = new long[sampleCount + 1];
    long[] elapsedNums  = new long[sampleCount + 1];
    StringBuffer intermediate = new StringBuffer();

    // Initialize table
    for (int i = 0; i < levelCount; i++)
    {
      // Slot contents are not cleared; entries beyond the fill count are ignored and overwritten.
      firstFill[i]  = 0;
      secondFill[i] = 0;
      levelHits[i]  = 0;
      countSums[i]  = 0;
      elapsedSums[i]= 0;
      levelSums[i]  = 0;
    }
    // getStrongSeed passes 640, giving a target of 6400.
    int target = numSpins *timingMultiplier;
    do
    {
      measureTicks(countNums, elapsedNums);
      for (int i = 0; i <= sampleCount; i++)
      {
        intermediate.append(Long.toString(elapsedNums[i]));
        intermediate.append(Long.toString(countNums[i]));
      }
    }
    while (!runTimingRound(levelSums, target, countNums, elapsedNums));

    MessageDigest digestLocal = new SHA();
    digestLocal.update(intermediate.toString().getBytes());
    return digestLocal.digest();
  }

  public byte[] getCurrentTimeSeed()
  {
    long currentTime = System.currentTimeMillis();
    return new ByteArray(currentTime).getArray();
  }

  public byte[] getMetaSeed(int byteCount)
  {
    byte[] temp=new byte[byteCount];
    // metaRandom is null until getStrongSeed has run once, so a call before that throws
    // NullPointerException.
    metaRandom.nextBytes(temp);
    return temp;
  }

  public byte[] getMemorySeed()
  {
    Thread.currentThread().yield();

    Runtime rt = Runtime.getRuntime();
    ByteArray ret = new ByteArray(rt.freeMemory());
    ret.append(new ByteArray(rt.totalMemory()));

    return ret.getArray();
  }

  public byte[] getStrongSeed(final byte[] hash)
  {
    // The lock is class-wide because strongSeedState and metaRandom are static and shared by every
    // instance.
    synchronized (SeedGenerator.class)
    {
    if (strongSeedState==0)
    {
      strongSeedState=1;
      metaRandom=new AnsiRandom();
      byte[] temp=new byte[4];
      metaRandom.nextBytes(temp);

    }

    // The very first call falls from state 0 into this branch, so it alone uses the timing seed.
    if (strongSeedState==1)
    {
      ByteArray toHash = new ByteArray();
      toHash.append(getMemorySeed());
      toHash.append(getCurrentTimeSeed());
      toHash.append(getMemorySeed());
      toHash.append(getMemorySeed());
      toHash.append(getTimingSeed(640));
      toHash.append(getMemorySeed());
      toHash.append(hash);
      ExtendedHasher hasher = null;
      hasher = new ExtendedHasher();
      hasher.setInput(toHash.getArray());
      ++strongSeedState;
      return hasher.getOutput(80, 1);
    }
    else
    {
      ByteArray toHash = new ByteArray();
      toHash.append(getMemorySeed());
      toHash.append(getCurrentTimeSeed());
      toHash.append(getMemorySeed());
      toHash.append(getMemorySeed());
      toHash.append(getMemorySeed());
      // Later calls take 640 bytes from metaRandom instead of timing the clock.
      toHash.append(getMetaSeed(640));
      toHash.append(getMemorySeed());

      toHash.append(hash);
      ExtendedHasher hasher = null;
      hasher = new ExtendedHasher();
      hasher.setInput(toHash.getArray());
      return hasher.getOutput(80, 1);
    }
    }
  }

  public int[] getStatus()
  {
    return new int[] {160, 160};
  }

  public byte[] getSeed()
  {
    return (getStrongSeed(null));
  }

  public SeedGenerator()
  {

    secondSlots = new long[levelCount][tableSize];
    firstFill   = new long[levelCount];
    secondFill  = new long[levelCount];
    levelHits   = new long[levelCount];
    countSums   = new long[levelCount];
    elapsedSums = new long[levelCount];

    // Only on OS/390, and only while the static flag is unset, does construction run the licence
    // check.
    if (!entrustChecked)
    {
      String os = System.getProperty("os.name");
      if (os.equals("OS/390"))
        Entrust.enforceLicense();
    }
  }
}
