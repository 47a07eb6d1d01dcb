package com.wm.lang.schema.xsd;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.Schema;
import com.wm.lang.schema.util.HashSet;
import com.wm.util.LocalizedMessage;
import com.wm.util.Showable;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * CompilerWorkspace holds the state of a schema compilation: the
 * collected errors and warnings and the schemas by target namespace.
 */
public class CompilerWorkspace {

    /**
     * Always false here; nothing in this class reads it.
     */
    private static final boolean debug=false;

    NSName b2bQName;
    public Namespace ns;
    NSPackage pkg;

    boolean createTransientSchemas, verbose, returnSchemas;
    Locale locale;

    /** A temporary slot for all element declarations that was deferred. */
    HashSet elementsToBeDefined = new HashSet(50);

    /* The schemas built so far, keyed by their targetNamespace, kept
     * for resolving later references.
     */
    Hashtable<String, Schema>uriSchemaPairs = new Hashtable<String, Schema>(11);

    /**
     * Errors and warnings are kept in the order they were added. Each entry is a Values keyed by
     * identifier, optional source, code and message.
     */
    private Vector<Values> _errors = new Vector<Values>(10);
    private Vector<Values> _warnings = new Vector<Values>(10);

    /**
     * When a schema document does not specify a targetNamespace,
     * we will generate a schema NetNode with a targetnamespace value
     * of $$NULL.  This value should only be used in the context
     * of a single compilation instance.
     */
    final static String NULL_TARGETNS = "$$NULL";

    CompilerWorkspace()
    {
    }

    /**
     * Adds an ErrorMessage.
     */
    public void addError(String identifier, String errorCode, LocalizedMessage errorMessage)
    {
        // The message is localized when it is added, using the locale set at that moment. Set the
        // locale before compiling, or earlier messages stay in the old language.
        Values error = new Values(4);
        error.put("identifier", identifier);
        error.put("errorCode", errorCode);
        error.put("errorMessage", errorMessage.getLocalizedMessage(locale));
        _errors.addElement(error);
    }

    /**
     * Adds an Error bypassing localization.  The string passed in
     * is taken to be ready for display.
     */
    public void addError(String identifier, String errorCode, String errorMessage)
    {
        Values error = new Values(4);
        error.put("identifier", identifier);
        error.put("errorCode", errorCode);
        error.put("errorMessage", errorMessage);
        _errors.addElement(error);
    }

    /**
     * Adds an ErrorMessage.
     */
    public void addError(String identifier,
                         String source,
                         String errorCode,
                         LocalizedMessage errorMessage)
    {
        Values error = new Values(4);
        error.put("identifier", identifier);
        error.put("source", source);
        error.put("errorCode", errorCode);
        error.put("errorMessage", errorMessage.getLocalizedMessage(locale));
        _errors.addElement(error);
    }

    /**
     * Adds an Error bypassing localization.  The string passed in
     * is taken to be ready for display.
     */
    public void addError(String identifier,
                         String source,
                         String errorCode,
                         String errorMessage)
    {
        Values error = new Values(4);
        error.put("identifier", identifier);
        error.put("source", source);
        error.put("errorCode", errorCode);
        error.put("errorMessage", errorMessage);
        _errors.addElement(error);
    }

    /**
     * Adds an WarningMessage.
     */
    void addWarning(String identifier, String warningCode, LocalizedMessage warningMessage)
    {
        Values warning = new Values(4);
        warning.put("identifier", identifier);
        warning.put("warningCode", warningCode);
        warning.put("warningMessage", warningMessage.getLocalizedMessage(locale));
        _warnings.addElement(warning);
    }

    /**
     * Adds a Warning bypassing localization.  The string passed in
     * is taken to be ready for display.
     */
    void addWarning(String identifier, String warningCode, String warningMessage)
    {
        Values warning = new Values(4);
        warning.put("identifier", identifier);
        warning.put("warningCode", warningCode);
        warning.put("warningMessage", warningMessage);
        _warnings.addElement(warning);
    }

    /**
     * Adds a WarningMessage.
     */
    public void addWarning(String identifier,
                           String source,
                           String warningCode,
                           LocalizedMessage warningMessage)
    {
        Values warning = new Values(4);
        warning.put("identifier", identifier);
        warning.put("source", source);
        warning.put("warningCode", warningCode);
        warning.put("warningMessage", warningMessage.getLocalizedMessage(locale));
        _warnings.addElement(warning);
    }

