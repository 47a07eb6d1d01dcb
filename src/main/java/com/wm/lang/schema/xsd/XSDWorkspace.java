/*
 * Holds the per-compile state shared by the compile passes and the expression handlers. This
 * includes symbol tables for element declarations, attribute names, attribute and model groups and
 * types. It also keeps a stack of infosets being processed, a stack of integer states marking the
 * construct being built, and the schema currently being filled. setupSchema maps each target
 * namespace to one schema, and computeName numbers those schemas in creation order. Prefixes
 * recorded by registerNSDecl are exposed through createURIReferencePrefixPairs.
 */
package com.wm.lang.schema.xsd;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.schema.Schema;
import com.wm.lang.schema.TNSException;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.lang.xml.Node;
import com.wm.util.Name;

import java.util.Hashtable;
import java.util.Stack;

public class XSDWorkspace extends CompilerWorkspace
{
	private static final boolean debug = false;

	public Hashtable elementDecls;
	public HashSet attributeNames;
	public Hashtable attrGroups;
	public Hashtable modelGroups;
	public Hashtable types;

	public String targetNS;
	public boolean attributeFormDefaultQualified;
	public boolean elementFormDefaultQualified;
	
	Stack _state;
	public Schema cSchema;
	int _currentIndex;

	public Facets facets;

	NSDeclCollecter _nsDeclCollecter;
	SchemaInfoset[] siss;
	
	XSDWorkspace()
	{
		_currentIndex = 1;
		elementDecls = new Hashtable(11);
		attributeNames = new HashSet(11);
		attrGroups = new Hashtable(11);
		modelGroups = new Hashtable(11);
		types = new Hashtable(11);
		facets = new Facets();

		_nsDeclCollecter = new NSDeclCollecter();

		_state = new Stack();
		_sissStack = new Stack();
	}
	
	/**
	 * Returns null when no base name was given. Otherwise the first call yields the base name and
	 * later calls append _2, _3 and so on; base a:b gives a:b, a:b_2, a:b_3. Every non-null call
	 * advances the counter, so it belongs only where a new schema is created.
	 */
	NSName computeName()
	{
		if(b2bQName == null)
			return null;

		NSName name;
		if(_currentIndex == 1)
			name = b2bQName;
		else
			name = NSName.create(new StringBuffer(String.valueOf(b2bQName.toString())).append("_").append(_currentIndex).toString());

		_currentIndex++;
		return name;
	}

	protected IData createURIReferencePrefixPairs()
	{
		return _nsDeclCollecter.getIData();
	}
	
	private SchemaInfoset getCurrent()
	{
		// Peeks without popping, and returns null when no infoset has been pushed.
		return hasValidCurrent() ? (SchemaInfoset)_sissStack.peek() : null;
	}
	
	public boolean getCurrentAttributeFormDefaultQualified()
	{
		return hasValidCurrent() ? getCurrent().getAttributeFormDefaultQualified() : false;
	}
	
	public boolean getCurrentElementFormDefaultQualified()
	{
		return hasValidCurrent() ? getCurrent().getElementFormDefaultQualified() : false;
	}

	public String getCurrentTargetNamespace()
	{
		return hasValidCurrent() ? getCurrent().getTargetNamespace() : null;
	}

	/**
	 * Returns the most recently pushed state, or State.UNKNOWN when none is pushed. setState
	 * pushes and reset pops, so ending a nested construct restores the outer state.
	 */
	public Integer getState()
	{
		if(!_state.empty())
		{
			return (Integer)_state.peek();
		}
		else
		{
			return State.UNKNOWN;
		}
	}
	
	private boolean hasValidCurrent()
	{
		return !_sissStack.empty();
	}

	public boolean isCreatingAttributeGroup()
	{
		// The == compares Integer references, so this holds only when the exact State constant
		// object was pushed.
		return getState() == State.CREATING_ATTRIBUTEGROUP;
	}

	public boolean isCreatingComplexType()
	{
		return getState() == State.CREATING_COMPLEXTYPE;
	}

	public boolean isCreatingModelGroup()
	{
		return getState() == State.CREATING_MODELGROUP;
	}

	public boolean isCreatingSimpleType()
	{
		return getState() == State.CREATING_SIMPLETYPE;
	}
	
	public void popCurrent()
	{
		if(hasValidCurrent())
		{
			_sissStack.pop();
		}
	}
	
	public void pushCurrent(SchemaInfoset siss)
	{
		if(siss == null)
			return;

		_sissStack.push(siss);
	}
	
	Stack _sissStack;
	
	public void pushCurrent(ElementNode node)
	{
		if(node == null)
			return;

		// pushes the infoset whose schema element is the node or its parent
		Node parent = node.getParent();
		for(int i=0; i<siss.length; i++)
		{
			if(parent == siss[i].getSchema() || node == siss[i].getSchema())
			{
				_sissStack.push(siss[i]);
				break;
			}
		}
	}

	/**
	 * Only the first registration for a URI counts. The prefix comes from the in-scope declaration
	 * for that URI at the node, and stays null if no declaration is found or it has no prefix.
	 */
	void registerNSDecl(String uri, ElementNode node)
	{
		if(uri == null || _nsDeclCollecter.containsKey(uri))
			return;

		Name anURI = Name.create(uri);
		NamespaceDecl decl = node.lookUpInScopeNSDeclByURI(anURI);

		String prefix = null;
		if(decl != null)
		{
			Name aPrefix = decl.getPrefix();
			if(aPrefix != null)
			{
				prefix = aPrefix.toString();
			}
		}

		registerNSDecl(uri, prefix);
	}
	
	void registerNSDecl(String uriReference, String prefix)
	{
		_nsDeclCollecter.put(uriReference, prefix);
	}
	
	public void reset()
	{
		if(!_state.empty())
			_state.pop();
	}

	public void setState(Integer state)
	{
		_state.push(state);
	}
	
	/**
	 * Sets cSchema to the schema already paired with this namespace. If there is none, it creates
	 * one (transient or not, per createTransientSchemas) named by computeName and records the
	 * pair. The target namespace is set unless the key is the no-namespace one. A TNSException
	 * from setting it is ignored, so the schema is stored either way.
	 */
	void setupSchema(String targetNS)
	{
		// "$$NULL" is the key for schemas without a target namespace
		String tns = (targetNS != null) ? targetNS : "$$NULL";
		cSchema = uriSchemaPairs.get(tns);
		if(cSchema == null)
		{
			if(createTransientSchemas)
			{
				cSchema = NSSchema.createTransientSchema(ns, pkg, computeName());
			}
			else
			{
				cSchema = NSSchema.create(ns, pkg, computeName());
			}

			try
			{
				if(!tns.equals("$$NULL"))
				{
					cSchema.setTargetNamespace(tns);
				}
			}
			catch(TNSException e)
			{
			}
			uriSchemaPairs.put(tns, cSchema);
		}
	}
}
