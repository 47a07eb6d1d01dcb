package com.wm.xsd.mapper;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.SimpleType;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.XMLUtils;
import com.wm.xsd.component.Namespaces;
import com.wm.xsd.component.XSAttribute;
import com.wm.xsd.component.XSAttributeReference;
import com.wm.xsd.component.XSComplexContent;
import com.wm.xsd.component.XSComplexType;
import com.wm.xsd.component.XSComponentFactory;
import com.wm.xsd.component.XSContentType;
import com.wm.xsd.component.XSElement;
import com.wm.xsd.component.XSElementParticle;
import com.wm.xsd.component.XSImport;
import com.wm.xsd.component.XSParticle;
import com.wm.xsd.component.XSSchema;
import com.wm.xsd.component.XSSequence;
import com.wm.xsd.component.XSSimpleType;
import com.wm.xsd.component.XSTypeDefinition;
import com.wm.xsd.mapper.resources.MapperExceptionBundle;
import com.wm.xsd.util.BuiltInSimpleTypes;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Maps document types to XML Schema components, one schema per target namespace:
 * <ul>
 * <li>a record becomes a complex type: a sequence of its fields, its "@" fields as attributes;
 * a record that is not closed also takes any element and any attribute (lax); a "*body" field
 * makes the content mixed, or, when it has a simple type and all other fields are attributes,
 * simple content;</li>
 * <li>a string field becomes an element of its simple type (a built-in, a named type, or an
 * anonymous type made from its facets), an object field one of xsd:anyType, a record field one of
 * an anonymous complex type (in SOAP RPC style a top-level one of a type named document_field), a
 * document reference one of the named type of the referenced document type;</li>
 * <li>a list occurs without bound (in SOAP RPC style it becomes a SOAP encoded array); an
 * optional field may be absent.</li>
 * </ul>
 * What XML Schema cannot describe (string tables, invalid names, several "*body" fields,
 * attributes that are lists or occur twice, missing document types...) is reported as an error
 * (see MapperExceptionBundle); mapping goes on with the other fields.
 */
class XSDMapper implements IXSDMapper {

	static final String STAR_BODY = "*body";
	static final String ATTRIBUTE_PREFIX = "@";

	static final Name XSD_NS = Name.create("http://www.w3.org/2001/XMLSchema");
	static final Name SOAP_ENC_NS = Name.create("http://schemas.xmlsoap.org/soap/encoding/");
	static final QName XSD_STRING = QName.create(XSD_NS, Name.create("string"));
	static final QName XSD_ANY_TYPE = QName.create(XSD_NS, Name.create("anyType"));
	static final QName SOAP_ENC_ARRAY = QName.create(SOAP_ENC_NS, Name.create("Array"));
	static final QName SOAP_ENC_ARRAY_TYPE = QName.create(SOAP_ENC_NS, Name.create("arrayType"));
	static final String NO_TNS_URL = "no-tns.xsd";

	private boolean _useGlobalDecl;
	private boolean _useSchemaLocation;
	private boolean _useRPC;

	// state of one map() call
	private Name _uri;
	private Vector _schemaKeys;
	private Hashtable _schemata;
	private Hashtable _namedTypes;
	private HashSet _inProgress;
	private boolean _recursionReported;
	private String _node;
	private Vector _warnings;
	private Vector _errors;

	XSDMapper() {
	}

	public void setUseGlobalDeclForTopLevelField(boolean use) {
		_useGlobalDecl = use;
	}

	public void setUseSchemaLocation(boolean use) {
		_useSchemaLocation = use;
	}

	public void setUseSoapRPCStyle(boolean use) {
		_useRPC = use;
	}

