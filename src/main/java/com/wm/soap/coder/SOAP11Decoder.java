/*
 * Decodes a SOAP 1.1 encoded body into IData and typed values through startElement, characters and
 * endElement calls that nest like the elements. startElement reads an element's encoding
 * attributes and its parent's schema field meta to choose a mode and type coder, then pushes a
 * ProcessingState on the shared context; characters decodes text into the top state; endElement
 * pops it, builds any array or complex container from its children, records it by id and adds it
 * to the new top state. An href to an element not yet decoded becomes a forward ref kept by the
 * context, and the true root's result becomes the pipeline.
 */
package com.wm.soap.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.xml.Attribute;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.soap.coder.resources.SoapCoderRuntimeExceptionBundle;
import com.wm.util.JournalLogger;
import com.wm.util.List;
import com.wm.util.NCName;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.XMLUtils;

class SOAP11Decoder extends StyleDecoder
{

	private static final boolean debug = false;
	private static final boolean debug1 = false;
	private static final boolean debugDecode = false;
	private static final boolean debug2 = false;
	private static final boolean debug3 = false;
	private static final boolean debug4 = false;
	private static final boolean debugVerbose = false;

	private static final Name TYPE = Name.create("type");
	private static final Name NULL = Name.create("null");
	private static final Name NIL = Name.create("nil");
	private static final String ONE = "1";
	private static final String ZERO = "0";

	private static final Name ARRAY_TYPE = Name.create("arrayType");
	private static final Name POSITION = Name.create("position");
	private static final Name OFFSET = Name.create("offset");

	/**
	 * Three schema-instance namespaces are accepted, so nil, null and type attributes are
	 * recognised under any of them.
	 */
	private static final Name XSI_LC	= Name.create ("http://www.w3.org/1999/XMLSchema-instance");
	private static final Name XSI_CR	= Name.create ("http://www.w3.org/2000/10/XMLSchema-instance");
	private static final Name XSI_10	= Name.create ("http://www.w3.org/2001/XMLSchema-instance");

	/**
	 * Each index equals the position of its name in WIRE_META_TAGS, because computeWireMetaTagID
	 * returns that position as the tag id used in the switch statements below.
	 */
	private static final int iXSI_NIL		= 0;
	private static final int iXSI_NULL_CR	= 1;
	private static final int iXSI_NULL_LC	= 2;
	private static final int iHREF			= 3;
	private static final int iID			= 4;
	private static final int iXSI_TYPE_10	= 5;
	private static final int iXSI_TYPE_CR	= 6;
	private static final int iXSI_TYPE_LC	= 7;
	private static final int iSOAP_ENC_ARRAY_TYPE	= 8;
	private static final int iSOAP_ENC_POSITION		= 9;
	private static final int iSOAP_ENC_OFFSET		= 10;
	private static final int iSOAP_ENC_ROOT			= 11;
	private static final int iPLAN_B				= 12;

	private static final QName XSI_NIL		= QName.create (XSI_10, NIL);
	private static final QName XSI_NULL_CR	= QName.create (XSI_CR, NULL);
	private static final QName XSI_NULL_LC	= QName.create (XSI_LC, NULL);
	private static final QName HREF			= QName.create (null, Name.create ("href"));
	private static final QName ID			= QName.create (null, Name.create ("id"));
	private static final QName XSI_TYPE_10	= QName.create (XSI_10, TYPE);
	private static final QName XSI_TYPE_CR	= QName.create (XSI_CR, TYPE);
	private static final QName XSI_TYPE_LC	= QName.create (XSI_LC, TYPE);

	private static final QName SOAP_ENC_ARRAY_TYPE	= QName.create (SoapConstants.SOAP_ENCODING_11_NS, ARRAY_TYPE);
	private static final QName SOAP_ENC_POSITION	= QName.create (SoapConstants.SOAP_ENCODING_11_NS, POSITION);
	private static final QName SOAP_ENC_OFFSET		= QName.create (SoapConstants.SOAP_ENCODING_11_NS, OFFSET);
	private static final QName SOAP_ENC_ROOT		= QName.create (SoapConstants.SOAP_ENCODING_11_NS, SoapConstants.ROOT);
	private static final QName PLAN_B				= QName.create (null, "anonymous");

