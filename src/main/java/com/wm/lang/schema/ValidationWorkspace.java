/*
 * Collects validation errors for one validator run as Values records holding a path, an error code
 * and a message, and tracks whether the run is still valid and whether it should stop. Each
 * addError variant appends a record, refreshes the error count, clears valid and sets completed
 * once the count reaches maximumErrors. The four-argument variants first store the location paths
 * that the two-argument ones join into the path. The validator reads the outcome back through
 * getErrors and isCompleted.
 */
package com.wm.lang.schema;

import com.wm.util.LocalizedMessage;
import com.wm.util.Values;

import java.util.Locale;
import java.util.Vector;

/**
 * <p> This class is used internally by kernel to store information about
 * the current state of the validator.
 * 
 */
public class ValidationWorkspace {

    private Locale locale;
    boolean valid;
    boolean completed = false;
    /**
     * Limit on collected errors; ALL_ERRORS (-1) means no limit, and Validator.setMaximumErrors
     * only stores positive values or -1.
     */
    int maximumErrors = Validator.DEFAULT_MAXIMUM_ERRORS;
    boolean ignoreContent = false;
    boolean verbose;
    /**
     * Location paths are kept between calls, so a two-argument addError reuses the last paths set
     * by a four-argument one.
     */
    String baseLocationPath;
    String relativeLocationPath;
    protected int _noofErrors;
    protected Vector _errors = new Vector(Validator.DEFAULT_MAXIMUM_ERRORS);
    protected int _workspaceType;

    // Constants
    public static final int DEFAULT_MAXIMUM_ERRORS = 1;
    public static final int ALL_ERRORS = -1;  
    public static final String PATH_NAME = "pathName";
    public static final String ERROR_CODE = "errorCode";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String SEPARATOR_PATH = "/";
  

    public static final int VALUES_WORKSPACE = 1;
    public static final int NODE_WORKSPACE = 2;
   

    ValidationWorkspace() {
        _noofErrors =0;
        valid = true;
    }


    /**
     * The message is localized with the workspace locale as it stands when the error is added.
     */
    public void addError(String errorCode, LocalizedMessage errorMessage) {
        Values error = new Values(4);       
        error.put(PATH_NAME, baseLocationPath+SEPARATOR_PATH+relativeLocationPath);
        error.put(ERROR_CODE, errorCode);
        error.put(ERROR_MESSAGE, errorMessage.getLocalizedMessage(getLocale()));
        _errors.addElement(error);    
        _noofErrors = _errors.size();             
        valid      = false;
        
        // Uses equality, so with maximumErrors 3 the third error sets completed; with ALL_ERRORS
        // completed is never set here.
        if((maximumErrors != ALL_ERRORS) && (_noofErrors == maximumErrors)){
            completed = true;
        }
    }


    public void addError(String errorCode, String errorMessage) {
        Values error = new Values(4);
        error.put ( PATH_NAME ,baseLocationPath + SEPARATOR_PATH + relativeLocationPath);
        error.put ( ERROR_CODE     ,errorCode);
        error.put ( ERROR_MESSAGE  ,errorMessage);
        _errors.addElement(error);    
        _noofErrors = _errors.size(); 
        valid = false;
        if((maximumErrors != ALL_ERRORS) && (_noofErrors == maximumErrors)){
            completed = true;
        }
    }
        
    /**
     * Overwrites the stored location paths before delegating, so later two-argument calls report
     * this same location.
     */
    public void addError (
        String      baseLocationPath,
        String      relativeLocationPath,
        String errorCode,
        LocalizedMessage    errorMessage ) {        
        this.baseLocationPath = baseLocationPath;
        this.relativeLocationPath = relativeLocationPath;
        addError(errorCode,errorMessage);
    }


    public void addError ( String baseLocationPath, String relativeLocationPath,String errorCode, String errorMessage ) {        
        this.baseLocationPath     = baseLocationPath;
        this.relativeLocationPath = relativeLocationPath;
        addError(errorCode,errorMessage);
    }


    /**
     * Returns the errors in insertion order, or null rather than an empty array when no error has
     * been added.
     */
    Object getErrors () {
        if ( _noofErrors > 0 ) {
            Values[] vArray = new Values[_noofErrors];
            _errors.copyInto(vArray);
            return vArray;
        }
        return null;
    }
    
    
    Locale getLocale () {
        return locale;
    }

    /* getWorkspaceType and isCompleted are part of the public API
     */
    public int getWorkspaceType ()  {
        return _workspaceType;
    }


    public boolean isCompleted()   {
        return completed;
    }

    void setLocale ( Locale locale ) {
        this.locale = locale;
    }

}
