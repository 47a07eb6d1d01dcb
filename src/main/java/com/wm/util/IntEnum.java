/*
 * Keeps a two-way map between names and int codes in one Hashtable, keyed both by name and by
 * Integer. nextInt hands out codes from a running counter that steps by one in scalar mode or
 * doubles in exponent mode.
 */
package com.wm.util;

import java.util.Hashtable;

/**
 * A class for creating and storing Integer enumerations.
 */
public class IntEnum {
	public static final int MODE_SCALAR = 0;
	public static final int MODE_EXPONENT = 1;
	private int mode;
	private int nextInt = 1;

  Hashtable entries = new java.util.Hashtable(11);

  public IntEnum() {
  	this(MODE_SCALAR);
  }

  public IntEnum(int mode) {
  	this.mode = mode;
  }

  public IntEnum(int mode, int base) {
  	this.mode = mode;
  	nextInt = base;
  }

	/**
	 * The counter restarts from entry, so an explicit code also steers later automatic ones; for
	 * example in exponent mode addInt("x", 4) makes the next code 8.
	 */
	public int addInt(String name, int entry) {
		Integer i = new Integer(entry);
		entries.put(name, i);
		entries.put(i, name);
		nextInt = entry;
		if (mode == MODE_SCALAR) {
			nextInt++;
		} else if (mode == MODE_EXPONENT) {
			nextInt *= 2;
		}
		return entry;
	}

	/**
	 * A name not registered is parsed as a number, so "12" yields 12, and anything unparseable
	 * yields def.
	 */
	public int getInt(String name, int def) {
		if (name == null) {
			return def;
		}
		Integer i = (Integer) entries.get(name);
		if (i == null) {
			try {
				return Integer.parseInt(name);
			} catch (Exception e) {
				return def;
			}
		}
		return i.intValue();
	}

	public int getNextInt(String name) {
		return nextInt(name);
	}

	public String getString(int num, String def) {
		String s =  (String) entries.get(new Integer(num));

		if (s == null) {
			return def;
		} else  {
			return s;
		}
	}

	public int nextInt(String name) {
		return addInt(name, nextInt);
	}

}