	private static final QName[] WIRE_META_TAGS = {   
			XSI_NIL,
			XSI_NULL_CR,
			XSI_NULL_LC,
			HREF,
			ID,
			XSI_TYPE_10,
			XSI_TYPE_CR,
			XSI_TYPE_LC,
			SOAP_ENC_ARRAY_TYPE,
			SOAP_ENC_POSITION,
			SOAP_ENC_OFFSET,
			SOAP_ENC_ROOT,
			PLAN_B
	};	

	/**
	 * Added when an element has no nil, null, href or type attribute, so startElement still runs
	 * its default branch and resolves the element from schema meta or type lookup.
	 */
	private static final WireMetaTag NON_DESCRIPTIVE = new WireMetaTag (iPLAN_B, "trash");

	SOAP11Decoder(Context context, EncodingRegistry registry)
	{
		super(context, registry);
	}

	/**
	 * Text is dropped for href, null and true-root elements, for arrays declared empty and for
	 * states without a coder; otherwise it is decoded and stored as the current element's value.
	 */
	void characters(String string)
	{
		ProcessingState parent = this._context.getCurrentState();
		int mode = parent.getMode();
		switch (mode)
		{
		case ProcessingState.MODE_HREF:
		case ProcessingState.MODE_NULL:
		case ProcessingState.MODE_TRUE_ROOT:
			// ignore
			break;
		default:
			ArrayType arrayType = parent.getArrayType();
			if (arrayType != null) {
				if (arrayType.isEmptyArray()) {
					return;
				}
			}

			ITypeCoder coder = parent.getTypeCoder();
			if (coder == null) {
				break;
			}
			// A complex coder cannot decode text, so the String coder is used here; the state
			// keeps its complex coder, and endElement then replaces this string with the container
			// built from the children.
			if (coder.isComplexTypeCoder()) {
				JournalLogger.log (16, JournalLogger.FAC_CODER, JournalLogger.INFO, parent.getAccessor());
				// reset coder
				coder = _er.getTypeCoder(String.class);
			}
			parent.setValue(((ISimpleTypeCoder) coder).decode(string));
			break;
		}
	}

	/**
	 * Matches by reference (==), not equals, and returns -1 for an attribute that is not one of
	 * the known tags.
	 */
	private int computeWireMetaTagID(QName attrName)
	{
		for (int i = 0; i < WIRE_META_TAGS.length; i++)
			if (WIRE_META_TAGS[i] == attrName)
				return i;
		return -1;
	}

	/**
	 * Turns an array point into a row-major linear index; point [1,2] with dimensions [3,4] gives
	 * 2 + 1*4 = 6, and an empty point gives 1.
	 */
	private int count(int[] point, int[] dimensions)
	{
		int rc = 0;

		if (point.length != dimensions.length)
			System.out.println("Soap11Decoder.count length mismatch!");

		if (point.length == 0) {
			rc = 1;
			return rc;
		}

		int multiplier = 1;
		for (int i = point.length - 1; i >= 0; --i) {
			rc = rc + (point[i] * multiplier);
			multiplier = multiplier * dimensions[i];
		}
		return rc;
	}

	void endDecoding()
	{
	}

