/*
 * One attribute of a token, linked to the next one through next. normalize rewrites value in place
 * by XML attribute-value rules. References are expanded through EntityTable, and tab, carriage
 * return and line feed become spaces. For non-CDATA types the value is also trimmed and runs of
 * spaces collapse to one.
 */
package com.wm.lang.xml.token;

import com.wm.lang.xml.Attribute;
import com.wm.lang.xml.AttributeDef;
import com.wm.util.Name;

import java.io.IOException;

public final class TokenAttribute
{
	public Name localName;
	public Name nsPrefix;
    public String value;
    public String notationValue;
	public Attribute actual;
	public TokenAttribute next;


	TokenAttribute()
	{
	}


	/**
	 * Copies only the name, prefix and value; notationValue, actual and next stay null.
	 */
	public TokenAttribute(TokenAttribute ta)
	{
		this.localName = ta.localName;
		this.nsPrefix = ta.nsPrefix;
		this.value = ta.value;
	}


	public TokenAttribute(Name nsPrefix, Name localName, String value)
	{
		this.nsPrefix = nsPrefix;
		this.localName = localName;
		this.value = value;
	}


	public TokenAttribute(Name nsPrefix, Name localName, String value, String notationValue)
	{
		this.nsPrefix = nsPrefix;
		this.localName = localName;
		this.value = value;
        this.notationValue = notationValue;
	}


    /**
     * Keeps actual but drops notationValue and the link to the next attribute.
     */
    public TokenAttribute getClone()
    {
        TokenAttribute ta = new TokenAttribute();

        ta.localName = this.localName;
        ta.nsPrefix = this.nsPrefix;
        ta.value = this.value;
        ta.actual = this.actual;
        ta.next = null;

        return ta;
    }


	public void normalize(Name type, EntityTable eTable) throws IOException, TokenException
	{
		if (this.value != null)
		{
			// The type is compared with the CDATA type name by identity.
			boolean isCDATA = type == AttributeDef.TYPE_CDATA;
            // Parameter entities are expanded only when a table is given.
            boolean expandPEs = eTable != null;
			String valStr = EntityTable.expandString(this.value, eTable, expandPEs);

			if (!isCDATA)
			{
				valStr = valStr.trim();
			}

			int n = valStr.length();
			StringBuffer sb = new StringBuffer(n);
			boolean changed = false;
			boolean spaceAdded = false;
			char lastChar = 0;

			// For a non-CDATA type, "a \t b" becomes "a b". For CDATA, each of the three
			// whitespace characters stays one space, giving "a" plus three spaces plus "b".
			for (int i = 0; i < n; i++)
			{
				char ch = valStr.charAt(i);

				switch (ch)
				{
					case '\t':
					case '\r':
					{
						changed = true;
						if (isCDATA || !spaceAdded)
						{
							spaceAdded = true;
							sb.append(' ');
						}
					}
					break;

					// A line feed right after a carriage return adds nothing, so CR LF yields a
					// single space.
					case '\n':
					{
						changed = true;
						if (lastChar != '\r' && (isCDATA || !spaceAdded))
						{
							spaceAdded = true;
							sb.append(' ');
						}
					}
					break;

					case ' ':
					{
						if (isCDATA || !spaceAdded)
						{
							spaceAdded = true;
							sb.append(' ');
						}
						else
						{
							changed = true;
						}
					}
					break;

					default:
					{
						spaceAdded = false;
						sb.append(ch);
					}
					break;
				}

				lastChar = ch;
			}

			// When nothing changed, sb matches valStr, so the expanded string is kept.
			if (changed)
			{
				this.value = sb.toString();
			}
			else
			{
				this.value = valStr;
			}
		}
	}
}
