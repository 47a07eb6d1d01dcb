package com.wm.xsd.mapper;

import com.wm.data.IData;
import com.wm.util.QName;
import com.wm.xsd.component.Namespaces;
import com.wm.xsd.component.XSSchema;

import java.util.Hashtable;

/**
 * What mapping document types to XML Schema produced: the schemas (one per target namespace),
 * the namespace prefixes to write them with, the file name of each schema, and the warnings and
 * errors met on the way.
 */
public interface IResult {

	/**
	 * Key of the schema without a target namespace in getSchemaURLs (a Hashtable takes no null
	 * key).
	 */
	public static final Object NULL = new Object();

	/**
	 * True when no error was met; the schemas are then complete.
	 */
	boolean successful();

	/**
	 * Each warning as an IData with "warningMessage"; null when there is none.
	 */
	IData[] getWarnings();

	/**
	 * Each error as an IData with "errorMessage" and the "node" being mapped; null when there is
	 * none.
	 */
	IData[] getErrors();

	XSSchema[] getSchemata();

	Namespaces getNamespaces();

	/**
	 * Target namespace (a String, or NULL) to the file name of its schema: "no-tns.xsd" for the
	 * schema without a target namespace, else the namespace's prefix with ".xsd".
	 */
	Hashtable getSchemaURLs();

	/**
	 * The name of the complex type made for each mapped document type, in the order they were
	 * given (null for a null document type).
	 */
	QName[] getTypeNamesForInputDocumentTypes();
}