	public IResult map(NSRecord[] records, Name namespace) throws XSDMapperException {
		_uri = namespace;
		_schemaKeys = new Vector();
		_schemata = new Hashtable();
		_namedTypes = new Hashtable();
		_inProgress = new HashSet();
		_recursionReported = false;
		_warnings = new Vector();
		_errors = new Vector();

		QName[] typeNames = new QName[records.length];
		for (int i = 0; i < records.length; i++) {
			if (records[i] != null)
				typeNames[i] = mapDocumentType(records[i], records[i].getNSName(), recordTypeName(records[i]));
		}

		// prefixes and file names, then the schema locations of the imports
		Namespaces namespaces = XSComponentFactory.createNamespaces();
		Hashtable urls = new Hashtable();
		XSSchema[] schemata = new XSSchema[_schemaKeys.size()];
		for (int i = 0; i < schemata.length; i++) {
			Object key = _schemaKeys.elementAt(i);
			schemata[i] = (XSSchema) _schemata.get(key);
			if (key == IResult.NULL) {
				urls.put(key, NO_TNS_URL);
			} else {
				Name tns = Name.create((String) key);
				namespaces.put(tns, null);
				urls.put(key, namespaces.getPrefix(tns).toString() + ".xsd");
			}
		}
		if (_useSchemaLocation) {
			for (int i = 0; i < schemata.length; i++) {
				XSImport[] imports = schemata[i].imports();
				for (int j = 0; j < imports.length; j++) {
					String url = (String) urls.get(imports[j].getNamespace().toString());
					if (url != null)
						imports[j].setSchemaLocation(url);
				}
			}
		}
		return new Result(schemata, namespaces, urls, typeNames, toArray(_warnings), toArray(_errors));
	}

	/**
	 * The type of a document type, made once per document type (by its name) in the schema of
	 * the mapping's namespace, or of the record's XML namespace.
	 */
	private QName mapDocumentType(NSRecord record, NSName id, String localName) {
		Object key = (id != null) ? (Object) id : (Object) record;
		QName typeName = (QName) _namedTypes.get(key);
		if (typeName != null) {
			if (_inProgress.contains(key) && !_recursionReported) {
				_recursionReported = true;
				warning(MapperExceptionBundle.WARNING_RECURSIVE_DOC, null);
			}
			return typeName;
		}
		Name tns = (_uri != null) ? _uri : record.getXmlNamespace();
		typeName = QName.create(tns, Name.create(localName));
		_namedTypes.put(key, typeName);

		String node = _node;
		if (_node == null)
			_node = localName;
		XSSchema schema = schemaFor(tns);
		XSComplexType type = XSComponentFactory.createComplexType(typeName);
		schema.addTypeDefinition(type);
		_inProgress.add(key);
		fillComplexType(type, record, schema, node == null);
		_inProgress.remove(key);
		_node = node;
		return typeName;
	}

	/**
	 * A document type is named after its node, a record without one (a signature) after itself.
	 */
	private static String recordTypeName(NSRecord record) {
		NSName id = record.getNSName();
		if (id != null && id.getNodeName() != null)
			return id.getNodeName().toString();
		return record.getName();
	}

	private void fillComplexType(XSComplexType type, NSRecord record, XSSchema schema, boolean topLevel) {
		NSField[] fields = record.getFields();
		String recordName = record.getName();
		NSField body = null;
		Vector attributes = new Vector();
		Vector elements = new Vector();
		for (int i = 0; i < fields.length; i++) {
			String name = fields[i].getName();
			if (STAR_BODY.equals(name)) {
				if (body != null)
					error(MapperExceptionBundle.DUP_STAR_BODY, recordName);
				else
					body = fields[i];
			} else if (name != null && name.startsWith(ATTRIBUTE_PREFIX)) {
				attributes.addElement(fields[i]);
			} else {
				elements.addElement(fields[i]);
			}
		}

		boolean open = !record.isClosed();
		if (open && _useRPC) {
			warning(MapperExceptionBundle.RPC_RECORD_NO_OPEN, recordName);
			open = false;
		}

		XSContentType content;
		boolean simpleBody = body != null && body.getType() == NSField.FIELD_STRING && body.getContentType() instanceof SimpleType;
		if (simpleBody) {
			if (elements.size() > 0) {
				error(MapperExceptionBundle.INVALID_CONTENT_MODEL, recordName);
				return;
			}
			XSSimpleType simple = XSComponentFactory.createSimpleType(null, (SimpleType) body.getContentType());
			simple.setFromSimpleContent(true);
			content = XSComponentFactory.createSimpleContent(simple);
		} else {
			XSSequence sequence = XSComponentFactory.createSequence();
			for (int i = 0; i < elements.size(); i++) {
				XSParticle particle = mapElement((NSField) elements.elementAt(i), schema, topLevel);
				if (particle != null)
					sequence.addParticle(particle);
			}
			if (open) {
				XSElementParticle any = XSComponentFactory.createElementParticle(XSComponentFactory.createAny());
				any.setMinOccurs(0);
				any.setMaxOccurs(XSParticle.UNBOUNDED);
				sequence.addParticle(any);
			}
			XSComplexContent complex = XSComponentFactory.createComplexContent(sequence);
			complex.setMixed(body != null);
			content = complex;
		}

		HashSet names = new HashSet();
		for (int i = 0; i < attributes.size(); i++) {
			NSField field = (NSField) attributes.elementAt(i);
			XSAttribute attribute = mapAttribute(field, schema);
			if (attribute == null)
				continue;
			if (!names.add(attribute.getQName().getNCName())) {
				error(MapperExceptionBundle.DUP_ATTR, recordName);
				continue;
			}
			content.addAttributeDeclaration(attribute);
		}
		if (open)
			content.addAttributeDeclaration(XSComponentFactory.createAnyAttribute());
		type.setContentType(content);
	}

