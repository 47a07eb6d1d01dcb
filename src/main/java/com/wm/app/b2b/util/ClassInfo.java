/*
 * Holds a description of a Java class (name, package, superclass, interfaces, imports, methods and
 * a block of shared source text) and converts it to and from Values records. On the way in and
 * out, shared is Base64-decoded or Base64-encoded whenever encoded is set, and encodeUtf8 picks
 * the UTF-8 variant of the codec. setValues and getNodeValues both set encoded back to true when
 * they finish, so clearing it with setEncoded affects only the next of those conversions. Methods
 * arrive either as an array of Values, each turned into a MethodInfo, or as a ready MethodInfo
 * array.
 */
package com.wm.app.b2b.util;

import com.wm.util.Base64;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

public class ClassInfo implements ValuesCodable {
	String	shared;
	String	cName;
	String	pkgName;
	String	extend;
	String[]	impls;
	String[]	imports;
	MethodInfo[]	methods;
	/**
	 * Whether shared is Base64 text on the Values side; the in-memory shared field always holds
	 * the plain form.
	 */
	boolean		encoded;
	boolean		encodeUtf8;

public ClassInfo(Values val) {
	// A record read through this constructor is taken to carry shared Base64-encoded.
	this(val, true);
}

public ClassInfo(Values val, boolean encoded) {
	this.encoded = encoded;
	setValues(val);
}

public ClassInfo(String cName, String pkgName, String[] imports, String extend, String[] impls, String shared, MethodInfo[] methods) {
	this.cName = cName;
	this.shared = shared;
	this.pkgName = pkgName;
	this.extend = extend;
	this.impls = impls;
	this.imports = imports;
	this.methods = methods;
	// shared is passed in plain here, so encoded only governs how later getValues and
	// getNodeValues calls write it out.
	encoded = true;
	encodeUtf8 = false;
}

public String getExtend() {
	return extend;
}

public String[] getImpls() {
	return impls;
}

public String[] getImports() {
	return imports;
}

public MethodInfo[] getMethods() {
	return methods;
}

public String getName() {
	return cName;
}

/** returns values for inclusion in another record/message
 */
public Values getNodeValues() {
String	sh;

	// Unlike getValues, this record omits class, package and methods, so it suits embedding inside
	// another record that names the class itself.
	if (encoded)
		if (encodeUtf8)
			sh = Base64.encodeUTF8(shared);
		else
			sh = Base64.encode(shared);
	else
		sh = shared;
	// Keeps a non-null shared from showing up as a missing entry: if encoding gives null, an empty
	// string is written instead.
	if ((sh == null) && (shared != null))
		sh = "";
	Object[][] rows = {
		{ "shared", sh },
		{ "encodeutf8", ((encodeUtf8) ? "true" : "false") },
		{ "extends", extend },
		{ "implements", impls },
		{ "imports", imports },
	};
	encoded = true;
	return new Values(rows);
}

public String getPkgName() {
	return pkgName;
}

public String getShared() {
	return shared;
}

public Values getValues() {
Values	val;

	// Unlike getNodeValues, this builds the full record including class, package and methods, and
	// it leaves encoded unchanged.
	Object[][] rows = {
		{ "class", cName },
		{ "package", pkgName },
		{ "extends", extend },
		{ "implements", impls },
		{ "imports", imports },
		{ "methods", methods },
		{ "encodeutf8", ((encodeUtf8) ? "true" : "false") },
	};
	val = new Values(rows);
	if (encoded)
		if (encodeUtf8)
			val.put("shared", Base64.encodeUTF8(shared));
		else
			val.put("shared", Base64.encode(shared));
	else
		val.put("shared", shared);
	return val;
}

public boolean isEncodeUtf8() {
	return encodeUtf8;
}

public boolean isEncoded() {
	return encoded;
}

public void padShared() {
	shared = Text.indent(shared, "\t");
}

public void setEncodeUtf8(boolean encodeUtf8) {
	this.encodeUtf8 = encodeUtf8;
}

public void setEncoded(boolean enc) {
	encoded = enc;
}

public void setValues(Values val) {
String	sh;
Values[]	methodVals;
Object[]	methodObjs;
int		i;

	// A null record leaves every field as it was and only restores encoded to true.
	if (val == null) {
		encoded = true;
		return;
	}
	
	cName = val.getString("class");
	sh = val.getString("shared");
	// Read before shared is decoded because it picks which decoder runs; a record written with
	// encodeutf8 "true" must be read back with the UTF-8 decoder.
	encodeUtf8 = val.getBoolean("encodeutf8");
	if (encoded)
		if (encodeUtf8)
			shared = Base64.decodeUTF8(sh);
		else
			shared = Base64.decode(sh);
	else
		shared = sh;
	pkgName  = val.getString("package");
	extend  = val.getString("extends");
	impls = (String[])val.get("implements");
	imports = (String[])val.get("imports");
	methodObjs = (Object[])val.get("methods");
	// A null entry fails this instanceof test and falls to the else branch, so methods simply
	// becomes null.
	if (methodObjs instanceof Values[]) {
		methodVals = (Values[])methodObjs;
		if (methodVals != null) {
			methods = new MethodInfo[methodVals.length];
			for (i = 0; i < methodVals.length; i++) {
				methods[i] = new MethodInfo(methodVals[i]);
				// Each rebuilt method is set to UTF-8 no matter what encodeutf8 said for the
				// class.
				methods[i].setEncodeUtf8(true);
			}
		}
	} else {
		// Covers records made by getValues, which stores the MethodInfo array directly; any other
		// array type throws ClassCastException.
		methods = (MethodInfo[])methodObjs;
	}
	encoded = true;
}
}
