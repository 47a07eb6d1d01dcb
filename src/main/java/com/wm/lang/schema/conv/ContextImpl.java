/*
 * Holds the mutable state shared across one schema conversion. It keeps settings such as locale,
 * namespace, package, interface and record names, attribute prefix and schemas, and it collects
 * what the conversion produces: namespace records, remote records keyed by name, used prefix/URI
 * pairs and a list of errors. Callers fill the settings through the setters, then builders read
 * them and add results and errors. isSuccessful and getErrors both look only at the error list.
 * URI-to-prefix lookups check the caller-supplied table first and fall back to a fixed default
 * table shared by all instances.
 */
package com.wm.lang.schema.conv;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.Flat;
import com.wm.lang.schema.Schema;
import com.wm.lang.schema.util.HashSet;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class ContextImpl implements Context {
    private static final boolean debug = false;

    /**
     * Built once at class load and shared by every instance; it is consulted after the
     * per-instance table, so an entry in _uriReferencePrefixPairs wins for the same URI.
     */
    static final Hashtable _defaultURIReferencePrefixPairs =
        createDefaultURIReferencePrefixPairs();

    /**
     * NSRecords in the order addNamespaceRecord added them; namespaceRecords copies them out.
     */
    Vector _records = new Vector();

    /**
     * Keyed by namespace URI with the prefix as value, the reverse orientation of the pairs that
     * getPrefixURIReferencePairs returns.
     */
    Hashtable _uriReferencePrefixPairs = new Hashtable();

    /**
     * Keyed by prefix with the URI as value; getUsedPrefixURIPairs hands out this same object
     * rather than a copy.
     */
    IData _usedUriPrefixPairs = IDataFactory.create();

    String _ifcName;

    String _recordName;

    String _attrPrefix;

    Namespace _ns;

    NSPackage _pkg;

    /**
     * Stays null until setRepeatingQNames is called, and while null isRepeatingQName answers
     * false.
     */
    HashSet _repeatingQNames;

    Locale _locale;

    Hashtable _remoteRecords = new Hashtable();

    /**
     * Each element is a Values with keys errorCode and errorMessage; an empty vector is what
     * isSuccessful reports as success.
     */
    Vector _errors = new Vector();

    Flat _currentFlatModel;

    /**
     * Set and cleared only through setCreatingRemoteRecord and resetCreatingRemoteRecord, so
     * callers must pair the two.
     */
    boolean _creatingRemoteRecord;

    Schema[] _schemas;

    boolean _useNCNameDecoder;

    ContextImpl() {
    }

    public void addError(String errorCode, LocalizedMessage errorMessage) {
        // The message is resolved with whatever _locale holds at this moment, so setLocale must
        // run before errors are added for them to come out in the intended locale.
        Object[][] o =
            new Object[][] { { "errorCode", errorCode },
                { "errorMessage", errorMessage.getLocalizedMessage(_locale) } };
        Values error = new Values(o);
        _errors.addElement(error);
    }

    public void addError(String errorCode, String errorMessage) {
        // Same record shape as the localized overload, but the message text is stored exactly as
        // given.
        Object[][] o =
            new Object[][] { { "errorCode", errorCode },
                {
                    "errorMessage",
                    errorMessage }, };
        Values error = new Values(o);
        _errors.addElement(error);
    }

    public void addNamespaceRecord(NSRecord record) {
        _records.addElement(record);
    }

    public void addUsedPrefixURIPair(String prefix, String uri) {
        // The cursor is released right after the single put.
        IDataCursor idc = _usedUriPrefixPairs.getCursor();
        IDataUtil.put(idc, prefix, uri);
        idc.destroy();
    }

    public boolean containsRemoteRecord(String remoteRecordName) {
        return _remoteRecords.containsKey(remoteRecordName);
    }

    private static final Hashtable createDefaultURIReferencePrefixPairs() {
        // Two fixed URI-to-prefix entries, the first binding the standard XML namespace URI to the
        // prefix "xml".
        Hashtable _default = new Hashtable();

        _default.put("http://www.w3.org/XML/1998/namespace", "xml");
        _default.put("urn:uuid:C2F41010-65B3-11d1-A29F-00AA00C14882/", "dt");

        return _default;
    }

    public String getAttributePrefix() {
        // Falls back to "@" whenever no prefix was set or it was set to null.
        if (_attrPrefix != null) {
            return _attrPrefix;
        } else {
            return "@";
        }
    }

    public Flat getCurrentFlatModel() {
        return _currentFlatModel;
    }

    public IData[] getErrors() {
        // Returns null rather than an empty array when there are no errors, so callers must check
        // for null.
        if (_errors.isEmpty()) {
            return null;
        }

        IData[] idataArray = new IData[_errors.size()];
        _errors.copyInto(idataArray);

        return idataArray;
    }

    public String getInterfaceName() {
        return _ifcName;
    }

    public Locale getLocale() {
        return _locale;
    }

    public NSPackage getNSPackage() {
        return _pkg;
    }

    public Namespace getNamespace() {
        return _ns;
    }

    public IData getPrefixURIReferencePairs() {
        // One row per entry of both tables, each row holding [prefix, uri], so the maps are
        // inverted here. Example: one caller pair "urn:a" to "a" plus the two defaults gives a 3x2
        // table whose first row is {"a", "urn:a"}; a URI present in both tables yields two rows.
        Object[][] table =
            new Object[_uriReferencePrefixPairs.size()
                + _defaultURIReferencePrefixPairs.size()][2];

        Enumeration uris = _uriReferencePrefixPairs.keys();
        int i = 0;
        while (uris.hasMoreElements()) {
            Object uri = uris.nextElement();
            table[i][0] = _uriReferencePrefixPairs.get(uri);
            table[i++][1] = uri;
        }

        // i carries on from the first loop, so default rows follow the caller rows.
        uris = _defaultURIReferencePrefixPairs.keys();
        while (uris.hasMoreElements()) {
            Object uri = uris.nextElement();
            table[i][0] = _defaultURIReferencePrefixPairs.get(uri);
            table[i++][1] = uri;
        }

        return IDataFactory.create(table);
    }

    public String getRecordName() {
        return _recordName;
    }

    public NSRecord getRemoteRecord(String name) {
        return (NSRecord) _remoteRecords.get(name);
    }

    public Schema[] getSchemas() {
        return _schemas;
    }

    public IData getUsedPrefixURIPairs() {
        return _usedUriPrefixPairs;
    }

    public boolean isCreatingRemoteRecord() {
        return _creatingRemoteRecord;
    }

    public boolean isRepeatingQName(QName name) {

        // Without a set every name counts as non-repeating.
        if (_repeatingQNames != null)
            return _repeatingQNames.contains(name);
        return false;
    }

    public boolean isSuccessful() {
        return _errors.isEmpty();
    }

    public NSRecord[] namespaceRecords() {
        // A fresh array on each call, so callers cannot alter _records through it.
        NSRecord[] recordArray = new NSRecord[_records.size()];
        _records.copyInto(recordArray);

        return recordArray;
    }

    public void putRemoteRecord(String name, NSRecord remoteRecord) {
        _remoteRecords.put(name, remoteRecord);
    }

    public void resetCreatingRemoteRecord() {
        _creatingRemoteRecord = false;
    }

    public String resolveURIReferenceToPrefix(String xmlns) {
        // Null is answered directly because Hashtable.get would throw NullPointerException on a
        // null key.
        if (xmlns == null) {
            return null;
        }

        String prefix = (String) _uriReferencePrefixPairs.get(xmlns);
        // The caller mapping wins; the defaults are used only when the caller table has no entry
        // for this URI.
        if (prefix == null) {
            prefix = (String) _defaultURIReferencePrefixPairs.get(xmlns);
        }

        return prefix;
    }

    public void setAttributePrefix(String attrPrefix) {
        _attrPrefix = attrPrefix;
    }

    public void setCreatingRemoteRecord() {
        _creatingRemoteRecord = true;
    }

    public void setCurrentFlatModel(Flat flat) {
        _currentFlatModel = flat;
    }

    public void setInterfaceName(String ifcName) {
        _ifcName = ifcName;
    }

    public void setLocale(Locale locale) {
        _locale = locale;
    }

    public void setNSPackage(NSPackage pkg) {
        _pkg = pkg;
    }

    public void setNamespace(Namespace ns) {
        _ns = ns;
    }

    public void setRecordName(String recordName) {
        _recordName = recordName;
    }

    public void setRepeatingQNames(HashSet repeatingQNames) {
        _repeatingQNames = repeatingQNames;
    }

    public void setSchemas(Schema[] schemas) {
        _schemas = schemas;
    }

    public void setURIReferencePrefixPairs(IData idata) {
        // A null argument leaves the previous table untouched, while a non-null one replaces it
        // entirely.
        if (idata == null) {
            return;
        }

        _uriReferencePrefixPairs.clear();

        IDataCursor cursor = idata.getCursor();
        // Each key is taken as a URI and its value as the prefix; a null value would make
        // Hashtable.put throw NullPointerException.
        while (cursor.next()) {
            _uriReferencePrefixPairs.put(cursor.getKey(), cursor.getValue());
        }
    }

    public void setUseNCNameDecoder(boolean use) {
        _useNCNameDecoder = use;
    }

    public boolean useNCNameDecoder() {
        return _useNCNameDecoder;
    }
}
