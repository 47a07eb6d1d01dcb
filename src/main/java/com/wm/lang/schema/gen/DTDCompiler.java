/*
 * Turns a DTD, parsed from a string or fetched from a URL, into schema objects. Each DTD construct
 * is sent to one of the Expression handlers, which record results in a CompilerWorkspace created
 * for that compile. The steps run in a fixed order: a first pass over all attribute definitions
 * collects namespace declarations. A second pass translates each element's attributes, then its
 * content particle tree, then the element itself. A final check warns about names that were never
 * defined. Unless transient schemas were requested, the resulting schemas are then registered, and
 * the workspace packages everything into a Values result.
 */
package com.wm.lang.schema.gen;

import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.ComplexModel;
import com.wm.lang.schema.Model;
import com.wm.lang.schema.SchemaRegistry;
import com.wm.lang.schema.gen.resources.GenMessageBundle;
import com.wm.lang.schema.util.Iterator;
import com.wm.lang.xml.AttributeDef;
import com.wm.lang.xml.ContentParticle;
import com.wm.lang.xml.ContentParticleName;
import com.wm.lang.xml.ContentParticleSet;
import com.wm.lang.xml.DTD;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementDef;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xml.XmlUtil;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Values;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

public class DTDCompiler {
	
    /**
     * The companion Expressions.
     */
    /*package*/ static Expression[] _expressions;
	
	/*package*/ static final void checkForMissingDefinitions(CompilerWorkspace workspace) {
		// Warns about referenced elements that are still undefined in their namespace.
        
		if (workspace.elementsToBeDefined.size() == 0) {
            // An empty set means every queued name has already been defined, so there is nothing
            // to warn about.
            return;
		}

		Iterator iter = workspace.elementsToBeDefined.iterator();
        QName qName;
        String xmlns;

		// Entries still present are names that ElementDefExp did not remove, that is, names no
		// element in this DTD defined.
		while (iter.hasNext()) {
            qName = (QName)iter.next();
            xmlns = qName.getNamespace();
            // A name with a namespace is skipped if the target namespace already holds a
            // definition of it. A name with a null namespace is never looked up and always gets a
            // warning.
            if ((xmlns != null) &&
							 		NSSchema.containsInTargetNamespace(workspace.ns,
                                                                       xmlns,
                                                                       qName.getNCName(),
                                                                       1)) {
                continue;
            }
                 
            workspace.addWarningWithNS(qName,
										"DTDC-004",
                    	       			new LocalizedMessage(
										GenMessageBundle.class,
										GenMessageBundle.MESSAGE_EMPTY_DTD,
										""));

        }
	}

    /**
     * Collects namespace declarations
     *
     * @param dtd The dtd encapsulated in a DTD object.
     * @param workspace The current workspace held by the compiler.
     */
    /*package*/ static final void collectNSDecls(DTD dtd, CompilerWorkspace workspace) {

        Enumeration elementDefs, attributeDefs;
		ElementDef elementDef;
		AttributeDef attributeDef;
        
        
        // Visits every attribute of every element before generateSchema translates anything. The
        // base Expression.collectNSDecls does nothing, so only handlers that override it
        // contribute.
        elementDefs = dtd.getElementDefs();
		// A DTD with no element definitions has nothing to collect here; generateSchema reports
		// the same case as error DTDC-001.
		if (elementDefs == null) {
            return;
		}
    
		while (elementDefs.hasMoreElements()) {
			elementDef = (ElementDef)elementDefs.nextElement();
            if (elementDef == null)
                continue;
                
            attributeDefs = elementDef.getAttributeDefs();
			if (attributeDefs == null) {
				continue;
			} 
    
			while (attributeDefs.hasMoreElements()) {
	
				attributeDef = (AttributeDef)attributeDefs.nextElement();		
                
				if (attributeDef == null) {
					continue;
				}
	
                getExpression(getDefinitionType(attributeDef)).collectNSDecls(attributeDef, workspace);
			}
		}     
	}

	/**
     * The actual compilation takes place here.
     *
     * @param ns The Namespace object.
     * @param pkg The NSPackage object.
	 * @param name The NSName object of the B2B object.
	 * @param targetNS The target namespace. May be the empty string.
     * @param dtd the dtd encapsulated in a DTD object.
     * @return the results packaged by the workspace.
     */
	private static final Values compile(Namespace ns,
							 	   		NSPackage pkg,
							   	   		NSName name,
						       	   		String targetNS,
	                           	   		DTD dtd,
	                           	   		boolean transientFlag,
								   		boolean schemaFlag) throws IOException, WMDocumentException {
        
		// Uses the system default locale for messages.
		return compile(ns, pkg, name, targetNS, dtd, transientFlag, schemaFlag, Locale.getDefault());
	}

