/*
 * Holds an entity's replacement text and expands it lazily. parse splits the text into literal
 * strings and referenced entities looked up in the EntityTable, validate walks those references to
 * reject cycles, and append joins the pieces recursively. getExpandedValue runs that sequence once
 * and caches the result, and write copies the cached expansion into an InputBuffer. When the text
 * holds no reference, parse keeps it unchanged as the expanded value and leaves children null.
 */
package com.wm.lang.xml.token;

import com.wm.lang.xml.token.resources.TokenExceptionBundle;
import com.wm.util.List;
import com.wm.util.Name;

import java.io.IOException;

public class StringEntity extends Entity
{
	/**
	 * Supplies entity lookups and decides whether '&' or '%' references are scanned.
	 */
	EntityTable entityTable;
    String unparsedValue;
	boolean parsed;
	/**
	 * Literal String pieces and referenced entities in source order; null when the text holds no
	 * reference.
	 */
	List children;
	String expandedValue;
    char[] parseableValue;


	StringEntity(Name name, EntityTable entityTable, String unparsedValue)
	{
		super(name);
		this.entityTable = entityTable;
		this.unparsedValue = unparsedValue;
	}


    /**
     * Adds the entity itself, not its text, so a parent's expansion pulls this entity's text later
     * through append.
     */
    void addAsChild(List children)
    {
        children.addElement(this);
    }


	/**
	 * This entity and each nested StringEntity must be parsed before this runs, because an
	 * unparsed one has neither children nor an expanded value. Every non-String child is treated
	 * as a StringEntity.
	 */
	void append(StringBuffer sb)
	{
		if (this.expandedValue == null)
		{
			int n = this.children.size();

			for (int i = 0; i < n; i++)
			{
				Object el = this.children.elementAt(i);

				if (el instanceof String)
				{
					sb.append((String)el);
				}
				else
				{
					((StringEntity)el).append(sb);
				}
			}
		}
		else
		{
			sb.append(this.expandedValue);
		}
	}



	String getExpandedValue() throws IOException, TokenException
	{
		if (this.expandedValue == null)
		{
			// An entity already parsed through another entity's isValid skips parse and validate
			// here, since that walk already parsed its nested entities.
			if (!this.parsed)
			{
				parse();
				validate();
			}

			if (this.expandedValue == null)
			{
				StringBuffer sb = new StringBuffer();
	
				append(sb);
	
				this.expandedValue = sb.toString();
            }
		}

		return this.expandedValue;
	}


	/**
	 * Depth-first cycle check. parentNames is the chain of entity names being expanded, compared
	 * by identity, and meeting a name already on the chain returns false. A name is popped after
	 * its children pass, so siblings see the same chain. Entities without references return true
	 * without touching the list, and because parsing happens here too, a successful walk leaves
	 * every nested entity parsed.
	 */
	boolean isValid(List parentNames) throws IOException, TokenException
	{

		if (!this.parsed)
		{
			parse();
		}

		if (this.children != null)
		{
			for (int i = 0; i < parentNames. size(); i++)
			{
				if (this.name == parentNames.elementAt(i))
				{
					return false;
				}
			}

			parentNames.addElement(this.name);

			for (int i = 0; i < this.children.size(); i++)
			{
				Object obj = this.children.elementAt(i);

				if (obj instanceof StringEntity)
				{
					if (!((StringEntity)obj).isValid(parentNames))
					{
						return false;
					}
				}
			}
	
			parentNames.removeElement(this.name);
		}

		return true;
	}


	void parse() throws IOException, TokenException
	{
		this.children = parse(this.unparsedValue);

		this.parsed = true;

		if (this.children == null)
		{
			this.expandedValue = this.unparsedValue;
		}
	}


