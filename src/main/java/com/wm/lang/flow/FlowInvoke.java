/*
 * Runs one service call inside a flow. It resolves the named service in the state's namespace,
 * optionally validates the pipeline against the service's input signature, invokes it, folds the
 * output back into the pipeline, optionally validates the output, and records success or error on
 * the FlowState. FlowMapInvoke instances share this logic but read and write the pipelet instead
 * of the pipeline and leave the state's done flag alone. An unresolvable service becomes a
 * synthetic failing FlowExit rather than a thrown exception. Properties round-trip through
 * getValues/setValues, getAsData/setFromData and getStateValues/setStateValues.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.resources.FlowExceptionBundle;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.Validator;
import com.wm.lang.schema.ValidatorOptions;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

/**
 * Defines the actual flow invocation implementation.
 * The FlowInvoke class is in charge of marshalling the invocation of the entire service, 
 * taking input values and updating them appropriately, and returning the values back to the
 * original calling environment.
 *
 * @see		FlowElement
 * @see		FlowMapInvoke
 */
public class FlowInvoke extends FlowElement {
	private static final boolean debug = false;
	/**
	 * Keys under which this node's properties are stored in both Values and IData forms.
	 */
	public static final String KEY_INVOKE_SERVICE = "service";
	public static final String KEY_INVOKE_USER = "as-user";
	public static final String KEY_INVOKE_VALIDATE_IN = "validate-in";
	public static final String KEY_INVOKE_VALIDATE_OUT = "validate-out";
	
	static final String VAL_ADMINISTRATOR = "Administrator";
	/**
	 * Validation in invoke runs only when a validate flag equals VAL_DEFAULT; VAL_NONE, null or
	 * any other string skips it.
	 */
	static final String VAL_NONE = "$none";
	static final String VAL_DEFAULT = "$default";
	
	/**
	 * These two keys appear only in the reportable view, not in stored values.
	 */
	public static final String KEY_ELEMENT_INTERFACE = "interface";
	public static final String KEY_SERVICE_FULL_NAME = "fullservicename";
	
	/**
	 * Null when no name was given or when NSName.create failed while loading.
	 */
	NSName service;
	String validateIn;
	String validateOut;
	
	public FlowInvoke(Values val) {
		super(val);
		type = "INVOKE";
	}
	
	/**
	 * Gets all of the attributes of the FlowInvoke as an IData object
	 *
	 * @return The IData object containing all of the FlowInvoke's properties
	 */
	public IData getAsData() {
		IData result = super.getAsData();
		IDataCursor ic = result.getCursor();
		
		if (service != null) {
			IDataUtil.put(ic, KEY_INVOKE_SERVICE,
							  service.toString());
		}
		
		IDataUtil.put(ic, KEY_INVOKE_VALIDATE_IN,
						  validateIn);
		
		IDataUtil.put(ic, KEY_INVOKE_VALIDATE_OUT,
						  validateOut);
		
		ic.destroy();
		
		return result;
	}
	
	public NSRecord getProperties() {
		NSRecord prop = super.getProperties();
		
		prop.addField(new NSField(null, KEY_INVOKE_SERVICE,
										1,
										0));
										
		NSField validate = new NSField(null, KEY_INVOKE_VALIDATE_IN, NSField.FIELD_STRING, NSField.DIM_SCALAR);										
		// Editors are offered only these two choices, though setters and loaders accept any
		// string.
		validate.setStringOptions(new String[] {VAL_NONE, VAL_DEFAULT});
		
		prop.addField(validate);
		
		validate = new NSField(null, KEY_INVOKE_VALIDATE_OUT, NSField.FIELD_STRING, NSField.DIM_SCALAR);		
		validate.setStringOptions(new String[] {VAL_NONE, VAL_DEFAULT});
		
		prop.addField(validate);
										
		return prop;
	}
	
