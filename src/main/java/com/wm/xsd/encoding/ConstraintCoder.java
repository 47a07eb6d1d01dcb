package com.wm.xsd.encoding;

import com.wm.lang.schema.datatypev2.Constraint;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Strings;
import com.wm.xsd.coder.BaseComponentCoder;
import com.wm.xsd.coder.IComponentCoder;
import com.wm.xsd.coder.IContext;
import com.wm.xsd.coder.ITags;
import com.wm.xsd.coder.XSDKeys;
import com.wm.xsd.util.SimpleTypeHelper;

/**
 * ConstraintCoder implements the IComponentCoder interface to provide
 * a SAX-like string event stream of XML Schema elements (start and end tags)
 * for encoding an WmBI component of type
 * com.wm.lang.schema.datatypev2.Constraint.
 * 
 * @see	IComponentCoder
 * @see IContext
 * @see ITags
 * @see Constraint 
 */

public class ConstraintCoder extends BaseComponentCoder implements IComponentCoder {	
	
	/**
	 * Create an array containing the closing tag for the WmBI Simple Type "Constraint" 
	 * element.
	 * @param	component	an null object.
	 * @param	context		an IContext instance whose inScopeNamespaces are used in 
	 * 						composing the namespace qualified names used.
	 * @return	an ITags instance containing the closing WmBI Simple Type "Constraint" 
	 * 			element tag
	 */
	public ITags createEndTags(Object component,IContext context){
		return getTags(context);
	}
	
	/**
	 * Create an array containing the opening tag for an WmBI Simple Type "Constraint" 
	 * element.
	 * @param	component	an com.wm.lang.schema.datatypev2.Constraint	
	 * @param	context		an	IContext instance whose inScopeNamespaces are used in 
	 * 						composing the namespace qualified names used in the 
	 * 						XML Schema complexType element
	 * @return	an ITags instance containing the opening WmBI Simple Type "Constraint" 
	 * 			element tag
	 */
	public ITags createStartTags(Object component, IContext context){
		ITags tags = getTags(context);    
		Constraint cont = (Constraint)component;
		String facetName = cont.getName();
		String[] value = cont.getValue();
		boolean isFixed = cont.getFixed();
		// The previous component must be a datatypev2 Datatype, or the cast throws
		// ClassCastException.
		Object preComp = context.previousComponent();
		QName baseQName = SimpleTypeHelper.getBaseTypeQName((Datatype)preComp);
		String enumString=null;
		String xmlns=null;
		String localName=null;
		String whiteSpace="collapse";
		Name namespace = null;
		String nsDeclaration = "";
		
		// A null value produces no facet tags, but the result is still marked as empty.
		if (value != null){
			// Enumeration and pattern write one tag for each value. Every other facet uses only
			// value[0].
			if ( facetName.equals("enumeration") || facetName.equals("pattern")){
				for(int j = 0; j < value.length; j++){
				enumString = value[j];

				// Enumeration values of QName and NOTATION types are written
				// as prefixed qualified names.
				if(facetName.equals("enumeration") && (baseQName==XSDKeys.TYPE_QNAME ||baseQName==XSDKeys.TYPE_NOTATION)  ){
					// The value must contain '{' and '}'. Without '{', indexOf returns -1 and
					// substring throws StringIndexOutOfBoundsException.
					localName=enumString.substring(0,enumString. indexOf('{') - 1);
					xmlns=enumString.substring(enumString.indexOf('{') + 1, enumString.indexOf('}'));
					QName qName = QName.create(xmlns, localName);
					
					namespace = qName.getNamespaceName();
					// The namespace declaration is written on this facet tag only when the
					// namespace has no prefix in scope.
					if ( context.getXMLPrefixFromInScope(namespace) == null ) { 
						nsDeclaration = composeNSDeclaration(namespace, context);
					}

					enumString = composeQName(qName, context);
				}

				String tempString = Strings.cat("<xsd:", facetName, 
			  						  composeAttribute("value",enumString), 
									  (isFixed)?composeAttribute("fixed","true"):"",
									  nsDeclaration,
									  "/>");
				tags.add(tempString);
				// Removing the declaration after each tag keeps it scoped to this one facet.
				// Resetting nsDeclaration stops it from repeating on the next value.
				if ( nsDeclaration != "" ) {
					context.removeNamespaceDeclFromInScope(namespace);
				}
				nsDeclaration = "";
				}
			   }
			else if( facetName.equals("whiteSpace")){
				// The code maps 1 to "collapse", 2 to "replace" and 3 to "preserve". Any other
				// number keeps "collapse", and text that is not a number throws
				// NumberFormatException.
				int val = (java.lang.Integer.parseInt(value[0]));
				if(val == 1){
					whiteSpace = "collapse";}
				else if(val == 3){
					whiteSpace = "preserve";}
				else if(val == 2){
					whiteSpace = "replace";}
						String tempString = Strings.cat("<xsd:", facetName, 
			  						  composeAttribute("value",whiteSpace),
									  (isFixed)?composeAttribute("fixed","true"):"",
									  "/>");
						tags.add(tempString);
				}
			else{
									String tempString = Strings.cat("<xsd:", facetName, 
			  						  composeAttribute("value",value[0]),
									  (isFixed)?composeAttribute("fixed","true"):"",
									  "/>");
						tags.add(tempString);

					}
		}
		tags.setEmptyTag(true);
		return tags;
	}
}
