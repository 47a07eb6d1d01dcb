/*
 * Represents a WSDL definitions document built in one step by create. create turns the service and
 * binding arrays into Hashtables keyed by each component's QName, and turns the message, folder
 * and extension arrays into Vectors. Lookups by QName go through those tables. The array getters
 * copy the contents out, returning null rather than an empty array when a collection is null or
 * empty.
 */
package com.wm.lang.wsdl;

import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.schema.TNSException;
import com.wm.util.QName;

import java.util.Hashtable;
import java.util.Vector;

public class WSD extends WSDComponent {

	Hashtable 	_service; 
	Hashtable 	_binding;
	Vector		_msg;
	Vector		_folder;
	Vector		_extElements;
	String		_defName;
	String		_targetNameSpace;
	QName 		_defQName;
	NSSchema[]	_schemas;
	Vector 		_records;


	private WSD() {
		//  not applicable
	}
	
	private WSD(Hashtable svc, Hashtable binding, Vector msg,
				Vector folder, Vector exE, String name, String ns) {
		_service = svc;
		_binding = binding;
		_msg = msg;
		_folder = folder;
		_extElements = exE;
		_defName = name;
		_targetNameSpace = ns;
	}

	public void addBinding(Binding bd) {
	
	}
	
	public void addFolder(Folder folder) {
	
	}
	
	public void addMessage(Message message) {
	
	}
	
	public void addService(Service service) {
	
	}

    public boolean containsBinding(QName qName) {
		return false;
	}

	public boolean containsMessage(QName qName) {
		return false;
	}

	public boolean containsPortType(QName qName) {
		return false;
	}

	public boolean containsService(QName qName) {
		return false;
	}
	
	public static WSD create(Service[] svc, Binding[] binding, Message[] msg,
    						  Folder[] folder, ExtendedElement[] exE, String defName,
    					      String ns) {
		// toHashtable skips null entries and entries whose getQName is null, and a later entry
		// with the same QName replaces an earlier one; a null or empty array gives a null table.
		Hashtable service = toHashtable(svc);
		Hashtable bd = toHashtable(binding);
		Vector fd = toVector(folder);
		Vector exEl = toVector(exE);
		Vector message = toVector(msg);

		return new WSD(service, bd, message, fd, exEl, defName, ns);
	}
	
	/**
	 * When create got a null or empty binding array, _binding is null and this throws
	 * NullPointerException; an unknown QName returns null.
	 */
	public Binding getBinding(QName qName) {
		return (Binding) _binding.get(qName);
	}
	
	public Binding[] getBindings() {
		if (_binding == null || _binding.size() == 0)
			return null;
		
		// hashCopyInto fills the array in Hashtable enumeration order, which need not match the
		// order passed to create.
		Binding[] ba = new Binding[_binding.size()];
		hashCopyInto(_binding, ba);
		
		return ba;
		
	}
	
	public int getComponentType() {
		return 0;
	}
	
	public QName getDefinationsQName() {
		return null;
	}
	
	public ExtendedElement[] getExtendElements() {
		return null;
	}
	
	public ExtendedElement getExtendedElement(QName qName) {
		return null;
	}
	
	public Folder getFolder(QName qName) {
		return null;
	}
	
	public Folder[] getFolders() {
		if (_folder == null || _folder.size() == 0)
			return null;
		
		Folder[] fa = new Folder[_folder.size()];
		_folder.copyInto(fa);
		
		return fa;
	}
	
	public Message getMessage(QName qName) {
		return null;
	}
	
	public Message[] getMessages() {
		if (_msg == null || _msg.size() == 0)
			return null;
		
		Message[] ma = new Message[_msg.size()];
		_msg.copyInto(ma);
		
		return ma;
	}
	
	public String getName() {
		return _defName;
	}
	
	public QName getQName() {
		return _defQName;
	}
	
	public NSRecord[] getRecord() {
		return null;
	}
	
	public NSSchema[] getSchema() {
		return null;
	}
	
	/**
	 * Like getBinding: a null _service table throws NullPointerException, and an unknown QName
	 * gives null.
	 */
	public Service getService(QName qName) {
		return (Service) _service.get(qName);
	}
	
	/**
	 * With services A and B stored, this returns a two-slot array in table order; with none it
	 * returns null, not an empty array.
	 */
	public Service[] getServices() {
		if (_service == null || _service.size() == 0)
			return null;
		
		Service[] sa = new Service[_service.size()];
		hashCopyInto(_service, sa);
		
		return sa;
	}
	
	public String getTargetNamespace() {
		return _targetNameSpace;
	}
	
	public boolean hasQName() {
		return true;
	}
	
	public void setRecord(NSRecord[] r) {
		
	}
	
	public void setSchema(NSSchema[] s) {
		
	}
	
	public void setTargetNamespace(String targetNS) throws TNSException {
		
	}
}
