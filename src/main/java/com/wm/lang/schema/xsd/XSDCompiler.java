/*
 * Compiles a set of XSD sources into namespace schemas. Every public compile overload funnels into
 * the XSDSource[] variant. That variant parses each source into a SchemaInfoset and, if enabled,
 * validates them against the schema-for-schemas node. It then runs three passes over every infoset
 * through the shared Expressions instance: symbolize, prepare and translate. Each pass pushes the
 * current infoset onto the workspace so handlers can read its target namespace and form defaults.
 * If the compile is not transient and the workspace holds no errors after the third pass, the
 * schemas are registered with the namespace; the workspace packages the results.
 */
package com.wm.lang.schema.xsd;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.NodeValidator;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.Name;
import com.wm.util.Values;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

public class XSDCompiler
{
	static final boolean debug = false;

	//default namespace
	public static final String WEBM_DEFAULT_NAMESPACE_DEFAULT = "http://www.webMethods.com/noNamespace/";
	public static final String WATT_DEFAULT_NAMESPACE = "watt.server.ws.defaultNamespace";
	/**
	 * Read once when the class loads, so changing the system property later does not affect this
	 * value.
	 */
	public static final String WEBM_DEFAULT_NAMESPACE_STRING =
		System.getProperty(WATT_DEFAULT_NAMESPACE,
		WEBM_DEFAULT_NAMESPACE_DEFAULT);

	public static final Name WEBM_DEFAULT_NAMESPACE = Name.create(WEBM_DEFAULT_NAMESPACE_STRING);

	static final NSName SCHEMA_FOR_SCHEMAS = NSName.create("pub.schema.w3c:structures");
	
	/**
	 * One shared instance drives all three passes, and it is handed the compile's workspace on
	 * every call.
	 */
	public static final Expressions SLAVE = Expressions.create();

	public static final Values compile(Namespace ns, NSPackage pkg, NSName name, IData[] xsdArray, boolean isTransient, boolean verbose, Locale locale) throws WMDocumentException, IOException
	{
		return compile(ns, pkg, name, xsdArray, isTransient, verbose, false, locale );
	}

	/**
	 * Wraps each IData in a fresh XSDSource and keeps the array order. Order matters because
	 * infoset i comes from source i, and schemas are named in the order their namespaces first
	 * appear.
	 */
	public static final Values compile(Namespace ns, NSPackage pkg, NSName name, IData[] xsdArray, boolean isTransient, boolean verbose, boolean returnSchemas, Locale locale ) throws WMDocumentException, IOException
	{
		XSDSource[] xsd = new XSDSource[xsdArray.length];
		for(int i=0; i<xsdArray.length; i++)
		{
			xsd[i] = new XSDSource();
			IDataUtil.copy(xsdArray[i], xsd[i]);
		}
		
		return compile(ns, pkg, name, xsd, isTransient, verbose, returnSchemas, locale );
	}

	public static final Values compile(Namespace ns, NSPackage pkg, NSName name, XSDSource[] xsdArray, boolean isTransient, boolean verbose, boolean returnSchemas) throws WMDocumentException, IOException
	{
		// Messages use the JVM default locale.
		return compile(ns, pkg, name, xsdArray, isTransient, verbose, returnSchemas, Locale.getDefault() );
	}

	public static final Values compile(Namespace ns, NSPackage pkg, NSName name, XSDSource[] xsdArray, boolean isTransient, boolean verbose, boolean returnSchemas, Locale locale) throws WMDocumentException, IOException
	{
		XSDWorkspace workspace = new XSDWorkspace();
		workspace.ns = ns;
		workspace.pkg = pkg;
		workspace.b2bQName = name;
		workspace.createTransientSchemas = isTransient;
		workspace.verbose = verbose;
		workspace.returnSchemas = returnSchemas;
		workspace.locale = locale;

		boolean successful;
		// Parsing happens before validation, so a malformed document ends the compile with a
		// WMDocumentException or IOException instead of an errors entry.
		SchemaInfoset[] siss = generateSISs(xsdArray);
		workspace.siss = siss;

		if(validateIncomingXSD())
		{
			// A non-null result is the first invalid schema's validator output; it is returned
			// flagged unsuccessful and no pass runs.
			Values result = validate(siss, ns, verbose);
			if(result != null)
			{
				result.put("isSuccessful", new Boolean(false));
				return result;
			}
		}
		
		// Each pass walks every infoset before the next pass begins. The second pass creates the
		// per-namespace schemas, and the third looks them up again through setupSchema.
		successful = runFirstPass(siss, workspace);
		successful = runSecondPass(siss, workspace);
		successful = runThirdPass(siss, workspace);
	
		// Transient compiles skip registration with the namespace.
		if(!workspace.createTransientSchemas && successful)
		{
			formalize(workspace);
		}
		
		return workspace.packageResults();
	}
	
	public static final NSSchema[] compileIntoTransientSchemas(Namespace ns, String url) throws WMDocumentException, IOException, Exception
	{
		return compileIntoTransientSchemas(ns, url, false);
	}

