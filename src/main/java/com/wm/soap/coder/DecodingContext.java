package com.wm.soap.coder;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Name;
import com.wm.util.OIDTable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

/**
 * The current decoding context.
 */
class DecodingContext extends Context {

	//
	// Data members.

	private StyleDecoder _currentStyleDecoder;
	Stack _stateStack = new Stack();
	IData _pipeline;
	NSRecord _record;
	Hashtable _forwardRef = new Hashtable();

	boolean _insideRoot;
	boolean _processedRoot = false;

	private static final boolean debug = false;


	/**
	 * Register a decode referent.
	 *
	 * @param ref Decode referent to register with the context.
	 */
	void addForwardRef (SoapForwardRef ref) {
		_forwardRef.put(ref.getID(), ref);
	}

	/**
	 * Get the current decoding state.
	 *
	 * @return Current decoding state.
	 */
	ProcessingState getCurrentState () {
		if (_stateStack.isEmpty())
			return null;
		else
			return (ProcessingState)_stateStack.peek();
	}

	/**
	 * Look up a forward reference for the given ID.
	 *
	 * @param id Identifier to look up.
	 * @return Forward reference object for the given ID. null if there
	 *	   is no forward reference object for the given ID.
	 */
	SoapForwardRef getForwardRef (Name id) {
		return (SoapForwardRef)_forwardRef.get(id);
	}

	/**
	 * Get an enumeration of forward references.
	 *
	 * @return An enumeration of forward reference objects.
	 */
	Enumeration getForwardRefEnum () {
		return _forwardRef.elements();
	}

	/**
	 * Look up an object for an OID.
	 *
	 * @param oid OID to look up.
	 * @return Object associated with the oid. null if there is no object
	 *	   for the OID.
	 */
	Object getObject (Name oid) {
		if (_OIDs == null)
			return null;
		else
			return _OIDs.get(oid);
	}

	/**
	 * Get the pipeline for values in the context.
	 *
	 * @return IData for the pipeline in the context, or a new empty
	 *	   IData if no pipeline has been set.
	 */
	IData getPipeline () {
		if (_pipeline != null) {
		        return _pipeline;
		}
		return IDataFactory.create ();
	}

	/**
	 * Get the schema for document being processed.
	 *
	 * @return NSRecord for schema in the context.
	 */
	NSRecord getSchema ()
	{
		return _record;
	}

	/**
	 * Get the style decoder for the current encoding style.
	 *
	 * @return Current encoding style decoder. null if no style
	 *	   decoder registered for the current encoding style.
	 */
	StyleDecoder getStyleDecoder () {
		return _currentStyleDecoder;
	}

	/**
	 * Look up a style decoder for an encoding style.
	 *
	 * @param encodingStyle Encoding style to look up.
	 * @return Decoder registered for the style. null if no style
	 *	   decoder registered for the encoding style.
	 */
	StyleDecoder getStyleDecoder (Name encodingStyle) {
		if (_stylists == null)
			return null;
		else
			return (StyleDecoder)_stylists.get(encodingStyle);
	}

	/**
	 * Is the context currently in a root?
	 *
	 * @return "True" implies current context is in a root.
	 */
	boolean isInsideRoot () {
		return _insideRoot;
	}

	/**
	 * This simple query indicates if the context does not yet have a
	 * processed root.
	 */
	boolean notProcessedRoot () {
		return ! _processedRoot;
	}

	/**
	 * Remove the current encoding style from the context.
	 */
	void popEncodingStyle () {
		super.popEncodingStyle();
		if ( ! _encodingStyles.isEmpty()) {
			_currentStyleDecoder = getStyleDecoder(getEncodingStyle());
		}
		else
			_currentStyleDecoder = null;
	}

	/**
	 * Pop a decoding state from the context.
	 *
	 * @return Decoding state at the top of the state stack.
	 */
	ProcessingState popState () {
		if (_stateStack.empty())
			return null;
		else
			return (ProcessingState)_stateStack.pop();
	}

	/**
	 * Push the current encoding style into the context.
	 *
	 * @param encodingStyle Encoding style to push as the current.
	 */
	void pushEncodingStyle (Name encodingStyle) {
		super.pushEncodingStyle(encodingStyle);
		_currentStyleDecoder = getStyleDecoder(encodingStyle);
	}

	/**
	 * Push a decoding state into the context.
	 *
	 * @param state Decoding state to push into the state stack.
	 */
	void pushState (ProcessingState state) {
		_stateStack.push(state);
	}

	/**
	 * Enter an object for an OID in the context.
	 *
	 * @param oid OID to associate with the object.
	 * @param obj Object to associate with the OID.
	 * @return Previous object with the given OID. null if there
	 *	   was no object with the same OID.
	 */
	Object put (Name oid, Object obj) {
		if (_OIDs == null)
			_OIDs = new OIDTable();
		return _OIDs.put(oid, obj);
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
		if (_stylists == null)
			_stylists = new Hashtable();
		return (StyleDecoder)_stylists.put(styleName, styleDecoder);
	}


	/**
	 * Exit a root.
	 */
	void resetInsideRoot () {
        	_insideRoot = false;
	}

	/**
	 * Enter a root.
	 */
	void setInsideRoot () {
		_insideRoot = true;
	}

	/**
	 * Set the pipeline for values in the context.
	 *
	 * @param pipeline IData object for the Pipeline with values.
	 */
	void setPipeline (IData pipeline)
	{
		_pipeline = pipeline;
	}

	/**
	 * Set whether the context has processed a root.
	 */
	void setProcessedRoot (boolean p) {
		_processedRoot = p;
	}

	/**
	 * Set the schema for document being processed.
	 *
	 * @param record NSRecord for the schema.
	 */
	void setSchema ( NSRecord record ) {
		_record = record;
	}
}
