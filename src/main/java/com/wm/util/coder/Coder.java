/*
 * Base for coders that turn a Values object into bytes and back. Subclasses supply decode, encode
 * and getContentType, and the other methods adapt these to byte arrays and files. Loading the
 * class fills equiv, which getEquiv consults, and registers two security providers at the front of
 * the provider list.
 */
package com.wm.util.coder;

import com.wm.util.Streams;
import com.wm.util.Values;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Abstract class for encoding/decoding Values
 * objects.
 */
public abstract class Coder {

    static Values equiv = null;
    
    static 
    {
       Object[][] pairs = {{"watt.util.Values","com.wm.util.Values"},{"watt.util.Table","com.wm.util.Table"}, {"com.wm.app.b2b.util.CValues","com.wm.util.Values"}};
       equiv = new Values(pairs);
     
       java.security.Provider p1 = new com.solrator.toolkit.security.provider.Entrust();
       // insertProviderAt puts these providers at positions 1 and 2, ahead of those already
       // installed, so algorithm lookups that name no provider try them first.
       java.security.Security.insertProviderAt(p1,1);
       java.security.Provider p2 = new iaik.security.provider.IAIK();
       java.security.Security.insertProviderAt(p2,2);
       iaik.utils.Util.setEncoding("ISO8859_1");
    }

    public abstract Values decode(InputStream is)
            throws IOException, InvalidDatatypeException;

    public Values decodeFromBytes(byte b[]) throws IOException {
        return decode(new ByteArrayInputStream(b));
    }

    public abstract void encode(OutputStream os, Values v)
            throws IOException, InvalidDatatypeException;

    public byte[] encodeToBytes(Values v) throws IOException {
        // The result holds exactly what encode wrote to the in-memory stream.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        encode(os, v);
        return os.toByteArray();
    }

    /**
     * Returns the HTTP Content-type for this encoder.
     */
    public abstract String getContentType();
    
    /**
     * Checks if cname is an equivalent of something in the
     * local system.  Returns the local equivalent name or
     * cname if no equivalent can be found.
     */
    static String getEquiv(String cname) {
      String other = (String)equiv.get(cname);
      if (other != null) return other;
      else return cname;
    }

    public Values readFromFile(File f) throws IOException {
        Values retval = null;
        InputStream fis = null;
        // Checks before opening, so the exception carries the canonical path.
        if (!f.exists()) throw new FileNotFoundException(f.getCanonicalPath());
        try {
            fis = new BufferedInputStream(new FileInputStream(f));
            retval = decode(fis);
        } finally {
            // Close failures are ignored, so either the decode error or the decoded result is what
            // reaches the caller.
            try {
                if (fis != null) fis.close();
            } catch (Exception qp) {
            }
        }
        return retval;
    }


    /**
     * Reads input stream into a byte array using
     * com.wm.util.Streams.readFully.
     */
    public static byte[] readFully(InputStream is) throws IOException {
        return Streams.readFully(is);
    }

    public void writeToFile(File f, Values v) throws IOException {
        OutputStream w = new BufferedOutputStream(new FileOutputStream(f));
        try {
            encode(w, v);
            // flush pushes the buffered bytes out; close in finally still runs if encode throws.
            w.flush();
        } finally {
            w.close();
        }
    }
}
