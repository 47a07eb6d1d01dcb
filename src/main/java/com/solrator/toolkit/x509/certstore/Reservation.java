package com.solrator.toolkit.x509.certstore;

/**
 * A reservation of a certificate node, held by an owning node.
 */

class Reservation
{
	private final CertificateNode owner;
	CertificateNode node;
	int count;
	boolean active;


	/**
	 * Copies node, count and active from src. Only the owner is new, and src must be non-null.
	 */
	Reservation (CertificateNode n, Reservation src) {
		owner = n;
		active   = true;
		node  = src.node;
		count = src.count;
		active   = src.active;
	}


	/**
	 * A new reservation starts active, with count set to depth.
	 */
	Reservation (CertificateNode owner, CertificateNode involved, int depth) {
		this.owner = owner;
		active   = true;
		node  = involved;
		count = depth;
	}


}