	public static final NSSchema[] compileIntoTransientSchemas(Namespace ns, String url, boolean verbose) throws WMDocumentException, IOException, Exception
	{
		// Compiles the sources built from the URL as transient with returnSchemas set, and turns a
		// failed result into an Exception whose message is the format text.
		Values result = compile(ns, null, null, (XSDSource[])XSDSourceBuilder.build(url), true, verbose, true);
		boolean successful = result.getBoolean("isSuccessful");
		if(successful)
		{
			return (NSSchema[])result.get("schemaArray");
		}
		else
		{
			throw new Exception(format(result));
		}
	}
	
	public static final Values compileIntoTransientSchemas2(Namespace ns, String url) throws WMDocumentException, IOException, Exception
	{
		// Unlike compileIntoTransientSchemas, this never throws on compile failure, so the caller
		// checks isSuccessful. On success the schemas move to key "schemas". On failure that key
		// is absent, because schemaArray is removed in both cases.
		Values result = compile(ns, null, null, (XSDSource[])XSDSourceBuilder.build(url), true, false, true);
		boolean successful = result.getBoolean("isSuccessful");
		if(successful)
			result.put("schemas",  result.get("schemaArray"));
		result.remove("schemaArray");
		return result;
	}
	
	// registers every compiled schema with the workspace's namespace
	static final void formalize(XSDWorkspace workspace)
	{
		workspace.cleanupURISchemaPairs();

		Enumeration schemas  = workspace.uriSchemaPairs.elements();
		NSSchema aSchema;
		Namespace ns = workspace.ns;
		while(schemas.hasMoreElements())
		{
			aSchema = (NSSchema)schemas.nextElement();
			
			// A schema that fails to register is recorded as an error, so the compile reports
			// failure, and the remaining schemas are still registered.
			try
			{
				ns.registerSchema(aSchema);
			}
			catch(NSException e)
			{
				// The error is keyed by the schema's name, with code XSDC-017 and a message
				// localized to the compile locale.
				workspace.addError(aSchema.getNSName().toString(), "XSDC-017", e.getLocalizedMessage(workspace.getLocale()));
			}
		}
	}

