/*
 * Serializes any single object to bytes: the object goes into a fresh IData under the key held in
 * CPPKEY, and IDataBinCoder encodes that container. decodeFromBytes decodes the container and
 * takes back the value under the same key. Failures are printed and turn into null. main
 * round-trips a String, a Values and a Table.
 */
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Table;
import com.wm.util.Values;

class CoderHelper {
    private String CPPKEY = "SDKCPPKEY";

    public Object decodeFromBytes(byte[] serial) {
        /* deserialize bytes back into an object */
        try {
            IDataBinCoder idbc = new IDataBinCoder();
            IData container = idbc.decodeFromBytes(serial);
            IDataCursor idc = container.getCursor();
            // Returns the first value under CPPKEY. Null comes back if the key is missing or
            // decoding throws.
            if (idc.first(CPPKEY)) return idc.getValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public byte[] encodeToBytes(Object obj) {
        try {
            IData container = IDataFactory.create();
            IDataCursor idc = container.getCursor();

            idc.insertAfter(CPPKEY, obj);
            // The cursor is released before encoding; the container already holds the entry.
            idc.destroy();
            IDataBinCoder idbc = new IDataBinCoder();
            return idbc.encodeToBytes(container);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void log(String s) {
        System.err.println(s);
    }

    public static void main(String a[]) {
        CoderHelper ch = new CoderHelper();
        String s = new String("hello there");
        String sres = (String) ch.decodeFromBytes(ch.encodeToBytes(s));
        System.err.println("Original: " + s + " enc-dec: " + sres);
        Values val = new Values();
        val.put("Hello", "Hello");
        val.put("There", "There");
        Values valres = (Values) ch.decodeFromBytes(ch.encodeToBytes(val));
        System.err.println("Original: " + val + " enc-dec: " + valres);
        Table vt = new Table("myTable", new String[]{"a", "b", "c"});
        Values row1 = new Values();
        row1.put("a", "a1");
        row1.put("b", "b1");
        row1.put("c", "c1");
        Values row2 = new Values();
        row2.put("a", "a2");
        row2.put("b", "b2");
        row2.put("c", "c2");
        vt.addRow(row1);
        vt.addRow(row2);
        Table tabres = (Table) ch.decodeFromBytes(ch.encodeToBytes((Object) vt));
        System.err.println("Original: " + vt + " enc-dec: " + tabres);
    }

}
