/*
 * Models a boolean schema datatype that accepts "true", "false", "1" and "0" in any letter case,
 * with optional regular-expression pattern facets. setFacets compiles the pattern strings with the
 * shared Datatype compiler and stores them only when all of them compile. The data and values
 * accessors defer to the superclass. validate checks the literal form first and then, unless the
 * workspace is already completed, the patterns through checkPattern.
 */
package com.wm.lang.schema.datatype;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.ValidationWorkspace;
import com.wm.lang.schema.datatype.resources.DatatypeMessageBundle;
import com.wm.util.LocalizedMessage;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.util.Locale;
import java.util.Vector;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;

public class WmBoolean extends Datatype  implements Errors, ValuesCodable {
	
    private static NSRecord _nsRecord = null;

	
	/**
	 * Compares by truth value rather than spelling: "TRUE" equals "1" and "0" equals "false". Any
	 * other string, even the same on both sides such as "yes" and "yes", or a null, yields false.
	 */
	public boolean equals(String instanceValue, String value) {
		 if (instanceValue != null && value != null) {
		    	if (instanceValue.equalsIgnoreCase("true") || instanceValue.equalsIgnoreCase("1")) {
		    		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1")) {
		    			return true;
		    		} else {
		    			return false;
		    		}
		    	} else if (instanceValue.equalsIgnoreCase("false") || instanceValue.equalsIgnoreCase("0")) {
		    		if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("0")) {
		    			return true;
		    		} else {
		    			return false;
		    		}		    		
		    	} else {
		    		return false;
		    	}
		    } else { //even one is NULL -- return false
		    	return false;
		    }
	}
	
	/* (non-Javadoc)
	 * @see com.wm.lang.schema.datatype.Datatype#getAsData()
	 */
	public IData getAsData() {
		return super.getAsData();
	}

    /* (non-Javadoc)
     * @see com.wm.lang.schema.datatype.Datatype#getFacets()
     */
    public IData getFacets() {
    	return super.getFacets();
	}

    /* (non-Javadoc)
     * @see com.wm.lang.schema.datatype.Datatype#getFacetsMetadata
     */
    public NSRecord getFacetsMetadata() {
		// Built once under the class lock and shared; it lists only the pattern facet, as a string
		// array.
		synchronized ( WmBoolean.class ) {
		if ( _nsRecord == null ) {
    	    NSField nsf;
			_nsRecord = new NSRecord(null);
    	
			nsf = new NSField(null, "pattern", NSField.FIELD_STRING, NSField.DIM_ARRAY);
			_nsRecord.addField(nsf);
    	}
    	
    	return _nsRecord;
		}
    } 

    /**
     * Gets values object (facets) for the <code>WmBoolean</code>.
     *
     * @return <code>Values</code> 
     */
    public Values getValues() {
		return super.getValues();
	}

    /**
     * Gets view values (facets) for <code>WmBoolean</code>.
     *
     * @return <code>Values</code> 
     */
    public Values getView() {
    	   return super.getView();
	}

    /* (non-Javadoc)
	 * @see com.wm.lang.schema.datatype.Datatype#setFacets(com.wm.data.IData, java.util.Locale)
	 */
	public void setFacets(IData facets, Locale locale) throws NSException {
		super.setFacets(facets, locale);

		Pattern[] patterns = null;
		Vector errors = new Vector();
	
		IDataCursor ic = facets.getCursor();
		String[] strPatterns = (String[]) IDataUtil.get(ic, "pattern");
		// The cursor is released right after reading, since pattern is the only facet this method
		// reads.
		ic.destroy();
		if( strPatterns != null ) {
			patterns = new Pattern[strPatterns.length];
			for ( int i = 0; i < strPatterns.length; i++ ) {
				// Empty pattern strings are skipped and leave a null slot at the same index in the
				// array.
				if ( strPatterns[i].length() > 0 ) {
					try {
						// The compiler is a static field shared across datatypes, so each compile
						// holds its lock.
						synchronized ( Datatype._compiler ) {
							patterns[i] = Datatype._compiler.compile(strPatterns[i]);
						}
					} catch (MalformedPatternException mpe) {
						// A bad expression is recorded and the loop goes on, so all invalid
						// patterns are reported together.
						errors.addElement(new LocalizedMessage( DatatypeMessageBundle.class, 
								DatatypeMessageBundle.INVALID_REGEX, "", strPatterns[i]));
					}
				}
			}
		}
	
		// Both fields change only when every pattern compiled; otherwise the earlier patterns stay
		// in place.
		if( errors.size() == 0 ) {
			_strPatterns = strPatterns;
			_patterns = patterns;
		} else {
			Datatype.throwNSException(errors, locale);
		}
	} // method end

    /* (non-Javadoc)
	 * @see com.wm.lang.schema.datatype.Datatype#setFromData(com.wm.data.IData)
	 */
	public void setFromData(IData val) {
		super.setFromData(val);
	} // method end

	/**
	 * Sets facet values.
	 *
	 * @param  val
	 */
	public void setValues(Values val) {
		super.setValues(val);
	} // method end

	/* (non-Javadoc)
	 * @see com.wm.lang.schema.datatype.Datatype#validate(java.lang.String, java.lang.Object)
	 */
	public boolean validate(String text, Object context) {
		text = Datatype.handleWhiteSpace(text, 3);
		
	    boolean valid = true;
	    ValidationWorkspace workspace;
	
	    valid = super.validate(text, context);
	    
	    if( !valid ) {
		return false;
	    }
	    workspace = (ValidationWorkspace)context;
	    if (workspace == null) {
		return false;
	    }
	
	    // Only these four spellings pass, ignoring case. For example, "True" and "1" pass, while
	    // "yes" and "t" record DT-Boolean001.
	    if( !(text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false") || text.equalsIgnoreCase("0") || text.equalsIgnoreCase("1")) ) {
		valid = false;
		workspace.addError("DT-Boolean001", new LocalizedMessage( DatatypeMessageBundle.class, 
				DatatypeMessageBundle.INVALID_VALUE, ""));
	    }

	    // A completed workspace returns here, so a literal error can end validation before any
	    // pattern is checked.
	    if( workspace.isCompleted() ) {
		return valid;
	    }

	    if( !checkPattern(text, workspace) ) {
		valid = false;
	    }

	    return valid;
	} // method end
} // class end