	/**
	 * Gets the reportable properties of the flow element.
	 *
	 * @return A Values object containing the reportable values
	 */ 
	public Values getReportable() {
		// Each entry is null when service is null, so reporting works on an unconfigured node.
		Object[][] o = {	{KEY_INVOKE_SERVICE, service != null ? service.getNodeName().toString() : null},
							{KEY_SERVICE_FULL_NAME, service != null ? service.toString() : null},
							{KEY_ELEMENT_INTERFACE, service != null ? getService().getInterfaceName().toString() : null},
							{KEY_INVOKE_VALIDATE_IN, validateIn},
							{KEY_INVOKE_VALIDATE_OUT, validateOut}
						};
								
		return super.getReportable().copyFrom(new Values(o));
	}
	
	public NSName getService() {
		return service;
	}
	
	public NSService getService(Namespace ns, NSName name) {
		// Returns null both when the name is unknown and when the node exists but is not a
		// service.
		NSNode svc = ns.getNode(name);
		
		if (svc != null && svc.getNodeTypeObj().equals(NSService.TYPE))
			return (NSService)svc;
			
		return null;
	}

	public Values getStateValues() {
		// Appending getValues lets setStateValues restore the properties through setValues.
		return super.getStateValues().copyFrom(getValues());
	}
	
	/**
	 * Joins the values of every entry of every record in the "errors" array with single spaces, in
	 * cursor order; errors [{a:"x", b:"y"}, {a:"z"}] give "x y z".
	 */
	public static String getValidationMsgs(IData results) {
		IData [] vals = null;

		IDataCursor idhc = results.getCursor();
		
		if (idhc.first("errors"))
			vals = (IData [])idhc.getValue();
		idhc.destroy();

		String msg = "";
		for (int i = 0; i < vals.length; i++) {
			IDataCursor idc = vals[i].getCursor();
			while(idc.next()) {
				if (msg != "")
					msg += " ";
				msg += idc.getValue();
			}
			idc.destroy();
		}
		return msg;
	}
		
	/**
	 * Gets all attached properties and their values for this node.
	 *
	 * @return Vals containing all of the attained properties,
	 * labeled with their proper names, for this FlowInvoke.
	 */ 
	public Values getValues() {
		// The full string form is stored so setValues can rebuild the name with NSName.create.
		Object[][] o = {	{KEY_INVOKE_SERVICE, service != null ? service.toString() : null},
							{KEY_INVOKE_VALIDATE_IN, validateIn},
							{KEY_INVOKE_VALIDATE_OUT, validateOut}
						};
			
		return super.getValues().copyFrom(new Values(o));
	}
	
	public boolean hasNodes() {
		return false;
	}
	
