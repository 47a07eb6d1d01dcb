/*
 * Base for coders that turn an IData into bytes and back, parallel to the Values-based coder.
 * Subclasses supply decode, encode and getContentType, and the remaining methods adapt these to
 * byte arrays and files. Loading the class fills equiv, which getEquiv consults to map a class
 * name to a local one. It also registers two security providers ahead of those already installed.
 */
package com.wm.util.coder;

import com.wm.data.IData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public abstract class IDataCoder {

    /**
     * Maps one class name to com.wm.data.BasicData; Hashtable lookups are synchronized.
     */
    static Hashtable equiv = new Hashtable(10);
    static {
      equiv.put("com.wm.app.b2b.services.CValues", "com.wm.data.BasicData");
      java.security.Provider p1 = new com.solrator.toolkit.security.provider.Entrust();
      java.security.Security.insertProviderAt(p1,1);
      java.security.Provider p2 = new iaik.security.provider.IAIK();
      java.security.Security.insertProviderAt(p2,2);
      iaik.utils.Util.setEncoding("ISO8859_1");
    }
    
    public abstract IData decode(InputStream is)
            throws IOException, InvalidDatatypeException;

    public IData decodeFromBytes(byte b[]) throws IOException {
        return decode(new ByteArrayInputStream(b));
    }

    public abstract void encode(OutputStream os, IData v)
            throws IOException, InvalidDatatypeException;

    public byte[] encodeToBytes(IData v) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        encode(os, v);
        return os.toByteArray();
    }

    /**
     * Returns the content-type for this encoder. This
     * type matches the system's content-type header for
     * HTTP transmissions.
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

    /**
     * There is no existence check here; a missing file makes FileInputStream throw
     * FileNotFoundException.
     */
    public IData readFromFile(File f) throws IOException {
        IData retval = null;
        InputStream fis = null;
        try {
            fis = new BufferedInputStream(new FileInputStream(f));
            retval = decode(fis);
        } finally {
            try {
                // If opening failed, fis is null. The resulting NullPointerException is swallowed
                // by the catch, so the open error is what propagates.
                fis.close();
            } catch (Exception qp) {
            }
        }
        return retval;
    }

    public void writeToFile(File f, IData v) throws IOException {
        OutputStream w = new BufferedOutputStream(new FileOutputStream(f));
        try {
            encode(w, v);
            // flush pushes the buffered bytes out before close in finally, which also runs if
            // encode throws.
            w.flush();
        } finally {
            w.close();
        }
    }
}
