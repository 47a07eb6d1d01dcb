package com.wm.data;

/**
 * An IData that the binary coders fill in one call: the array holds key, value, key, value, ...
 * and ends with a null key.
 */
public interface IDataDeserializable
{
	public void deserialize(Object[] keysAndValues);
}
