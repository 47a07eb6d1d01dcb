package com.wm.lang.schema;

import com.wm.data.IDataPortable;
import com.wm.util.coder.ValuesCodable;

/**
 * Provides the operations on a content type.
 */
public interface ContentType extends ValuesCodable, IDataPortable
{
	/** Constant simple type. */
	public static final int SIMPLE = 1;

	/** Constant complex type. */
	public static final int COMPLEX = 2;

	/** Constant schema type. */
	public static final int SCHEMA = 3;

	/**
	 * getName: Retrieves the `name' of this content type.
	 * This method must always return a valid name.
	 * @return String the name of this content type. 
	 */
	public String getName ();

	/**
	 * getType: Retrieves the `type' of this this type.
	 * This method must always return a valid type.
	 * @return int the type of this content type.
	 */
	public int getType ();

	/**
	 * setName: Sets the `name' of this content type.
   * This method must support valid and invalid types.
   * @param name The name of this type.
	 */
	public void setName (String name);

	/**
	 * validate: Validates an object against this content type.
	 * <br>
	 * If the object checks valid against this type, then this
	 * method must return <code>true</code>. Otherwise, it may,
	 * but is not required to, return <code>true</code> for
	 * valid objects.
	 *
	 * @param name The name which produced the object.
	 * @param object The object which needs to be validated.
	 * @return Boolean representing whether object is valid.
	 */
	public boolean validate (String name, Object object);
}