	/**
	 * Renders a result as text: the optional message line, then a SUCCESSFUL or FAILED banner,
	 * then each error and warning as tab-indented "key: value" lines. The banner follows isValid
	 * when that key exists and isSuccessful otherwise. For example, a validation result with
	 * isValid=false prints FAILED.
	 */
	static final String format(Values values)
	{
		StringBuffer sb = new StringBuffer();
		
		String message = values.getString("message");
		if (message != null) {
			sb.append(values.getString("message"));
			sb.append('\n');
		}
		boolean result;
		if (values.containsKey("isValid")) {
			result = values.getBoolean("isValid");
		} else {
			result = values.getBoolean("isSuccessful");
		}
		
		if (result)
			sb.append("SUCCESSFUL ------- \n");
		else
			sb.append("FAILED --------- \n");
		
		Values[] errors = values.getValuesArray("errors");
		if (errors != null) {
			Values anError;
			Enumeration keys;
			int i = 0;
			String aKey;
			// Entries are numbered from 0, and keys within an entry appear in the order the Values
			// enumeration gives them.
			for (i = 0; i < errors.length; i++) {
				sb.append(new StringBuffer("-----    ERROR[")
						.append(i).append("]    -----\n").toString());
				anError = errors[i];
				keys = anError.keys();
				while (keys.hasMoreElements()) {
					aKey = (String) keys.nextElement();
					sb.append(new StringBuffer("\t").append(aKey).append(": ")
							.append(anError.get(aKey)).append('\n').toString());
				}
				sb.append("\n\n");
			}
		}
		Values[] warnings = values.getValuesArray("warnings");
		if (warnings != null) {
			Values aWarning;
			Enumeration keys;
			int i;
			String aKey;
			for (i = 0; i < warnings.length; i++) {
				sb.append(new StringBuffer("-----    WARNINGS [")
						.append(i).append("]    -----\n").toString());
				aWarning = warnings[i];
				keys = aWarning.keys();
				while (keys.hasMoreElements()) {
					aKey = (String) keys.nextElement();
					sb.append(new StringBuffer("\t").append(aKey).append(": ")
							.append(aWarning.get(aKey)).append('\n').toString());
				}
				sb.append("\n\n");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Parses every source up front; the first one that fails to parse aborts the whole compile
	 * with its exception.
	 */
	static final SchemaInfoset[] generateSISs(XSDSource[] xsdArray) throws WMDocumentException, IOException
	{
		SchemaInfoset[] siss  = new SchemaInfoset[xsdArray.length];
		for(int i=0; i<siss.length; i++)
			siss[i] = new SchemaInfoset(xsdArray[i]);
		
		return siss;
	}

	static final boolean runFirstPass(SchemaInfoset[] siss, XSDWorkspace workspace) throws WMDocumentException
	{
		String tns;
		for(int i=0; i<siss.length; i++)
		{
			tns = siss[i].getTargetNamespace();
			// the webMethods default namespace stands for no target namespace
			if(tns != null && tns.equals(WEBM_DEFAULT_NAMESPACE.toString()))
			{
				siss[i]._targetNS = null;
			}
			// The push and pop bracket each symbolize call so that workspace getters such as
			// getCurrentTargetNamespace answer for this infoset.
			workspace.pushCurrent(siss[i]);
			SLAVE.symbolize(siss[i].getSchema(),workspace,null);
			workspace.popCurrent();
		}
		
		// True only when no error has been recorded in the workspace so far.
		return workspace.getErrors() == null;
	}
	
	
	static final  boolean  runSecondPass(SchemaInfoset[] siss, XSDWorkspace workspace) throws WMDocumentException
	{
		String tns;
		for(int i=0; i<siss.length; i++)
		{
			workspace.pushCurrent(siss[i]);

			tns = siss[i].getTargetNamespace();
			// Repeats the check so that the tns handed to setupSchema is also null. A schema whose
			// targetNamespace equals the default constant therefore shares the schema used for
			// sources with no namespace.
			if(tns != null && tns.equals(WEBM_DEFAULT_NAMESPACE.toString()))
			{
				siss[i]._targetNS = null;
				tns = null;
			}
			
			// Selects or creates this namespace's schema into workspace.cSchema before prepare
			// runs, so sources with the same target namespace fill one schema.
			workspace.setupSchema(tns);
			SLAVE.prepare(siss[i].getSchema(),workspace,null,null);
			workspace.popCurrent();
		}

		// Runs after every infoset has been prepared, so all groups gathered into attrGroups are
		// present when references are resolved.
		Hashtable attrGroups = workspace.attrGroups;
		Enumeration groups = attrGroups.elements();
		while(groups.hasMoreElements())
		{
			AttributeGroup ag = (AttributeGroup)groups.nextElement();
			ag.resolveReferences();
		}
		
		return workspace.getErrors() == null;
	}

	
	static final boolean runThirdPass(SchemaInfoset[] siss, XSDWorkspace workspace) throws WMDocumentException
	{
		String tns;
		for(int i=0; i<siss.length; i++)
		{
			workspace.pushCurrent(siss[i]);
			tns = siss[i].getTargetNamespace();
			if(tns != null && tns.equals(WEBM_DEFAULT_NAMESPACE.toString()))
			{
				siss[i]._targetNS = null;
				tns = null;
			}
			
			workspace.setupSchema(tns);
			SLAVE.translate(siss[i].getSchema(), workspace,null,null);
			// Records the prefix bound to this namespace in the schema element's scope. Null and
			// already-seen URIs are ignored, so the first source for each namespace sets the
			// prefix.
			workspace.registerNSDecl(tns, siss[i].getSchema());
			workspace.popCurrent();
		}
		
		return workspace.getErrors() == null;
	}

	/**
	 * Runs only when the schema-for-schemas node exists and is an NSSchema; otherwise null is
	 * returned and nothing is checked. Returns null when every infoset is valid. Otherwise it
	 * returns the first failing validator result, tagged with that source's URL and the
	 * invalid-schema message, and later sources are not checked.
	 */
	static final Values validate(SchemaInfoset[] siss, Namespace ns, boolean verbose) throws WMDocumentException
	{

		NSNode node = ns.getNode(SCHEMA_FOR_SCHEMAS);
		if(node != null && node.getNodeTypeObj().equals(NSSchema.TYPE))
		{
			boolean valid = true;
			NodeValidator validator;
			for(int i=0; i<siss.length; i++)
			{
				validator = new NodeValidator(siss[i].getSchema());
				validator.setVerbose(verbose);
				validator.setMaximumErrors(-1);
				validator.setNamespace(ns);

				Values result = (Values)validator.validate();
				valid = result.getBoolean("isValid");
				if(!valid)
				{
					result.put("url", siss[i].getSource().getURL());
					result.put("message", INVALID_SCHEMA);
					return result;
				}
			}
			return null;
		}
		else
		{
			return null;
		}
	}

	private static final  String INVALID_SCHEMA = "Schema definition is INVALID";
	private static final  String SYS_VALIDATE_INCOMING_XSD = "watt.core.schema.validateIncomingXSD";
	private static  boolean _validateIncomingXSD = true;
	private static  boolean _readSystemProperties = false;
	/**
	 * Reads the system property on the first call and caches it. An absent property means true,
	 * and any value other than "true" (ignoring case) turns validation off.
	 */
	private static final boolean validateIncomingXSD()
	{
		if(!_readSystemProperties)
		{
			if(System.getProperties().containsKey(SYS_VALIDATE_INCOMING_XSD))
			{
				_validateIncomingXSD = (new Boolean(System.getProperty(SYS_VALIDATE_INCOMING_XSD))).booleanValue();
			}
			_readSystemProperties = true;
		}
		return _validateIncomingXSD;
	}
}