	/**
	 * Finishes the popped element: its value is built according to the mode, then registered under
	 * its id and appended to the parent, so the order of these steps decides what the parent and
	 * id table receive.
	 */
	void endElement() throws SoapCoderRuntimeException
	{
		ProcessingState item = this._context.popState();
		int mode = item.getMode();
		Name id = item.getID();
		Object obj = item.getValue();
		ITypeCoder coder = item.getTypeCoder();

		switch (mode)
		{
		case ProcessingState.MODE_HREF:
			// do not set obj
			break;
		case ProcessingState.MODE_NULL:
			// obj is already null
			break;
		case ProcessingState.MODE_ARRAY:
			{
				ArrayType arrayType = item.getArrayType();
				int[] dimensions = arrayType.getDimensions();
				// An array declared with one unsized dimension takes its length from the number of
				// children collected, e.g. 5 children give a length-5 array.
				if (dimensions.length == 1 && dimensions[0] == -1) {
					dimensions[0] = item.getNumberOfChildren();
				}
				obj = coder.createArray(dimensions);
				if (obj == null) {				
					JournalLogger.log (23, JournalLogger.FAC_CODER, JournalLogger.ERROR);
					throw new SoapCoderRuntimeException (SoapCoderRuntimeExceptionBundle.class , SoapCoderRuntimeExceptionBundle.CREATE_ARRAY, arrayType.toString());
				}
				IData children = item.getChildren();					
				IDataCursor cursor = children.getCursor();
				// populateArray reads the current cursor value straight away, so the cursor must
				// first be on the first child; an array with no children stays unfilled.
				if (cursor.first())
					populateArray(this._context.getCurrentState(), (Object[]) obj, cursor);
				cursor.destroy();
				break;
			}

		default:
			// Scalar values were already set by characters; only a complex coder builds a new
			// container, here from the child IData.
			if (coder != null) {
				if (coder.isComplexTypeCoder()) {
					IComplexTypeCoder complexCoder = (IComplexTypeCoder) coder;
					obj = complexCoder.createContainer(item.getChildren());
				}
			}
			break;
		}

		// Registering the value lets later href lookups through getObject find it; null values are
		// not recorded.
		if (id != null && obj != null) {
			this._context.put(id, obj);
		}

		ProcessingState parent = this._context.getCurrentState();
		if (parent != null) {
			NSField meta = item.getMeta();
			// The schema field name takes precedence over the XML element name as the key in the
			// parent's children.
			if (meta != null && meta.getName() != null)
				parent.addChild(meta.getName(), obj);
			else
				parent.addChild(item.getAccessor(), obj);
		}

		// The true-root value was created as an IData in startElement, which is why this cast
		// holds.
		if (mode == ProcessingState.MODE_TRUE_ROOT) {
			this._context.setPipeline((IData) obj);
		}

		item.clear();
	}

	/**
	 * Finds the child field named name inside a record or record-reference field by a linear
	 * search returning the first match; any other field type or a null parent gives null.
	 */
	private NSField getMeta(NSField parent, String name)
	{
		NSField result = null;

		if (parent == null)
			return result;

		if (result == null) {	
			int type = parent.getType();
			switch (type)
			{
			// record-like field types
			case NSField.FIELD_RECORD:
			case NSField.FIELD_RECORDREF:
				NSRecord rec = (NSRecord) parent;
				NSField[] fields = rec.getFields();
				for (int i = 0; i < fields.length; i++) {
					if (fields[i].getName().equals(name)) {
						result = fields[i];
						break;
					}
				}
				break;
			default:
				break;
			}
		}
		return result;
	}

	/**
	 * Keeps only the recognised attributes, in attribute order, each as a tag id and raw value;
	 * unknown attributes are dropped, and NON_DESCRIPTIVE is appended last when the element has no
	 * null marker and no type.
	 */
	private WireMetaTag[] getWireMetaTags(ElementNode node)
	{
		Attribute attr = node.getFirstAttribute();
		WireMetaTag[] tags;
		List list = new List(4);

		boolean isNull = false, isTypeSet = false;

		while (attr != null) {
			QName name = QName.create(attr.getNamespaceUri(), attr.getLocalName());
			int index = computeWireMetaTagID(name);
			String value = attr.getValue();
			switch (index)
			{
			case iXSI_NIL:
			case iXSI_NULL_CR:
			case iXSI_NULL_LC:
			case iHREF:
				// href counts as null for the NON_DESCRIPTIVE check whatever its value, while nil
				// and null attributes count only when isNil accepts their value.
				isNull = isNull || index == iHREF || isNil(value);
				// no break here! fall through
			case iID:
			case SOAP11Decoder.iSOAP_ENC_POSITION:
			case SOAP11Decoder.iSOAP_ENC_OFFSET:
			case SOAP11Decoder.iSOAP_ENC_ROOT:
				list.addElement(new WireMetaTag(index, value));
				break;
			case SOAP11Decoder.iSOAP_ENC_ARRAY_TYPE:
			case iXSI_TYPE_10:
			case iXSI_TYPE_CR:
			case iXSI_TYPE_LC:
				isTypeSet = true;
				list.addElement(new WireMetaTag(index, value));
				break;
			}
			attr = attr.getNext();
		}

		if (isNull == false && isTypeSet == false)
			list.addElement(NON_DESCRIPTIVE);

		tags = new WireMetaTag[list.size()];
		list.copyInto(tags);

		return tags;
	}

