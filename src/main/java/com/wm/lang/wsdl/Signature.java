/*
 * Holds one message reference of a WSDL operation, tagged as input, output or fault by one of the
 * three TYPE_ constants, together with its name and any extension elements. Instances come only
 * from create, which packs the extension array into a Vector with nulls dropped; the getters read
 * those fields back, and the signature reports no QName.
 */
package com.wm.lang.wsdl;

import com.wm.util.QName;

import java.util.Vector;

/*
 * OperationSignature
 *
 * 	OperationInput
 * 	OperationOutputer
 */
public class Signature extends WSDComponent {

	Message 	_msg;
	Vector 		_extElements;
	int 		_sigType;
	String		_name;

	public static final int TYPE_INPUT 	= 0;
	public static final int TYPE_OUTPUT	= 1;
	public static final int TYPE_FAULT	= 2;

	private Signature() {
	}

	private Signature(Message msg, Vector extElements, int sigType, String name) {
		_msg = msg;
		_extElements = extElements;
		_sigType = sigType;
		_name = name;
	}

	public static Signature create(Message msg, ExtendedElement[] ee, int sigType, String name) {
		Vector exE = toVector(ee);
		return new Signature(msg, exE, sigType, name);
	}

	public int getComponentType() {
		return 9;
	}

	public ExtendedElement getExtendedElement(QName qName) {
		if (_extElements == null) 
			return null;

		ExtendedElement ee = null;
		for (int i = 0; i < _extElements.size() ; i++) {
			ee = (ExtendedElement)_extElements.elementAt(i);	
			// Compares QName references with ==, so only the very same QName instance matches; the
			// first match is returned, else null after the loop.
			if (ee.getQName() == qName)
				return ee;
		}
		return null;
	}

	/**
	 * Returns a new array copied from the Vector, or null when create was given a null or empty
	 * extension array, because toVector then yields null.
	 */
	public ExtendedElement[] getExtendedElements() {
		if (_extElements != null) {
			int len = _extElements.size();
			ExtendedElement[] eArray = new ExtendedElement[len];
			_extElements.copyInto(eArray);
			return eArray;
		}

		return null;
	}

	public Message getMessage() {
		return _msg;
	}

	public String getName() {
		return _name;
	}

	public QName getQName() {
		return null;
	}

	public int getSigType() {
		return _sigType;
	}

	public boolean hasQName() {
		return false;
	}

}
