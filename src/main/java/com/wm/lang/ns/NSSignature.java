package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.resources.NSExceptionBundle;
import com.wm.util.LocalizedExceptionInfo;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

/**
 * Represents the signature for an NSService. 
 */
public class NSSignature implements ValuesCodable, IDataPortable {
    // track the Namespace that holds the signature
    Namespace ns;
    
    // data representing the signature
    NSRecord input, output;

    /**
     * Construct an NSSignature.
     *
     * @param in    input <code>NSRecord</code>.
     * @param out   output <code>NSRecord</code>.
     */
    public NSSignature(NSRecord in, NSRecord out) {
        // This constructor leaves ns null, and setFromData and setValues pass that ns to
        // NSField.create.
        input = in;
        output = out;
    }

    /**
     * Construct an NSSignature from IData.
     */
    private NSSignature(Namespace ns, IData val) {
        // ns must be assigned before setFromData, because field parsing uses it.
        this.ns = ns;
        setFromData(val);
    }
    
    /**
     * Construct an NSSignature from Values.
     */
    private NSSignature(Namespace ns, Values val) {
        this.ns = ns;
        setValues(val);
    }

    // CLASS METHODS -------------------------------------------------
    
    /**
     * Construct a new NSSignature instance.
     */
    public static NSSignature create(Namespace ns, IData values) {
        // A null input gives null rather than an empty signature; NSService.setSignature ignores
        // that null.
        if (values == null) return null;
        return new NSSignature(ns, values);
    }
    /**
     * Construct a new NSSignature instance.
     */
    public static NSSignature create(Namespace ns, Values values) {
        if (values == null) return null;
        return new NSSignature(ns, values);
    }
    
    // PUBLIC METHODS ------------------------------------------------
    
    /**
     * Get this NSSignature as IData.
     */
    public IData getAsData() {
        // Null sides are left out here, whereas getValues always carries both keys, even with null
        // values.
        Object in = getInput();
        Object out = getOutput();
        IData val = IDataFactory.create();
        IDataCursor ic = val.getCursor();
        if (in != null) ic.insertAfter(KEY_NSSi_IN, in);
        if (out != null) ic.insertAfter(KEY_NSSi_OUT, out);
        ic.destroy();
        return val;
    }

    /**
     * Get this NSSignature's input.
     *
     * @return      this NSSignature's input.
     */
    public NSRecord getInput() {
        return input;
    }
    
    /**
     * Get this NSSignature's output.
     *
     * @return      this NSSignature's output.
     */
    public NSRecord getOutput() {
        return output;
    }

    /**
     * Get this NSSignature as Values.
     */
    public Values getValues() {
        Object[][] entries = { { KEY_NSSi_IN, getInput() },
                               { KEY_NSSi_OUT, getOutput() } };
        return new Values(entries);
    }

    /**
     * Set this object from IData.
     */
    public void setFromData(IData val) {
        IDataCursor ic = val.getCursor();
        NSRecord oldIn = input, oldOut = output;
        try {
            Object f = IDataUtil.get(ic, KEY_NSSi_IN);
            // The entry may be IData, which is parsed through NSField, or an NSRecord, which is
            // used as is. Any other type is rejected.
            if (f == null || f instanceof IData) {
                input = (NSRecord)NSField.create(ns, (IData)f);
            }
            else if (f instanceof NSRecord) {
                input = (NSRecord)f;
            }
            else {
                LocalizedExceptionInfo lei = new LocalizedExceptionInfo(NSExceptionBundle.class, NSExceptionBundle.UNKNOWN_SIGNATURE, null);
                throw new RuntimeException(lei.formatMsgOnly());
            }

            // Output is parsed only after input succeeds; a failure above leaves output unchanged.
            f = IDataUtil.get(ic, KEY_NSSi_OUT);
            if (f == null || f instanceof IData) {
                output = (NSRecord)NSField.create(ns, (IData)f);
            }
            else if (f instanceof NSRecord) {
                output = (NSRecord)f;
            }
            else {
                LocalizedExceptionInfo lei = new LocalizedExceptionInfo(NSExceptionBundle.class, NSExceptionBundle.UNKNOWN_SIGNATURE, null);
                throw new RuntimeException(lei.formatMsgOnly());
            }
        }
        catch(Exception e) {
            // All exceptions, including the ones thrown above and a failed NSRecord cast, are
            // rethrown after both fields are restored to their old values.
            input = oldIn;
            output = oldOut;
            throw (e instanceof RuntimeException) ? (RuntimeException)e : new RuntimeException(e);
        }
        finally {
            ic.destroy();
        }
    }
    
    /**
     * Set this NSSignature's input.
     *
     * @param rec   the new input for this NSSignature.
     */
    public void setInput(NSRecord rec) {
        this.input = rec;
    }
    
    /**
     * Set this NSSignature's output.
     *
     * @param rec   the new output for this NSSignature.
     */
    public void setOutput(NSRecord rec) {
        this.output = rec;
    }

    /**
     * Set this object from Values.
     */
    public void setValues(Values val) {
        NSRecord oldIn = input, oldOut = output;
        try {
            Object f = val.get(KEY_NSSi_IN);
            // Same rules as setFromData, but for Values entries.
            if (f == null || f instanceof Values) {
                input = (NSRecord)NSField.create(ns, (Values)f);
            }
            else if (f instanceof NSRecord) {
                input = (NSRecord)f;
            }
            else {
                // This string equals NS_EXCEPTION_BUNDLE_BASE_NAME, so the same bundle is used as
                // in the class-based calls.
                LocalizedExceptionInfo lei = new LocalizedExceptionInfo("com.wm.lang.ns.resources.NSExceptionBundle", NSExceptionBundle.UNKNOWN_SIGNATURE, null);
                throw new RuntimeException(lei.formatMsgOnly());
            }
            f = val.get(KEY_NSSi_OUT);
            if (f == null || f instanceof Values) {
                output = (NSRecord)NSField.create(ns, (Values)f);
            }
            else if (f instanceof NSRecord) {
                output = (NSRecord)f;
            }
            else {
                LocalizedExceptionInfo lei = new LocalizedExceptionInfo(NSExceptionBundle.class, NSExceptionBundle.UNKNOWN_SIGNATURE, null);
                throw new RuntimeException(lei.formatMsgOnly());
            }
        }
        catch(Exception e) {
            input = oldIn;
            output = oldOut;
            throw (e instanceof RuntimeException) ? (RuntimeException)e : new RuntimeException(e);
        }
    }

    /**
     * Get this NSSignature as a String.
     */
    public String toString() {
        // The form is "in:<input>/out:<output>", and a missing side prints as "null".
        return new StringBuffer("in:").append(getInput())
                   .append("/out:").append(getOutput()).toString();
    }

    // constants for namespace structure nodes (composition records)
    /** key in data: <b>sig_in</b>. */
    public static final String KEY_NSSi_IN                        = "sig_in";
    /** key in data: <b>sig_out</b>. */
    public static final String KEY_NSSi_OUT                       = "sig_out";

    /** The exception bundle class's base name. */
    public static final String NS_EXCEPTION_BUNDLE_BASE_NAME="com.wm.lang.ns.resources.NSExceptionBundle";
}
