package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

/**
 * Encodes algorithm followed by subjectPublicKey as a SEQUENCE.
 */
public class SubjectPublicKeyInfo implements ASN1Type {
	
	public SubjectPublicKeyInfo(){}

	public void decode(ASN1Object object) throws CodingException {
		// Component 0 must be an algorithm identifier and component 1 a BIT_STRING, or this
		// throws. encoded is cleared, so the next toASN1Object builds from these fields.
		algorithm = new AlgorithmID(object.getComponentAt(0));
		subjectPublicKey = (BIT_STRING)object.getComponentAt(1);
		encoded = null;
	}

	private void buildASN1() throws CodingException {
		// Both parts are mandatory; a missing one throws NullPointerException.
		if (( algorithm == null ) || ( subjectPublicKey == null ) ){
			throw new NullPointerException();
		}
		else {
			encoded = new SEQUENCE();
			encoded.addComponent(algorithm.toASN1Object());
			encoded.addComponent(subjectPublicKey);
		}
	}
	
	private BIT_STRING subjectPublicKey;
	
	private AlgorithmID algorithm;
	
	private boolean modified = false;
	private SEQUENCE encoded;

	public BIT_STRING getSubjectPublicKey(){
		return this.subjectPublicKey;
	}
	
	public void setSubjectPublicKey(BIT_STRING bits){
		subjectPublicKey = bits;
		modified = true;
	}
	
	public AlgorithmID getAlgorithm(){
		return this.algorithm;
	}
	
	public void setAlgorithm(AlgorithmID a){
		algorithm = a;
		modified = true;
	}
	
	public ASN1Object toASN1Object() throws CodingException {
		// The setters set modified, so later setter changes replace an encoding already
		// built.
		if (( encoded == null ) || modified){
			buildASN1();
		}
		return encoded;
	}

}
