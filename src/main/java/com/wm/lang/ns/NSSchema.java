/*
 * Keeps a schema node's elements, attributes and type definitions in three name-keyed tables,
 * along with its name, target namespace and URI-reference prefix pairs. Each put first looks
 * through the schemas that SchemaRegistry lists for the target namespace and throws a TNSException
 * naming the first schema that already holds the name. Replaced or removed entries are flagged
 * destroyed through Destroyable. State round-trips through getAsData/setFromData and
 * getValues/setValues, and both loaders flag the current entries destroyed before refilling the
 * tables. setTargetNamespace checks element and type names against the new namespace, then
 * unregisters, switches and re-registers the schema.
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.resources.NSExceptionBundle;
import com.wm.lang.schema.ComplexType;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.Schema;
import com.wm.lang.schema.SchemaRegistry;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.SymbolSpace;
import com.wm.lang.schema.TNSException;
import com.wm.lang.schema.TypeDef;
import com.wm.lang.schema.WmAttribute;
import com.wm.lang.schema.WmComplexType;
import com.wm.lang.schema.WmElement;
import com.wm.lang.schema.datatype.Datatype;
import com.wm.lang.schema.datatype.DatatypeRef;
import com.wm.lang.schema.gen.DTDCompiler;
import com.wm.lang.schema.tx.Translator;
import com.wm.lang.schema.util.CodableHashtable;
import com.wm.lang.schema.xsd.XSDCompiler;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.ByteOutputBuffer;
import com.wm.util.Destroyable;
import com.wm.util.QName;
import com.wm.util.Showable;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.ValuesCodable;
import com.wm.util.sort.QuickSort;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class NSSchema extends NSNode implements ValuesCodable, Schema, Destroyable, Showable {
    public static final String TYPE_KEY = "schema";
    public static final NSType TYPE = NSType.create("schema");
    static final String MESSAGE_NAME_COLLISION = "Name collision (s)";
    String _name;
    String _targetNS;
    Hashtable _attributes;
    Hashtable _elements;
    Hashtable _types;
    int _internalType;
    /**
     * Set and cleared only through setRegistration and clearRegistration. setTargetNamespace reads
     * it to decide whether to unregister and re-register around a namespace change.
     */
    boolean _registered;
    /**
     * Set only by createTransientSchema. While true, setTargetNamespace skips its checks and
     * registration, and the instance-level lookups report no match.
     */
    boolean _transient;
    IData _uriReferencePrefixPairs;
    public static final String KEY_NSS_NAME = "name";
    public static final String KEY_NSS_TARGETNS = "targetNamespace";
    public static final String KEY_NSS_ATTRIBUTES = "attributes";
    public static final String KEY_NSS_ELEMENTS = "elements";
    public static final String KEY_NSS_TYPES = "types";
    public static final String KEY_NSS_CONTENTTYPE = "contentType";
    public static final String KEY_NSS_URI_REFERENCE_PREFIX_PAIRS = "uriReferencePrefixPairs";
    /**
     * Flag for this schema itself. The entries held in the tables carry their own flags, which
     * markDestroyed sets.
     */
    boolean _isDestroyed = false;
    static final String VALUE_NSS_CONTENTTYPE = "schema";

    /**
     * Unlike the package/name constructor, this one creates no symbol spaces itself.
     */
    NSSchema(Namespace ns, IData values) {
        super(ns, values);
    }

    /**
     * Each table is a SymbolSpace owned by this schema, with an initial capacity of 11.
     */
    protected NSSchema(Namespace ns, NSPackage nsPackage, NSName nsName) {
        super(ns, nsPackage, nsName, TYPE);
        _attributes = new SymbolSpace(this, 11);
        _elements = new SymbolSpace(this, 11);
        _types = new SymbolSpace(this, 11);
    }

    NSSchema(Namespace ns, Values values) {
        super(ns, (IData) values);
    }

    /**
     * No package, NSName or tables are set here. Methods that read the tables without a null
     * check, such as isEmpty or containsElement, need setValues or setFromData to run first.
     */
    protected NSSchema(Namespace ns, String name) {
        super(ns, null, null, TYPE);
        _name = name;
    }

    /**
     * Copies the table's values into an array sized by ht.size(), in enumeration order, and
     * returns null for a null table. Its two siblings differ only in element type, so that the
     * sorted result can be cast to the right array type.
     */
    private static TypeDef[] HashtableToTypeDefArray(Hashtable ht) {
        if (ht == null) {
            return null;
        }
        TypeDef[] oa = new TypeDef[ht.size()];
        int i = 0;
        Enumeration e = ht.elements();
        while (e.hasMoreElements()) {
            oa[i] = (TypeDef) e.nextElement();
            i++;
        }
        return oa;
    }

    private static WmAttribute[] HashtableToWmAttributeArray(Hashtable ht) {
        if (ht == null) {
            return null;
        }
        WmAttribute[] oa = new WmAttribute[ht.size()];
        int i = 0;
        Enumeration e = ht.elements();
        while (e.hasMoreElements()) {
            oa[i] = (WmAttribute) e.nextElement();
            i++;
        }
        return oa;
    }

    private static WmElement[] HashtableToWmElementArray(Hashtable ht) {
        if (ht == null) {
            return null;
        }
        WmElement[] oa = new WmElement[ht.size()];
        int i = 0;
        Enumeration e = ht.elements();
        while (e.hasMoreElements()) {
            oa[i] = (WmElement) e.nextElement();
            i++;
        }
        return oa;
    }

    public Enumeration attributes() {
        return _attributes.elements();
    }

    public void clearRegistration() {
        _registered = false;
    }

    public boolean containsAttribute(String ncName) {
        if (ncName == null) {
            return false;
        }
        return _attributes.containsKey(ncName);
    }

    public boolean containsComplexType(String ncName) {
        if (ncName == null) {
            return false;
        }
        // The entry is cast to ContentType, and only a COMPLEX kind counts. A simple type with the
        // same name returns false here.
        return _types.containsKey(ncName) && ((ContentType) _types.get(ncName)).getType() == ContentType.COMPLEX;
    }

    public boolean containsElement(String ncName) {
        if (ncName == null) {
            return false;
        }
        return _elements.containsKey(ncName);
    }

    /**
     * Resolves the target namespace to node names, fetches each node from the Namespace and tests
     * only schema nodes. abstractionType 1 checks elements, 2 attributes and 3 types; any other
     * value never matches. Stops at the first hit. For example, if the names resolve to [a, b] and
     * only b holds element "po", the result is true after b is checked.
     */
    public static final boolean containsInTargetNamespace(Namespace ns, String targetNamespace, String ncName, int abstractionType) {
        if (targetNamespace == null) {
            return false;
        }
        boolean found = false;
        NSName[] qnames = SchemaRegistry.resolve(targetNamespace);
        if (qnames == null) {
            return false;
        }
        for (int index = 0; index < qnames.length; index++) {
            NSNode node = ns.getNode(qnames[index]);
            if (node != null && node.getNodeTypeObj().equals(TYPE)) {
                Schema schema = (Schema) node;
                switch (abstractionType) {
                    case 1:
                        found = schema.containsElement(ncName);
                        break;
                    case 2:
                        found = schema.containsAttribute(ncName);
                        break;
                    case 3:
                        found = schema.containsType(ncName);
                        break;
                }
            }
            if (found) {
                break;
            }
        }
        return found;
    }

    /**
     * A transient schema or one without a target namespace never reports a match. Otherwise the
     * static lookup runs, and it may include this schema if the registry lists it.
     */
    public boolean containsInTargetNamespace(String ncName, int abstractionType) {
        if (_transient) {
            return false;
        }
        if (_targetNS != null) {
            return containsInTargetNamespace(getNamespace(), _targetNS, ncName, abstractionType);
        }
        return false;
    }

    public boolean containsSimpleType(String ncName) {
        if (ncName == null) {
            return false;
        }
        return _types.containsKey(ncName) && ((ContentType) _types.get(ncName)).getType() == ContentType.SIMPLE;
    }

    public boolean containsType(String ncName) {
        if (ncName == null) {
            return false;
        }
        return _types.containsKey(ncName);
    }

    public static final NSSchema create(Namespace ns, IData values) {
        return new NSSchema(ns, values);
    }

    public static final Values create(Namespace ns, NSName name, String targetNS, String url) throws IOException, WMDocumentException {
        return null;
    }

    public static final NSSchema create(Namespace ns, NSPackage nsPackage, NSName nsName) {
        return new NSSchema(ns, nsPackage, nsName);
    }

    public static final NSSchema create(Namespace ns, Values values) {
        return new NSSchema(ns, values);
    }

    public static final NSSchema create(Translator tx) {
        return null;
    }

    public static final WmAttribute createAttribute(IData values) {
        return WmAttribute.create(null, values);
    }

    public static final WmAttribute createAttribute(String ncName) {
        return WmAttribute.create(ncName);
    }

    public static final ComplexType createComplexType(String ncName) {
        return WmComplexType.create(ncName);
    }

    public static final ComplexType createComplexType(String ncName, String targetNS, String targetNCName) {
        return WmComplexType.create(ncName, targetNS, targetNCName);
    }

    public static final ContentType createContentType(IData values) {
        return null;
    }

    /**
     * If Datatype.create throws NSException, the exception is dropped and null is returned.
     */
    public static final SimpleType createDatatype(IData values) {
        SimpleType st = null;
        try {
            st = Datatype.create(values);
        } catch (NSException e) {
        }
        return st;
    }

    public static final SimpleType createDatatype(String ncName) throws NSException {
        return Datatype.create(ncName);
    }

    public static final SimpleType createDatatypeRef(QName qName) {
        return new DatatypeRef(qName);
    }

    public static final SimpleType createDatatypeRef(String targetNS, String ncName) {
        return new DatatypeRef(targetNS, ncName);
    }

    public static final WmElement createElement(IData values) {
        return WmElement.create(null, values);
    }

    public static final WmElement createElement(String ncName) {
        return WmElement.create(ncName);
    }

    public static final WmElement createElement(String targetNS, String targetNCName) {
        return WmElement.create(targetNS, targetNCName);
    }

    /**
     * Compiles the DTD at the URL through DTDCompiler into transient schemas.
     */
    public static final NSSchema[] createFromDTD(Namespace ns, String url) throws IOException, WMDocumentException, Exception {
        return DTDCompiler.compileIntoTransientSchemas(ns, url);
    }

    /**
     * Same as createFromDTD, but XSDCompiler parses an XML Schema document.
     */
    public static final NSSchema[] createFromXSD(Namespace ns, String url) throws IOException, WMDocumentException, Exception {
        return XSDCompiler.compileIntoTransientSchemas(ns, url);
    }

    public static final Values createFromXSD2(Namespace ns, String url) throws IOException, WMDocumentException, Exception {
        return XSDCompiler.compileIntoTransientSchemas2(ns, url);
    }

    public static final NSSchema createRef(Namespace ns, String name, NSName targetName) {
        return new NSSchemaRef(ns, name, targetName);
    }

    /**
     * The flag is set before the schema is returned, so collision checks in setTargetNamespace and
     * in the element and attribute puts are skipped from the start.
     */
    public static final NSSchema createTransientSchema(Namespace ns, NSPackage nsPackage, NSName nsName) {
        NSSchema schema = create(ns, nsPackage, nsName);
        schema.setTransient();
        return schema;
    }

    /**
     * Encodes getValues with IDataBinCoder into bytes and decodes them back, so the new node is
     * built from decoded data rather than from this node's table objects. If IOException is
     * thrown, the un-round-tripped values are used.
     */
    public Object deepClone() {
        Values values = getValues();
        IDataBinCoder coder = new IDataBinCoder();
        ByteOutputBuffer os = new ByteOutputBuffer();
        try {
            byte[] encData;
            coder.encode(os, values);
            encData = os.toByteArray();
            values = (Values) coder.decodeFromBytes(encData);
        } catch (IOException e) {
        }
        return create(getNamespace(), values);
    }

    public Enumeration elements() {
        return _elements.elements();
    }

    /**
     * Lookup order is elements, then attributes, then types. If "a" is both an element and a type,
     * the element is returned.
     */
    public Object get(String ncName) {
        if (ncName == null) {
            return null;
        }
        Object o = _elements.get(ncName);
        if (o != null) {
            return o;
        }
        o = _attributes.get(ncName);
        if (o != null) {
            return o;
        }
        return _types.get(ncName);
    }

    /**
     * Adds the fields after the base node's data. contentType is written as the string form of the
     * value getType returns. Target namespace, each table and the prefix pairs are written only
     * when non-null, and the cursor is destroyed before returning.
     */
    public IData getAsData() {
        IData val = super.getAsData();
        IDataCursor ic = val.getCursor();
        ic.insertAfter("contentType", Integer.toString(3));
        ic.insertAfter("name", _name);
        if (_targetNS != null) {
            ic.insertAfter("targetNamespace", _targetNS);
        }
        if (_attributes != null) {
            ic.insertAfter("attributes", ((IDataPortable) _attributes).getAsData());
        }
        if (_elements != null) {
            ic.insertAfter("elements", ((IDataPortable) _elements).getAsData());
        }
        if (_types != null) {
            ic.insertAfter("types", ((IDataPortable) _types).getAsData());
        }
        if (_uriReferencePrefixPairs != null) {
            ic.insertAfter("uriReferencePrefixPairs", _uriReferencePrefixPairs);
        }
        ic.destroy();
        return val;
    }

    public WmAttribute getAttribute(String ncName) {
        if (ncName != null) {
            return (WmAttribute) _attributes.get(ncName);
        }
        return null;
    }

    /**
     * Returns a sorted copy built from the table. The order comes from QuickSort's comparison of
     * the entries, not from insertion order.
     */
    public WmAttribute[] getAttributes() {
        if (_attributes != null) {
            return (WmAttribute[]) QuickSort.sort(HashtableToWmAttributeArray(_attributes));
        }
        return null;
    }

    public ComplexType getComplexType(String ncName) {
        if (ncName != null) {
            ContentType ct = (ContentType) _types.get(ncName);
            if (ct != null && ct.getType() == ContentType.COMPLEX) {
                return (ComplexType) ct;
            }
        }
        return null;
    }

    public WmElement getElement(String ncName) {
        if (ncName != null) {
            return (WmElement) _elements.get(ncName);
        }
        return null;
    }

    public WmElement[] getElements() {
        if (_elements != null) {
            return (WmElement[]) QuickSort.sort(HashtableToWmElementArray(_elements));
        }
        return null;
    }

    public String getName() {
        return _name;
    }

    /**
     * Names come back in hashtable key order, unsorted, unlike getElements.
     */
    public String[] getNamesOfElements() {
        String[] names = new String[_elements.size()];
        Enumeration keys = _elements.keys();
        int i = 0;
        while (keys.hasMoreElements()) {
            names[i++] = (String) keys.nextElement();
        }
        return names;
    }

    public String[] getNamesOfSimpleTypes() {
        return null;
    }

    /**
     * Each key is paired with the schema's current target namespace, which may be null.
     */
    public QName[] getQNamesOfElements() {
        QName[] names = new QName[_elements.size()];
        Enumeration keys = _elements.keys();
        int i = 0;
        while (keys.hasMoreElements()) {
            names[i++] = QName.create(getTargetNamespace(), (String) keys.nextElement());
        }
        return names;
    }

    public QName[] getQNamesOfTypes() {
        QName[] names = new QName[_types.size()];
        Enumeration keys = _types.keys();
        int i = 0;
        while (keys.hasMoreElements()) {
            names[i++] = QName.create(getTargetNamespace(), (String) keys.nextElement());
        }
        return names;
    }

    public SimpleType getSimpleType(String ncName) {
        if (ncName != null) {
            ContentType ct = (ContentType) _types.get(ncName);
            if (ct != null && ct.getType() == ContentType.SIMPLE) {
                return (SimpleType) ct;
            }
        }
        return null;
    }

    public String getTargetNamespace() {
        return _targetNS;
    }

    public int getType() {
        return 3;
    }

    public ContentType getType(String ncName) {
        if (ncName != null) {
            return (ContentType) _types.get(ncName);
        }
        return null;
    }

    public TypeDef[] getTypes() {
        if (_types != null) {
            return (TypeDef[]) QuickSort.sort(HashtableToTypeDefArray(_types));
        }
        return null;
    }

    public IData getURIReferencePrefixPairs() {
        return _uriReferencePrefixPairs;
    }

    /**
     * Unlike getAsData, every key is present even when its value is null. The result is merged
     * over the base node's values with copyFrom.
     */
    public Values getValues() {
        Object[][] o = {new Object[]{"contentType", Integer.toString(3)}, new Object[]{"name", _name}, new Object[]{"targetNamespace", _targetNS}, new Object[]{"attributes", _attributes != null ? ((ValuesCodable) _attributes).getValues() : null}, new Object[]{"elements", _elements != null ? ((ValuesCodable) _elements).getValues() : null}, new Object[]{"types", _types != null ? ((ValuesCodable) _types).getValues() : null}, new Object[]{"uriReferencePrefixPairs", _uriReferencePrefixPairs}};
        return super.getValues().copyFrom(new Values(o));
    }

    /**
     * Writes contentType as the "schema" string rather than the number used by getValues. Each
     * table's view is flattened with retrieveValuesArray, and the prefix pairs are left out.
     */
    public Values getView() {
        Object[][] o = {new Object[]{"contentType", VALUE_NSS_CONTENTTYPE}, new Object[]{"name", _name}, new Object[]{"targetNamespace", _targetNS}, new Object[]{"attributes", _attributes != null ? CodableHashtable.retrieveValuesArray(((Showable) _attributes).getView()) : null}, new Object[]{"elements", _elements != null ? CodableHashtable.retrieveValuesArray(((Showable) _elements).getView()) : null}, new Object[]{"types", _types != null ? CodableHashtable.retrieveValuesArray(((Showable) _types).getView()) : null}};
        return super.getValues().copyFrom(new Values(o));
    }

    public boolean isDestroyed() {
        return _isDestroyed;
    }

    /**
     * True only when all three tables are empty.
     */
    public boolean isEmpty() {
        return (_elements.size() > 0 || _types.size() > 0 || _attributes.size() > 0) ? false : true;
    }

    public boolean isTransient() {
        return _transient;
    }

    /**
     * Same search as containsInTargetNamespace, but it returns the NSName string of the first
     * schema holding the name, which the put methods place in their collision message. Returns
     * null when nothing is found or the namespace is null.
     */
    private static final String lookupInTargetNamespace(Namespace ns, String targetNamespace, String ncName, int abstractionType) {
        if (targetNamespace == null) {
            return null;
        }
        boolean found = false;
        NSName[] qnames = SchemaRegistry.resolve(targetNamespace);
        if (qnames == null) {
            return null;
        }
        for (int index = 0; index < qnames.length; index++) {
            NSNode node = ns.getNode(qnames[index]);
            if (node != null && node.getNodeTypeObj().equals(TYPE)) {
                Schema schema = (Schema) node;
                switch (abstractionType) {
                    case 1:
                        found = schema.containsElement(ncName);
                        break;
                    case 2:
                        found = schema.containsAttribute(ncName);
                        break;
                    case 3:
                        found = schema.containsType(ncName);
                        break;
                }
            }
            if (found) {
                return qnames[index].toString();
            }
        }
        return null;
    }

    /**
     * Returns null for transient schemas and for those without a target namespace, so element and
     * attribute puts then skip the registry.
     */
    private String lookupInTargetNamespace(String ncName, int abstractionType) {
        if (_transient) {
            return null;
        }
        if (_targetNS != null) {
            return lookupInTargetNamespace(getNamespace(), _targetNS, ncName, abstractionType);
        }
        return null;
    }

    /**
     * Flags every current entry destroyed without removing any. Called before reloading state and
     * on unregister, so entries handed out earlier report isDestroyed afterward.
     */
    private void markDestroyed() {
        if (_elements != null) {
            markDestroyed(_elements.elements());
        }
        if (_attributes != null) {
            markDestroyed(_attributes.elements());
        }
        if (_types != null) {
            markDestroyed(_types.elements());
        }
    }

    private void markDestroyed(Destroyable dest) {
        dest.setDestroyed();
    }

    /**
     * Each enumerated value is cast to Destroyable, so a table holding any other kind of object
     * throws ClassCastException here.
     */
    private void markDestroyed(Enumeration enumeration) {
        while (enumeration.hasMoreElements()) {
            markDestroyed((Destroyable) enumeration.nextElement());
        }
    }

    /**
     * Calls the static lookup directly, so unlike the element and attribute puts the check runs
     * even for a transient schema. With a null target namespace it finds nothing. The collision
     * check comes before the SCHEMA test, so a SCHEMA-kind value can still throw, but it is never
     * stored.
     */
    public ContentType put(ContentType ct) throws TNSException {
        String foundAt = lookupInTargetNamespace(getNamespace(), _targetNS, ct.getName(), 3);
        if (foundAt != null) {
            throw new TNSException(NSExceptionBundle.class, NSExceptionBundle.MSG_NAME_COLLISION, "", foundAt, foundAt);
        }
        int type = ct.getType();
        if (type == ContentType.SCHEMA) {
            return null;
        }
        // A same-named type is flagged destroyed before being replaced, and the put returns that
        // old entry.
        Object dup = _types.get(ct.getName());
        if (dup != null) {
            markDestroyed((Destroyable) dup);
        }
        return (ContentType) _types.put(ct.getName(), ct);
    }

    /**
     * Collision checking uses abstractionType 2. A replaced attribute with the same name is
     * returned without being flagged destroyed.
     */
    public WmAttribute put(WmAttribute attribute) throws TNSException {
        String foundAt = lookupInTargetNamespace(attribute.getName(), 2);
        if (foundAt != null) {
            throw new TNSException(NSExceptionBundle.class, NSExceptionBundle.MSG_NAME_COLLISION, "", foundAt, foundAt);
        }
        return (WmAttribute) _attributes.put(attribute.getName(), attribute);
    }

    /**
     * Uses abstractionType 1. As with attributes, a replaced element is returned but not flagged.
     */
    public WmElement put(WmElement element) throws TNSException {
        String foundAt = lookupInTargetNamespace(element.getName(), 1);
        if (foundAt != null) {
            throw new TNSException(NSExceptionBundle.class, NSExceptionBundle.MSG_NAME_COLLISION, "", foundAt, foundAt);
        }
        return (WmElement) _elements.put(element.getName(), element);
    }

    /**
     * Delegates to SchemaRegistry and does not change _registered itself.
     */
    public boolean register() {
        return SchemaRegistry.register(this);
    }

    /**
     * A removed attribute is flagged destroyed before being returned. A missing name yields null.
     */
    public WmAttribute removeAttribute(String ncName) {
        if (ncName == null) {
            return null;
        }
        WmAttribute attribute = (WmAttribute) _attributes.remove(ncName);
        if (attribute != null) {
            attribute.setDestroyed();
        }
        return attribute;
    }

    public WmElement removeElement(String ncName) {
        if (ncName == null) {
            return null;
        }
        WmElement element = (WmElement) _elements.remove(ncName);
        if (element != null) {
            element.setDestroyed();
        }
        return element;
    }

    /**
     * Only types that implement Destroyable get flagged. Others are returned unchanged.
     */
    public ContentType removeType(String ncName) {
        if (ncName == null) {
            return null;
        }
        ContentType ct = (ContentType) _types.remove(ncName);
        if (ct != null && (ct instanceof Destroyable)) {
            ((Destroyable) ct).setDestroyed();
        }
        return ct;
    }

    public void setDestroyed() {
        _isDestroyed = true;
    }

    /**
     * Current entries are flagged destroyed first, then the base node loads its part.
     */
    public void setFromData(IData values) {
        markDestroyed();
        super.setFromData(values);
        IDataCursor ic = values.getCursor();
        _name = IDataUtil.getString(ic, "name");
        _targetNS = IDataUtil.getString(ic, KEY_NSS_TARGETNS);
        IData in = (IData) IDataUtil.get(ic, "attributes");
        // An existing table is refilled in place, and a new SymbolSpace is built only when none
        // exists. If the key is absent, the table keeps its old entries even though they were just
        // flagged destroyed.
        if (in != null) {
            if (_attributes != null) {
                ((IDataPortable) _attributes).setFromData(in);
            } else {
                _attributes = new SymbolSpace(this, in);
            }
        }
        in = (IData) IDataUtil.get(ic, "elements");
        if (in != null) {
            if (_elements != null) {
                ((IDataPortable) _elements).setFromData(in);
            } else {
                _elements = new SymbolSpace(this, in);
            }
        }
        in = (IData) IDataUtil.get(ic, "types");
        if (in != null) {
            if (_types != null) {
                ((IDataPortable) _types).setFromData(in);
            } else {
                _types = new SymbolSpace(this, in);
            }
        }
        // Always overwritten, so input without this key clears the prefix pairs to null.
        _uriReferencePrefixPairs = (IData) IDataUtil.get(ic, KEY_NSS_URI_REFERENCE_PREFIX_PAIRS);
        ic.destroy();
    }

    public void setName(String name) {
        _name = name;
    }

    public void setRegistration() {
        _registered = true;
    }

    /**
     * A transient schema just takes the new value, with no collision check or registration change.
     */
    public void setTargetNamespace(String targetNamespace) throws TNSException {
        if (_transient) {
            _targetNS = targetNamespace;
            return;
        }
        boolean hasNewNS = targetNamespace != null;
        boolean hadNS = _targetNS != null;
        boolean wasRegistered = _registered;
        // True when nothing changes: both namespaces are null, or both are equal. Old "a" with new
        // "a" returns early; old "a" with new null proceeds.
        boolean D = (hasNewNS && hadNS && _targetNS.equals(targetNamespace)) || (!hasNewNS && !hadNS);
        if (D) {
            return;
        }
        if (hasNewNS && !D) {
            // Only a non-null new namespace is checked against the schemas already registered
            // under it. Attribute names are not compared here.
            NSName[] qnames = SchemaRegistry.resolve(targetNamespace);
            if (qnames != null) {
                Enumeration elements = null;
                Enumeration types = null;
                Enumeration attributes = null;
                Vector errors = new Vector();
                for (int index = 0; index < qnames.length; index++) {
                    NSNode node = ns.getNode(qnames[index]);
                    if (node != null && node.getNodeTypeObj().equals(TYPE)) {
                        Schema schema = (Schema) node;
                        // A key enumeration is rebuilt only once it is exhausted, so each schema
                        // node is compared against the full set of names.
                        if (elements == null || !elements.hasMoreElements()) {
                            elements = _elements.keys();
                        }
                        while (elements.hasMoreElements()) {
                            String name = (String) elements.nextElement();
                            if (schema.containsElement(name)) {
                                // Message form: "{ns} po - element decl - in folder:schema", with
                                // the namespace in braces, the name, the kind and the schema that
                                // holds it.
                                errors.addElement(new StringBuffer("{").append(targetNamespace).append("} ").append(name).append(" - element decl - in ").append(qnames[index]).toString());
                            }
                        }
                        if (types == null || !types.hasMoreElements()) {
                            types = _types.keys();
                        }
                        while (types.hasMoreElements()) {
                            String name = (String) types.nextElement();
                            if (schema.containsType(name)) {
                                errors.addElement(new StringBuffer("{").append(targetNamespace).append("} ").append(name).append(" - type def - in ").append(qnames[index]).toString());
                            }
                        }
                    }
                }
                // All collisions are collected before throwing, one message per line, so a caller
                // sees every clash at once.
                if (errors.size() > 0) {
                    StringBuffer sb = new StringBuffer();
                    int size = errors.size();
                    for (int i = 0; i < size; i++) {
                        sb.append(new StringBuffer(String.valueOf((String) errors.elementAt(i))).append('\n').toString());
                    }
                    throw new TNSException("Name collision (s)", sb.toString());
                }
            }
        }
        // Unregisters under the old namespace before the field changes, then re-registers only
        // when the new namespace is non-null. Moving a registered schema to null leaves it
        // unregistered.
        if (wasRegistered && !D) {
            SchemaRegistry.unregister(this);
        }
        if (!D) {
            _targetNS = targetNamespace;
        }
        if (hasNewNS && wasRegistered && !D) {
            SchemaRegistry.register(this);
        }
    }

    private void setTransient() {
        _transient = true;
    }

    public void setURIReferencePrefixPairs(IData idata) {
        _uriReferencePrefixPairs = idata;
    }

    /**
     * Mirrors setFromData for Values input. Entries are flagged destroyed, tables are refilled in
     * place or created, and absent table keys leave the old tables alone.
     */
    public void setValues(Values values) {
        markDestroyed();
        super.setValues(values);
        _name = values.getString("name");
        _targetNS = values.getString(KEY_NSS_TARGETNS);
        Values in = values.getValues("attributes");
        if (in != null) {
            if (_attributes != null) {
                ((ValuesCodable) _attributes).setValues(in);
            } else {
                _attributes = new SymbolSpace(this, in);
            }
        }
        in = values.getValues("elements");
        if (in != null) {
            if (_elements != null) {
                ((ValuesCodable) _elements).setValues(in);
            } else {
                _elements = new SymbolSpace(this, in);
            }
        }
        in = values.getValues("types");
        if (in != null) {
            if (_types != null) {
                ((ValuesCodable) _types).setValues(in);
            } else {
                _types = new SymbolSpace(this, in);
            }
        }
        // Overwritten even when the key is missing, which sets it to null.
        _uriReferencePrefixPairs = (IData) values.get(KEY_NSS_URI_REFERENCE_PREFIX_PAIRS);
    }

    /**
     * Builds a text dump from the NSName and fields, with each table written through its own
     * toString.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("Schema dump \n\n");
        sb.append(new StringBuffer("NSName =").append(getNSName().toString()).append('\n').toString());
        sb.append(new StringBuffer("name =").append(_name).append('\n').toString());
        sb.append("contentType = SCHEMA\n");
        sb.append(new StringBuffer("targetNS = ").append(_targetNS).append('\n').toString());
        sb.append(new StringBuffer("attributes = ").append(_attributes).append('\n').toString());
        sb.append(new StringBuffer("elements = ").append(_elements).append('\n').toString());
        sb.append(new StringBuffer("types = ").append(_types).append("\n").toString());
        return sb.toString();
    }

    public Enumeration types() {
        return _types.elements();
    }

    /**
     * Entries are flagged destroyed before unregistering, but they stay in the tables.
     */
    public boolean unregister() {
        markDestroyed();
        return SchemaRegistry.unregister(this);
    }

    public boolean validate(ElementNode node, Object workspace) {
        return true;
    }

    public boolean validate(String data, Object context) {
        return false;
    }
}
