package com.wm.util.template;

import com.wm.data.IData;
import com.wm.util.JournalLogger;

import java.util.StringTokenizer;

public class IncludeToken extends TemplateToken {
    String url;
    String vals;
    boolean isVarName;

    public IncludeToken(String s) {
	super(s);

	// Argument layout is [-var] url [valuesKey]. With -var the token after it becomes the url and
	// isVarName is set.
	StringTokenizer  st = new StringTokenizer(s, " ");

	if (st.hasMoreTokens()) {
	    url = st.nextToken();
	}

	if (url != null && url.equals("-var")) {
	    isVarName = true;

	    if (st.hasMoreTokens()) {
		url = st.nextToken();
	    }
	}

	if (st.hasMoreTokens()) {
	    vals = st.nextToken();
	}
    }

    public void eval(Reporter report) {
	eval(report, null);
    }

    public void eval(Reporter report, final String enc_) {
	if (url == null) {
	    return;
	}

	String name = url;

	if (isVarName) {
	    Object  v = report.get(url);

	    if (v == null) {
		return;
	    }

	    name = v.toString();
	}

	IData send = report.current;

	// A values key must resolve to an IData; for any other value, including null, it is logged and
	// nothing is included.
	if (vals != null) {
	    Object  o = report.get(vals);

	    if (o instanceof IData == false) {
		if (JournalLogger.isLogEnabledDebugPlus(6, 15, JournalLogger.FAC_REPORTER)) {
		    JournalLogger.logDebugPlus(6, 15, JournalLogger.FAC_REPORTER, (o != null) ? o.toString() : "");
		}

		return;
	    }

	    send = (IData)o;
	}

	try {
	    // The nested reporter is handed the caller's stack, current scope, keys, namespace and
	    // output stream, so included text is written into the same output. A values scope is
	    // pushed like a %scope%, so it stays current after nested loops and scopes.
	    Reporter  r = new Reporter(name, report.templateDir, enc_, send, report.locale);
	    r.stack     = report.stack;
	    r.current   = report.current;
	    r.keys      = report.keys;
	    r.key       = report.key;
	    r.os        = report.os;
	    r.ns        = report.ns;
	    r.locale    = report.locale;

	    if (vals != null) r.pushVal(send);
	    r.reportNoReset();
	    if (vals != null) r.popVal();
	}
	catch (Exception ex) {
	    ex.printStackTrace();

	    if (JournalLogger.isLogEnabledDebugPlus(6, 16, JournalLogger.FAC_REPORTER)) {
		JournalLogger.logDebugPlus(6, 16, JournalLogger.FAC_REPORTER, ex);
	    }
	}
    }

    public String getUrl() {
	return (url);
    }

    public void parse(TemplateTokenizer st) {}
}
