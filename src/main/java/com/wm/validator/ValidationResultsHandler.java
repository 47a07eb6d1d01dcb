package com.wm.validator;

/**
 * Callback that receives the results of validating a Validatable.
 */
public interface ValidationResultsHandler {

    /**
     * Called with the results and the Validatable they belong to.
     */
    public void handle(ValidationResults results, Validatable validationObject);
}
