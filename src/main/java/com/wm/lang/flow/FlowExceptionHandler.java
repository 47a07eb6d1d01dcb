/*
 * Abstract error-handler contract; FlowInvoke stores getException's result as last error info.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.util.Values;

public abstract class FlowExceptionHandler {
	public abstract IData getException();
	
	public abstract void handleError(Exception e, Values custom);
	
	public abstract void resetException();
}
