package com.wm.lang.wsdl.generator;

import com.wm.data.IData;
import com.wm.lang.schema.W3CNamespaces;
import com.wm.lang.wsdl.Binding;
import com.wm.lang.wsdl.Folder;
import com.wm.lang.wsdl.Message;
import com.wm.lang.wsdl.Service;
import com.wm.lang.wsdl.WSD;
import com.wm.lang.wsdl.WSDException;
import com.wm.lang.wsdl.WSDLKeys;
import com.wm.util.Name;

/**
 * Generate the WSD source from WSD object
 */
public class WSDGenerator implements WSDLKeys
{
	/**
	 * Each call uses a fresh WSDContext, so no namespace or prefix state carries over between
	 * generated documents.
	 */
	public IData generate(WSD wsd) throws WSDException
	{
		WSDContext context = new WSDContext();
		
		// do the real work
		generate(wsd, context);
		
		// process the results
		return context.packageWSD();		
	}


	/**
	 * The element sources are built into the context first, and DefinitionSrcBuilder runs last to
	 * assemble the whole document from them.
	 */
	static void generate(WSD wsd, WSDContext context) throws WSDException
	{
	    // Only the messages array is null-checked below; a null bindings, services or folders
	    // array would throw a NullPointerException in its loop.
	    Binding[]	bindings = wsd.getBindings		();
		Service[]	svcs     = wsd.getServices		();
		Folder[]	folders  = wsd.getFolders		();
		Message[]	msgs	 = wsd.getMessages      ();
		
		/*
		 * Creates bindings for namespace declarations at the root element
		 */
		String targetNS = wsd.getTargetNamespace();
		// normalize the namespace string
		if (targetNS == null)
			targetNS = NULLNS;

		Name uri = Name.create(targetNS);
		Name prefix = Name.create("tns"); //defaults to "tns" when creating a wsdl
		// The target namespace is always bound to "tns". A missing namespace is replaced by the
		// default namespace, so the context never holds NULLNS as its target.
		if (!targetNS.equals(NULLNS)) {
		context.addNamespaceDeclaration( uri, prefix );
		}else{
			// no namespace: fall back to the default namespace
			uri = W3CNamespaces.WEBM_DEFAULT_NAMESPACE;
			context.addNamespaceDeclaration( uri, prefix );
		}

		context.setTargetNS(uri);

		//following namespace attributes are fixed/static
	 	context.addNamespaceDeclaration( WSDL_NSURI, WSDL_PREFIX );
 	 	context.addNamespaceDeclaration( SOAP_NSURI, SOAP_PREFIX );
		context.addNamespaceDeclaration( HTTP_NSURI, HTTP_PREFIX );
		context.addNamespaceDeclaration( MIME_NSURI, MIME_PREFIX );
		context.addNamespaceDeclaration( WSDL_NSURI, WSDL_PREFIX );
 	 	context.addNamespaceDeclaration( SCHEMA_REC_NS, Name.create("xsd") );
		context.addNamespaceDeclaration( W3CNamespaces.WEBM_DEFAULT_NAMESPACE, W3CNamespaces.WEBM_DEFAULT_PREFIX );		

		//Assign the port type names
		for (int i = 0; i < folders.length; i++)
		      PortTypeSrcBuilder.setName(folders[i], context);
		//Create schema [types] and message elements
		if(msgs!=null){
			// TypesSrcBuilder works on context._msgs and may replace it, so msgs is read back
			// before the message elements are built.
			context._msgs=msgs; //setup the _msgs array within context
			//build schema source from _msgs elements
			TypesSrcBuilder.generate(context); 
			//regenerate msgs[] from _msgs in context
			msgs = context._msgs; 
			for (int i = 0; i < msgs.length; i++)
	    	MessageSrcBuilder.generate(msgs[i], context);
		}	

 		//Create portType elements
		for (int i = 0; i < folders.length; i++)
		      PortTypeSrcBuilder.generate(folders[i], context);

		//Create binding element
		for (int i = 0; i < bindings.length; i++)
		      BindingSrcBuilder.generate(bindings[i], context);

		//Create service element
		for (int i = 0; i < svcs.length; i++)
		      ServiceSrcBuilder.generate(svcs[i], context);
		
		//Create definition element (Whole WSDL created here)
		DefinitionSrcBuilder.generate(wsd, context);
	}
}