	/**
	 * Accepts "1" and, through Boolean.valueOf, "true" in any case as nil; "0" and every other
	 * string are not nil.
	 */
	private boolean isNil(String value)
	{
		if (value.equals(ZERO))
			return false;
		else if (value.equals(ONE))
			return true;
		else {
			return Boolean.valueOf(value).booleanValue();
		}
	}

	/**
	 * Pads the parent array's children with nulls until their count reaches the linear index of
	 * position; e.g. position [3] with one child so far adds two nulls, so the next child becomes
	 * element 3. Nothing is added when the count is already at or past the target.
	 */
	private void moveToPosition(ProcessingState state, int[] position) throws SoapCoderRuntimeException
	{	
		ArrayType arrayType = state.getArrayType();
		if (arrayType != null) {
			int target = count(position, arrayType.getDimensions());
			int count = state.getNumberOfChildren();
			if (count == target) {
				return;
			}
			for (; count < target; count++) {
				NSField meta = state.getMeta();
				if (meta != null && meta.getName() != null)
					state.addChild(meta.getName(), null);
				else
					state.addChild(state.getAccessor(), null);
			}
		}
	}

	/**
	 * Fills array slots depth first, recursing into non-null sub-arrays and taking one cursor
	 * value per leaf slot. A forward-ref value is not stored; it is given the array and slot index
	 * instead. Filling stops at this level when the cursor runs out, leaving the rest of the slots
	 * as they were.
	 */
	private void populateArray(ProcessingState parent, Object[] arrayObj, IDataCursor cursor)
	{
		for (int i = 0; i < arrayObj.length; i++) {
			if (arrayObj[i] != null && arrayObj[i].getClass().isArray()) {
				populateArray(parent, (Object[]) arrayObj[i], cursor);
			}
			else {
				Object o = cursor.getValue();
				if (o instanceof SoapForwardRef) {
					((SoapArrayElementForwardRef) o).setOffset(i);
					((SoapArrayElementForwardRef) o).setObjectArray(arrayObj);
				}
				else
					arrayObj[i] = o;
				if (cursor.next() == false)
					break;
			}
		}
	}

	/**
	 * Adds as many leading nulls as the linear index of offset, so offset [2] makes the first real
	 * child element 2. Nothing is added unless the state already has an array type, which for the
	 * element's own state needs its arrayType attribute to come before offset.
	 */
	private void populateNull(ProcessingState parent, int[] offset)
	{
		ArrayType arrayType = parent.getArrayType();
		if (arrayType != null) {
			int count = count(offset, arrayType.getDimensions());
			for (int i = 0; i < count; i++) {
				NSField meta = parent.getMeta();
				if (meta != null && meta.getName() != null)
					parent.addChild(meta.getName(), null);
				else
					parent.addChild(parent.getAccessor(), null);
			}
		}
	}

	void startDecoding()
	{
	}