	/**
	 * Invokes the referenced service with the pipeline, validating its
	 * input and output if requested, and stores the result in the flow state.
	 *
	 * @param state Current state of the Flow invocation
	 */
	public void invoke(FlowState state) {
		if (JournalLogger.isLogEnabled(5,
			49, 7)) {
			JournalLogger.log(5,
				49, 7,
				getDebugLabel(), state.toString()); 
		}
		
		NSService svc = getService(state.getNamespace(), service);
		// The FlowExit built by setError exits from $flow with FAILURE, so the whole flow stops;
		// returning here leaves the pipeline untouched.
		if (svc == null) {
			// Substitutions: this node's verbose name, the service name or the literal "null", and
			// this node's namespace name.
			Object[] o = {getVerboseName(state.getLocale()), 
				service == null ? "null" : service.toString(), 
				getNSName() };
			setError(state,	
					 FlowExceptionBundle.BAD_PROP_SERVICE,
					 "", o);
			return;
		}
		
		String svcName = svc.getNSName().getFullName();
		IData in = null, in_clone = null;

		if (this instanceof FlowMapInvoke)
			in = state.getPipelet();
		else {
			in = state.getPipeline();
			
			// Flow services get a snapshot of the pipeline taken before the call, used after it to
			// lay the output keys over the prior values.
			if (svc.getServiceType().isFlowService()) {
				in_clone = IDataUtil.clone(in);
			}
		}

		IData out = null;
		Exception e = null;
		
		NSSignature signature = svc.getSignature();
		ValidatorOptions defOpts = Validator.getDefaultOptions();
		
		// Input and output validation both require the node flag to be $default and the validator
		// defaults to have validation enabled.
		boolean defEnabled = defOpts.isValidationEnabled();
		
		try {
			if (validateIn != null && 
				validateIn.equals(VAL_DEFAULT) && defEnabled) {
				
				NSRecord inNSRecord = signature.getInput();
		
				Validator v = Validator.create(in, inNSRecord);
				// A null validator is treated as a failure, not as a pass.
				if (v != null) {
					IData results = v.validate();
					boolean isValid = ValuesEmulator.getBoolean(results, "isValid");
					if ( ! isValid) {
						Object[]  subs = {svcName, getValidationMsgs(results)};
						throw new FlowException(FlowExceptionBundle.class,
							FlowExceptionBundle.FAILED_INPUT_VALIDATION, "", subs);
					}
				} else
					throw new FlowException(FlowExceptionBundle.class,
						FlowExceptionBundle.NO_INPUT_VALIDATOR, "", svcName);	
			}

			CopyPathInfo copyPathInfo = CopyPathInfo.create(this, state.getNamespace(), in, state.getPipeline());

			// The path info is attached to the input only for the duration of the call; the
			// finally block detaches it even when the service throws.
			if (copyPathInfo != null) copyPathInfo.addPathInfo(in);
			// Preset so that, if invoke throws, out still refers to the input when the $exception
			// check runs below.
			out = in;
			try {
				out = svc.invoke(in);
			} finally {
				if (copyPathInfo != null) copyPathInfo.removePathInfo(in);
			}
				
			// Checked after the call, so a call that returned normally still fails if this node
			// has expired.
			if (isExpired()) {
				throw new FlowException(FlowExceptionBundle.class,
					FlowExceptionBundle.TIMEOUT,
					"", getVerboseName(state.getLocale()));
			}
				
			// A distinct returned document is merged with the input only for non-cloned calls
			// below that signature type; after the out = in step the input document is the result.
			if (out != in && in_clone == null 
				 && svc.getServiceSigtype() < 4) {
				IDataUtil.merge(out, in);
			}
				
			// Values.use lets private data carried on a returned Values object travel with the
			// input document.
			if (out != null && out instanceof Values) {
				in = Values.use(in);
				((Values)in).copyPrivateDataFrom((Values)out);
			}
			out = in;
			/* 
			   if cloned, delete any values in in_clone that are also in out
			   and then append out to in_clone
			*/
			if (in_clone != null) {
				// Removes from the snapshot each key present in out, then appends out; snapshot
				// {a:1, b:2} with out {b:3, c:4} becomes {a:1, b:3, c:4}.
				IDataCursor c = out.getCursor();
				IDataCursor s = in_clone.getCursor();
				while (c.next()) { 
					if (s.first(c.getKey())) {
						s.delete();
					}
				}
				c.destroy();

				IDataUtil.append(in_clone, out);
				s.destroy();
			}

			if (validateOut != null && 
				validateOut.equals(VAL_DEFAULT) && defEnabled) {
				
				NSRecord outNSRecord = signature.getOutput();
				Validator v = Validator.create(out, outNSRecord);
				if (v != null) {
					IData results = v.validate();
					boolean isValid = ValuesEmulator.getBoolean(results, "isValid");
					if ( ! isValid) {
						Object[] subs = {svcName, getValidationMsgs(results)};
						throw new FlowException(FlowExceptionBundle.class,
							FlowExceptionBundle.FAILED_OUTPUT_VALIDATION, "", subs);
					}
				} else
					throw new FlowException(FlowExceptionBundle.class,
						FlowExceptionBundle.NO_OUTPUT_VALIDATOR, "", svcName);
			}
		} catch (Exception ex) {
			// Validation failures, service errors and the timeout all end up here instead of
			// propagating.
			e = ex;
		}
		
		if (e == null) {
			if (this instanceof FlowMapInvoke)
				state.setPipelet(out);
			else
				state.setPipeline(out);
			// A successful call erases error info left by earlier steps.
			state.clearLastErrorInfo();
		} else {
			state.setError(e);
			FlowExceptionHandler fex = state.getFlowExceptionHandler();
			// The handler's current exception is stored alongside the error so later steps can
			// read it.
			if (fex != null)
				state.setLastErrorInfo(fex.getException());
		}
		
		// A service can report failure through a private "$exception" entry without throwing; it
		// is recorded as an error and removed so it is not copied further.
		if (out != null && out instanceof Values) {
			Object err = ((Values)out).getPrivate("$exception");
			if (err != null) {
				if (err instanceof Exception)
					state.setError((Exception)err);
				else
					state.setError((Throwable)err);
				((Values)out).removePrivate("$exception");
			}
		}
		
		// Marking the state done ends this step; map invokes are left running for their enclosing
		// map.
		if ( ! (this instanceof FlowMapInvoke))
			state.setDone(true);
	}
	
