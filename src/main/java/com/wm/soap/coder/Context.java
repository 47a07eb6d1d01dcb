package com.wm.soap.coder;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Name;
import com.wm.util.OIDTable;
import com.wm.util.QName;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Holder of information for encoding and decoding SOAP documents.
 */
abstract class Context {

	//
	//  Data members.


	protected OIDTable _OIDs;
	protected Stack _encodingStyles = new Stack();
	private EncodingRegistry _currentEncodingRegistry;
	protected Hashtable    _stylists;


	//
	// Context type constants.
	//
	static final int FOR_ENCODING = 0;
	static final int FOR_DECODING = 1;


	/**
	 * Factory method to create a context object.
	 *
	 * @param contextType One of the defined context types.
	 * @return A context object for the given context type.
	 */
	static final Context create (int contextType)
	{
	    switch (contextType)
	    {
		case FOR_ENCODING:	return new EncodingContext();
		case FOR_DECODING:	return new DecodingContext();

		default:
			return null;
	    }
	}


	/**
	 * Enter a new encoding type name into the context.
	 *
	 * @param forType QName describing the encoding type.
	 * @return A string for the type name (actually a prefix and newly
	 *	   generated local name).
	 */
	QName createEncodingTypeName (QName forType)
	{
		return null;
	}

	/**
	 * Enter a new encoding type name into the context.
	 *
	 * @param forType NSName describing the encoding type.
	 * @return A string for the type name (actually a prefix and newly
	 *	   generated local name).
	 */
	QName createEncodingTypeName (NSName forType)
	{
		return null;
	}

	QName createEncodingTypeName (String forType)
	{
		return null;
	}


	/**
	 * Look up (or create) a namespace prefix for the given namespace URI
	 * in the context.
	 *
	 * @param nsUri Namespace URI to associate with the prefix.
	 * @return Prefix associated with the given namespace URI.
	 */
	String createNamespacePrefix (Name nsUri) {
		return null;
	}

	/**
	 * Generate and OID and register the object in the context.
	 *
	 * @param obj Object to associate with the new OID.
	 * @return OID for the given object.
	 */
	Name createOID (Object obj) {
		return null;
	}

	/**
     * @exclude
	 * Simple state - used to reduce the indent be a given level
	 * whilst encoding
	 */
	void decrementPadding() {
	}

	/**
     * @exclude
	 * Simple state - used to indicate that the ID and/or Types
	 * need to be fabricated.
	 */
	boolean generateEncodingTypeName () {
		return false;
	}

	/**
	 * Get the current decoding state.
	 *
	 * @return Current decoding state.
	 */
	ProcessingState getCurrentState () {
		return null;
	}

	/**
	 * Get the encoding registry associated with the current encoding style.
	 */
	EncodingRegistry getEncodingRegistry ()
	{
		return _currentEncodingRegistry;
	}

	/**
	 * Get the current encoding style URI.
	 *
	 * @return The current encoding style URI.
	 */
	Name getEncodingStyle () {
		return (Name) _encodingStyles.peek();
	}

	/**
	 * Look up a type QName for an encoding generated ID.
	 *
	 * @param id Encoding generated ID.
	 * @return QName for the type associated with the given ID.
	 */
	QName getEncodingTypeName (Object id) {
		return null;
	}

	/**
	 * Look up a forward reference for the given ID.
	 *
	 * @param id Identifier to look up.
	 * @return Forward reference object for the given ID. null if there
	 *	   is no forward reference object for the given ID.
	 */
	SoapForwardRef getForwardRef (Name id) {
		return null;
	}

	/**
	 * Get an enumeration of forward references.
	 *
	 * @return An enumeration of forward reference objects.
	 */
	Enumeration getForwardRefEnum () {
		return null;
	}

	/**
	 * Look up a namespace prefix for a given namespace URI in the context.
	 *
	 * @param nsUri Namespace URI whose associated prefix is to be located.
	 * @return String for prefix associated with the URI. null if there
	 *	   is no prefix for the URI.
	 */
	String getNamespacePrefix (Name nsUri) {
		return null;
	}

	/**
	 * Look up an OID for an object.
	 *
	 * @param obj Object to look up.
	 * @return OID associated with the object. null if there is no OID
	 *	   for the object.
	 */
	Name getOID (Object obj) {
		return null;
	}

	/**
	 * Look up an object for an OID.
	 *
	 * @param oid OID to look up.
	 * @return Object associated with the oid. null if there is no object
	 *	   for the OID.
	 */
	Object getObject (Name oid) {
		return null;
	}

	/**
     * @exclude
	 * Simple state - used to indicate how much whitespace has been
	 * included for a given level prior to generating a given
	 * element.
	 */
	int getPadding() {
		return 0;
	}

	/**
	 * Get the pipeline for values in the context.
	 *
	 * @return IData for the pipeline in the context.
	 */
	IData getPipeline () {
		return null;
	}
	/**
	 * Get the schema for Documents being processed.
	 *
	 * @return NSRecord for schema in the context.
	 */
	NSRecord getSchema () {
		return null;
	}

	/**
	 * Get the style decoder for the current encoding style.
	 *
	 * @return Current encoding style decoder. null if no style
	 *	   decoder registered for the current encoding style.
	 */
	StyleDecoder getStyleDecoder () {
		return null;
	}

	/**
	 * Look up a style decoder for an encoding style.
	 *
	 * @param encodingStyle Encoding style to look up.
	 * @return Decoder registered for the style. null if no style
	 *	   decoder registered for the encoding style.
	 */
	StyleDecoder getStyleDecoder (Name encodingStyle) {
		return null;
	}