	/**
	 * Builds a ProcessingState for the element and pushes it; the mode, meta, coder and value
	 * decided here control how characters and endElement treat it. Tags are handled in attribute
	 * order, and a later tag may overwrite the mode set by an earlier one.
	 */
	void startElement(ElementNode node) throws SoapCoderRuntimeException
	{
		ProcessingState current = new ProcessingState();
		ProcessingState parent = this._context.getCurrentState();

		int mode = ProcessingState.MODE_UNKNOWN;
		NSField meta = null;
		ITypeCoder coder = null;			
		Name id = null;

		String accessor = NCName.decode(node.getLocalName().toString());
		Name accessorName = Name.create(accessor);
		current.setAccessor(accessor);
		QName accessorQName = QName.create(node.getNamespaceUri(), accessorName);
		Object obj = null;
		boolean isNull = false;
		ArrayType arrayType = null;
		QName schemaTypeName = null;

		/** top-level element that is not the serialization root */
		boolean topLevelNotRoot = false;
		// Among top-level elements, the first with no enc:root or enc:root="1" becomes the true
		// root, decoded against the context schema into a new IData; the others are marked
		// topLevelNotRoot.
		if (parent.isRoot()) {	
			String rootValue = XMLUtils.getAttributeValue(node, SoapConstants.SOAP_ENCODING_11_NS, SoapConstants.ROOT);
			if (this._context.notProcessedRoot() && (rootValue == null || rootValue.equals(ONE))) {
				mode = ProcessingState.MODE_TRUE_ROOT;
				meta = this._context.getSchema();
				this._context.setProcessedRoot(true);
				obj = IDataFactory.create();
				coder = this._er.getTypeCoder(SoapConstants.DEFAULT_IDATA);
			}
			else {
				topLevelNotRoot = true;
			}
		}

		if (mode != ProcessingState.MODE_TRUE_ROOT) {
			WireMetaTag[] tags = getWireMetaTags(node);
			for (int i = 0; i < tags.length; i++) {
				switch (tags[i].tag)
				{
				// for nillable schema elements
				case iXSI_NULL_CR:
				case iXSI_NULL_LC:
				case iXSI_NIL:
					isNull = isNil(tags[i].value);
					if (isNull == true) {
						mode = ProcessingState.MODE_NULL;
					}
					break;
				case iHREF:
					{
						// Drops the first character of the reference, so "#x" becomes the id "x".
						Name href = Name.create (tags[i].value.substring(1));
						mode = ProcessingState.MODE_HREF;

						// lookup href value
						obj = this._context.getObject(href);
						if (obj == null) {
							ArrayType parentArrayType = parent.getArrayType();
							try {
								SoapForwardRef fr = null;
								// Under a non-array parent the forward ref keeps a cursor clone at
								// the parent's current child position and the element's value
								// stays null; under an array parent the ref itself becomes the
								// value, so populateArray can give it its slot later.
								if (parentArrayType == null) {
									fr = new SoapObjectForwardRef(href, parent.getCursor());
									fr.setField(parent.getMeta());
								}
								else {
									fr = new SoapArrayElementForwardRef(href);
									fr.setField(parent.getMeta());
									obj = fr;	// array element placeholder, resolved later
								}

								fr.setAccessor(accessorQName);
								this._context.addForwardRef(fr);
							}
							catch (SoapCoderException exc) {
								throw new SoapCoderRuntimeException(SoapCoderRuntimeExceptionBundle.class, SoapCoderRuntimeExceptionBundle.RUNTIME_EXCEPTION, "");
							}
						}
					}
					break;
				case iID:
					id = Name.create(tags[i].value);
					current.setID(id);
					break;		
				case iSOAP_ENC_POSITION:
					{
						int[] position = ArrayTypeParser.parseArrayPoint(tags[i].value);
						moveToPosition(parent, position); 
					}
					break;
				case iSOAP_ENC_OFFSET:
					{
						int[] offset = ArrayTypeParser.parseArrayPoint(tags[i].value);
						populateNull(current, offset);
					}
					break;
				case iSOAP_ENC_ROOT:
					break;
				case iSOAP_ENC_ARRAY_TYPE: 
					// Only the first arrayType is parsed and sets MODE_ARRAY; the case then falls
					// into default to resolve meta and coder.
					if (arrayType == null) {
						try {
							arrayType = ArrayTypeParser.parse (this._context.getEncodingStyle(), tags[i].value, node);
							current.setArrayType(arrayType);
							mode = ProcessingState.MODE_ARRAY;
						}
						catch (SoapCoderRuntimeException lre) {						
							JournalLogger.log (21, JournalLogger.FAC_CODER, JournalLogger.ERROR, tags[i].value);
							throw lre;
						}
					}
					// fall through
				default:
					{
						// A top-level element that is not the root takes its field meta and
						// accessor from the forward ref waiting on its id, so it decodes as if it
						// stood where the href was.
						NSField parentMeta = null;
						if (topLevelNotRoot && current.getID() != null) {
							SoapForwardRef fr = this._context.getForwardRef(current.getID());
							if (fr != null) {
								parentMeta = fr.getField();
								accessorQName = fr.getAccessor();
							}
							else {
								parentMeta = parent.getMeta();
							}
						}
						else
							parentMeta = parent.getMeta();

						// parent is an array, so its children too
						if (mode != ProcessingState.MODE_ARRAY && parent.getMode() == ProcessingState.MODE_ARRAY) {
							mode = ProcessingState.MODE_SCALAR;
							meta = parentMeta;
							coder = parent.getTypeCoder();
						}
						else {
							coder = null;
							// Looks ahead for an arrayType tag later in the list, so a type
							// attribute before arrayType still yields array mode.
							for (int j = i + 1; j < tags.length; j++) {
								if (tags[j].tag == iSOAP_ENC_ARRAY_TYPE) {
									arrayType = ArrayTypeParser.parse (this._context.getEncodingStyle(), tags[j].value, node);
									current.setArrayType(arrayType);
									mode = ProcessingState.MODE_ARRAY;
									break;
								}
							}
							meta = getMeta(parentMeta, accessor);
						}

						// Schema meta is used unless it is an object field without an inherited
						// coder; a string field uses the String coder, other fields their schema
						// type coder or the default complex coder.
						if (meta != null && (meta.getType() != NSField.FIELD_OBJECT || coder != null)) {
							if (coder == null) {
								int type = meta.getType();
								if (type == NSField.FIELD_STRING) {
									coder = this._er.getTypeCoder(String.class);
								}
								else {
									schemaTypeName = meta.getSchemaTypeName();
									if (schemaTypeName != null) {
										coder = this._er.getTypeCoder(schemaTypeName);
									}								
									if (coder == null) {
										// use default complex type coder
										coder = this._er.getTypeCoder(SoapConstants.DEFAULT_COMPLEX_CODER_PRIMITIVE_TYPE);
									}
								}
								
								int dim = meta.getDimensions();
								if (dim == NSField.DIM_SCALAR) {
									mode = ProcessingState.MODE_SCALAR;
								}
							}
						}
						else {
							if (arrayType != null) {
								schemaTypeName = arrayType.getItemType();
								mode = ProcessingState.MODE_ARRAY;
							}
							else {
								try {
									// With no usable meta, the attribute value is read as a QName
									// whose prefix resolves against this node, and that type picks
									// the coder.
									schemaTypeName = QName.computeQName(tags[i].value, node);
									mode = ProcessingState.MODE_SCALAR;
								}
								catch (WMDocumentException wmd) {
									throw new SoapCoderRuntimeException(wmd);
								}
								catch (RuntimeException re) {
									throw new SoapCoderRuntimeException(SoapCoderRuntimeExceptionBundle.class, SoapCoderRuntimeExceptionBundle.RUNTIME_EXCEPTION, "");
								}
							}
							coder = this._er.getTypeCoder(schemaTypeName);
							// With no registered coder, an element with only text children gets
							// the default simple coder and any other gets the default complex
							// coder.
							if (coder == null) {
								try {
									/* a node with non-text children is treated as a complex type */
									boolean isSimpleType = true;
									Node firstChild = node.getFirstChild();
									while (firstChild != null) {
										// 3 is the text node type
										if (firstChild.getNodeType() != 3) {
											isSimpleType = false;
											break;
										}
										firstChild = node.getNextSiblingOfChild(firstChild);
									}									
									if (isSimpleType == true) {
										// use default simple type coder
										coder = this._er.getTypeCoder(SoapConstants.DEFAULT_SIMPLE_CODER_PRIMITIVE_TYPE);
									}
									else {
										// use default complex type coder
										coder = this._er.getTypeCoder(SoapConstants.DEFAULT_COMPLEX_CODER_PRIMITIVE_TYPE);										
									}
								}
								catch (WMDocumentException wmd) {
									throw new SoapCoderRuntimeException(wmd);
								}
							}
						}
					}
					break;
				} // end switch
			}
		}

		// When no tag settled the mode, a coder registered for the element's own qualified name
		// makes it a scalar.
		if (mode == ProcessingState.MODE_UNKNOWN) {
			QName tagQName = QName.create(node.getNamespaceUri(), accessorName);
			coder = this._er.getTypeCoder(tagQName);
			if (coder != null) {			
				mode = ProcessingState.MODE_SCALAR;
			}
		}

		current.setMeta(meta);
		current.setMode(mode);
		current.setTypeCoder(coder);
		current.setValue(obj);
		this._context.pushState(current);
	}
}
