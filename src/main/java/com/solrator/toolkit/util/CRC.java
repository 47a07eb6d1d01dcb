package com.solrator.toolkit.util;

import java.io.UnsupportedEncodingException;

public class
CRC {

    /**
     *  <P>
     *  Calculates the 16-bit CRC of some data.
     *  </P>
     *
     *
     *  @param data    The data to CRC.
     *  @param length  The number of leading bytes to use for the CRC.
     *
     *  @return The 16-bit CRC.
     *
     */
    public int
    calculateCRC (byte[] data, int length) {

        int tmp;
        // Starts at 0xFFFF, works on the low byte first, and is returned with no final XOR.
        int crc = 0xffff;
        int pos = 0;

        // The table is rebuilt on every call.
        int[] table = buildTable ();

        // length counts leading bytes and must not exceed data.length, or an
        // ArrayIndexOutOfBoundsException is thrown.
        while (length != 0) {

            tmp = data[pos];

            // Lifts a signed byte into 0..255 so the table index stays within 256 entries.
            if (tmp < 0)
                tmp += 0x100;

            crc = (crc >> 8) ^ table[(crc & 0x000000ff) ^ tmp];

            length -= 1;
            pos += 1;
        }
        return crc;
    }

    public int
    calculateCRC (byte[] data) {

        return calculateCRC (data, data.length);
    }

    /**
     *  <P>
     *  Calculates the 16-bit CRC of some data.
     *  </P>
     *
     *
     *  @param data    The data to CRC.
     *  @param length  The length to use for the CRC (for String data).
     *
     *  @return The 16-bit CRC.
     *
     */
    public int
    calculateCRC (String data, int length) {

        byte[] b = null;

        try {
            // Tries two spellings of ISO-8859-1, then the platform default. length counts bytes of
            // whichever encoding succeeds.
            b = data.getBytes ("iso_8859-1");
        }
        catch (UnsupportedEncodingException e) {

            try {
                b = data.getBytes ("iso8859-1");
            }
            catch (UnsupportedEncodingException e0) {

                b = data.getBytes ();
            }
        }

        return calculateCRC (b, length);
    }

    // Build the 256-entry lookup table for the reflected polynomial:
    private int[]
    buildTable () {

        int   n, k, b;
        int   crc;

        int polynomial = 0x8404;
        int[] table    = new int[256];

        for (n = 0; n < 256; n++) {

            // Each entry is n shifted right eight times, with 0x8404 XORed in whenever the bit
            // shifted out is 1.
            crc = n;
            for (k = 0; k < 8; k++) {

                b   = ((crc & 1) != 0) ? polynomial : 0;
                crc = (crc >> 1) ^ b;
            }
            table[n] = crc;
        }
        return table;
    }
}
