/*
 * Builds certificate chains from a given certificate up to the configured root of trust, using the
 * shared CertificateGraph as a cache and attached stores as further sources. A node with no
 * certificate, rootNode, is made the issuer of the root of trust and of each certificate passed to
 * addTrustedCertificate, and chains are searched between it and the target's node. validate first
 * searches the graph as it stands, then widens it breadth-first with name lookups in the graph and
 * in each store, retrying after each store.
 */
package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.Set;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.exceptions.LifespanException;
import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.KeyUsage;

import java.security.Principal;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
*Provides building of iaik.x509.X509Certificate path chains from a local
*certificate database.
*/
public final
class CollectionCS extends CertificateStore
{


	/***********************************************************************
	*
	* private fields
	*
	***********************************************************************/


	private Vector stores = new Vector();
	/**
	 * Supplies the root of trust and client settings; set once by the constructor.
	 */
	private ValidationInfo validationInfo;
	/**
	 * The process-wide graph, shared with every other CollectionCS.
	 */
	private CertificateGraph graph = CertificateGraph.Graph();


	/**
	 * Node with no certificate that acts as issuer of every trusted certificate; each chain search
	 * runs from here.
	 */
	private CertificateNode rootNode;


	/**
	 * Stores are queried in attach order, after the LDAP and cross-certificate stores added by the
	 * constructor.
	 */
	public
	void attach (CertificateStore store) {
		stores.addElement(store);
	}


	/***********************************************************************
	*
	* CertificateStore interface methods
	*
	***********************************************************************/


	public
	CertificateSet find (Principal name) {
		CertificateSet result = null;
		CertificateSet set    = null;
		// The graph is consulted first and the first store returning non-null wins, so results are
		// never merged; null means no source knows the name.
		result = graph.find(name);
		if (result != null) {
			return result;
		}
		for (Enumeration e = stores.elements(); e.hasMoreElements();) {
			set = ((CertificateStore)e.nextElement()).find(name);
			if (set == null) {
				continue;
			}
			result = set;
			return result;
		}
		return result;
	}


	/**
	 * Returns a chain for w or throws; the instance lock serializes validations on this object,
	 * while the shared graph guards its own tables.
	 */
	public synchronized
	X509Certificate[] validate (X509Certificate w) throws CertificationException {
		try {
			// Dates are checked before the graph is touched, so a certificate outside its validity
			// period is never inserted.
			w.checkValidity();
		} catch (CertificateExpiredException e) {
			throw new LifespanException("certificate expired on "+w.getNotAfter().toString(), e);
		} catch (CertificateNotYetValidException e) {
			throw new LifespanException("certificate not valid until "+w.getNotBefore().toString(), e);
		}
		boolean end = true;
		// Inserting with locking pins w, so a removeCertificate call from elsewhere cannot drop it
		// while chains are searched.
		graph.insertCertificate(w, true);
		X509Certificate root = validationInfo.getRootOfTrust();
		if (root.equals(w)) {
			X509Certificate cs[] = new X509Certificate[1];
			cs[0] = root;
			return cs;
		}
		CertificateNode node = graph.nodeFor(w);
		try {
			// end stays true unless BasicConstraints marks w as a CA; an unreadable extension also
			// leaves it an end certificate.
			BasicConstraints bcp = (BasicConstraints)w.getExtension(BasicConstraints.oid);
			if (bcp != null && bcp.ca()) {
				end = false;
			}
		} catch (X509ExtensionInitException e) { } // leave end true.
		try {
			X509Certificate[] result = rootNode.buildChain(node, new Vector(20), validationInfo);
			if (result != null) {
				// End certificates are unpinned and removed once unreferenced; CA certificates
				// only lose the reference and stay cached for later validations.
				if (end) {
					graph.removeCertificateNode(w, true);
				} else {
					node.decrementRefCount();
				}
				return result;
			}
		} catch (RevocationException e) {
			if (e.getCertificate().equals(w)) {
System.out.println("end user cert revoked");
				// buildChain has already released w's reference (removeCertificateNode) before
				// rethrowing, so it is not released again here.
				throw e;
			}
// Revocation of some other certificate does not end validation; control falls through to the wider
// search below.
System.out.println("wrong cert revoked");
		} catch (CertificationException e) {
			if (end) {
				graph.removeCertificateNode(w, true);
			} else {
				node.decrementRefCount();
			}
			throw e;
		}
		// Breadth-first search: front is the queue and mark the visited set; seeds are w and the
		// certificates of rootNode's parents, read between beginRead and endRead.
		Hashtable mark = new Hashtable();
		Vector front = new Vector();
		front.addElement(w);
		rootNode.beginRead();
		for (Enumeration e = rootNode.parents.elements(); e.hasMoreElements();) {
			front.addElement(((CertificateNode)e.nextElement()).certificate);
		}
		rootNode.endRead();
		mark.put(w, w);
		while (front.size() > 0) {
			X509Certificate c = (X509Certificate)front.elementAt(0);
			front.removeElementAt(0);
			// Each dequeued certificate pulls in graph certificates whose subject equals its
			// issuer name or its own subject name; either lookup may be null, hence the four
			// cases.
			Set uncheckedIssuerSet = graph.find(c.getIssuerDN());
			Set uncheckedSubjectSet = graph.find(c.getSubjectDN());
			CertificateSet cs;
			if ((uncheckedIssuerSet != null) && (uncheckedSubjectSet != null)) {
				cs = (CertificateSet)uncheckedIssuerSet.union(uncheckedSubjectSet);
			} else if (uncheckedSubjectSet != null) {
				cs = (CertificateSet)uncheckedSubjectSet;
			} else if (uncheckedIssuerSet != null) {
				cs = (CertificateSet)uncheckedIssuerSet;
			} else {
				cs = new CertificateSet(new X509Certificate[0]);
			}
			for (Enumeration eme = cs.elements(); eme.hasMoreElements();) {
				Object o = eme.nextElement();
				if (!mark.containsKey(o)) {
					front.addElement(o);
					mark.put(o, o);
				}
			}
			
			// Each store is asked the same two lookups; unseen results are queued and added to the
			// graph unpinned, and the chain search is retried after every store, so a chain is
			// returned as soon as any store completes it.
			for (Enumeration e = stores.elements(); e.hasMoreElements();) {
				CertificateStore targetStore = (CertificateStore)e.nextElement();
				uncheckedIssuerSet = targetStore.find(c.getIssuerDN());
				uncheckedSubjectSet = targetStore.find(c.getSubjectDN());
				CertificateSet storeCS;
				if ((uncheckedIssuerSet != null) && (uncheckedSubjectSet != null)) {
					storeCS = (CertificateSet)uncheckedIssuerSet.union(uncheckedSubjectSet);
				} else if (uncheckedSubjectSet != null) {
					storeCS = (CertificateSet)uncheckedSubjectSet;
				} else if (uncheckedIssuerSet != null) {
					storeCS = (CertificateSet)uncheckedIssuerSet;
				} else {
					storeCS = new CertificateSet(new X509Certificate[0]);
				}
				for (Enumeration eme = storeCS.elements(); eme.hasMoreElements();) {
					X509Certificate r = (X509Certificate)eme.nextElement();
					if (!mark.containsKey(r)) {
						front.addElement(r);
						mark.put(r, r);
						graph.addCertificate(r);
					}
				}
				try {
					X509Certificate[] result = rootNode.buildChain(node, new Vector(20), validationInfo);
					if (result != null) {
						if (end) {
							graph.removeCertificateNode(w, true);
						} else {
							node.decrementRefCount();
						}
						return result;
					}
				} catch (RevocationException e1) {
					if (e1.getCertificate().equals(w)) {
						throw e1;
					}
				} catch (CertificationException e1) {
					if (end) {
						graph.removeCertificateNode(w, true);
					} else {
						node.decrementRefCount();
					}
					throw e1;
				}
			}
		}
		// Queue exhausted without a chain: unpin w as above and report that no chain was found.
		if (end) {
			graph.removeCertificateNode(w, true);
		} else {
			node.decrementRefCount();
		}
		throw new CertificationRootException("no chain found for "+w.getSubjectDN());
	}


