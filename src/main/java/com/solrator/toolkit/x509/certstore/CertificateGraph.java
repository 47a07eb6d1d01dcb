/*
 * Keeps one process-wide graph of X.509 certificates for chain building: a node per certificate in
 * nodes, plus indexes from subject name and from issuer name to the certificates carrying that
 * name. insertCertificate stores a node and records it under both names. It then links the node to
 * stored certificates whose issuer name equals its subject name, and to those whose subject name
 * equals its issuer name. removeCertificateNode undoes the indexes and detaches the node once no
 * references remain. Insertion, removal, find and getCertificates synchronize on the nodes table,
 * and the static printing and sorting helpers render the graph as text for debugging.
 */
package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.Set;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.x509.X509Certificate;

import java.security.Principal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
*Stores certificates in an associative data structure.
*/
public class CertificateGraph extends CertificateStore
{


	/**
	 * Maps a CertificateKey built from a certificate to its CertificateNode; a key already present
	 * is never stored twice, because insertCertificate only pins the existing node or returns
	 * false.
	 */
	Hashtable nodes;

	/**
	 * Maps a NameKey of a subject DN string to the CertificateSet of stored certificates with that
	 * subject; removeCertificateNode drops an entry whose set has emptied.
	 */
	Hashtable certificatesBySubject;


	/**
	 * Same shape as certificatesBySubject but keyed by issuer DN; insertCertificate also reads it
	 * with a subject key to find the certificates that name the new one as issuer.
	 */
	Hashtable certificatesByIssuer;


	/**
	 * Prints the path-length tables of each child of the certificate's node, then the node's own
	 * tables, each followed by its depth entries; nothing is sorted, so the order follows
	 * hashtable iteration and can vary between runs.
	 */
	static
	void printGraph (X509Certificate subCert) {
		StringBuffer sb = new StringBuffer("\n");

		CertificateNode c = Graph().nodeFor(subCert);

		Enumeration ei = c.children.elements();
		while (ei.hasMoreElements()) {
			Enumeration ci = ((CertificateNode)ei.nextElement()).entries.elements();
			while (ci.hasMoreElements()) {
			PathLengthTable plt = (PathLengthTable)ci.nextElement();
			appendEdge(plt, sb);
			Enumeration pltei = plt.nodes.elements();
			while (pltei.hasMoreElements()) {
				appendLink((DepthEntry)pltei.nextElement(), sb);
			}
			}
		}
		sb.append(c.certificate.getIssuerDN().getName());
		sb.append(" -> ");
		sb.append(c.certificate.getSubjectDN().getName());
		sb.append("\n");
		ei = c.entries.elements();
		while (ei.hasMoreElements()) {
			PathLengthTable plt = (PathLengthTable)ei.nextElement();
			appendEdge(plt, sb);
			Enumeration pltei = plt.nodes.elements();
			while (pltei.hasMoreElements()) {
				appendLink((DepthEntry)pltei.nextElement(), sb);
			}
		}
		System.out.println(sb);
		return;
	}


	/**
	 * Created when the class loads; Graph() hands out this same object and the private constructor
	 * allows no other.
	 */
	private static CertificateGraph instance = new CertificateGraph();


	/**
	 * Writes one depth entry as an indented issuer -> subject line with its depth in brackets, or
	 * the word null when the entry has no node.
	 */
	private
	static
	void appendLink (DepthEntry d, StringBuffer sb) {
		sb.append("        ");
		if (d.node == null) {
			sb.append("null");
		} else {
			sb.append(d.node.certificate.getIssuerDN().getName());
			sb.append(" -> ");
			sb.append(d.node.certificate.getSubjectDN().getName());
		} 
		sb.append(" [");
		sb.append(d.depth);
		sb.append("]\n");
		return;
	}


	/**
	 * Writes the table's owner as issuer -> subject with the table's minimum depth; owner and its
	 * certificate must be non-null.
	 */
	private
	static
	void appendEdge (PathLengthTable plt, StringBuffer sb) {
		sb.append("    ");
		sb.append(plt.owner.certificate.getIssuerDN().getName());
		sb.append(" -> ");
		sb.append(plt.owner.certificate.getSubjectDN().getName());
		sb.append(" [");
		sb.append(plt.minDepth);
		sb.append("]\n");
		return;
	}


