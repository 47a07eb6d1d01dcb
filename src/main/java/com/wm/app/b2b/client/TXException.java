package com.wm.app.b2b.client;

import com.wm.app.b2b.util.tx.TXJobException;

public class TXException extends ServiceException
{
	/**
	 * Both stay false when the cause is neither.
	 */
	boolean exceededRetries;
	boolean heuristicFailure;
	
	/**
	 * Constructs a TXException from a TXJobException.
	 * 
	 * @param e TXJobException
	 */
    public TXException(TXJobException e)
    {
        super(e);
        
        // At most one flag is set; exceeded retries wins when both apply.
        if (e.exceedsRetries())
        	exceededRetries = true;
        else if (e.isHeuristic())
        	heuristicFailure = true;
    }

    /**
     * Determine if the job failure was due to exceeding retries.
     *
     * @return boolean
     */
    public boolean isExceededRetries()
    {
    	return exceededRetries;
    }
    
    /**
     * Determine if the job failure was a heuristic failure.
     *
     * @return boolean
     */
    public boolean isHeuristicFailure()
    {
    	return heuristicFailure;
    }
}