	/**
	 * The local name of a field (its name without prefix); null, with an error, when it cannot
	 * name an element or attribute.
	 */
	private String localName(NSField field, String name) {
		int colon = name.indexOf(':');
		if (colon >= 0) {
			if (field.getXmlNamespace() == null) {
				error(MapperExceptionBundle.PREFIX_WO_NAMESPACE, field.getName());
				return null;
			}
			name = name.substring(colon + 1);
		}
		if (!XMLUtils.validateNCName(name)) {
			error(MapperExceptionBundle.INVALID_NC_NAME, field.getName());
			return null;
		}
		return name;
	}

	private XSParticle mapElement(NSField field, XSSchema schema, boolean topLevel) {
		String local = localName(field, field.getName());
		if (local == null)
			return null;
		int dim = field.getDimensions();
		if (field.getType() == NSField.FIELD_STRING && dim > 1) {
			error(MapperExceptionBundle.CANNOT_CONVERT_TABLE_TO_XSD, field.getName());
			return null;
		}
		XSTypeDefinition type = mapType(field, local, schema);
		if (type == null)
			return null;
		if (_useRPC && dim > 0)
			type = soapArray(type, local, dim, schema);
		else if (_useRPC && topLevel && type.getQName() == null) {
			// an RPC part is typed, so a top-level field's anonymous type is named after document and field
			QName name = QName.create(tns(schema), Name.create(_node + "_" + local));
			nameType(type, name, schema);
			type = XSComponentFactory.createTypeReference(name);
		}

		Name fieldNs = field.getXmlNamespace();
		Name tns = tns(schema);
		// in document style the parts of generated WSDL messages name the top-level fields as elements
		boolean global = (topLevel && (_useGlobalDecl || !_useRPC)) || (fieldNs != null && !fieldNs.equals(tns));
		XSElement element;
		if (global) {
			Name elementNs = (fieldNs != null) ? fieldNs : tns;
			QName elementName = QName.create(elementNs, Name.create(local));
			XSSchema target = schemaFor(elementNs);
			if (!target.containsElementDeclaration(elementName)) {
				XSElement declaration = XSComponentFactory.createElement(0, elementName);
				declaration.setTypeDefinition(type);
				declaration.setNillable(field.isNillable());
				target.addElementDeclaration(declaration);
				if (target != schema)
					importInto(target, type.getQName());
			}
			importInto(schema, elementName);
			element = XSComponentFactory.createElementReference(elementName);
		} else {
			element = XSComponentFactory.createElement(0, QName.create(fieldNs, Name.create(local)));
			element.setTypeDefinition(type);
			element.setNillable(field.isNillable());
			importInto(schema, type.getQName());
		}
		XSElementParticle particle = XSComponentFactory.createElementParticle(element);
		particle.setMinOccurs(field.isOptional() ? 0 : 1);
		if (dim > 0 && !_useRPC)
			particle.setMaxOccurs(XSParticle.UNBOUNDED);
		return particle;
	}

	private XSAttribute mapAttribute(NSField field, XSSchema schema) {
		String local = localName(field, field.getName().substring(ATTRIBUTE_PREFIX.length()));
		if (local == null)
			return null;
		if (field.getDimensions() > 0) {
			error(MapperExceptionBundle.TWO_DIM_ATTR, field.getName());
			return null;
		}
		XSTypeDefinition type = (field.getType() == NSField.FIELD_STRING)
		                        ? mapType(field, local, schema)
		                        : XSComponentFactory.createTypeReference(XSD_STRING);
		if (type == null)
			return null;
		XSAttribute attribute = XSComponentFactory.createAttribute(0, QName.create((Name) null, Name.create(local)));
		attribute.setTypeDefinition(type);
		attribute.setRequired(!field.isOptional());
		importInto(schema, type.getQName());
		return attribute;
	}

