/*
 * Holds a BIT_STRING value with its AlgorithmIdentifier and encodes them as a two-element
 * SEQUENCE, algorithm first. toASN1Object builds the SEQUENCE lazily from the fields set through
 * the setters.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

public class PMACVALUE implements ASN1Type {
	
	public PMACVALUE(){}

	public void decode(ASN1Object object) throws CodingException {
		
	}

	private void buildASN1() throws CodingException {
		// Both fields must be set before encoding, otherwise NullPointerException is thrown.
		if (( algId == null ) || ( value == null )){
			throw new NullPointerException();
		}
		else {
			encoded = new SEQUENCE();
			encoded.addComponent(algId.toASN1Object());
			// The value is added as it is, after the algorithm's own encoding.
			encoded.addComponent(value);
		}
	}
	private BIT_STRING value;
	
	private AlgorithmIdentifier algId;
	
	private boolean modified = false;
	private SEQUENCE encoded;

	public BIT_STRING getValue(){
		return this.value;
	}
	
	public void setValue(BIT_STRING bits){
		value = bits;
		modified = true;
	}
	
	public AlgorithmIdentifier getAlgId(){
		return this.algId;
	}
	
	public void setAlgId(AlgorithmIdentifier a){
		algId = a;
		modified = true;
	}
	
	public ASN1Object toASN1Object() throws CodingException {
		// The setters set modified, so the encoding is rebuilt once a value has changed.
		if (( encoded == null ) || modified){
			buildASN1();
		}
		return encoded;
	}

}
