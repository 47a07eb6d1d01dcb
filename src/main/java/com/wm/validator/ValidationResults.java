package com.wm.validator;

/**
 * ValidationResults is a bundle for returning results from a validator.  It is 
 * always constructed with a boolean.  If Validation fails, then data may be 
 * set as additional information about the failure.
 */
public class ValidationResults {
    /**
     * passedValidation is the only field every constructor sets; the other two start as null.
     */
    private boolean passedValidation;
    /**
     * Stays null unless set by the two- or three-argument constructor or by setResultsValue.
     */
    private java.lang.Object resultsValue;
    /**
     * Boxed, so an unset error type reads as null rather than zero; unboxing it without a check
     * throws NullPointerException.
     */
    private Integer validationErrorType;

  /**
   * ValidationResults Constructor
   * 
   * @param didPass boolean
   */
    public ValidationResults(boolean didPass)
    {
    	super();
    	this.setPassedValidation(didPass);
    }

  /**
   * ValidationResults Constructor
   * 
   * @param didPass boolean
   * @param aResults java.lang.Object
   */
    public ValidationResults(boolean didPass, java.lang.Object aResults)
    {
    	super();
    	this.setPassedValidation(didPass);
    	this.setResultsValue(aResults);
    }

    /**
     * Sets all three fields; a null errorType leaves the error type unset.
     */
    public ValidationResults(boolean didPass, java.lang.Object aResults, Integer errorType)
    {
      super();
      this.setPassedValidation(didPass);
      this.setResultsValue(aResults);
      this.setValidationErrorType(errorType);
    }

    /**
     * A method named like the class; it does nothing.
     */
      public void ValidationResults()
      {
      }
    /**
    * Did we pass validation or not?
    */
    public boolean didPass()
    {
    	// Returns the same field as getPassedValidation.
    	return passedValidation;
    }

    /**
     * getPassedValidation
     */
     public boolean getPassedValidation()
     {
         return passedValidation;
     }

    /**
     * getResultsValue
     * 
     * @return java.lang.Object
     */
     public java.lang.Object getResultsValue()
     {
         return this.resultsValue;
     }
     /**
      * getValidationErrorType
      */
      public Integer getValidationErrorType()
      {
          return this.validationErrorType;
      }

    /**
     * setPassedValidation
     * @param didPass boolean
     */
     public void setPassedValidation(boolean didPass)
     {
       this.passedValidation = didPass;
     }

    /**
     * setResultsValue
     * @param aResults java.lang.Object
     */
     public void setResultsValue(java.lang.Object aResults)
     {
    	 this.resultsValue = aResults;
     }
     
      public void setValidationErrorType(Integer errorType)
      {
        this.validationErrorType = errorType;
      }

}