	private static final Values compile(Namespace ns,
							 	   		NSPackage pkg,
							   	   		NSName name,
						       	   		String targetNS,
	                           	   		DTD dtd,
	                           	   		boolean transientFlag,
								   		boolean schemaFlag,
										Locale locale) throws IOException, WMDocumentException {

		// A fresh workspace per call holds all state of this compile; the shared handlers receive
		// it on each call.
		CompilerWorkspace workspace = new CompilerWorkspace();
		workspace.ns = ns;
		workspace.pkg = pkg;
		workspace.b2bQName = name;
		workspace.targetNS = targetNS;
		workspace.createTransientSchemas = transientFlag;
		workspace.returnSchemas = schemaFlag;
		workspace.locale = locale;
        
		// This runs as its own full pass first, so declarations gathered from any element's
		// attributes are in the workspace before generateSchema resolves a prefix.
		collectNSDecls(dtd, workspace);
		generateSchema(dtd, workspace);
        
		workspace.cleanupURISchemaPairs();
		// Transient schemas are neither registered in the namespace nor in SchemaRegistry; they
		// are only handed back through the result.
		if (!workspace.createTransientSchemas) {
			formalize(ns, workspace.uriSchemaPairs.elements());
		}
            
		return workspace.packageResults();
	}

	public static final Values compile(Namespace ns,
							 	   	   NSPackage pkg,
							   	   	   NSName name,
						       	   	   String targetNS,
	                           	   	   String dtdString) throws IOException, WMDocumentException {

		return compile(ns, pkg, name, targetNS, dtdString, Locale.getDefault());
	}
	
	public static final Values compile(Namespace ns,
							 	   	   NSPackage pkg,
							   	   	   NSName name,
						       	   	   String targetNS,
	                           	   	   String dtdString,
									   Locale locale) throws IOException, WMDocumentException {

		// Defaults to non-transient schemas that are registered, without returning the schemas in
		// the result.
		return compile(ns, pkg, name, targetNS, dtdString, false, false, locale);
	}
	
	public static final Values compile(Namespace ns,
							 	   	   NSPackage pkg,
							   	   	   NSName name,
						       	   	   String targetNS,
	                           	   	   String dtdString,
	                           	   	   boolean transientFlag,
								   	   boolean schemaFlag) throws IOException, WMDocumentException {

		return compile(ns, pkg, name, targetNS, dtdString, transientFlag, schemaFlag, Locale.getDefault());
	}

	public static final Values compile(Namespace ns,
							 	   	   NSPackage pkg,
							   	   	   NSName name,
						       	   	   String targetNS,
	                           	   	   String dtdString,
	                           	   	   boolean transientFlag,
								   	   boolean schemaFlag,
								   	   Locale locale) throws IOException, WMDocumentException {

		// The string is parsed here, so a parse failure surfaces as IOException or
		// WMDocumentException before any workspace exists.
		return compile(ns, pkg, name, targetNS, constructDTD(dtdString), transientFlag, schemaFlag, locale);
	}

	public static final NSSchema[] compileIntoTransientSchemas(Namespace ns,
															   String url) throws WMDocumentException, IOException, Exception {

		// Package, name and target namespace are all null. Both flags are true, so nothing is
		// registered and the schemas come back under schemaArray.
		Values results = compile(ns,
							  	 null, // package
							  	 null, // NSName,
							  	 null,
							  	 constructDTDUsingURL(url),
							   	 true, // create transient schemas
							   	 true); // return schemas
		boolean isSuccessful = results.getBoolean("isSuccessful");
		if (isSuccessful) {
			return (NSSchema[])results.get("schemaArray");
		} else {
			// On failure the whole formatted report (message, status line, errors and warnings)
			// becomes the exception text.
			throw new Exception(format(results));
		}
	}
	
	public static final Values compileUsingURL(Namespace ns,
							 	   			   NSPackage pkg,
							   	   			   NSName name,
						       	   			   String targetNS,
	                           	   			   String url) throws IOException, WMDocumentException {

		return compileUsingURL(ns, pkg, name, targetNS, url, Locale.getDefault());
	}
	
	public static final Values compileUsingURL(Namespace ns,
							 	   			   NSPackage pkg,
							   	   			   NSName name,
						       	   			   String targetNS,
	                           	   			   String url,
											   Locale locale) throws IOException, WMDocumentException {

		// The URL variant is always non-transient and never returns the schemas themselves.
		return compile(ns, pkg, name, targetNS, constructDTDUsingURL(url), false, false, locale);
	}
        