	/**
	 * Get the style encoder for the current encoding style.
	 *
	 * @return Current encoding style encoder. null if no style
	 *	   encoder registered for the current encoding style.
	 */
	StyleEncoder getStyleEncoder () {
		return null;
	}

	/**
	 * Look up a style encoder for an encoding style.
	 *
	 * @param encodingStyle Encoding style to look up.
	 * @return Encoder registered for the style. null if no style
	 *	   encoder registered for the encoding style.
	 */
	StyleEncoder getStyleEncoder (Name encodingStyle) {
		return null;
	}

	/**
     * @exclude
	 * Simple state - used to increase the indent level to be a given
	 * level whilst encoding
	 */
	void incrementPadding() {
	}

	/**
	 * This simple query indicates if the encoding Context is currently inside
	 * a "true" root, i.e. a root that contains an id.
	 */
	boolean isInsideTrueRoot () {
		return false;
	}

	/**
     * @exclude
	 * This method pulls out a simple flag is the context.
	 */
	boolean makeItPretty() {
		return false;
	}

	/**
	 * This simple query indicates if the decoding Context has not yet
	 * processed a root.
	 */
	boolean notProcessedRoot () {
		return false;
	}

	/**
	 * Remove the current encoding style from the context.
	 */
	void popEncodingStyle () {
		_encodingStyles.pop();
		if ( ! _encodingStyles.isEmpty()) {
			_currentEncodingRegistry = EncodingStyles.current().getEncodingRegistry(getEncodingStyle());
		} else {
			_currentEncodingRegistry = null;
		}
	}

	/**
	 * Pop a decoding state from the context.
	 *
	 * @return Decoding state at the top of the state stack.
	 */
	ProcessingState popState () {
		return null;
	}

	/**
     * @exclude
	 * Pop the last pushed element tag. Used for encoding, along
	 * with pushTag(String).
	 */
	String popTag()
	{
		return null;
	}

	/**
	 * Push the current encoding style into the context.
	 *
	 * @param encodingStyle Encoding style to push as the current.
	 */
	void pushEncodingStyle (Name encodingStyle)	{
		_encodingStyles.push(encodingStyle);
		_currentEncodingRegistry = EncodingStyles.current().getEncodingRegistry(encodingStyle);
	}

	/**
	 * Push a decoding state into the context.
	 *
	 * @param state Decoding state to push into the state stack.
	 */
	void pushState (ProcessingState state) {
	}

	/**
     * @exclude
	 * Push the tag of an element being encoded.
	 */
	void pushTag(String tag)
	{
	}

	/**
	 * Enter an object for an OID in the context.
	 *
	 * @param oid OID to associate with the object.
	 * @param obj Object to associate with the OID.
	 * @return Previous object with the given OID. null if there
	 *	   was no object with the same OID.
	 */
	Object put (Name oid, Object obj)
	{
		return null;
	}

	/**
	 * Register a style decoder for an encoding style.
	 *
	 * @param styleName Encoding style associated with the decoder.
	 * @param styleDecoder Decoder to register.
	 * @return Previous decoder for the same style name. null if there
	 *	   was no previous decoder for this style name.
	 */
	StyleDecoder putStyleDecoder (Name styleName, StyleDecoder styleDecoder) {
		return null;
	}

	/**
	 * Register a style encoder for an encoding style.
	 *
	 * @param styleName Encoding style associated with the encoder.
	 * @param styleEncoder Encoder to register.
	 * @return Previous encoder for the same style name. null if there
	 *	   was no previous encoder for this style name.
	 */
	StyleEncoder putStyleEncoder (Name styleName, StyleEncoder styleEncoder) {
		return null;
	}

	/**
	 * Remove a namespace prefix declaration in the context.
	 *
	 * @param nsUri Namespace URI whose prefix is to be removed.
	 */
	void removeNamespaceDeclaration (Name nsUri) {
	}

	/**
	 * Enter a new namespace declaration into the context.
	 *
	 * @param nsUri Namespace URI to associate with the prefix.
	 * @param prefix Prefix to associate with the namespace URI.
	 */
	void addNamespaceDeclaration (Name nsUri, Name prefix) {
	}
	/**
	 * Remove an OID from the context.
	 *
	 * @param oid OID to remove.
	 */
	void removeOID (Object oid) {
	}

	/**
	 * Indicate that the root has been exited in the context.
	 */
	void resetInsideTrueRoot () {
	}

	/**
	 * Register an encoding type identifier to a schema QName.
	 *
	 * @param localId The local identifier for an encoding type.
	 * @param schemaType Global schema type name.
	 */
	void addEncodingTypeName (Object localId, QName schemaType)
 	{
	}

	/**
	 * Indicate that the root has been entered in the context.
	 */
	void setInsideTrueRoot () {
	}

	/**
	 * Associate a forward reference with an ID into the context.
	 *
	 * @param ref Forward reference to register with the context.
	 */
	void addForwardRef(SoapForwardRef ref)
	{
	}

	/**
	 * Set the pretty-printing flag in the context.
	 */
	void setMakeItPretty( boolean b ) {
	}

	/**
	 * Set the nominated namespace URI in the context.
	 */
	void setNominatedURI (Name nom) {
	}

	/**
	 * Set the pipeline for values in the context.
	 *
	 * @param pipeline IData object for the Pipeline with values.
	 */
	void setPipeline (IData pipeline) {
	}

	/**
	 * Set the processed root boolean in the context.
	 */
	void setProcessedRoot (boolean val) {
	}

	/**
	 * Set the schema for document being processed.
	 *
	 * @param record NSRecord for the schema.
	 */
	void setSchema ( NSRecord record ) {
	}
}
