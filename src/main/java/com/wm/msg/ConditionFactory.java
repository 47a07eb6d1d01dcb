/*
 * Keeps a static name-to-factory registry that the static block fills with the simple and join
 * factories before first use; getInstance returns null for names never registered.
 */
package com.wm.msg;

import com.wm.data.IData;

import java.util.HashMap;

public abstract class ConditionFactory {

	public final static String SIMPLE = "simple";
	public final static String COMPLEX = "join";
	static HashMap Factories;
	static boolean initialized;
	static {
		initialize();
	}

	public abstract ICondition create(IData data);

	public static ConditionFactory getInstance(String name) {

		return (ConditionFactory) Factories.get(name);
	}

	public synchronized static void initialize() {

		// The flag makes repeat calls no-ops, so registrations added later are not dropped by a
		// fresh map.
		if (initialized) {
			return;
		}

		Factories = new HashMap();
		register(SIMPLE, new SimpleConditionFactory());
		register(COMPLEX, new JoinConditionFactory());
		initialized = true;
	}

	public static void register(String name, ConditionFactory fac) {

		Factories.put(name, fac);
	}

	public static void unregister(String name, ConditionFactory fac) {

		Factories.remove(name);
	}
}