	/**
	 * Gnome sort in place: after a swap it steps back one slot to re-check, otherwise it moves
	 * forward. Entries without a node move to the front and the rest end in ascending serial
	 * number; for example serials [7, null, 3] go to [null, 7, 3], then [null, 3, 7]. Arrays of
	 * length 0 or 1 are left untouched.
	 */
	private
	static
	void sortLinks (DepthEntry[] d) {
		for (int i = 0; i < (d.length - 1);) {
			if (d[i].node == null) {
				i++;
			} else if (d[i+1].node == null || d[i].node.certificate.getSerialNumber().compareTo(d[i+1].node.certificate.getSerialNumber()) > 0) {
				DepthEntry d_tmp = d[i];
				d[i] = d[i+1];
				d[i+1] = d_tmp;
				if (i > 0) {
					i--;
				} else {
					i++;
				}
			} else {
				i++;
			}
		}
	}


	/**
	 * Same gnome sort as sortLinks, ordering tables by their owner's serial number ascending;
	 * there is no null case, so every owner must be present.
	 */
	private
	static
	void sortEdges (PathLengthTable[] plt) {
		for (int i = 0; i < (plt.length - 1);) {
			if (plt[i].owner.certificate.getSerialNumber().compareTo(plt[i+1].owner.certificate.getSerialNumber()) > 0) {
				PathLengthTable plt_tmp = plt[i];
				plt[i] = plt[i+1];
				plt[i+1] = plt_tmp;
				if (i > 0) {
					i--;
				} else {
					i++;
				}
			} else {
				i++;
			}
		}
	}


	/**
	 * Copies the tables and each table's depth entries into arrays and sorts them, so the text
	 * does not depend on hashtable order; the arrays are sized before enumerating, so the tables
	 * must not change meanwhile.
	 */
	private
	static
	void appendEdges (Hashtable n, StringBuffer sb) {
		PathLengthTable[] plt = new PathLengthTable[n.size()];
		Enumeration ei = n.elements();
		for (int i = 0; ei.hasMoreElements(); i++) {
			plt[i] = (PathLengthTable)ei.nextElement();
		}
		sortEdges(plt);
		for (int i = 0; i < plt.length; i++) {
			appendEdge(plt[i], sb);
			DepthEntry[] d = new DepthEntry[plt[i].nodes.size()];
			Enumeration depthEnum = plt[i].nodes.elements();
			for (int j = 0; depthEnum.hasMoreElements(); j++) {
				d[j] = (DepthEntry)depthEnum.nextElement();
			}
			sortLinks(d);
			for (int j = 0; j < d.length; j++) {
				appendLink(d[j], sb);
			}
		}
		return;
	}


	/**
	 * Fills sb with the node's issuer -> subject header followed by its sorted path-length tables;
	 * the certificate must have a node, since nodeFor returns null otherwise.
	 */
	static
	void appendGraph (X509Certificate subCert, StringBuffer sb) {
		// Clearing first lets a caller reuse one buffer across calls, as dumpGraph does.
		sb.setLength(0);
		sb.append("\n");
		CertificateNode c = instance.nodeFor(subCert);
		sb.append(c.certificate.getIssuerDN().getName());
		sb.append(" -> ");
		sb.append(c.certificate.getSubjectDN().getName());
		sb.append("\n");
		appendEdges(c.entries, sb);
		return;
	}


	/***********************************************************************
	*
	* private utility methods
	*
	***********************************************************************/


	private
	static
	void printCertificates (Vector v) {
		for (Enumeration e = v.elements(); e.hasMoreElements();) {
			CertificateNode cert = (CertificateNode)e.nextElement();
			if (cert.certificate == null) {
				System.out.println("    null");
			} else {
				System.out.print("    ");
				System.out.print(cert.certificate.getIssuerDN().getName());
				System.out.print(" -> ");
				System.out.println(cert.certificate.getSubjectDN().getName());
			}
		}
	}


	/**
	 * Prints each key's upperName and then the certificates stored under it, walking each array
	 * from its last element to its first.
	 */
	private
	static
	void printCertificateSets (Hashtable t) {
		for (Enumeration e = t.keys(); e.hasMoreElements();) {
			NameKey nk = (NameKey)e.nextElement();
			System.out.println(nk.upperName);
			CertificateSet uncheckedSet = (CertificateSet)t.get(nk);
			if (uncheckedSet == null) {
				System.out.println("    null entry");
				continue;
			}
			X509Certificate[] c = uncheckedSet.getCertificates();
			for (int i = c.length; i-- > 0;) {
				System.out.print("    ");
				System.out.print(c[i].getIssuerDN().getName());
				System.out.print(" -> ");
				System.out.println(c[i].getSubjectDN().getName());
			}
		}
	}