	private void setError(FlowState state, String key, String sourceID, String sub) {
		// FlowExit.signalOptions[1] is EXIT_FAILURE, so the exit's getFailure builds a
		// FlowException from the localized info set next.
		FlowExit exit = new FlowExit(new Values(
							new Object[][] { {FlowExit.KEY_EXIT_FROM, "$flow"},
											 {FlowExit.KEY_EXIT_SIGNAL, FlowExit.signalOptions[1]}
											}));
		exit.setLocalizedExceptionInfo(key, sourceID, sub);
									   
		state.setExit(exit);
		
		state.setDone(true);
	}
	
	/**
	 * Array-of-substitutions variant used by invoke when the service cannot be resolved.
	 */
	private void setError(FlowState state, String key, String sourceID, Object[] subs) {
		FlowExit exit = new FlowExit(new Values(
							new Object[][] { {FlowExit.KEY_EXIT_FROM, "$flow"},
											 {FlowExit.KEY_EXIT_SIGNAL, FlowExit.signalOptions[1]}
											}));
		exit.setLocalizedExceptionInfo(key, sourceID, subs);
									   
		state.setExit(exit);
		
		state.setDone(true);
	}
	
	public void setFromData(IData val) {
		super.setFromData(val);
		
		// The superclass loads its part first; a null argument then leaves this node's fields
		// unchanged.
		if (val == null) return;
		
		IDataCursor ic = val.getCursor();
		
		try {
			// If the service name cannot be parsed, the error is printed and the service is
			// cleared.
			validateIn = IDataUtil.getString(ic, KEY_INVOKE_VALIDATE_IN);
			// Validation flags are read before the service name so a name that fails to parse does
			// not discard them.
			validateOut = IDataUtil.getString(ic, KEY_INVOKE_VALIDATE_OUT);
			service = NSName.create(IDataUtil.getString(ic, KEY_INVOKE_SERVICE));
		} catch (Exception e) {
			service = null;
			e.printStackTrace();
		} finally {
			// Destroyed in finally so the cursor is released on both paths.
			ic.destroy();
		}
	}
	
	public void setService(NSName service) {
		this.service = service;
	}
	
	public void setStateValues(Values val) {
		super.setStateValues(val);
		setValues(val);
	}
	
	public void setValiateOut(String parm) {
		validateOut = parm;
	}

	public void setValidateIn(String parm) {
		validateIn = parm;
	}
	
	/**
	 * Updates all properties of this FlowInvoke.
	 *
	 * @param val A Values object that contains values for all of the properties
	 * associated with this FlowInvoke.
	 */ 
	public void setValues(Values val) {
		super.setValues(val);
		
		// Same order as setFromData: the superclass first, then nothing further for null input.
		if(val == null) return;
		
		try {
			validateIn = val.getString(KEY_INVOKE_VALIDATE_IN);
			validateOut = val.getString(KEY_INVOKE_VALIDATE_OUT);
			// Parsed last so a bad name clears only service and keeps the validation flags just
			// read.
			service = NSName.create(val.getString(KEY_INVOKE_SERVICE));
		} catch (Exception e) {
			service = null;
			e.printStackTrace();
		}
	}
}
