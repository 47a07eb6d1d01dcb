package com.wm.xsd.coder;

import com.wm.util.Name;

/**
 * The context object is used to manage namespace declarations and namespace prefixes used to qualify
 * QNames. It can also be used to return information about the current state of the composition.
 * Basically it carries the Tags to and from
 * the component coders.
 */
public interface IContext {
	/**
	* Associates a XML namespace declaration with a prefix in the current context.
	* 
	* @param namespace com.wm.util.Name.
	* @param prefix com.wm.util.Name.
	*/
  public void addNamespaceDeclToInScope(Name namespace, Name prefix);

	/**
	 * Compose a prefix during the composition process of an XML document.
	 * 
	 * @param namespace com.wm.util.Name.
	 * 
	 */
  public Name createXMLPrefix(Name namespace);

	/**
	 * Returns the current tags.
	 * 
	 * 	**/

  public ITags getTags();
	/**
	 * @param namespace com.wm.util.Name
	 * @return The name of the XML namespace prefix chosen for the encoding.
	 */

  public Name getXMLPrefixFromInScope(Name namespace);

	/**
	 * Determines if a namespace is `in-scope`.
	 *
	 * @return true, if the namespace is `in-scope`.
	 * @param namespace com.wm.util.Name.
	 */

  public boolean isNamespaceDeclInScope(Name namespace);
	  
	/**
	 * This method is used to get a reference to the context's coded component. This is helpful when coders need to understand
	 * what components have been coded.
	 * 
	 * @return The component that is `one` up on the stack.
	 */
	public Object previousComponent();

	/**
	 * If a new namespace declaration is added to the current context (using the addNamespaceDeclToInScope() method)
	 * this method will remove the namespace declaration.
	 * 
	 * @param namespace com.wm.util.Name.
	 */

  public void removeNamespaceDeclFromInScope(Name namespace);
}
