package com.wm.lang.xml.token;

import com.wm.util.List;
import com.wm.util.Name;

import java.io.IOException;

/**
 * An entity that stands for a single character, such as the predefined &amp;lt;.
 */
public class CharacterEntity extends Entity
{
	char value;
	String valueString;

	CharacterEntity(Name name, char value)
	{
		super(name);
		this.value = value;
		this.valueString = String.valueOf(value);
	}

	/**
	 * Adds the character as a String, so StringEntity.append copies it as literal text.
	 */
	void addAsChild(List children)
	{
		children.addElement(valueString);
	}

	String getExpandedValue()
	{
		return valueString;
	}

	void write(InputBuffer out) throws IOException, TokenException
	{
		out.write(valueString);
	}
}
