/*
 * Pairs a SubjectPublicKeyInfo with a PMACVALUE and encodes them as a SEQUENCE, MAC value first
 * and public key second. Each element is encoded by its own toASN1Object. The SEQUENCE is built on
 * the first toASN1Object call and rebuilt when modified is set.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

public class POPSigningKeyInputCMP {
	
	public POPSigningKeyInputCMP(){}

	public void decode(ASN1Object object) throws CodingException {
		
	}

	private void buildASN1() throws CodingException {
		// Both parts are required; if either is missing, NullPointerException is thrown before
		// anything is built.
		if (( publicKeyMAC == null ) || ( publicKey == null ) ) {
			throw new NullPointerException();
		}
		else {
			encoded = new SEQUENCE();
			encoded.addComponent(publicKeyMAC.toASN1Object());
			encoded.addComponent(publicKey.toASN1Object());
		}
	}
	
	private SubjectPublicKeyInfo publicKey;
	
	private PMACVALUE publicKeyMAC;
	
	private boolean modified = false;
	private SEQUENCE encoded;

	
	public SubjectPublicKeyInfo getPublicKey(){
		return this.publicKey;
	}
	
	public void setPublicKey(SubjectPublicKeyInfo spki){
		modified = true;
		publicKey = spki;
	}
	
	public PMACVALUE getPublicKeyMAC(){
		return this.publicKeyMAC;
	}
	
	public void setPublicKeyMAC(PMACVALUE spki){
		modified = true;
		publicKeyMAC = spki;
	}
	
	public ASN1Object toASN1Object() throws CodingException {
		if (( encoded == null ) || modified){
			buildASN1();
		}
		return (ASN1Object)encoded;
	}

}
