/*
 * Callers set the public ns, pkg, locale and b2bQName fields, then report problems through the
 * addError and addWarning overloads. Each overload stores a Values entry with the identifier,
 * source and code it was given, plus the message localized to the locale held at that moment, so
 * locale should be set before the first add. packageResults then turns the two lists into one
 * IData result.
 */
package com.wm.lang.wsdl;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.Namespace;
import com.wm.util.LocalizedMessage;
import com.wm.util.Values;

import java.util.Locale;
import java.util.Vector;

/**
 * Collects the errors and warnings of a WSDL conversion.
 */
public class WSDWorkspace {
    private static final boolean debug = false;

    public NSName b2bQName;
    public Namespace ns;
	public NSPackage pkg;
	public Locale locale;
	
	private Vector _errors;
	private Vector _warnings;
	
	/**
	 * Set through seUseErrorCode. When false, new entries omit the errorCode or warningCode key,
	 * while entries already stored keep theirs.
	 */
	private boolean _useCode = true;

    public WSDWorkspace() { 
   	 _errors = new Vector(10);
   	 _warnings = new Vector(10);
   }

	public void addError(LocalizedMessage errorMessage) {
		Values error = new Values();
		error.put("errorMessage", errorMessage.getLocalizedMessage(locale));
		_errors.addElement(error);
	}
	
	public void addError(String identifier, String errorCode, LocalizedMessage errorMessage) {
		Values error = new Values();
		error.put("identifier", identifier);
		if (_useCode)
			error.put("errorCode", errorCode);
		error.put("errorMessage", errorMessage.getLocalizedMessage(locale));
		_errors.addElement(error);
	}
	
	public void addError(String identifier, String source, String errorCode, LocalizedMessage errorMessage) {
		Values error = new Values();
		error.put("identifier", identifier);
		error.put("source", source);
		if (_useCode)
			error.put("errorCode", errorCode);
		error.put("errorMessage", errorMessage.getLocalizedMessage(locale));
		_errors.addElement(error);
	}


	/**
	 * The plain-string overload stores the text as given, with no localization and no code.
	 */
	public void addWarning(String warningMessage) {
		Values warning = new Values(4);
		warning.put("warningMessage", warningMessage);
		_warnings.addElement(warning);
	}
	
	public void addWarning(String warningCode, LocalizedMessage warningMessage) {
		Values warning = new Values(4);
		if (_useCode)
			warning.put("warningCode", warningCode);
		warning.put("warningMessage", warningMessage.getLocalizedMessage(locale));
		_warnings.addElement(warning);
	}
	
	public void addWarning(String identifier, String warningCode, LocalizedMessage warningMessage) {
		Values warning = new Values(4);
		warning.put("identifier", identifier);
		if (_useCode)
			warning.put("warningCode", warningCode);
		warning.put("warningMessage", warningMessage.getLocalizedMessage(locale));
		_warnings.addElement(warning);
	}
	
	public void addWarning(String identifier, String source, String warningCode, LocalizedMessage warningMessage) {
		Values warning = new Values(4);
		warning.put("identifier", identifier);
		warning.put("source", source);
		if (_useCode)
			warning.put("warningCode", warningCode);
		warning.put("warningMessage", warningMessage.getLocalizedMessage(locale));
		_warnings.addElement(warning);
	}
	
	/**
	 * Returns an array copy of the entries, or null instead of an empty array when none were
	 * added.
	 */
	public Values[] getErrors() {
		int size = _errors.size();
		
		if (size > 0) {
			Values[] vArray = new Values[size];
			_errors.copyInto(vArray);
			return vArray;
		}
		
		return null;
	}
	
	public Locale getLocale() {
		return locale;
	}
	
	public Values[] getWarnings() {
		int size = _warnings.size();

        if (size > 0) {
			Values[] vArray = new Values[size];
			_warnings.copyInto(vArray);;
			return vArray;
		}
		
		return null;
	}
	
	public IData packageResults() {
        IData             result = IDataFactory.create();
        IDataCursor       idc    = result.getCursor();

       	// isSuccessful is "true" exactly when no error was added, whatever the warnings; it is
       	// stored as a String, not a Boolean.
       	IDataUtil.put(idc, "isSuccessful", new Boolean(_errors.size() <= 0).toString());
        // getWarnings and getErrors return null when their lists are empty, so these keys can hold
        // null.
        IDataUtil.put(idc, "warnings", getWarnings());
        IDataUtil.put(idc, "errors",   getErrors());

        // The cursor is released once all three keys are written, and only the IData itself is
        // returned.
        idc.destroy();
    	return result;
	}
	
	public void seUseErrorCode(boolean useCode) {
		_useCode = useCode;
	}
}
