/*
 * Holds a Name with its certificate array and a successor link, so entries chain into a singly
 * linked list that is read with next() and extended with setSuccessor().
 */
package com.solrator.toolkit.x509.certstore;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

class CertCacheEntry {
	private CertCacheEntry successor;
	private Name name;
	private X509Certificate certs[];
	private final ArchiveCertCache cache;

	public CertCacheEntry next() {
		return(successor);
	}

	public void setSuccessor(CertCacheEntry successor) {
		this.successor = successor;
	}

	public void setCerts(X509Certificate[] certs) {
		this.certs = certs;
	}

	public void setName(Name name) {
		this.name = name;
	}

	public X509Certificate[] getCerts() {
		return(certs);
	}

	public Name getName() {
		return(name);
	}

	/**
	 * The successor starts null, so a new entry ends its chain until setSuccessor() links it on.
	 */
	public CertCacheEntry(ArchiveCertCache cache, Name name, X509Certificate[] certs) {
		this.name = name;
		this.certs = certs;
		this.cache = cache;
	}
}
