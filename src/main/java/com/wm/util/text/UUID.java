package com.wm.util.text;

import java.net.InetAddress;
import java.util.Random;

/**
 * A random unique string id generator.  The local host address and java
 * time are XOR'd together and transformed to a hex strings.  This is
 * mixed with a 64bit random number that is also represented by a hex
 * string.
 */

public class UUID {

    static long hwid = 0; //bits of the local host address

    static Random rand;  //and another source of random bits

    static {
	rand = new Random();

	// If the address lookup fails, hwid stays 0 and ids rest on the clock and random bits alone.
	try {
	    byte []address = InetAddress.getLocalHost().getAddress();

	    for (int i = 0; i < address.length; i++) {
		// Masking with 0xFF stops sign extension; byte -1 would otherwise set all 64 bits. Shift
		// counts wrap at 64, so bytes past the eighth overlay the first eight.
		hwid |= ((long)address[i] & 0xFF) << i*8;
	    }
	} catch (Exception ex) { }
    }


    /**
     * Generates a new id.
     */

    public static String generate() {

	long now = System.currentTimeMillis() ^ hwid;

	//similar to rand.nextLong();

	byte [] randomBits = new byte[8];
	rand.nextBytes(randomBits);

	long bits = 0;

	for (int i = 0; i < 8; i++) {
	    bits |= ((long)randomBits[i] & 0xFF) << i*8;
	}

	// toHexString drops leading zeros, so each half and the whole id can vary in length.
	return Long.toHexString(bits) + Long.toHexString(now);
    }


    public static void main(String argv[]) {
	System.out.println ("sample1: " + generate());
	System.out.println ("sample2: " + generate());
	System.out.println ("sample3: " + generate());


	long time = System.currentTimeMillis();

	long iterations = 100000;
	for (long l = 0; l < iterations; l++) {
	    generate();
	}

	time = System.currentTimeMillis() - time;
	System.out.println ("generated " + iterations +
			    " uuid's in " + time + " ms or " +
			    (iterations*1000L)/time + "/s");
    }

}
