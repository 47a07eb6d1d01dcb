package com.wm.xsd.mapper;

import com.wm.lang.ns.NSRecord;
import com.wm.util.Name;

/**
 * Maps document types (records) to XML Schema components.
 */
public interface IXSDMapper {

	/**
	 * When set, the top-level fields of the mapped records are declared as global elements and
	 * the records' types refer to them.
	 */
	void setUseGlobalDeclForTopLevelField(boolean use);

	/**
	 * When set, each import names the file of the imported schema (see IResult.getSchemaURLs).
	 */
	void setUseSchemaLocation(boolean use);

	/**
	 * When set, the schema is for SOAP RPC: open records are written closed and lists become SOAP
	 * encoded arrays.
	 */
	void setUseSoapRPCStyle(boolean use);

	/**
	 * Maps the records. Their types go into the schema of the given namespace, or, when it is
	 * null, of each record's XML namespace.
	 */
	IResult map(NSRecord[] records, Name namespace) throws XSDMapperException;
}