    /**
     * Adds a Warning bypassing localization.  The string passed in
     * is taken to be ready for display.
     */
    public void addWarning(String identifier,
                           String source,
                           String warningCode,
                           String warningMessage)
    {
        Values warning = new Values(4);
        warning.put("identifier", identifier);
        warning.put("source", source);
        warning.put("warningCode", warningCode);
        warning.put("warningMessage", warningMessage);
        _warnings.addElement(warning);
    }

    /**
     * Drops every schema whose isEmpty() is true, so empty namespaces are not returned. Keys are
     * collected first and removed afterwards, so the Hashtable is not changed while its
     * enumeration is in use.
     */
    void cleanupURISchemaPairs()
    {
        int size = uriSchemaPairs.size();
        if(size < 1)
            return;
        Enumeration<String> enumeration = uriSchemaPairs.keys();
        Vector<String> tobeRemoved = new Vector<String>();
        while (enumeration.hasMoreElements())
        {
            String targetNS = enumeration.nextElement();
            Schema schema = uriSchemaPairs.get(targetNS);
            if(schema.isEmpty())
                tobeRemoved.addElement(targetNS);
        }
        size = tobeRemoved.size();
        for(int i=0;i<size;i++)
            uriSchemaPairs.remove(tobeRemoved.elementAt(i));
    }

    /**
     * Returns null, not an empty array, when no schemas exist. One prefix-pairs object is built
     * and handed to every schema. Each stored Schema must be an NSSchema or the cast throws
     * ClassCastException. Array order follows Hashtable enumeration, not insertion order.
     */
    private Schema [] createSchemaArray()
    {
        IData uriReferencePrefixPairs = createURIReferencePrefixPairs();
        Enumeration<Schema> enumeration = uriSchemaPairs.elements();
        int size = uriSchemaPairs.size();
        if(size < 1)
            return null;
        NSSchema schemaArray[] = new NSSchema[size];
        int i = 0;
        while(enumeration.hasMoreElements()) {
            schemaArray[i] = (NSSchema)enumeration.nextElement();
            schemaArray[i++].setURIReferencePrefixPairs(uriReferencePrefixPairs);
        }
        return schemaArray;
    }

    /**
     * Returns null when there are no schemas. Every stored schema must implement Showable.
     */
    private Values [] createSchemaView()
    {
        Enumeration<Schema> enumeration = uriSchemaPairs.elements();
        int size = uriSchemaPairs.size();
        if(size < 1)
            return null;
        Values [] valuesArray = new Values[size];
        int i = 0;
        while(enumeration.hasMoreElements()) {
            Schema schema = enumeration.nextElement();
            valuesArray[i] = ((Showable)schema).getView();
            i++;
        }
        return valuesArray;
    }

    /**
     * Creates a URI/reference prefix pairs from the XML schema document
     * @return an IData
     */
    protected IData createURIReferencePrefixPairs()
    {
        // Here this yields null, so every schema from createSchemaArray gets null prefix pairs
        // unless a subclass supplies them.
        return null;
    }

    /**
     * Returns null rather than an empty array when there are no errors. The array is new, but it
     * holds the same Values entries.
     */
    Values [] getErrors()
    {
        int size = _errors.size();
        if(size > 0) {
            Values vArray [] = new Values[size];
            _errors.copyInto(vArray);
            return vArray;
        }
        return null;
    }

    public Locale getLocale()
    {
        return locale;
    }

    Values [] getWarnings()
    {
        int size = _warnings.size();
        if(size > 0) {
            Values vArray [] = new Values[size];
            _warnings.copyInto(vArray);
            return vArray;
        }
        return null;
    }

    Values packageResults()
    {
        Values result = new Values(4);
        // Success is stored as the string "true" or "false". Any recorded error means failure;
        // warnings never do.
        result.put("isSuccessful", (new Boolean(_errors.size() <= 0)).toString());
        // Missing warnings or errors are stored as null, per getWarnings and getErrors.
        result.put("warnings", getWarnings());
        result.put("errors", getErrors());
        // The schema array is added only when returnSchemas is set, and it may still be null when
        // no schemas remain.
        if(returnSchemas)
            result.put("schemaArray", createSchemaArray());
        return result;
    }
}
