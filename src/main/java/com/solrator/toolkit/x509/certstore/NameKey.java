/*
 * Keys names case-insensitively: the name is upper-cased and interned, so equals() can compare by
 * reference and the hash comes from that string.
 */
package com.solrator.toolkit.x509.certstore;

class NameKey {
	String upperName;
	int hash;
	private final CertificateGraph graph;

	public int hashCode() {
		return hash;
	}

	public boolean equals(Object that) {
		if((that instanceof NameKey) && (((NameKey)that).upperName == upperName)) {
			return true;
		}
		return false;
	}

	NameKey(CertificateGraph graph, String name) {
		this.graph = graph;
		this.upperName = name.toUpperCase().intern();
		this.hash = upperName.hashCode();
	}
}
