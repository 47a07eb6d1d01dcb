/*
 * Encodes a pair of Time values as a SEQUENCE, notBefore first and notAfter second. Each element
 * is the Time's own stored time object. The SEQUENCE is built on the first toASN1Object call and
 * rebuilt after a setter runs.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

public class Validity implements ASN1Type {
	
	public Validity(){}

	public void decode(ASN1Object object) throws CodingException {

	}

	private void buildASN1() throws CodingException {
		// Both bounds must be set, otherwise NullPointerException is thrown. A Time with no time
		// set also throws from its own toASN1Object.
		if (( notBefore == null ) || ( notAfter == null )) {
			throw new NullPointerException();
		}
		else {
			encoded = new SEQUENCE();
			encoded.addComponent(notBefore.toASN1Object());
			encoded.addComponent(notAfter.toASN1Object());
		}
	}
	
	private Time notAfter;
	
	private Time notBefore;
	
	private boolean modified = false;
	private SEQUENCE encoded;

	public Time getNotAfter(){
		return this.notAfter;
	}
	
	public void setNotAfter(Time t){
		modified = true;
		notAfter = t;
	}
	
	public Time getNotBefore(){
		return this.notBefore;
	}
	
	public void setNotBefore(Time t){
		modified = true;
		notBefore = t;
	}
	
	public ASN1Object toASN1Object() throws CodingException {
		if (( encoded == null ) || modified){
			buildASN1();
		}
		return encoded;
	}

}
