/*
 * Records eleven yes/no traits of a schema node in a boolean array indexed by the constants below,
 * and packs them into an Integer ID. createID writes flag 0 as the most significant of eleven
 * binary digits. combine(Integer) reads an ID's digits from the right, starting at flag 10, so an
 * ID taken from one profile can be OR-ed back into another. combine(Profiler) does the same with
 * two live profiles. Only unsetEmptyModelFlag ever clears a flag.
 */
package com.wm.lang.schema.conv;

public class Profiler {

	/**
	 * Each index is also a bit weight in createID: index 0 is worth 1024 and index 10 is worth 1.
	 */
	static final int HAS_ATTRIBUTES = 0;
	static final int HAS_CHILD_ELEMENTS = 1;

	static final int HAS_OTHER_MODEL = 2;
	static final int IS_EMPTY_MODEL = 3;
	static final int IS_ANY_MODEL = 4;
	static final int IS_MIXED_MODEL = 5;

	static final int HAS_MODEL = 6;
	static final int HAS_COMPLEXTYPE = 7;
	static final int HAS_SIMPLETYPE = 8;
	static final int IS_REFERENCE = 9;
	static final int IS_ATTRIBUTE = 10;

	boolean[] _profile;

	public Profiler() {
		_profile = new boolean[11];
	}

	// ORs the flags of the given profile into this one.
	public void combine(Profiler profile) {
		for (int i = 0; i < profile._profile.length; i++) {
			_profile[i] = _profile[i] || profile._profile[i];
		}
	}

	public void combine(Integer ID) {
		if (ID == null)
			return;

		String binary = Integer.toBinaryString(ID);

		int i = binary.length() - 1;
		int j = _profile.length - 1;

		// Digits are matched right to left because toBinaryString drops leading zeros. For
		// example, ID 2 is "10", which sets flag 9 (IS_REFERENCE) and leaves flag 10 alone. Digits
		// beyond the eleventh from the right are ignored.
		for (; i > -1 && j > -1; i--, j--) {
			if (binary.charAt(i) == '0')
				_profile[j] = _profile[j];
			else
				_profile[j] = true;
		}
	}

	public static final Profiler create() {
		return new Profiler();
	}

	// return an integer which represents the characteristic of the node
	// being profiled.
	public Integer createID() {

		// Eleven digits give values from 0 to 2047; for example, flags 0 and 9 set give
		// "10000000010", which is 1026.
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < _profile.length; i++)
			if (_profile[i])
				sb.append(1);
			else
				sb.append(0);

		try {
			return Integer.valueOf(sb.toString(), 2);
		} catch (Exception e) {
			return null;
		}
	}

	public boolean getAnyModelFlag() {
		return _profile[IS_ANY_MODEL];
	}

	/**
	 * Prints 2 for p2 alone, then 1658 after merging p1's flags 0, 1, 4, 5, 6 and 7, which are
	 * worth 1656.
	 */
	public static void main(String args[]) {
		Profiler p1 = new Profiler();
		p1.setHasAttributes();
		p1.setHasChildElements();
		p1.setAnyModelFlag();
		p1.setMixedModelFlag();
		p1.setHasModel();
		p1.setHasComplexType();

		Profiler p2 = new Profiler();
		p2.setReferenceFlag();
		System.out.println(p2.createID());
		p2.combine(p1.createID());
		System.out.println(p2.createID());
	}

	public void setAnyModelFlag() {
		_profile[IS_ANY_MODEL] = true;
	}

	public void setAttributeFlag() {
		_profile[IS_ATTRIBUTE] = true;
	}

	public void setEmptyModelFlag() {
		_profile[IS_EMPTY_MODEL] = true;
	}

	public void setHasAttributes() {
		_profile[HAS_ATTRIBUTES] = true;
	}

	public void setHasChildElements() {
		_profile[HAS_CHILD_ELEMENTS] = true;
	}

	public void setHasComplexType() {
		_profile[HAS_COMPLEXTYPE] = true;
	}

	public void setHasModel() {
		_profile[HAS_MODEL] = true;
	}

	public void setHasSimpleType() {
		_profile[HAS_SIMPLETYPE] = true;
	}

	public void setMixedModelFlag() {
		_profile[IS_MIXED_MODEL] = true;
	}

	public void setOtherModelFlag() {
		_profile[HAS_OTHER_MODEL] = true;
	}

	public void setReferenceFlag() {
		_profile[IS_REFERENCE] = true;
	}

	public void unsetEmptyModelFlag() {
		_profile[IS_EMPTY_MODEL] = false;
	}
}
