/*
 * Mutable record of one XML token: a type code, source and text offsets, element name, text and a
 * singly linked chain of attributes. Attributes are added at the head of the chain, and
 * addAttribute reuses TokenAttribute objects from the firstFreeAttribute list before allocating
 * new ones. clear resets a token for reuse, while getClone gives an independent copy with its own
 * attribute chain. Type codes fall in three ranges: content kinds below 100, metadata from 101 and
 * ignored kinds from 200.
 */
package com.wm.lang.xml.token;

import com.wm.util.Name;

/**
 * Class for an XML token.
 *
 */
public final class Token 
{
	public static final int STARTELEMENT = 0;
	public static final int TEXT = 1;
	public static final int CDATA = 2;
	public static final int ENTITYREF = 3;
	public static final int ENDELEMENT = 4;
	public static final int EMPTYELEMENT = 5;
	
	/** A non ignored type starts here. */
	public static final int FIRST_METADATA = 100;

	public static final int DOCTYPEDECL = 101;
	public static final int ATTLISTDECL = 102;
	public static final int DOCTYPESTART = 103;
	public static final int DOCTYPEEND = 104;

	/** The first ignored type. */
	public static final int FIRST_IGNORED = 200;
	public static final int COMMENT = 200;
	public static final int ELEMENTDECL = 201;
	public static final int NOTATIONDECL = 202;
	public static final int PE = 203;
	public static final int PI = 204;
	public static final int ENTITYDECL = 205;
	public static final int START_INCLUDE_SECTION = 206;
	public static final int START_IGNORE_SECTION = 207;
	public static final int END_SECTION = 208;

	/** Unknown token type; also marks the end of typeNameMap. */
	public static final int UNKNOWN = 999;

	/**
	 * Lookup table for getTypeName, scanned in order and ended by the UNKNOWN entry. DOCTYPESTART,
	 * DOCTYPEEND and the section markers have no entry.
	 */
	public static final TypeNameMapEntry[] typeNameMap = new TypeNameMapEntry[]
	{
		new TypeNameMapEntry(TEXT, "TEXT"),
		new TypeNameMapEntry(STARTELEMENT, "STARTELEMENT"),
		new TypeNameMapEntry(ENDELEMENT, "ENDELEMENT"),
		new TypeNameMapEntry(EMPTYELEMENT, "EMPTYELEMENT"),
		new TypeNameMapEntry(COMMENT, "COMMENT"),
		new TypeNameMapEntry(ENTITYDECL, "ENTITYDECL"),
		new TypeNameMapEntry(CDATA, "CDATA"),
		new TypeNameMapEntry(PI, "PI"),
		new TypeNameMapEntry(ENTITYREF, "ENTITYREF"),
		new TypeNameMapEntry(DOCTYPEDECL, "DOCTYPEDECL"),
		new TypeNameMapEntry(ELEMENTDECL, "ELEMENTDECL"),
		new TypeNameMapEntry(ATTLISTDECL, "ATTLISTDECL"),
		new TypeNameMapEntry(NOTATIONDECL, "NOTATIONDECL"),
		new TypeNameMapEntry(PE, "PE"),
		new TypeNameMapEntry(UNKNOWN, "**UNKNOWN**")
	};

    public int type = STARTELEMENT;
	/**
	 * -1 until an offset is recorded; clear puts startSourceOffset back to -1.
	 */
	public int startSourceOffset = -1;
	public int endSourceOffset = -1;

	/** XML element name. */
	public Name localName;

	/** Namespace prefix of the element name. */
	public Name nsPrefix;

	public TokenAttribute firstAssignedAttribute;
	public TokenAttribute lastAssignedAttribute;
    public int startTextOffset;
	public int endTextOffset;

	/** The text of the token. */
    public String text;

	public boolean ignore;
	public AttListDecl attListDecl;
	public Name idAttributeNSPrefix;
	public Name idAttributeLocalName;

	/** A list of unassignedAttributes ready to reuse */
	TokenAttribute firstFreeAttribute;

	final static int maxEndSize = 10;
	final static String emptyRegionStr = new String("");
		

