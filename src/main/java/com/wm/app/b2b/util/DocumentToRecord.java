/*
 * Accepts pipeline or binding settings in its constructors but keeps none of them, so every
 * instance behaves the same, and bind returns null for any node passed in, null included, without
 * throwing either declared exception.
 */
package com.wm.app.b2b.util;

import com.wm.lang.widl.WattReferenceException;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.Values;

/** Placeholder binder; performs no binding and always yields null.
*/
public class DocumentToRecord {

public DocumentToRecord(Values pipeline) {
}

public DocumentToRecord(String[] na,
			Values nc,
			String ap,
			String abd) {
}

public DocumentToRecord(String[] na,
			Values nc,
			String ap,
			String abd,
			Object nsDecls,
			String[] recs) {
}

public DocumentToRecord(String[] na,
			Values nc,
			String ap,
			String abd,
			Object nsDecls,
			String[] recs,
			String recordName) {
}

public Object bind(Node node)
    throws WMDocumentException,
	   WattReferenceException {
    return null;
}
}