    /**
     * Construct a dtd object.
     *
     * @param dtdString the dtd string.
     */
    static final DTD constructDTD(String dtdString) throws IOException, WMDocumentException {

        // Parses the string as a complete document and keeps only its DTD.
        Document doc = new Document(dtdString, null, null, true, true);

        return doc.getDTD();
    }

    /**
     * Construct a dtd object using a URL.
     *
     * @param url the URL of the document.
     */
    static final DTD constructDTDUsingURL(String url) throws IOException, WMDocumentException {

        // Fetches and parses the document at the URL, keeping only its DTD.
        Document doc = XmlUtil.urlToDocument(url);

        return doc.getDTD();
    }

    static final void formalize(Namespace ns, Enumeration uriSchemaPairs) {
		NSSchema aSchema;
		while (uriSchemaPairs.hasMoreElements()) {
			aSchema = (NSSchema)uriSchemaPairs.nextElement();
			try {
				// If registering with the namespace throws an NSException, the schema is still
				// registered with SchemaRegistry on the next line.
				ns.registerSchema(aSchema);
			} catch (NSException nse) { } // and do nothing.
			SchemaRegistry.register(aSchema);
		}
	}

    /**
     * Builds a plain-text report from a result. It writes the message line if present, then a
     * SUCCESSFUL or FAILED line, then each error and warning as a numbered header followed by its
     * key-value pairs, one tab-indented line each.
     */
    private static final String format(Values values) {
		StringBuffer outputStringBuffer = new StringBuffer();
		// message
		String str = values.getString("message");
		if (str != null) {
			outputStringBuffer.append(values.getString("message"));
			outputStringBuffer.append('\n');
		}
		
		// isValid/isSuccessful
		boolean bool;
		// isValid decides the status line when that key is present; otherwise isSuccessful
		// decides.
		if (values.containsKey("isValid")) {
			bool = values.getBoolean("isValid");
		} else {
			bool = values.getBoolean("isSuccessful");
		}
		if (bool) {
			outputStringBuffer.append("SUCCESSFUL ------- \n");
		} else {
			outputStringBuffer.append("FAILED --------- \n");
		}
		
		Values []errors = values.getValuesArray("errors");
		if (errors != null) {
			Values error;
			Enumeration keys;
			String key;
			for (int i = 0; i < errors.length; i++) {
				// With two errors the headers read ERROR[0] and ERROR[1], each followed by lines
				// of tab, key, colon and value.
				outputStringBuffer.append(new StringBuffer("ERROR[").append(i).append("]\n").toString());
				error = errors[i];
				keys = error.keys();
				while (keys.hasMoreElements()) {
					key = (String)keys.nextElement();
					outputStringBuffer.append(new StringBuffer("\t").append(key).append(": ").append(error.get(key)).append('\n').toString());
				}
				outputStringBuffer.append('\n');
			}
		}
		
		Values []warnings = values.getValuesArray("warnings");
		if (warnings != null) {
			Values warning;
			Enumeration keys;
			String key;
			for (int i = 0; i < warnings.length; i++) {
				outputStringBuffer.append(new StringBuffer("WARNINGS [").append(i).append("]\n").toString());
				warning = warnings[i];
				keys = warning.keys();
				while (keys.hasMoreElements()) {
					key = (String)keys.nextElement();
					outputStringBuffer.append(new StringBuffer("\t").append(key).append(": ").append(warning.get(key)).append('\n').toString());
				}
				outputStringBuffer.append('\n');
			}
		}

		return outputStringBuffer.toString();
    }

    /**
     * Generates an XSchema from the given dtd.
     *
     * @param dtd The dtd encapsulated in a DTD object.
     * @param workspace The current workspace held by the compiler.
     */
    static final void generateSchema(DTD dtd, CompilerWorkspace workspace) throws IOException, WMDocumentException {

        Enumeration elementDefs, attributeDefs;
        
        ElementDef elementDef;
		AttributeDef attributeDef;
        
        
        elementDefs = dtd.getElementDefs();
		// Unlike collectNSDecls, a DTD without element definitions is an error here, and the
		// missing-definition check at the end is skipped.
		if (elementDefs == null) {
            workspace.addError(null, "DTDC-001",
															  new LocalizedMessage(
											GenMessageBundle.class,
											GenMessageBundle.MESSAGE_EMPTY_DTD,
											""));
			return;
		}
    
		while (elementDefs.hasMoreElements()) {
			elementDef = (ElementDef)elementDefs.nextElement();
            if (elementDef == null)
                continue;
                
            attributeDefs = elementDef.getAttributeDefs();
			if (attributeDefs != null) {
				while (attributeDefs.hasMoreElements()) {
	
					attributeDef = (AttributeDef)attributeDefs.nextElement();		

					if (attributeDef == null) {
						continue;
					}

	                // Attributes are translated before the element's content and before the
	                // element itself, so their results are in the workspace when ElementDefExp
	                // runs.
	                final Expression expression = getExpression(getDefinitionType(attributeDef));
					expression.translate(attributeDef, workspace);
				}
			}
    
    		// Const type and unknown types are excluded. Consequently, we are
			// dealing with an element definition:
            ContentParticle cp = elementDef.getContentParticle();
            // Leaves the model for the whole particle tree in workspace.model for ElementDefExp to
            // read; a null particle leaves it null.
            processContentParticle(cp, workspace);

			final Expression expression = getExpression(getDefinitionType(elementDef));
			// ElementDefExp consumes the attributes, element references and model for this
			// element, then clears them before the next element starts.
			expression.translate(elementDef, workspace);
		}
        
        // Runs once after all elements, because a name referenced by an early element may be
        // defined by a later one.
        checkForMissingDefinitions(workspace);
	}