	/**
	 * Trusts w directly by making rootNode its issuer; at least one address-book permission must
	 * be on, then the one matching w's kind.
	 */
	public
	void addTrustedCertificate (X509Certificate w) throws CertificationRootException {
		if (w == null) { return; }
		ClientSettings prefs = validationInfo.getClientSettings();
		if (!(prefs.getPermitCApab() || prefs.getPermitPAB())) {
			throw new CertificationRootException("Private Address Book not permitted");
		}
		boolean wIsCA;
		try {
			BasicConstraints bcp = (BasicConstraints)w.getExtension(iaik.x509.extensions.BasicConstraints.oid);
			if (bcp != null) {
				wIsCA = bcp.ca();
			} else {
				KeyUsage ku = (KeyUsage)w.getExtension(iaik.x509.extensions.KeyUsage.oid);
				// Without BasicConstraints, the keyCertSign bit in KeyUsage marks a CA.
				if (ku != null && (ku.get() & KeyUsage.keyCertSign) != 0) {
					wIsCA = true;
				} else {
					wIsCA = false;
				}
			}
		} catch (X509ExtensionInitException e) {
			// An unreadable extension counts as a CA, so the CA permission is then required.
			wIsCA = true;
		}
		if (wIsCA) {
			if (!prefs.getPermitCApab()) {
				throw new CertificationRootException("Private Address Book for CA certificates not permitted");
			}
		} else {
			if (!prefs.getPermitPAB()) {
				throw new CertificationRootException("Private Address Book for end user certificates not permitted");
			}
		}
		// Inserted with locking and not unpinned in this method, so the trusted certificate stays
		// in the graph.
		graph.insertCertificate(w, true);
		CertificateNode node = graph.nodeFor(w);
		node.addIssuer(rootNode);
		return;
	}


	/***********************************************************************
	*
	* public constructors
	*
	***********************************************************************/


	/**
	*
	*
	*Constructs a certificate chain builder using validationInfo for validation
	*and path building.
	*
	*/
	public
	CollectionCS (
		ValidationInfo validationInfo
	)
		throws NullPointerException
	{
		// Checked up front because validate and addTrustedCertificate use validationInfo without
		// further checks.
		if (validationInfo == null) {
			throw new NullPointerException();
		}
		this.validationInfo = validationInfo;
		// The root of trust is pinned in the shared graph and placed under a fresh rootNode before
		// the default stores are attached.
		graph.insertCertificate(validationInfo.getRootOfTrust(), true);
		CertificateNode rootOfTrustNode = graph.nodeFor(validationInfo.getRootOfTrust());
		rootNode = new CertificateNode(null);
		rootOfTrustNode.addIssuer(rootNode);
		stores.addElement(new LdapCertificateStore(validationInfo));
		stores.addElement(new CACrossCertCS(validationInfo));
		return;
	}


}
