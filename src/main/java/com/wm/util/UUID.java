/*
 * Builds identifier strings from 64 random bits followed by the current time XORed with a host id
 * packed from the local address bytes.
 */
package com.wm.util;

import java.net.InetAddress;
import java.util.Random;

public class UUID {

  static long hwid = 0;
  static Random rand = new Random();

  static {
    // Address bytes go in low byte first; if the lookup fails, hwid stays 0 and time is used
    // unmixed.
    try {
      byte[] myip = InetAddress.getLocalHost().getAddress();
      for (int i = 0; i < myip.length; i++) {
        hwid |= ((long) myip[i] & 0xFF) << (i * 8);
      }
    } catch (Exception e) {
    }
  }

  /* generate a UID from random bits, the hardware id and the current system time */
  public static String generate() {
    long time = System.currentTimeMillis() ^ hwid;
    byte[] bytes = new byte[8];
    rand.nextBytes(bytes);
    long random = 0;
    for (int i = 0; i < 8; i++) {
      random |= ((long) bytes[i] & 0xFF) << (i * 8);
    }
    // toHexString drops leading zeros, so each half is 1 to 16 characters and the total length
    // varies.
    return Long.toHexString(random) + Long.toHexString(time);
  }

  public static void main(String[] args) {

    System.out.println("sample1: " + generate());
    System.out.println("sample2: " + generate());
    System.out.println("sample3: " + generate());

    long time = System.currentTimeMillis();
    for (int i = 0; i < 10000; i++) {
      generate();
    }
    time = System.currentTimeMillis() - time;
    System.out.println("generated 10000 uuid's in " + time + " ms");
  }
}