	/**
	 * Writes both name indexes to standard output, then for each node its lock counters, the nodes
	 * in its children and parents vectors, and its rendered path-length tables; the tables are
	 * read without taking the nodes lock.
	 */
	static
	void dumpGraph () {
		System.out.println();
		System.out.println("Certificate Graph dump start");
		System.out.println();
		System.out.println("Certificates by subject name:");
		printCertificateSets(instance.certificatesBySubject);
		System.out.println();
		System.out.println("Certificates by issuer name:");
		printCertificateSets(instance.certificatesByIssuer);
		System.out.println();
		System.out.println("Nodes:");
		Enumeration ne = instance.nodes.keys();
		StringBuffer sb = new StringBuffer();
		while (ne.hasMoreElements()) {
			CertificateKey cn = (CertificateKey)ne.nextElement();
			System.out.println();
			System.out.print("Certificate ");
			System.out.print(cn.certificate.getIssuerDN().getName());
			System.out.print(" -> ");
			System.out.println(cn.certificate.getSubjectDN().getName());
			CertificateNode n = (CertificateNode)instance.nodes.get(cn);
			if (n == null) { // shouldnt happen
				System.out.println("    null entry");
				continue;
			}
			System.out.println("state:");
			System.out.println((new StringBuffer()).append("    locks: ").append(n.refCount).toString());
			System.out.println((new StringBuffer()).append("    readers: ").append(n.activeReaders).toString());
			System.out.println((new StringBuffer()).append("    writers: ").append(n.activeWriters).toString());
			System.out.println((new StringBuffer()).append("    reservations: ").append(n.waitingWriters).toString());
			System.out.println("issuers:");
			printCertificates(n.children);
			System.out.println("direct subjects:");
			printCertificates(n.parents);
			System.out.print("subjects:");
			// appendGraph clears sb itself, so the one buffer serves every node.
			appendGraph(cn.certificate, sb);
			System.out.print(new String(sb));
		}
		System.out.println();
		System.out.println("Certificate Graph dump end");
		System.out.println();
		return;
	}


	/**
	 * Runs the node search from start toward termini with a fresh working vector of initial
	 * capacity 20; synchronized on the graph, so it is serialized with find.
	 */
	synchronized
	X509Certificate[] buildChains (CertificateNode start, CertificateNode termini, ValidationInfo validationInfo) throws CertificationException {
		return start.buildChain(termini, new Vector(20), validationInfo);
	}


	/**
	 * Looks up with a freshly built CertificateKey, so a match rests on CertificateKey equality,
	 * not object identity; returns null for a certificate never inserted or already removed, and
	 * takes no lock.
	 */
	CertificateNode nodeFor (X509Certificate certificate) {
		return (CertificateNode)nodes.get(new CertificateKey(certificate));
	}


	/**
	 * Array sizing and enumeration happen under the same lock, so they see the same node count;
	 * the order follows the hashtable.
	 */
	public
	X509Certificate[] getCertificates() {
		synchronized(nodes) {
			X509Certificate certs[] = new X509Certificate[nodes.size()];
			int certCount = 0;
			for (Enumeration e = nodes.elements(); e.hasMoreElements(); certCount++) {
				certs[certCount] = ((CertificateNode)(e.nextElement())).certificate;
			}
			return certs;
		}
	}


	/**
	 * With unlocking true, one reference is given back first; the node and its index entries are
	 * removed only when refCount is no longer positive, so a certificate pinned by another caller
	 * survives.
	 */
	void removeCertificateNode (X509Certificate certificate, boolean unlocking) {
		synchronized(nodes) {
			CertificateKey key = new CertificateKey(certificate);
			CertificateNode n = (CertificateNode)nodes.get(key);
			if (n == null) {
				return;
			} else {
				if (unlocking) {
					n.decrementRefCount();
				}
				if (n.refCount > 0) {
					return;
				}
				// Order of teardown: out of nodes, out of the issuer set, out of the subject set,
				// and detach() last.
				nodes.remove(key);
				NameKey issuerKey = new NameKey(this, certificate.getIssuerDN().getName());
				Set uncheckedIssuers = (Set)certificatesByIssuer.get(issuerKey);
				if (uncheckedIssuers != null) {
					CertificateSet issuers = (CertificateSet)uncheckedIssuers;
					issuers.removeElement(certificate);
					// An emptied set is dropped so later lookups of this name get null rather than
					// an empty set.
					if (issuers.size() == 0) {
						certificatesByIssuer.remove(issuerKey);
					}
				}
				NameKey subjectKey = new NameKey(this, certificate.getSubjectDN().getName());
				Set uncheckedSubjects = (Set)certificatesBySubject.get(subjectKey);
				if (uncheckedSubjects != null) {
					CertificateSet subjects = (CertificateSet)uncheckedSubjects;
					subjects.removeElement(certificate);
					if (subjects.size() == 0) {
						certificatesBySubject.remove(subjectKey);
					}
				}
				n.detach();
			}
		}
		return;
	}


