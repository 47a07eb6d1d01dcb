package com.solrator.toolkit.x509.certstore;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A class that contains state relative to the traversal of paths through the CertificateGraph
 * class. This is used as the value type in hash tables.
 */
class PathLengthTable {
	Hashtable nodes;
	/**
	 * Integer.MAX_VALUE means no depth is recorded, which callers treat as unreachable.
	 */
	int minDepth = Integer.MAX_VALUE;
	CertificateNode owner;

	/** Raise the depth of the given node's entry to the given depth. If the depth is -1, the
		entry is removed. */
	void removeNode(CertificateNode node, int depth) {
		CertificateKey key = new CertificateKey(node.certificate);
		DepthEntry entry = (DepthEntry)nodes.get(key);
		if(entry == null) {
			return;
		}
		// minDepth is rescanned only when the changed entry held the minimum. A requested depth at
		// or below the current one changes nothing.
		boolean rescanList = (minDepth == entry.depth);
		if(depth == -1) {
			nodes.remove(key);
		}
		else if(entry.depth < depth) {
			entry.depth = depth;
		}
		else {
			return;
		}

		if(rescanList) {
			Enumeration depthEntries = nodes.elements();
			minDepth = Integer.MAX_VALUE;

			while(depthEntries.hasMoreElements()) {
				int tempDepth = ((DepthEntry)depthEntries.nextElement()).depth;
				if(minDepth > tempDepth) {
					minDepth = tempDepth;
				}
			}
		}
	}

	/** Add the given element and depth to the table. */
	void putNode(CertificateNode node, int depth) {
		// Keeps the smaller of the old and new depth, so minDepth can only fall here.
		CertificateKey key = new CertificateKey(node.certificate);
		DepthEntry entry = (DepthEntry)nodes.get(key);
		if(entry == null) {
			entry = new DepthEntry(node, depth);
			nodes.put(key, entry);
		}
		else {
			if(entry.depth > depth) {
				entry.depth = depth;
			}
		}
		if(entry.depth < minDepth) {
			minDepth = entry.depth;
		}
	}

	/** Create a new table */
	PathLengthTable(CertificateNode owner) {
		nodes = new Hashtable(11);
		this.owner = owner;
	}
}