	/**
	 * Prepends, so the chain lists attributes in reverse order of addition. When the chain is
	 * empty, attr.next is kept as is, so the attribute passed in must have next set to null.
	 */
	void addAttribute(TokenAttribute attr)
	{
		if (this.firstAssignedAttribute == null)
		{
			this.firstAssignedAttribute = attr;
		}
		else
		{
			attr.next = this.firstAssignedAttribute;
			this.firstAssignedAttribute = attr;
		}
	}

	public void addAttribute(Name nsPrefix, Name localName, String value)
	{
		TokenAttribute attr;

		// A reused attribute has every field overwritten and is unlinked from the free list before
		// it is prepended.
		if (this.firstFreeAttribute == null)
		{
			attr = new TokenAttribute(nsPrefix, localName, value);
		}
		else
		{
			attr = this.firstFreeAttribute;
			attr.nsPrefix = nsPrefix;
			attr.localName = localName;
			attr.value = value;
			attr.actual = null;
			this.firstFreeAttribute = attr.next;
			attr.next = null;
		}

		addAttribute(attr);
	}


	/**
	 * Type, both end offsets, ignore, attListDecl and idAttributeNSPrefix keep their values;
	 * startTextOffset becomes -1.
	 */
	void clear()
	{
		if (this.firstAssignedAttribute != null)
		{
			TokenAttribute attr = this.firstAssignedAttribute;

			do
			{
				TokenAttribute nextAttr = attr.next;
				attr.next = this.firstAssignedAttribute;
				attr.actual = null;
				this.firstAssignedAttribute = attr;
				attr = nextAttr;
			}
			while (attr != null);
		}

		this.nsPrefix = null;
		this.localName = null;
		this.firstAssignedAttribute = null;
		this.lastAssignedAttribute = null;
		this.text = null;
		this.idAttributeLocalName = null;
		this.startSourceOffset = -1;
		this.startTextOffset = -1;
	}


    /**
     * Attributes are cloned one by one in chain order. The copy shares the Name and value objects
     * and each attribute's actual, but has its own links. ignore, attListDecl and the free list
     * are not copied.
     */
    public Token getClone()
    {
		Token t = new Token();

		t.type = this.type;
		t.startSourceOffset = this.startSourceOffset;
		t.endSourceOffset = this.endSourceOffset;
		t.localName = this.localName;
		t.nsPrefix = this.nsPrefix;
		t.startTextOffset = this.startTextOffset;
		t.endTextOffset = this.endTextOffset;
		t.text = this.text;
		t.idAttributeNSPrefix = this.idAttributeNSPrefix;
		t.idAttributeLocalName = this.idAttributeLocalName;

		TokenAttribute oldAttr = this.firstAssignedAttribute;
		TokenAttribute newAttr;

		if (oldAttr != null)
		{
			newAttr = oldAttr.getClone();
			t.firstAssignedAttribute = newAttr;

			oldAttr = oldAttr.next;

			while (oldAttr != null)
			{
				newAttr.next = oldAttr.getClone();
                newAttr = newAttr.next;
				oldAttr = oldAttr.next;
			}

			t.lastAssignedAttribute = newAttr;
		}

		return t;
    }


	public int getEndSourceIndex()
	{
		return this.endSourceOffset;
	}


	public int getEndTextIndex()
	{
		return this.endTextOffset;
	}


	public int getStartSourceIndex()
	{
		return this.startSourceOffset;
	}


	public int getStartTextIndex()
	{
		return this.startTextOffset;
	}


	public String getText()
	{
		return this.text;
	}


	public int getType()
	{
		return this.type;
	}


	String getTypeName(int id)
	{
		int i = 0;
	
		// The loop stops at the UNKNOWN sentinel before comparing it, so UNKNOWN and any unlisted
		// id return null.
		while (typeNameMap[i].id != UNKNOWN)
		{
			if (typeNameMap[i].id == id)
			{
				return typeNameMap[i].name;
			}
			else
			{
				i++;
			}
		}
	
		return null;
	}


	public void setText(String text)
	{
		this.text = text;
	}


	public void setType(int type)
	{
		this.type = type;
	}
}
