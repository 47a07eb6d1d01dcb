/*
 * Calls a service with the reporter's current data as input, then evaluates the child tokens with
 * either the service output or an error record as their scope. An OnErrorToken child splits the
 * children: those before it run only on success, and those after it run only on failure. The
 * outcome of the latest eval is kept in fields, so hasError reports the most recent call.
 */
package com.wm.util.template;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.util.LocalizedException;

public class InvokeToken extends TemplateToken {
    NSName   service;
    boolean  gotError;
    boolean  succeed;

    public InvokeToken(NSName service) {
	this.service = service;
    }

    public InvokeToken(String s) {
	super(s);
    }

    public void eval(Reporter report) {
	eval(report, null);
    }

    public void eval(Reporter report, final String enc_) {
	if (service == null) {
	    return;
	}

	// Reset on each call because evalChild reads both flags; gotError turns true only once an
	// OnErrorToken child is reached.
	gotError = false;
	succeed  = false;

	IData  ret     = null;
	IData  input   = getValuesForInput(report);

	try {
	    ret               = report.invoke(service, input);
	    IDataCursor  idret  = ret.getCursor();

	    // Output that carries $error counts as a failure even though the call returned. Its type,
	    // message and localized message go into the error record, and the raw output is kept as
	    // errorOutputs.
	    if (!idret.first("$error")) {
		succeed = true;
	    }
	    else
	    {
		String type             = ValuesEmulator.getString(ret, "$errorType");
		String msg              = ValuesEmulator.getString(ret, "$error");
		String localizedMessage = ValuesEmulator.getString(ret, "$localizedError");

		ret     = getErrorValues(type, msg, localizedMessage, input, ret);
		succeed = false;
	    }

	    idret.destroy();
	}
	catch (LocalizedException le) {
	    // A thrown exception gives the same error record with no outputs; a LocalizedException is
	    // localized with the report's locale.
	    ret     = getErrorValues(le.getClass().toString(), le.getMessage(), le.getLocalizedMessage(report.getLocale()), input, null);
	    succeed = false;
	}
	catch (Exception e) {
	    ret     = getErrorValues(e.getClass().toString(), e.getMessage(), e.getLocalizedMessage(), input, null);
	    succeed = false;
	}

	evalChildrenInScope(report, ret, enc_);
    }

    public void evalChild(Reporter report, Object token, final String enc_) {
	if (token instanceof OnErrorToken) {
	    gotError = true;

	    return;
	}

	// True when the call's outcome matches the side of the OnErrorToken that this child sits on.
	if ((succeed && !gotError) || (!succeed && gotError)) {
	    super.evalChild(report, token, enc_);
	}
    }

    private IData getErrorValues(String errorClass, String errorMessage, String localMessage, IData inputs, IData outputs) {
	// These are the keys the failure-branch children see. service is non-null here because eval
	// returns early when it is null.
	Object[][]  o = {
			    { "error", errorClass },
			    { "errorMessage", errorMessage },
		       { "localizedMessage", localMessage },
			    { "errorInputs", inputs },
			    { "errorOutputs", outputs },
			    { "errorService", service.toString() }
			};

	return IDataFactory.create(o);
    }


    public NSName getService() {
	return (service);
    }

    private IData getValuesForInput(Reporter report) {
	return (report.current);
    }

    public boolean hasError() {
	return (!succeed);
    }

    public boolean processArg(final String sub, final int iNdx) {
	if (super.processArg(sub, iNdx)) {
	    return true;
	}

	// Any argument the base class does not consume names the service, and a later argument
	// replaces an earlier one.
	service = NSName.create(sub);

	return true;
    }
}
