// Replacement for the outside crypto library's class iaik.utils.CriticalObject: wipes secret data.
package iaik.utils;

import java.util.Arrays;

public class CriticalObject {

  public static void destroy(byte[] data) {
    if (data != null)
      Arrays.fill(data, (byte)0);
  }

  public static void destroy(char[] data) {
    if (data != null)
      Arrays.fill(data, '\0');
  }
}
