/*
 * Holds either a GeneralizedTime or a UTCTime, chosen by which setTime overload is called, and
 * hands that object out directly as its encoding.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTCTime;

public class Time implements ASN1Type {

	public Time(){}
	
	public void decode(ASN1Object object) throws CodingException {

	}

	private ASN1Object time;
	
	private boolean modified = false;
	private SEQUENCE encoded;

	public ASN1Object getTime(){
		return this.time;
	}
	
	public void setTime(GeneralizedTime t){
		modified = true;
		time = t;
	}
	
	public void setTime(UTCTime t){
		modified = true;
		time = t;
	}
	
	public ASN1Object toASN1Object() throws CodingException {
		// With no time set this throws NullPointerException. Otherwise it returns the stored time
		// object itself, not wrapped in a SEQUENCE.
		if (time == null) {
			throw new NullPointerException();
		}
		else {
			return time;
		}
	}

}