	/**
	 * The type of a field's values; null, with an error, when there is none.
	 */
	private XSTypeDefinition mapType(NSField field, String local, XSSchema schema) {
		switch (field.getType()) {
			case NSField.FIELD_STRING: // string
				Object content = field.getContentType();
				if (!(content instanceof SimpleType))
					return XSComponentFactory.createTypeReference(XSD_STRING);
				SimpleType simple = (SimpleType) content;
				if (simple.isProxy()) {
					QName name = field.getSchemaTypeName();
					if (name == null) {
						error(MapperExceptionBundle.TARGET_TYPE_NOT_FOUND, simple.getName());
						return null;
					}
					return typeReference(field, name);
				}
				if (simple.getQName() != null)
					return typeReference(field, simple.getQName());
				return XSComponentFactory.createSimpleType(null, simple);

			case NSField.FIELD_RECORD: // record
				NSRecord record = (NSRecord) field;
				QName encodingTypeName = record.getSchemaTypeName();
				if (encodingTypeName != null) {
					if (encodingTypeName.getNamespaceName() == null) {
						error(MapperExceptionBundle.ENCODING_TYPE_NAME_MISS_NS,
						      new Object[] { field.getName(), encodingTypeName.getNCName() });
						return null;
					}
					XSSchema target = schemaFor(encodingTypeName.getNamespaceName());
					if (!target.containsTypeDefinition(encodingTypeName)) {
						XSComplexType named = XSComponentFactory.createComplexType(encodingTypeName);
						target.addTypeDefinition(named);
						fillComplexType(named, record, target, false);
					}
					return XSComponentFactory.createTypeReference(encodingTypeName);
				}
				XSComplexType anonymous = XSComponentFactory.createComplexType(null);
				fillComplexType(anonymous, record, schema, false);
				return anonymous;

			case NSField.FIELD_RECORDREF: // document reference
				NSRecordRef reference = (NSRecordRef) field;
				NSName target = reference.getTargetName();
				// the target must be a document type of the reference's namespace
				Namespace namespace = reference.getNamespace();
				NSRecord document = null;
				if (target != null && namespace != null && namespace.getNode(target) instanceof NSRecord)
					document = reference.getNSRecord();
				if (document == null) {
					error(MapperExceptionBundle.CANNOT_GET_RECORD, String.valueOf(target));
					return null;
				}
				return XSComponentFactory.createTypeReference(
				           mapDocumentType(document, target, target.getNodeName().toString()));

			default: // object
				return XSComponentFactory.createTypeReference(XSD_ANY_TYPE);
		}
	}

	private XSTypeDefinition typeReference(NSField field, QName name) {
		if (BuiltInSimpleTypes.isBuiltIn(name))
			return XSComponentFactory.createTypeReference(BuiltInSimpleTypes.map(name));
		if (name.getNamespaceName() == null) {
			error(MapperExceptionBundle.ENCODING_TYPE_NAME_MISS_NS, new Object[] { field.getName(), name.getNCName() });
			return null;
		}
		return XSComponentFactory.createTypeReference(name);
	}

	/**
	 * A SOAP encoded array type of the given item type and rank (ArrayOfstring, ArrayOf2Dstring
	 * ...), made once in the schema. An anonymous item type is first named after the field
	 * (fieldArrayItem).
	 */
	private XSTypeDefinition soapArray(XSTypeDefinition item, String local, int dim, XSSchema schema) {
		Name tns = tns(schema);
		QName itemName = item.getQName();
		if (itemName == null) {
			itemName = QName.create(tns, Name.create(local + "ArrayItem"));
			nameType(item, itemName, schema);
		}
		StringBuffer rank = new StringBuffer("[");
		for (int i = 1; i < dim; i++)
			rank.append(',');
		rank.append(']');
		String arrayLocal = "ArrayOf" + (dim > 1 ? dim + "D" : "") + itemName.getNCName();
		QName arrayName = QName.create(tns, Name.create(arrayLocal));
		if (!schema.containsTypeDefinition(arrayName)) {
			XSComplexType array = XSComponentFactory.createComplexType(arrayName);
			array.setIsSoapArrayType(true);
			array.setBaseTypeName(SOAP_ENC_ARRAY);
			XSComplexContent content = XSComponentFactory.createComplexContent(XSComponentFactory.createSequence());
			XSAttributeReference arrayType = XSComponentFactory.createAttributeReference(SOAP_ENC_ARRAY_TYPE);
			arrayType.setArrayTypeValue(QName.create(itemName.getNamespaceName(),
			                                         Name.create(itemName.getNCName() + rank)));
			content.addAttributeDeclaration(arrayType);
			array.setContentType(content);
			schema.addTypeDefinition(array);
			importInto(schema, SOAP_ENC_ARRAY);
			importInto(schema, itemName);
		}
		return XSComponentFactory.createTypeReference(arrayName);
	}

