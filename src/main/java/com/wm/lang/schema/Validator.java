/*
 * Chooses and configures a concrete validator for a runtime object and its definition, then leaves
 * the actual check to the subclass's validate method. create inspects both arguments: IData
 * against a record gets a ValuesValidator with the default options, an element node against a
 * schema or with no definition gets a NodeValidator, and any other pairing yields null.
 * Configuration setters write into the shared ValidationWorkspace, and createResult packs an
 * outcome into a Values map keyed by IS_VALID, ERRORS and MESSAGE.
 */
package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.Namespace;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.Values;

import java.util.Locale;

/**
 * <p> The class that is used to validate IData or XML Node against a Kernel Record or XML Schema definition.
 * 
 */
public abstract class Validator {

    // Constants
    public static final int DEFAULT_MAXIMUM_ERRORS  = 1;
    public static final int ALL_ERRORS              = -1;
       
    /**
     * Holds the run's settings and errors; getLocale and setLocale tolerate it being null, the
     * other accessors require it to be set.
     */
    ValidationWorkspace _workspace;
    /**
     * The namespace used for node access.
     */
    Namespace _ns;

    // Values keys
    public static final String IS_VALID = "isValid";
    public static final String ERRORS   = "errors";
    public static final String MESSAGE  = "message";

    /*
     * Default options applied to validators created for IData records.
     */
    static final
    ValidatorOptions _defaultVOptions = new ValidatorOptions(ValidatorOptions.DEFAULT_VALIDATION); 
    
    static final int TYPE_IDATA = 1;
    static final int TYPE_NODE = 2;
    protected void Validator () {
    }
    
    public static final
    Validator create (Object object, Object conformsTo) {
        
        // Stays 0 for objects that are neither a Node nor IData, which matches no branch below and
        // so yields null.
        int objectType = 0;
        if(object == null) {
            return null;
        }
        
        if(object instanceof Node) {
            objectType = TYPE_NODE; 
        } else if (object instanceof IData) {
            objectType = TYPE_IDATA;
        }
        
        if(conformsTo != null) {
            if(conformsTo instanceof NSNode) {
                NSType nodeType = ((NSNode)conformsTo).getNodeTypeObj();
                // The definition's node type, not its Java class, picks the pairing; IData against
                // a schema, or a Node against a record, falls through to null.
                if( objectType == TYPE_IDATA &&  nodeType.equals(NSRecord.TYPE) ) {
                    return createValidator((IData)object, (NSRecord)conformsTo);
                } else if(objectType == TYPE_NODE && nodeType.equals(NSSchema.TYPE)) {
                    return createValidator((Node)object, (NSSchema)conformsTo);
                } else {
                    return null; // Undefined.
                }
            } else {
                return null;
            }
        } else { // conformsTo is NULL
            // Without a definition only nodes are accepted, and the NodeValidator is built with no
            // schema array.
            if(objectType == TYPE_NODE) {
                return createValidator((Node)object); // default schema as conformsTo
            } else {
                return null;
            }
        }
        
    }
    
    
    public static final
    Validator create (Object object, Object conformsTo, ValidatorOptions options) {
        // Options are applied after creation, so for IData they replace the maximum error count
        // and ignore-content flag set from the defaults; null options keep those defaults.
        Validator validator = create (object, conformsTo);
        if(validator != null) {
            validator.setOptions(options);
        }
        return validator;
    }

    static
    final Values createResult ( boolean isValid, Object errors, String message ) {
 
        Values result = new Values(3);
        // isValid is stored as the string "true" or "false", not as a Boolean.
        result.put ( IS_VALID, new Boolean(isValid).toString() );
        result.put ( ERRORS, errors);
        if(message != null) 
            result.put ( MESSAGE, message);
        return result;
    }

    static
    final Validator createValidator ( IData rtObject, NSRecord nsr) {

        Validator validator = new ValuesValidator (rtObject, nsr );
        validator.setOptions (getDefaultOptions());
        return validator;
    }

    static
    final Validator createValidator ( Node node ) {
        // The node must be an ElementNode, or the cast throws ClassCastException.
        return new NodeValidator ( (ElementNode) node );
    }

    static
    final Validator createValidator ( Node node, NSSchema schema ) {
        NSSchema[] schemas = new NSSchema[1];
        schemas[0] = schema;
        return new NodeValidator ( (ElementNode) node, schemas );
    }

    public static
    final ValidatorOptions getDefaultOptions()  {
        return _defaultVOptions;
    }

    public boolean getIgnoreContent() {
        return _workspace.ignoreContent;
    }

    public Locale getLocale () {
        if ( _workspace == null ) {
            return new Locale("","");
        }
        return _workspace.getLocale();
    }

    public int getMaximumErrors () {
        return _workspace.maximumErrors;
    }

    public void setIgnoreContent ( boolean ignoreContent ) {
        _workspace.ignoreContent = ignoreContent;
    }

    public void setLocale ( Locale locale ) {
        if ( _workspace == null ) {
            return;
        }
        _workspace.setLocale(locale);
    }

    public void setMaximumErrors ( int maximumErrors ) {
        // Zero and negatives other than ALL_ERRORS are ignored, so setMaximumErrors(0) leaves the
        // previous limit in place.
        if ( maximumErrors > 0 || maximumErrors == ALL_ERRORS ) {
            _workspace.maximumErrors = maximumErrors;
        }
    }

    public void setNamespace ( Namespace ns ) {
        _ns = ns;
    }

    /*
     * Applies the maximum error count and the ignore-content flag of the given options.
     */
    public
    void setOptions ( ValidatorOptions validatorOptions ) {
        if (validatorOptions != null ) {
            setMaximumErrors(validatorOptions.getMaximumErrors());
            setIgnoreContent(validatorOptions.getIgnoreContent());
        }
    }

    public void setVerbose ( boolean isVerbose ) {
        _workspace.verbose = isVerbose;
    }
    
    // Actual worker method.
    public abstract IData validate () throws WMDocumentException ;
}
