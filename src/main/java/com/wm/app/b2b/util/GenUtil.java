package com.wm.app.b2b.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.EncUtil;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;

/**
 * Console helpers for entering and printing document values.
 */
public class GenUtil {
    /**
     * Gets a document list of IData or String[] objects from the keyboard.
     */
    public static void getInputs(IData data) {
        // Reads one line per key from standard input, in cursor order. String values are replaced
        // through the cursor; for a non-empty String[] only element 0 is overwritten and the same
        // array is kept, and other values are skipped. Any exception is printed and ends the
        // prompting, leaving the remaining keys as they were.
        try {
            BufferedReader is = new BufferedReader(new InputStreamReader(System.in,EncUtil.getFileEncoding()));
            PrintWriter os = new PrintWriter(new OutputStreamWriter(System.out,EncUtil.getFileEncoding()));
            IDataCursor idc = data.getCursor();
            try {
                os.println("** Please enter the required input parameters **\n");

                // first() is false for an empty document, so nothing is read.
                if (idc.first()) {
                    do {
                        String key = idc.getKey();
                        Object value = idc.getValue();
                        os.print(key + " = ");
                        // Flush before the blocking readLine so the "key = " prompt, and the header
                        // before it, are visible while waiting for input.
                        os.flush();
                        
                        if (value instanceof String) {
                            // readLine returns null at end of input, so the value becomes null.
                            idc.setValue(is.readLine());
                        } else if (value instanceof String[] && ((String[])value).length > 0) {
                            String[] sa = (String[])value;
                            sa[0] = is.readLine();
                        }
                    } while (idc.next());
                }
            } finally {
                idc.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets a document list of Values or String[] objects from the keyboard.
     */
    public static void getInputs(Values v) {
        // Same prompting as the IData variant, but the keys come from v.keys(). put replaces the
        // value of a key that already exists, and a non-empty String[] value is filled in place at
        // element 0.
        try {
            BufferedReader is = new BufferedReader(new InputStreamReader(System.in,EncUtil.getFileEncoding()));
            PrintWriter os = new PrintWriter(new OutputStreamWriter(System.out,EncUtil.getFileEncoding()));

            os.println("** Please enter the required Input parameters **\n");

            Enumeration keys = v.keys();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                Object value = v.get(key);
                os.print(key + " = ");
                os.flush();
                
                if (value instanceof String) {
                    v.put(key, is.readLine());
                } else if (value instanceof String[] && ((String[])value).length > 0) {
                    String[] sa = (String[])value;
                    sa[0] = is.readLine();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates pad string for given depth
     */
    private static String getPadding(int depth) {
        // Returns one tab per level: depth 3 gives three tabs, and 0 or a negative depth gives "".
        String padding = "";
        for (int i = 0; i < depth; i++)
            padding += "\t";
        return padding;
    }

    /**
     * Gets a list of Values or String[] objects
     */
    public static void getRecInputs(ValuesCodable vc) {
        // The Values taken from vc are filled by getInputs and then loaded back with setValues.
        Values v = vc.getValues();
        getInputs(v);
        vc.setValues(v);
    } 
    
    /**
     * Test routine
     */
    public static void main(String[] argv) {
        // String list
        String[] sa = new String[] {"sa1","sa2","sa3"};

        // 2D String list
        String[][] st = {{"st00","st01"},{"st10","st11"}};

        // Values variable
        Object[][] o1 = {{"key1","val1"},{"key2","val2"}};
        Values v1 = new Values(o1);
        
        // nested Values variable
        Object[][] on = {{"nkey1","nval1"},{"nkey2","nval2"}};
        Values vn = new Values(on);

        // nested Values variable
        Object[][] o2 = {{"k1","v1"},{"k2","v2"},{"k3",vn}};
        Values v2 = new Values(o2);
        
        // Values array
        Values[] va = new Values[2];
        va[0] = v1;
        va[1] = v2;

        Object[][] o = {{"str","AString"},{"sa",sa},{"st",st},{"val",v1},{"nest",v2},{"va",va}};
        Values v = new Values(o);

        // Print Table
        System.out.println("Dumping test record:\n");
        printValues(v, 0, 0);
        System.out.println();

        // Enter inputs
        getInputs(v);

        System.out.println();
        System.out.println("Dumping modified test record:\n");
        printValues(v, 0, 0);
    }

    /**
     * Print with padding
     */
    private static void print(int pad, String msg) {
        System.out.println(getPadding(pad) + msg);
    }

    /**
     * Prints IData object
     */
    private static void printIData(IData data, int pad, int num) {
        IDataCursor idc = data.getCursor();
        String key;
        
        if (!idc.first()) {
            idc.destroy();
            return;
        }

        do {
            key = idc.getKey();
            printObject(idc.getValue(), key, pad, num);
        } while (idc.next());
        idc.destroy();
    }

    /**
     * Prints data object
     */
    private static void printObject(Object value, String key, int pad, int num) {
        // num is a 1-based array position, and 0 means the value is not an array element. Array
        // elements print with index num-1. For "st" = {{"st00","st01"},...}, the lines are "st ==>
        // []", then "st ==> [0][]", then "st[0][1] = st01". Values of any type not tested here
        // print nothing.
        if (value == null) {
            print(pad, key + " = null");
        } else if (value instanceof String) { // String
            print(pad, key + (num > 0? "["+(num-1)+"] " : " ") + "= " + (String)value);
        } else if (value instanceof Values) { // Value
            print(pad, key + " ==> DOCUMENT" + (num > 0? "["+(num-1)+"]" : ""));
            // A nested document starts again at num 0. Its index is shown only on the DOCUMENT
            // line, not on its keys.
            printValues((Values)value, pad+1, 0);
        } else if (value instanceof IData) { // IData
            print(pad, key + " ==> DOCUMENT" +  (num > 0? "["+(num-1)+"]" : ""));
            printIData((IData)value, pad+1, 0);
        } else if (value instanceof Object[]) { // Object[]
            print(pad, key + " ==> " + (num > 0? "["+(num-1)+"]" : "") + "[]");

            Object[] oa = (Object[])value;
            int cnt = oa.length;            
            for(int i=0; i<cnt; ++i)
                printObject(oa[i], key + (num > 0? "["+(num-1)+"]" : ""), pad+1, i+1);
        }
    }

    /**
     * Prints Record object
     */
    public static void printRec(IData data, String name) {
        print(0, "DOCUMENT \"" + name + "\"");
        printIData(data, 0, 0);
    }

    /**
     * Prints Record object
     */
    public static void printRec(ValuesCodable vc, String name) {
        print(0, "DOCUMENT \"" + name + "\"");
        printValues(vc.getValues(), 0, 0);
    }

    /**
     * Prints Values object
     */
    private static void printValues(Values v, int pad, int num) {
        Enumeration keys = v.keys();
        String key;
        while (keys.hasMoreElements()) {
            key = (String)keys.nextElement();
            // num is ignored here, so keys directly inside a Values never carry an index.
            printObject(v.get(key), key, pad, 0);
        }
    }
}
