package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.math.BigInteger;
import java.security.Principal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A node of the certificate graph holding one certificate, or null for a virtual node. 'entries'
 * is read and changed only between the begin and end calls below.
 */
class CertificateNode {
	/**
	 * A readers-writers scheme manages concurrent accesses to this node's links and entries. The
	 * monitor is the node - 'this'.
	 */
	int waitingWriters;
	int activeWriters;
	int activeReaders;

	// Reference count of this node.
	int refCount;

	// The nodes that were added to this node as issuers.
	Vector children;

	// The nodes that have added this node as an issuer.
	Vector parents;

	/* 
	 * Depth tables of the nodes linked to this one, keyed by certificate. The depth values
	 * determine the order in which nodes are tried by findDepth() and buildChain().
	 */
	Hashtable entries = new Hashtable(89);
	X509Certificate certificate;

	public String toString() {
		if(certificate == null) {
			return "virtual node";
		}
		StringBuffer temp = new StringBuffer(certificate.getIssuerDN().getName());
		temp.append(" -> ");
		temp.append(certificate.getSubjectDN().getName());
		return new String(temp);
	}

	/**
	 * Equal when both refer to the same array, both are null, or both have the same length and
	 * contents. Exactly one null is unequal, and two empty arrays are equal.
	 */
	boolean bytesEqual(byte[] lhs, byte[] rhs) {
		if(lhs == rhs) {
			return true;
		}
		if(lhs == null || rhs == null) {
			return false;
		}
		int i = lhs.length;
		if(i != rhs.length) {
			return false;
		}
		while(i-- > 0) {
			if(lhs[i] != rhs[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same rules as bytesEqual. For unique IDs, two certificates that both lack the field compare
	 * equal.
	 */
	boolean booleansEqual(boolean lhs[], boolean rhs[]) {
		if(lhs == rhs) {
			return true;
		}
		if(lhs == null || rhs == null) {
			return false;
		}
		int i = lhs.length;
		if(i != rhs.length) {
			return false;
		}
		while(i-- > 0) {
			if(lhs[i] != rhs[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Keeps ar[0..size-1] in descending depth order, so ar needs a free slot at index size. A tie
	 * places the new entry after the existing one. Example: depths [5,3] plus 4 give [5,4,3].
	 */
	private void insertSorted(DepthEntry element, DepthEntry ar[], int size) {
		int j;
		int i = size - 1;
		for(j = i;(j >= 0) && (ar[j].depth < element.depth);j--) {
			ar[j + 1] = ar[j];
		}
		ar[j + 1] = element;
	}

	synchronized int decrementRefCount() {
		return --refCount;
	}

	synchronized int incrementRefCount() {
		return ++refCount;
	}

	synchronized void endWrite() {
		activeWriters--;
		notifyAll();
	}

	/**
	 * A writer counts itself as waiting before it blocks, which makes beginRead hold back new
	 * readers until the writer has had its turn.
	 */
	synchronized void beginWrite() {
		boolean interrupted = false;
		waitingWriters++;
		while(activeReaders + activeWriters > 0) {
			try {
				wait();
			}
			catch(InterruptedException e) {
				interrupted = true;
			}
		}
		activeWriters++;
		waitingWriters--;
		if(interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	synchronized void endRead() {
		activeReaders--;
		notifyAll();
	}

	/**
	 * Sections are not reentrant. Each begin must be matched by its end before the same thread
	 * begins another section on this node.
	 */
	synchronized void beginRead() {
		boolean interrupted = false;
		while(activeWriters + waitingWriters > 0) {
			try {
				wait();
			}
			catch(InterruptedException e) {
				interrupted = true;
			}
		}
		activeReaders++;
		if(interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Gives each child its own copy of the links, so the recursion into one child cannot change
	 * the counts another child sees. Null slots stay null.
	 */
	Reservation[] cloneLinks(CertificateNode node, Reservation links[]) {
		int max = links.length,
		i;
		Reservation temp[] = new Reservation[max];
		CertificateKey holder = null;
		for(i = max;i > 0;) {
			i--;
			if(links[i] == null) {
				temp[i] = null;
				continue;
			}
			temp[i] = new Reservation(this, links[i]);
			temp[i].active = true;

			/*
			 * If the given node already has an entry in this node's table, the copied link is
			 * marked inactive so that its depth is resolved again.
			 */
			if(node.certificate != null && temp[i].count >= 0) {
				beginRead();
				PathLengthTable parent = (PathLengthTable)entries.get(new CertificateKey(node.certificate));
				if(parent == null) {
					endRead();
					continue;
				}
				endRead();
				temp[i].active = false;
			}
		}
		return temp;
	}

	/**
	 * One link per table at its minimum depth plus one (minDepth 2 gives 3), plus a final link to
	 * this node itself at 0. That self link is why the array has one spare slot.
	 */
	Reservation[] snapshotLinks() {
		int i = 0;
		beginRead();
		Reservation temp[] = new Reservation[entries.size() + 1];
		Enumeration myEntries = entries.elements();
		PathLengthTable currentEntry = null;
		while(myEntries.hasMoreElements()) {
			currentEntry = (PathLengthTable)myEntries.nextElement();
			temp[i++] = new Reservation(this, currentEntry.owner, currentEntry.minDepth + 1);
		}
		endRead();
		temp[i] = new Reservation(this, this, 0);
		return temp;
	}

	/**
	 * Withdraws depths that reached this node through parentNode and passes the change on to this
	 * node's issuers. Links to nodes with no table here are nulled, so later levels skip them.
	 */
	void relaxDepths(CertificateNode parentNode, Reservation links[], Vector path) {
		// Skip nodes that are already on the current path.
		if(path.contains(this)) {
			return;
		}
		path.addElement(this);

		int max = links.length,
		i;
		int count = 0;
		CertificateNode currentNode = null;
		DepthEntry childEntry = null;
		PathLengthTable child = null;
		Vector linkElements = new Vector(20);
		CertificateKey currentChild = null;
		beginWrite();
		// The walk is seeded with the node being detached, so size 2 marks the first level. Only
		// there is parentNode unlinked from 'parents'.
		if(path.size() == 2) {
			parents.removeElement(parentNode);
		}
		for(i = max;i > 0;) {
			i--;
			if(links[i] == null) {
				continue;
			}
			currentNode = links[i].node;
			currentChild = new CertificateKey(currentNode.certificate);
			child = (PathLengthTable)entries.get(currentChild);
			if(child == null) {
				links[i] = null;
				continue;
			}
			count++;

			/* 
			 * If the reservation is not active, then its depth value cannot be trusted, so it is
			 * resolved again from the parent node.
			 */
			if(!links[i].active) {
				linkElements.removeAllElements();
				linkElements.addElement(this);
				int pathLength = parentNode.findDepth(currentNode, linkElements);
				// A pathLength of -1 leaves the count unchanged.
				if(pathLength > 0) {
					links[i].count = pathLength - 1;
				}
			}
			// removeNode only raises a depth, or drops the entry for -1. A lower count leaves the
			// table unchanged.
			child.removeNode(parentNode, links[i].count);
			// Pass the updated depth on to the nodes further down.
			links[i].count = child.minDepth + 1;
			// With no depth left through any node, the table goes, and -1 makes the levels below
			// drop their entries too.
			if(child.minDepth == Integer.MAX_VALUE) {
				entries.remove(currentChild);
				links[i].count = -1;
			}
		}
		endWrite();
		// Nothing was changed here, so there is nothing to pass on.
		if(count == 0) {
			path.setSize(path.size() - 1);
			return;
		}

		beginRead();
		Enumeration childList = children.elements();
		// The children are copied under the read lock and visited after it is released, so no lock
		// on this node is held during the recursion.
		CertificateNode[] objectCopy = new CertificateNode[children.size()];
		i = 0;
		while(childList.hasMoreElements()) {
			objectCopy[i++] = (CertificateNode)childList.nextElement();
		}
		endRead();

		for(i = objectCopy.length;i > 0;) {
			i--;
			objectCopy[i].relaxDepths(this, cloneLinks(objectCopy[i], links), path);
		}
		// 'path' is the current branch, not a visited set. Popping lets this node be reached again
		// through another branch.
		path.setSize(path.size() - 1);
	}

	void extendDepths(CertificateNode parentNode, Reservation links[], Vector path) {
		/* 
		 * Skip nodes that are already on the current path. If being called directly from
		 * addIssuer(), then the vector will be empty (size() == 0), so this node becomes the
		 * vector's initial element.
		 */
		if(path.contains(this)) {
			return;
		}
		path.addElement(this);
		int max = links.length,
		i;
		int count = 0;
		CertificateNode currentNode = null;
		DepthEntry childEntry = null;
		PathLengthTable child = null;
		CertificateKey currentChild = null;
		Vector linkElements = new Vector(20);
		beginWrite();
		if(path.size() == 1) {
			parents.addElement(parentNode);
		}
		endWrite();
		for(i = max;i > 0;) {
			i--;
			if(links[i] == null) {
				continue;
			}
			currentNode = links[i].node;

			if(!links[i].active) {
				linkElements.removeAllElements();
				linkElements.addElement(this);
				int pathLength = parentNode.findDepth(currentNode, linkElements);
				// The node can no longer be reached from the parent, so this link is skipped.
				if(pathLength < 0) {
					continue;
				}
				// findDepth counts both end nodes, so one is taken off. A result of 1 (parentNode
				// is the target) gives a count of 0.
				links[i].count = pathLength - 1;
			}
			count++;
			beginWrite();
			currentChild = new CertificateKey(currentNode.certificate);
			child = (PathLengthTable)entries.get(currentChild);
			if(child == null) {
				child = new PathLengthTable(currentNode);
				entries.put(currentChild, child);
			}
			// Record the depth reached through the parent node, keeping the smallest value.
			child.putNode(parentNode, links[i].count);
			// The link now carries this node's best depth plus one to the next level.
			links[i].count = child.minDepth + 1;
			endWrite();
		}
		// Nothing was changed here, so there is nothing to pass on.
		if(count == 0) {
			path.setSize(path.size() - 1);
			return;
		}

		beginRead();
		Enumeration childList = children.elements();
		CertificateNode[] objectCopy = new CertificateNode[children.size()];
		i = 0;
		while(childList.hasMoreElements()) {
			objectCopy[i++] = (CertificateNode)childList.nextElement();
		}
		endRead();
		for(i = objectCopy.length;i > 0;) {
			i--;
			objectCopy[i].extendDepths(this, cloneLinks(objectCopy[i], links), path);
		}
		path.setSize(path.size() - 1);
	}

	/**
	 * Removes this node from its subjects' issuer lists and clears its own links. It then walks
	 * each former issuer with -1 links, so the depths that ran through this node are withdrawn.
	 */
	void detach() {
		beginWrite();
		Enumeration parentList = parents.elements();
		while(parentList.hasMoreElements()) {
			CertificateNode subject = (CertificateNode)parentList.nextElement();
			subject.beginWrite();
			subject.children.removeElement(this);
			subject.endWrite();
		}
		parents.removeAllElements();
		if(children.size() == 0) {
			endWrite();
			return;
		}
		/* 
		 * Set up copies of the current children and entries before breaking the links. The count
		 * value is set to '-1' so that the entries are removed from the children.
		 */
		CertificateNode[] objectCopy = new CertificateNode[children.size()];
		Enumeration elements = children.elements();
		int i = 0;
		while(elements.hasMoreElements()) {
			objectCopy[i++] = (CertificateNode)elements.nextElement();
		}
		// The extra slot holds the self link.
		Reservation reservations[] = new Reservation[entries.size() + 1];
		elements = entries.elements();
		i = 0;
		PathLengthTable currentEntry = null;
		while(elements.hasMoreElements()) {
			currentEntry = (PathLengthTable)elements.nextElement();
			reservations[i++] = new Reservation(this, currentEntry.owner, -1);
		}
		// Included is a reference from 'this' to 'this'.
		reservations[i] = new Reservation(this, this, -1);
		// Break all the links *after* the reservations are constructed.
		entries.clear();
		children.removeAllElements();
		endWrite();
		/*
		 * Have each child re-resolve its depth against the node to be detached, by the traversal
		 * of each sub-net in turn.
		 */
		Vector linkElements = new Vector(20);
		for(i = objectCopy.length;i > 0;) {
			i--;
			linkElements.removeAllElements();
			linkElements.addElement(this);
			objectCopy[i].relaxDepths(this, cloneLinks(objectCopy[i], reservations), linkElements);
		}
	}

	/**
	 * Links 'parent' as an issuer and returns true. Returns false for this node itself, or when
	 * the names, unique IDs, the key identifier fields present, or the signature do not match. A
	 * parent with no certificate is linked without checks.
	 */
	boolean addIssuer(CertificateNode parent) {
		if(certificate == null) {
			throw new IllegalArgumentException("Cannot add issuer to virtual node");
		}
		if(this == parent) {
			return false;
		}
		X509Certificate parentCert = parent.certificate;
		X509Certificate childCert = certificate;

		if(parentCert != null) {
			Principal childDN = childCert.getIssuerDN(),
			parentDN = parentCert.getSubjectDN();
			if(!parentDN.equals(childDN)) {
				return false;
			}

			boolean parentIDNum[] = parentCert.getSubjectUniqueID(),
			childIDNum[] = childCert.getIssuerUniqueID();
			if(!booleansEqual(parentIDNum, childIDNum)) {
				return false;
			}

			/*
			 *	Match the authority key identifier against the issuer
			 */
			
			int matchFields = 0;
			AuthorityKeyIdentifier childKID = null;
			SubjectKeyIdentifier parentKID = null;
			try {
				childKID = (AuthorityKeyIdentifier)childCert.getExtension(AuthorityKeyIdentifier.oid);
				parentKID = (SubjectKeyIdentifier)parentCert.getExtension(SubjectKeyIdentifier.oid);
			}
			catch(X509ExtensionInitException e) {
				return false;
			}
			// When the extension is present, at least one of key identifier or serial number must
			// be present, and each one present must match. The key identifier is not compared if
			// the parent lacks a subject key identifier.
			if(childKID != null) {
				matchFields = 2;
				byte[] keyIdentifier = childKID.getKeyIdentifier();
				if(keyIdentifier != null) {
					matchFields--;
					if(parentKID != null && !bytesEqual(keyIdentifier, parentKID.get())) {
						return false;
					}
				}

				BigInteger authorityCertSerialNumber = childKID.getAuthorityCertSerialNumber();
				if(authorityCertSerialNumber != null) {
					matchFields--;
					if(!childKID.getAuthorityCertSerialNumber().equals(parentCert.getSerialNumber())) {
						return false;
					}

					GeneralName authorityCertIssuer;
					Name name;
					GeneralNames authorityCertIssuerNames;

					authorityCertIssuerNames = childKID.getAuthorityCertIssuer();
					// Only the first authority issuer name is checked, and it must be a directory
					// name.
					authorityCertIssuer = (GeneralName)authorityCertIssuerNames.getNames().nextElement();
					if(authorityCertIssuer.getType() != GeneralName.directoryName) {
						return false;
					}
					name = (Name)authorityCertIssuer.getName();
					if(!name.equals(parentCert.getSubjectDN())) {
						return false;
					}
				}
				if(matchFields > 1) {
					// We didn't find enough fields in the authority key identifier to match.
					return false;
				}

			}

			try {
				childCert.verify(parentCert.getPublicKey());
			}
			catch(Exception e) {
				return false;
			}
		}

		beginWrite();
		children.addElement(parent);
		endWrite();		
		Vector linkElements = new Vector(20);
		// The parent receives every table of this node, plus this node itself, each one step
		// deeper.
		parent.extendDepths(this, cloneLinks(parent, snapshotLinks()), linkElements);
			
		return true;
	}

	/* 
	 * Return the path length from this node to 'descendant', or -1 if it cannot be reached.
	 */
	int findDepth(CertificateNode descendant, Vector path) {
		// On success the visited nodes stay in 'path', so callers clear it before each use.
		if(path.contains(this)) {
			return -1;
		}

		int tempDepth,
		maxDepth;
		if(this == descendant) {
			return 1;
		}
		path.addElement(this);
		beginRead();
		PathLengthTable entry = (PathLengthTable)entries.get(new CertificateKey(descendant.certificate));
		if(entry == null) {
			endRead();
			return -1;
		}
		// Sort the candidates by depth, so that the shallowest ones are tried first.
		DepthEntry temp[] = new DepthEntry[entry.nodes.size()];

		Enumeration depthEntries = entry.nodes.elements();
		int i = 0;
		int limit = 0;
		while(depthEntries.hasMoreElements()) {
			insertSorted((DepthEntry)depthEntries.nextElement(), temp, i++);
		}
		endRead();
		CertificateNode[] children = new CertificateNode[temp.length];
		for(i = temp.length;i > 0;) {
			i--;
			children[i] = temp[i].node;
			temp[i] = null;
		}
		// insertSorted left the smallest depth last, so walking from the end tries the shallowest
		// candidate first.
		for(i = children.length;i > 0;) {
			i--;
			tempDepth = children[i].findDepth(descendant, path);
			if(tempDepth > 0) {
				maxDepth = tempDepth + 1;
				return maxDepth;
			}
		}
		path.setSize(path.size() - 1);
		return -1;
	}

	/*
	 * Build a certificate chain from this node to 'parent', running the validation checks once
	 * 'parent' is reached. Returns null if no valid chain is found.
	 */
	X509Certificate[] buildChain(CertificateNode parent, Vector resolvedCerts, ValidationInfo validationInfo)
		throws CertificationException {
		// Skip nodes that are already on the current path.
		if(resolvedCerts.contains(this)) {
			return null;
		}
		// Depth-first search with 'resolvedCerts' as the current branch. The node is popped before
		// null is returned, and the first chain that validates ends the search.
		if(certificate != null) {
			Date now = new Date();

			// Check if this certificate has expired and detach from graph
			if(certificate.getNotAfter().before(now)) {
				// Expiry detaches the node from the graph as a side effect of the search.
				detach();
				return null;
			}

			// Certificate is not yet valid.
			if(certificate.getNotBefore().after(now)) {
				return null;
			}

		}
		int max,
		i;
		CertificateNode currentNode = null;
		DepthEntry temp[] = null;
		resolvedCerts.addElement(this);
		if(this == parent) {
			// We've reached the target node - run the compliance checks
			X509Certificate certChain[] = new X509Certificate[resolvedCerts.size() - 1];
			int pos = 0;
			Enumeration certs = resolvedCerts.elements();

			// The first entry is overwritten by the next one, so the chain skips the first node.
			certChain[pos] = (((CertificateNode)certs.nextElement()).certificate);
			while(certs.hasMoreElements()) {
				certChain[pos] = (((CertificateNode)certs.nextElement()).certificate);
				pos++;
			}
			try {
				validationInfo.getExtensionTester().validate(certChain);
				validationInfo.getRevocationStore().check(certChain);
				return certChain;
			}
			catch(RevocationException e) {
				// Only revocation of the target's own certificate stops the search: the target
				// leaves the graph and the exception is rethrown. Other failures fall through to
				// the next candidate.
				if(e.getCertificate() == parent.certificate) {
					CertificateGraph.Graph().removeCertificateNode(parent.certificate, true);
					throw e;
				}
			}
			catch(CertificationException e) {
			}
			resolvedCerts.setSize(resolvedCerts.size() - 1);
			return null;
		}

		beginRead();
		PathLengthTable entry = (PathLengthTable)entries.get(new CertificateKey(parent.certificate));
		if(entry == null) {
			resolvedCerts.setSize(resolvedCerts.size() - 1);
			endRead();
			return null;
		}

		// Sort the candidates by depth, so that the shallowest ones are tried first.
		temp = new DepthEntry[entry.nodes.size()];
		Enumeration depthEntries = entry.nodes.elements();
		i = 0;
		while(depthEntries.hasMoreElements()) {
			insertSorted((DepthEntry)depthEntries.nextElement(), temp, i++);
		}
		endRead();
		CertificateNode[] objectCopy = new CertificateNode[temp.length];
		for(i = temp.length;i > 0;) {
			i--;
			objectCopy[i] = temp[i].node;
			temp[i] = null;
		}

		for(i = objectCopy.length;i > 0;) {
			i--;
			X509Certificate[] certChain;
			certChain = objectCopy[i].buildChain(parent, resolvedCerts, validationInfo);
			if(certChain != null) {
				return certChain;
			}
		}
		resolvedCerts.setSize(resolvedCerts.size() - 1);
		return null;
	}

	X509Certificate getCertificate() {
		return certificate;
	}

	/**
	 * A null certificate makes a virtual node, to which addIssuer refuses to add issuers.
	 */
	CertificateNode(X509Certificate certificate) {
		this.parents = new Vector(20);
		this.children = new Vector(20);
		this.certificate = certificate;
	}
}
