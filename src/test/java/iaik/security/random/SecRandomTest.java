/*
 * Checks that SecRandom.longToBytes writes a long big-endian, top byte first.
 */
package iaik.security.random;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SecRandomTest {

  @Test
  public void longSeedKeepsItsTopByte() {
    assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, SecRandom.longToBytes(0x0102030405060708L));
  }
}