	/**
	 * Returns true when a new node was stored or, with locking, when an existing node gained a
	 * reference; returns false for a certificate past notAfter or a duplicate added without
	 * locking. Only notAfter is checked, so a certificate that is not yet valid is still accepted.
	 */
	boolean insertCertificate (X509Certificate certificate, boolean locking) {
		Date now = new Date();
		if (certificate.getNotAfter().before(now)) {
			return false;
		}
		synchronized(nodes) {
			CertificateKey key = new CertificateKey(certificate);
			CertificateNode existing = (CertificateNode)nodes.get(key);
			if (existing == null) {
				CertificateNode n = new CertificateNode(certificate);
				if (locking) {
					n.incrementRefCount();
				}
				// The node goes into nodes before any linking, because the linking loops resolve
				// certificates through nodeFor.
				nodes.put(key, n);
				NameKey issuerKey = 
					new NameKey(this, certificate.getIssuerDN().getName());
				Set uncheckedIssuers = 
					(Set)certificatesByIssuer.get(issuerKey);
				// The first certificate under a name starts a one-element set; later ones are
				// added to that set.
				if (uncheckedIssuers == null) {
					X509Certificate[] asi = new X509Certificate[1];
					asi[0] = certificate;
					CertificateSet issuers = new CertificateSet(asi);
					certificatesByIssuer.put(issuerKey, issuers);
				} else {
					uncheckedIssuers.addElement(certificate);
				}
				NameKey subjectKey =
					new NameKey(this, certificate.getSubjectDN().getName());
				Set uncheckedSubjects = 
					(Set)certificatesBySubject.get(subjectKey);
				if (uncheckedSubjects == null) {
					X509Certificate[] ass = new X509Certificate[1];
					ass[0] = certificate;
					CertificateSet subjects =
						new CertificateSet(ass);
					certificatesBySubject.put(subjectKey, subjects);
				} else {
					uncheckedSubjects.addElement(certificate);
				}
				// Certificates whose issuer name equals this subject name get the new node as an
				// issuer; inserting a CA with subject CN=A links every stored certificate issued
				// by CN=A beneath it.
				Set uncheckedEntries =
					(Set)certificatesByIssuer.get(subjectKey);
				if (uncheckedEntries != null) {
					CertificateSet certsWithIssuer = (CertificateSet)uncheckedEntries;
					for (Enumeration e = certsWithIssuer.elements(); e.hasMoreElements();) {
						CertificateNode nfc = nodeFor((X509Certificate)e.nextElement());
						nfc.addIssuer(n);
					}
				}
				// In the other direction, stored certificates whose subject name equals this
				// issuer name become issuers of the new node; matching here is by name alone.
				uncheckedEntries = (Set)certificatesBySubject.get(issuerKey);
				if (uncheckedEntries != null) {
					CertificateSet certsWithSubject = (CertificateSet)uncheckedEntries;
					for (Enumeration e = certsWithSubject.elements(); e.hasMoreElements();) {
						X509Certificate c = (X509Certificate)e.nextElement();
						CertificateNode nfc = nodeFor(c);
						n.addIssuer(nfc);
					}
				}
				return true;
			} else {
				// A duplicate inserted with locking just pins the existing node once more.
				if (locking) {
					existing.incrementRefCount();
					return true;
				}
				return false;
			}
		}
	}


	private
	CertificateGraph () {
		nodes = new Hashtable(89);
		certificatesBySubject = new Hashtable(89);
		certificatesByIssuer = new Hashtable(89);
		return;
	}


	/**
	 * Every CollectionCS takes its graph from here, so all of them share one set of nodes.
	 */
	public static
	CertificateGraph Graph () {
		return instance;
	}


	/**
	 * Removes without giving back a reference, so a node pinned by a locking insert stays in the
	 * graph.
	 */
	public
	void removeCertificate (X509Certificate certificate) {
		if (certificate == null) { return; }
		removeCertificateNode(certificate, false);
		return;
	}


	/**
	 * Adds without pinning, since no reference is taken; an already present or expired certificate
	 * yields false.
	 */
	public
	boolean addCertificate (X509Certificate certificate) {
		if (certificate == null) { return false; }
		return insertCertificate(certificate, false);
	}


	/**
	 * Looks up by the name's string form in the subject index only; returns null when nothing has
	 * that subject, otherwise a new CertificateSet built from the stored one. A null name fails
	 * with NullPointerException.
	 */
	public
	synchronized
	CertificateSet find (Principal name) {
		CertificateSet res;
		synchronized(nodes) {
		Set uncheckedRes = (Set)certificatesBySubject.get(new NameKey(this, name.getName()));
		if (uncheckedRes == null) { return null; }
		res = (CertificateSet)uncheckedRes;
		return new CertificateSet(res);
		}
	}


}
