package com.wm.lang.flow;

public class PatternSet{
	/*
	 * Different from a record, a pattern set describes a special field (called
	 * center field) with its up-part and down-part fields.
	 */

	String		name;		// center field's name
	int			type;		// center field's type
	String[]	uNames;	// up-part field names, closest one first
	int[]		uTypes;	// up-part field types, closest one first
	String[]	lNames;	// down-part field names, closest one first
	int[]		lTypes;	// down-part field types, closest one first
	int			pos;		// center field's position, array index

	/**
	 * Arrays are kept as given, not copied. Each types array must be at least as long as its names
	 * array, since the matcher indexes both together.
	 */
	public PatternSet(String name, int type, String[] uNames, int[] uTypes, String[] lNames, int[] lTypes, int pos) {
		this.name = name;
		this.type = type;
		this.uNames = uNames;
		this.uTypes = uTypes;
		this.lNames = lNames;
		this.lTypes = lTypes;
		this.pos = pos;
	}

	public String[] getLNames() {
		return lNames;
	}

	public int[] getLTypes() {
		return lTypes;
	}

	public String getName() {
		return name;
	}

	public int getPosition() {
		return pos;
	}

	/**
	 * Counts neighbours only, not the center. A null side counts as zero.
	 */
	public int getSize() {
		int size = 0;
		if (uNames != null)
			size += uNames.length;
		if (lNames != null)
			size += lNames.length;
		return size;
	}

	public int getType() {
		return type;
	}

	public String[] getUNames() {
		return uNames;
	}

	public int[] getUTypes() {
		return uTypes;
	}
	
	/**
	 * Unlike getSize, needs uNames and lNames non-null.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append ("name="+name+"\n");
		sb.append("type="+type+"\n");
		for (int i=0; i<uNames.length; i++)
			sb.append("uName: "+uNames[i]+"\n");
		for (int i=0; i<lNames.length; i++)
			sb.append("lName: "+lNames[i]+"\n");
		return sb.toString();
	}
}
