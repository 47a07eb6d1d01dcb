package com.wm.lang.xql;

import com.wm.util.Values;

/**
 * Stores expression defaults.
 *
 * <p>
 * <b>Thread Safety Note:</b> This class requires all access to be controlled
 * by the caller. No synchronization is performed within the methods of this class.
 */
public class ExpressionDefaults
{
	String namespace;
	String contentType;
	Values namespaceHash;

	/**
	 * Leaves namespaceHash null, so callers of getNamespaceHash must handle null.
	 */
	public ExpressionDefaults( String sNamespace, String sContentType )
	{
		this.namespace = sNamespace;
		this.contentType = sContentType;
		this.namespaceHash = null;
	}

	public ExpressionDefaults( String sNamespace, String sContentType, Values vNamespaceHash )
	{
		this.namespace = sNamespace;
		this.contentType = sContentType;
		this.namespaceHash = vNamespaceHash;
	}

	/**
	 * Shallow copy: the clone shares the same namespaceHash object, so changes to its entries show
	 * in both.
	 */
	public ExpressionDefaults getClone()
	{
		return new ExpressionDefaults( namespace, contentType, namespaceHash );
	}

	public String getContentType()
	{
		return contentType;
	}

	public String getNamespace()
	{
		return namespace;
	}

	public Values getNamespaceHash()
	{
		return namespaceHash;
	}

	public void setContentType( String s )
	{
		contentType = s;
	}

	public void setNamespace( String s )
	{
		namespace = s;
	}

	public void setNamespaceHash( Values v )
	{
		namespaceHash = v;
	}
}
