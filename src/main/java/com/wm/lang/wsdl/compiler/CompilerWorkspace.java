/*
 * Collects the WSDL components produced while compiling one document and hands them out as arrays.
 * Translators such as PortExp and SignatureExp write into the package-visible vectors and
 * hashtables directly. Messages and bindings are looked up by QName and ports are keyed by port
 * name. Extended elements are gathered into one vector per component type, read through
 * getExtendedElements(int), and cleared by the translator once its component is built. A stack of
 * WSDInfoSet objects tracks the info set being compiled, and its top supplies the target namespace
 * shown in messages; packageResults adds the finished WSD and the source IData to the base
 * workspace result.
 */
package com.wm.lang.wsdl.compiler;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.wsdl.Binding;
import com.wm.lang.wsdl.ExtendedAttribute;
import com.wm.lang.wsdl.ExtendedElement;
import com.wm.lang.wsdl.Folder;
import com.wm.lang.wsdl.Message;
import com.wm.lang.wsdl.Operation;
import com.wm.lang.wsdl.OperationBindingInfo;
import com.wm.lang.wsdl.Part;
import com.wm.lang.wsdl.Port;
import com.wm.lang.wsdl.Service;
import com.wm.lang.wsdl.Signature;
import com.wm.lang.wsdl.WSD;
import com.wm.lang.wsdl.WSDLKeys;
import com.wm.lang.wsdl.WSDWorkspace;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class CompilerWorkspace extends WSDWorkspace implements WSDLKeys {

    /* WSDL component symbols collected during the symbolization phase. */
    
    public Vector           _serviceSymbol; 
    public Vector           _bindingSymbol; 
    public Vector           _folderSymbol; 
    public Vector           _messageSymbol; 

    /* Stack of the info sets currently being compiled. */
    Stack                   _wissStack;

    /* Vector of WSDL Parts. */
    Vector                  _parts;

    /* Vector of WSDL Signatures. */
    Vector                  _signatures;

    /* Vector of WSDL Operations. */
    Vector                  _operations; 

    /* Vector of WSDL Extended Elements. */
    Vector                  _extendedElements; 

    /* Vector of WSDL Extended Attributes. */
    Vector                  _extendedAttributes; 

    /* Vector of WSDL binding operations. */
    Vector                  _bindingOperations; 

    /* Hashtable of WSDL Ports, keyed by port name. */
    Hashtable                  _ports;

    /* Vector of WSDL Extended Elements defined within the binding element. */
    Vector                  _bindingExtendedElements;

    /* Vector of WSDL Extended Elements defined within the binding operation element. */
    Vector                  _boperExtendedElements;

    /* Vector of WSDL Extended Elements defined within the signature element. */
    Vector                  _sigExtendedElements;

    /* Vector of WSDL Extended Elements defined within the service element. */
    Vector                  _serExtendedElements;

    /* Vector of WSDL Extended Elements defined within the port element. */
    Vector                  _portExtendedElements;

    /* Hashtable of WSDL Messages. */
    Hashtable               _messages;

    /* Hashtable of WSDL Bindings. */
    Hashtable               _bindings;

    /* Hashtable of WSDL Folders. */
    Hashtable               _folders;

    /* Hashtable of WSDL Services. */
    Hashtable               _services;

    /* The WSD object that is passed back to the client. */
    WSD                     _wsd;

    /* The source document in IData format. */
    IData                   _source;

    /**
     * Every collection is created here, so the null checks in the getters matter only if a field
     * is later replaced with null. The numbers passed to the hashtables are initial capacities,
     * not limits.
     */
    public CompilerWorkspace() {
        _parts = new Vector();
        _signatures = new Vector();
        _operations = new Vector();
        _extendedElements = new Vector();
        _extendedAttributes = new Vector();
        _bindingOperations = new Vector();
        _ports = new Hashtable(10);
        _bindingExtendedElements = new Vector();
        _boperExtendedElements = new Vector();
        _sigExtendedElements = new Vector();
        _serExtendedElements = new Vector();
        _portExtendedElements = new Vector();
        _messages = new Hashtable(12);
        _folders = new Hashtable(5);
        _bindings = new Hashtable(5);
        _services = new Hashtable(5);
        
        _serviceSymbol = new Vector();
        _bindingSymbol = new Vector();
        _folderSymbol = new Vector();
        _messageSymbol = new Vector();

        _wissStack = new Stack();
    }

    /**
     * Like the other component getters, this returns null rather than an empty array when nothing
     * was collected, so callers must check for null. The array is a fresh copy in the order the
     * elements were added to the vector.
     */
    protected OperationBindingInfo[] getBindingOperations() {
    	
        if( _bindingOperations == null || _bindingOperations.size() == 0 )
            return null;

        OperationBindingInfo[] oa = new OperationBindingInfo[ _bindingOperations.size() ];
        _bindingOperations.copyInto(oa);

        return oa;
    }

    /**
     * Unlike the component getters, an empty symbol vector yields a zero-length array, not null.
     */
    public SymbolComponent[]  getBindingSymbols() {

        return toComponentArray(_bindingSymbol);
    }

    /**
     * Hashtable-backed getters copy values through hashCopyInto, so the array order follows
     * Hashtable enumeration, which is unspecified and need not match document order.
     */
    protected Binding[]  getBindings() {

        if( _bindings == null || _bindings.size() == 0 )
            return null;

        Binding[] ba = new Binding[ _bindings.size() ];
        hashCopyInto(_bindings, ba);

        return ba;
    }

    /**
     * Returns the info set on top of the stack without removing it, or null when nothing has been
     * pushed.
     */
    public WSDInfoSet getCurrent() {
        return _wissStack.empty() ? null : (WSDInfoSet) _wissStack.peek();
    }
    
    protected ExtendedAttribute[] getExtendAttributes() {
    	
        if( _extendedAttributes == null || _extendedAttributes.size() == 0 )
            return null;

        ExtendedAttribute[] aa = new ExtendedAttribute[ _extendedAttributes.size() ];
        _extendedAttributes.copyInto(aa);

        return aa;
    }


    protected ExtendedElement[] getExtendedElements() {

        if( _extendedElements == null || _extendedElements.size() == 0 )
            return null;

        ExtendedElement[] ea = new ExtendedElement[ _extendedElements.size() ];
        _extendedElements.copyInto(ea);

        return ea;
    }

    // Returns the extended elements collected for the given component type.
    protected ExtendedElement[] getExtendedElements(int componentType) {

        Vector ee = null;

        // Codes select the per-component vectors: PortExp passes 2 and gets the port vector, and
        // SignatureExp passes 9 for the signature vector. Any code not listed leaves ee null, so
        // the method returns null just as it does for an empty vector.
        switch(componentType) {
        case 1: ee = _serExtendedElements; break;      // service
        case 2: ee = _portExtendedElements; break;     // port
        case 3: ee = _bindingExtendedElements; break;  // binding
        case 8: ee = _boperExtendedElements; break;    // binding operation
        case 9: ee = _sigExtendedElements; break;      // signature
        default:
        }

        if( ee == null || ee.size() == 0 )
            return null;

        // The array is separate from the vector, so a translator can clear the vector after this
        // call without emptying the array it received.
        ExtendedElement[] ea = new ExtendedElement[ ee.size() ];
        ee.copyInto(ea);

        return ea;
    }

    public SymbolComponent[]  getFolderSymbols() {
        return toComponentArray(_folderSymbol);
    }

    protected Folder[] getFolders() {

        if( _folders == null || _folders.size() == 0 )
            return null;

        Folder[] fa = new Folder[ _folders.size() ];
        hashCopyInto(_folders, fa);

        return fa;
    }

    public SymbolComponent[]  getMessageSymbols() {

        return toComponentArray(_messageSymbol);
    }

    protected Message[]  getMessages() {

        if( _messages == null || _messages.size() == 0 )
            return null;

        Message[] ma = new Message[ _messages.size() ];
        hashCopyInto(_messages, ma);

        return ma;
    }

    protected Operation[]  getOperations() {

        if( _operations == null || _operations.size() == 0 )
            return null;

        Operation[] oa = new Operation[ _operations.size() ];
        _operations.copyInto(oa);

        return oa;
    }

    protected Part[]  getParts() {

        if( _parts == null || _parts.size() == 0 )
            return null;

        int size = _parts.size();
        Part[] pa = new Part[size];
        _parts.copyInto(pa);

        return pa;
    }

    protected Port[]  getPorts() {

        if( _ports == null || _ports.size() == 0 )
            return null;

        Port[] pa = new Port[ _ports.size() ];
        hashCopyInto(_ports, pa);

        return pa;
    }

    public SymbolComponent[]  getServiceSymbols() {

        return toComponentArray(_serviceSymbol);
    }

    protected Service[] getServices() {

        if( _services == null || _services.size() == 0 )
            return null;

        Service[] sa = new Service[ _services.size() ];
        hashCopyInto(_services, sa);

        return sa;
    }

    protected Signature[] getSignatures() {

        if( _signatures == null || _signatures.size() == 0 )
            return null;

        Signature[] sa = new Signature[ _signatures.size() ];
        _signatures.copyInto(sa);

        return sa;
    }

    public String getTargetNamespace() {
    	
		// Null when the stack is empty, and the translators' printed messages then show the text
		// null in place of a namespace.
		WSDInfoSet wis = getCurrent();
		return wis != null ? wis.getTargetNS() : null;
    }

    public WSD getWSD() {
		
        return _wsd;
    }

    /**
     * The array needs at least hash.size() slots or an ArrayIndexOutOfBoundsException is thrown;
     * callers size it from the same table, so three bindings fill ba[0] to ba[2] in enumeration
     * order.
     */
    static void hashCopyInto(Hashtable hash, Object[] oa) {

        int i = 0;
        Enumeration e = hash.elements();

        while( e.hasMoreElements() )
            oa[i++] = e.nextElement();
    }

    public IData packageResults() {

    	// Starts from the base workspace's packaged result and adds the compiled WSD under wsdObj
    	// and the source document under source; the cursor is destroyed only after both are
    	// written.
    	IData result = super.packageResults();
        IDataCursor idc = result.getCursor();

        IDataUtil.put( idc, "wsdObj", _wsd );

        IDataUtil.put( idc, "source", _source );
        idc.destroy();
    
    	return result;
    }

    public void popCurrent() {

        // A pop on an empty stack is ignored rather than throwing, so pushCurrent and popCurrent
        // must be paired around each info set to keep getCurrent correct.
        if( !_wissStack.empty() ) 
            _wissStack.pop();
    }

    public void pushCurrent(WSDInfoSet wiss) {

        // A null info set is skipped and the current one stays on top; a matching popCurrent would
        // then remove the enclosing info set.
        if( wiss == null ) return;

        _wissStack.push(wiss);
    }

    private static SymbolComponent[] toComponentArray(Vector vec) {

        if( vec != null ) {
            SymbolComponent[] scArray = new SymbolComponent[vec.size()];
            // Vector.copyInto throws ArrayStoreException if the vector holds anything other than
            // SymbolComponent objects.
            vec.copyInto(scArray);
            return scArray;
        }
        return null;
    }
}
