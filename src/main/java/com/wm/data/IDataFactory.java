package com.wm.data;

import java.lang.reflect.Method;
import java.util.Hashtable;

public class IDataFactory {
	static final String REVERT_TO_BASIC_DATA_PROPERTY = "watt.server.data.revertToBasic";
	private static final boolean RevertToBasicData;
	private static Hashtable registry;
	static {
		registry = new Hashtable(10);
		registry.put("ISMemDataImpl", "com.wm.data.ISMemDataImpl");
		registry.put("ISMemData", "com.wm.data.ISMemDataImpl");
		registry.put("BasicData", "com.wm.data.BasicData");

		// Read once at class load, so setting the property later has no effect. Only the value
		// "true", ignoring case, selects BasicData.
		RevertToBasicData = Boolean.getBoolean(REVERT_TO_BASIC_DATA_PROPERTY);
	}

	/**
	 * Return a new IData object of default implementation. A BasicData is returned when the system property
	 * watt.server.data.revertToBasic is set to true, otherwise an ISMemDataImpl.
	 */
	public static final IData create() {
		if (RevertToBasicData) {
			return BasicData.create();
		}

		return ISMemDataImpl.create();
	}

	/**
	 * Return a new IData object of default implementation.
	 */
	public static final IData create(int size) {
		// size is ignored.
		if (RevertToBasicData) {
			return BasicData.create();
		}
		return ISMemDataImpl.create();
	}

	/**
	 * Return a new IData object implemented by an instance of the named data object. For example, a class can be registered by
	 * calling "register('foo', 'com.wm.data.MyDataClass');" The named class must be implemented by a java class available in
	 * the java classpath.
	 * 
	 * A callout is made to the class' create() method. For example "IData data = create('foo');" would result in a call to
	 * being made to 'MyDataClass.create();.'
	 * 
	 * Note: factory methods cannot be defined in interfaces, so a compliant class should use the same "create()" method
	 * signature.
	 * 
	 * @return data object, may be null for some implementations.
	 * @exception <tt>Exception</tt>
	 *                thrown if the arguement is not registered.
	 */
	public static final IData create(String name) throws Exception {
		try {
			// An unregistered name yields a null class name and Class.forName fails. Any failure
			// is printed with the name and rethrown unchanged.
			String className = (String) registry.get(name);
			Class dataClass = Class.forName(className);
			// The target class needs a public no-argument create(). Invoking it with a null target
			// works only if it is static.
			Method create = dataClass.getMethod("create", null);

			return (IData) create.invoke(null, null);
		} catch (Exception e) {
			System.out.println(new StringBuffer("Cannot find class: ").append(name).toString());
			throw e;
		}
	}

	// limited create method for making raw arrays to IData objects.
	/**
	 * Return a new IData object populated with the keys and values of the argument array. Rows that are not two wide, or
	 * whose value is null, are skipped.
	 */
	public static final IData create(Object[][] values) {
		IData idata = create();
		IDataCursor c = idata.getCursor();
		for (int i = 0; i < values.length; i++) {
			// Keys must be Strings, or this throws ClassCastException. Rows with a null value are
			// dropped.
			if (values[i].length == 2 && values[i][1] != null) {
				c.insertAfter((String) values[i][0], values[i][1]);
			}
		}
		c.destroy();
		return idata;
	}

	/**
	 * Installs an new IData implementation in the registry, enabling it to be instantiated bye the create method.
	 * 
	 * @param name
	 *            A name by which the impl is identified. This name has nothing to do with the class of the implementation.
	 * @param className
	 *            The fully qualified name of the implementing java class.
	 */
	public static final void register(String name, String className) throws Exception {
		// Built-in names count too, so they cannot be redirected. Hashtable rejects a null name or
		// class name with NullPointerException.
		if (registry.containsKey(name)) {
			throw new Exception(new StringBuffer("The name= '").append(name).append("' for the class '").append(className)
					.append("' has already been used.").toString());
		}
		registry.put(name, className);
	}

}