	/**
	 * Adds an anonymous type to the schema once, under the given name.
	 */
	private static void nameType(XSTypeDefinition type, QName name, XSSchema schema) {
		if (schema.containsTypeDefinition(name))
			return;
		XSTypeDefinition named;
		if (type instanceof XSSimpleType) {
			named = XSComponentFactory.createSimpleType(name, ((XSSimpleType) type).getSimpleType());
		} else {
			XSComplexType complex = XSComponentFactory.createComplexType(name);
			complex.setContentType(((XSComplexType) type).getContentType());
			named = complex;
		}
		schema.addTypeDefinition(named);
	}

	/**
	 * The schema of a target namespace (null for none), made on first use.
	 */
	private XSSchema schemaFor(Name tns) {
		Object key = (tns != null) ? (Object) tns.toString() : IResult.NULL;
		XSSchema schema = (XSSchema) _schemata.get(key);
		if (schema == null) {
			schema = XSComponentFactory.createSchema(tns != null ? tns.toString() : null);
			_schemata.put(key, schema);
			_schemaKeys.addElement(key);
		}
		return schema;
	}

	private static Name tns(XSSchema schema) {
		String tns = schema.getTargetNamespace();
		return (tns != null) ? Name.create(tns) : null;
	}

	/**
	 * Lets the schema refer to a component of another namespace by importing it.
	 */
	private static void importInto(XSSchema schema, QName name) {
		Name ns = (name != null) ? name.getNamespaceName() : null;
		if (ns == null || ns.equals(XSD_NS) || ns.equals(tns(schema)) || schema.containsImport(ns))
			return;
		schema.addImport(XSComponentFactory.createImport(ns));
	}

	private void warning(String key, String argument) {
		IData warning = IDataFactory.create();
		IDataCursor c = warning.getCursor();
		c.insertAfter("warningMessage", message(key, argument == null ? new Object[0] : new Object[] { argument }));
		c.insertAfter("node", _node);
		c.destroy();
		_warnings.addElement(warning);
	}

	private void error(String key, String argument) {
		error(key, new Object[] { argument });
	}

	private void error(String key, Object[] arguments) {
		IData error = IDataFactory.create();
		IDataCursor c = error.getCursor();
		c.insertAfter("errorMessage", message(key, arguments));
		c.insertAfter("node", _node);
		c.destroy();
		_errors.addElement(error);
	}

	private static String message(String key, Object[] arguments) {
		return new XSDMapperException(MapperExceptionBundle.class, key, "", arguments).getLocalizedMessage();
	}

	private static IData[] toArray(Vector v) {
		if (v.isEmpty())
			return null;
		IData[] array = new IData[v.size()];
		v.copyInto(array);
		return array;
	}

	/**
	 * The outcome of one map() call.
	 */
	static class Result implements IResult {

		private XSSchema[] _schemata;
		private Namespaces _namespaces;
		private Hashtable _urls;
		private QName[] _typeNames;
		private IData[] _warnings;
		private IData[] _errors;

		Result(XSSchema[] schemata, Namespaces namespaces, Hashtable urls, QName[] typeNames,
		       IData[] warnings, IData[] errors) {
			_schemata = schemata;
			_namespaces = namespaces;
			_urls = urls;
			_typeNames = typeNames;
			_warnings = warnings;
			_errors = errors;
		}

		public boolean successful() {
			return _errors == null;
		}

		public IData[] getWarnings() {
			return _warnings;
		}

		public IData[] getErrors() {
			return _errors;
		}

		public XSSchema[] getSchemata() {
			return _schemata;
		}

		public Namespaces getNamespaces() {
			return _namespaces;
		}

		public Hashtable getSchemaURLs() {
			return _urls;
		}

		public QName[] getTypeNamesForInputDocumentTypes() {
			return _typeNames;
		}
	}
}
