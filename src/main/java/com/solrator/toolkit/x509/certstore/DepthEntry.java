package com.solrator.toolkit.x509.certstore;

import iaik.x509.X509Certificate;

/**
 * A node of the certificate graph with its depth in a PathLengthTable.
 */
class DepthEntry {
	CertificateNode node;
	X509Certificate certificate;
	int depth;

	DepthEntry(CertificateNode node, int depth) {
		this.node = node;
		this.certificate = node.certificate;
		this.depth = depth;
	}
}