	/*package*/ static final int getDefinitionType(Object o) {
		// The result is always one of the six indexes 0 to 5 into the handler table.
		if (o == null) {
			return Expression.UNKNOWN_EXPRESSION;
		} 
        
        if (o instanceof AttributeDef) {
			AttributeDef attrDef = (AttributeDef)o;
			Name prefix =  attrDef.getNSPrefix();
			Name name = attrDef.getLocalName();

			// A declaration like xmlns:p (prefix xmlns) and a plain xmlns (local name xmlns) both
			// count as namespace declarations; every other attribute is an ordinary attribute
			// definition.
			if (((prefix != null) && prefix.equals(Expression.KEY_XMLNS)) ||
				((name != null) && name.equals(Expression.KEY_XMLNS))) {
				return Expression.NS_ATTRIBUTE_DEFINITION_EXPRESSION;
			}

			return Expression.ATTRIBUTE_DEFINITION_EXPRESSION;
		} 
        
        if (o instanceof ContentParticle) {
			// A named particle is a leaf; every other ContentParticle is handled as a set.
			if (o instanceof ContentParticleName) {
                return Expression.CONTENT_PARTICLE_NAME_EXPRESSION;
			}
            
			return Expression.CONTENT_PARTICLE_SET_EXPRESSION;
		} 
        
        if (o instanceof ElementDef) {
			return Expression.ELEMENT_DEFINITION_EXPRESSION;
		} 
    
		return Expression.UNKNOWN_EXPRESSION;
	}

	/*package*/ static final Expression getExpression(int expressionType) {
		final Expression[] expressions = getExpressions();
        // getDefinitionType only yields indexes 0 to 5, inside the six-entry table, so its callers
        // never reach the null branch.
        if (expressionType < 0 || expressionType >= expressions.length)  {
            return null;
        } else {
            return expressions[expressionType];
        }
    }
    
    /*package*/ static final Expression[] getExpressions() {
        // The table is built on first use and then reused by every later compile.
        if (_expressions == null)
            _expressions = Expression.createExpressions();
        
        return _expressions;
    }

	/**
     * Translates a content particle and, recursively, its children into models.
     *
     */
    static final void processContentParticle(ContentParticle contentParticle,
                                             CompilerWorkspace workspace) {

        // A null particle yields no model; ElementDefExp may still set one from the element's
        // content type.
        if (contentParticle == null) {
            workspace.model = null;
            return;
        }
        
        Vector models = null;
		int contentParticleType = contentParticle.getType();

		// Any non-zero type is treated as a set and cast to ContentParticleSet.
		if (contentParticleType != 0) {
            models = new Vector();

			Enumeration enu = ((ContentParticleSet)contentParticle).getChildren().elements();
            
			if (enu != null) {
				while (enu.hasMoreElements()) {
					// Each recursive call overwrites workspace.model, so the child's model is
					// captured right after its call, which keeps children in order.
					processContentParticle((ContentParticle)enu.nextElement(), workspace);
					models.addElement(workspace.model);
				}
			}
        }
        
        final Expression expression = getExpression(getDefinitionType(contentParticle));
		// The particle's own translation runs after its children and replaces workspace.model; for
		// a set it must leave a ComplexModel there for the cast below.
		expression.translate(contentParticle, workspace);
        
		if (contentParticleType != 0) {
			ComplexModel cModel = (ComplexModel)workspace.model;
            
			int size = models.size();
			for (int i = 0; i < size; i++) {
				// Example: for (a, b) the children yield models Ma and Mb and the set's
				// translation yields complex model C. C receives Ma and then Mb, so the parent
				// finds C holding both children.
				cModel.addModel((Model)models.elementAt(i));
			}

			models.removeAllElements();
			models = null;
            
		}
    }
	
}