	/**
	 * With '&', "a&b;c" gives the children "a", entity b and "c". Adjacent references add no empty
	 * strings. A separator as the last character is kept as literal text, so "ab&" gives "ab" and
	 * "&".
	 */
	List parse(String v) throws IOException, TokenException
	{
		char separator = '&';

		// General references use '&' when the table holds general entities; otherwise parameter
		// references use '%'.
		if (!this.entityTable.containsGEs())
		{
			separator = '%';
		}

		int nextSep = v.indexOf(separator);

		if (nextSep == -1)
		{
			return null;
		}

		int n = v.length();
		int trailerStart = 0;
		List children = new List();

		do
		{
			if (nextSep != trailerStart)
			{
				children.addElement(v.substring(trailerStart, nextSep));
			}

			if (++nextSep < n)
			{
				String entityName;

				trailerStart = v.indexOf(';', nextSep);

				if (trailerStart == -1)
				{
					throw new TokenException(TokenExceptionBundle.class, TokenExceptionBundle.INVALID_GE_REFERENCE, "");
				}

				entityName = v.substring(nextSep, trailerStart);

				int charVal;

				// Character references are resolved only for '&' text, so '%' names always go to
				// the entity table.
				if (separator == '%')
				{
					charVal = -1;
				}
				else
				{
					charVal = EntityTable.resolveCharRef(entityName);
				}

				// -1 means the name is not a character reference, so it is looked up as an entity
				// instead.
				if (charVal != -1)
				{
					children.addElement(EntityTable.toString(charVal));
				}
				else if (this.entityTable != null)
				{
					Entity entity;
					entity = this.entityTable.getEntity(Name.create(entityName));
	
					if (entity == null)
					{
						String[] args = new String[2];
						args[0] = String.valueOf(separator);
						args[1] = entityName;
						
						throw new TokenException(TokenExceptionBundle.class, TokenExceptionBundle.CANNOT_RESOLVE_ENTITY, "", args);
					}

					entity.addAsChild(children);
				}

				// Scanning resumes after ';'. If ';' was the last character, no separator remains
				// and no trailer is copied.
				nextSep = -1;

				if (++trailerStart < n)
				{
					nextSep = v.indexOf(separator, trailerStart);
				}
			}
			else
			{
				// Separator at the very end: stepping back makes the final copy keep it as literal
				// text.
				trailerStart = nextSep - 1;
				nextSep = -1;
			}
		}
		while (nextSep != -1 && nextSep < n);

		if (trailerStart != -1 && trailerStart < n)
		{
			children.addElement(v.substring(trailerStart, n));
		}

		return children;
	}


	/**
	 * One parentNames list serves all children, and each successful isValid pops its own name, so
	 * the list is empty again before the next child. A direct self-reference is caught one level
	 * down, because this entity's own name is not put on the list first.
	 */
	void validate() throws IOException, TokenException
	{
		if (this.children != null)
		{
			List parentNames = new List();
			String strPrefix;
			int n = this.children.size();
		
			for (int i = 0; i < n; i++)
			{
				Object obj = this.children.elementAt(i);
		
				if (obj instanceof StringEntity)
				{
					if (!((StringEntity)obj).isValid(parentNames))
					{
						strPrefix = "GE ";
						
						// The error labels both entities GE or PE according to the table's
						// general-entity flag.
						if (!this.entityTable.containsGEs)
						{
							strPrefix = "PE ";
						}
						
						String[] args = new String[4];
						args[0] = strPrefix;
						args[1] = this.name.toString();
						args[2] = strPrefix;
						args[3] = ((StringEntity)obj).getName().toString();
						
						throw new TokenException(TokenExceptionBundle.class, TokenExceptionBundle.RECURSIVE_INCLUDE, "", args);
					}
				}
			}
		}
	}

    void write(InputBuffer buf) 
       throws IOException, TokenException 
    {
        // The char array is built on the first write and reused by later ones.
        if(this.parseableValue == null) {
            this.parseableValue = getExpandedValue().toCharArray();
        }

        buf.write(this.parseableValue, 0, parseableValue.length);
    }

}
