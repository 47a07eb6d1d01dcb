package com.wm.lang.wsdl.generator;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.wsdl.Message;
import com.wm.lang.wsdl.WSDException;
import com.wm.util.Name;
import com.wm.util.Strings;
import com.wm.xsd.coder.IXSDCoder;
import com.wm.xsd.coder.XSDCoderException;
import com.wm.xsd.coder.XSDCoderFactory;
import com.wm.xsd.component.Namespaces;
import com.wm.xsd.component.XSComponentFactory;
import com.wm.xsd.component.XSImport;
import com.wm.xsd.component.XSSchema;
import com.wm.xsd.util.CreateXSD;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Builds the wsdl:types section of a WSDL.
 */
public class TypesSrcBuilder extends SourceBuilders {

	final static boolean debug = false;

	final static String SCHEMA_OPEN =
		"<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">";
	final static String TYPE_OPEN = "<wsdl:types>"; //$JL-I18N$
	final static String TYPE_CLOSE = "</wsdl:types>"; //$JL-I18N$
	final static String SCHEMA_CLOSE = "</xsd:schema>";
	final static String INCLUDE_DEFAULT =
		"<xsd:include schemaLocation=\"{0}.xsd\"/>";
	/**
	 * This is read once when the class loads. Only a case-insensitive "true" turns it on.
	 */
	public static boolean separateXSD = new Boolean(System.getProperty("watt.server.wsdl.separateXSD", "false")).booleanValue();

	
	
	/**
	 * @param context
	 */
	static void generate(WSDContext context) throws WSDException {
		int initialPadding=1;
		
		StringBuffer sb = context._wsdSrc;
		String src = null;

		src = Strings.cat(SourceBuilders.composePadding(initialPadding), TYPE_OPEN);
		sb.append(src);
			
		try {
			initialPadding++;
			
			// create a schema using msgs array defined in wsdContext.
			// it will return the msgs array generated when each sg in msgs is
			// mapped to global elements names of the service input or output.
			IData coderResult =
				CreateXSD.generateXSD(context._msgs, context.getTypeNameUri(), 8);
			IDataCursor idc = coderResult.getCursor();
			
			// The messages returned by generateXSD replace the context's messages.
			// generateSchemaImports below relies on reading these mapped messages.
			context._msgs = (Message[]) IDataUtil.get(idc, "msgs");
			String xsd = IDataUtil.getString(idc, "xsd");
			IData[] mapWarnings = (IData[]) IDataUtil.get(idc, "warnings");
			// Warnings are optional, and each one adds only its warningMessage.
			if (mapWarnings != null) {
				for (int i = 0; i < mapWarnings.length; i++) {
					IDataCursor wdc = mapWarnings[i].getCursor();
					context.addWarning(IDataUtil.getString(wdc, "warningMessage"));
				}
			}
			sb.append(xsd);

			// add xsd imports from messages input and output parts.
			// each message input/output part with xsd url pairs generate an
			// xsd import element.
			String import_schema = generateSchemaImports(context, 8);
			 
			sb.append(import_schema);
		}
		catch (Exception e) {
			// Any failure becomes a WSDException, and the closing wsdl:types tag is then not
			// written.
			throw new WSDException(e.getLocalizedMessage());
		}
		
		initialPadding--;
		sb.append(SourceBuilders.composePadding(initialPadding));
		sb.append(TYPE_CLOSE);
		context.setWSDSrc(sb);
	} // end of method

    //
    // add the xsd imports listed in each message input/output parts
    // so we can get the information on which xsd that the receiving part
    // refers to.
	static String generateSchemaImports(WSDContext context, int p ) 
		throws IOException, XSDCoderException {   
		
		String schema_imports = new String();
		Message[] msgs = context._msgs;
		
		// With no messages, no imports are written.
		if( msgs == null ) return schema_imports;
		
		HashMap import_schemas = new HashMap(4);
		Namespaces namespaces = XSComponentFactory.createNamespaces();
		for( int i = 0; i < msgs.length; i++ )	{
			Vector xsd_url_array = msgs[i].getXSDUrlPairs();
			if( xsd_url_array != null ) {
				for( int index = 0; index < xsd_url_array.size(); index ++) {
					String xsd_url[] = (String[]) xsd_url_array.get( index );
					XSSchema schema = null;
					// All imports go into one schema keyed by the type name URI of the first
					// message, so the map holds at most one entry.
					// With no type name URI the schema has no target namespace.
					Name schema_name = context.getTypeNameUri();
					String schema_ns = ( schema_name == null ) ? null : schema_name.toString();
					Object schema_object = import_schemas.get( schema_ns );
					if( schema_object == null )	{
						schema = XSComponentFactory.createSchema( schema_ns );
						import_schemas.put( schema_ns, schema);
						namespaces.put( schema_name, null);
					}	else {
						schema = (XSSchema) schema_object;
					}
									
					XSImport imprt = XSComponentFactory.createImport( Name.create( xsd_url[0]) );						
					imprt.setSchemaLocation( xsd_url[ 1 ] );						
					boolean duplicate_import = false;
					XSImport[] imports =  schema.imports(); 
					for( int x = 0; x < imports.length; x ++ ) { 
						// An import counts as a duplicate only when both its namespace and its
						// schema location match.
						if( imports[ x ].getNamespace().equals(imprt.getNamespace()) && imports[ x ].getSchemaLocation().equals(imprt.getSchemaLocation()) ) {
							duplicate_import = true;
							break;
						}
					}
					if( !duplicate_import ) { 
						schema.addImport( imprt );
						// Each imported namespace is registered so the coder can declare it.
						namespaces.put( imprt.getNamespace(), null);
					}	  						
				}
			}
		}	
		
		XSSchema[] schemata = new XSSchema[ import_schemas.size() ];
		Iterator iterator = import_schemas.values().iterator();
		int index = 0;
		while( iterator.hasNext() ) {
			schemata[index] = (XSSchema)iterator.next();
			index++;
		}	
		
		IXSDCoder coder = XSDCoderFactory.create( XSDCoderFactory.VERSION_1_0 );
		coder.setInitialPadding( p );
		coder.setMakeItPretty( true );
			
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		coder.encode( stream, schemata, namespaces);
		
		// The stream is written by the coder and read back as UTF-8.
		schema_imports = stream.toString("UTF8");        		

		return schema_imports;	
	}   
	
} //end class
