/*
 * Supplies the texts for a set of numeric message IDs to the resource bundle base class, which
 * reads them through getContents and tags them with the component and facility codes returned
 * below.
 */
package com.wm.data.resources;

import com.wm.util.B2BListResourceBundle;

public class BasicDataBundle extends B2BListResourceBundle {

	public static final String BASIC_DATA_TO_STRING_LABEL = String.valueOf(9101);
	public static final String BASIC_DATA_OBJECT_RECURSED = String.valueOf(9102);
	public static final String IDATACURSOR_NULL = String.valueOf(9103);
	public static final String IDATACURSOR = String.valueOf(9104);
	public static final String DATA_KEY_IS_NULL = String.valueOf(9105);
	
	
	/**
	 * Each key here must equal one of the ID constants above, for example "9101" for the label.
	 */
	final static Object[][] contents =
		{
		{ BASIC_DATA_TO_STRING_LABEL, "BasicData" },
		{ BASIC_DATA_OBJECT_RECURSED, "IData object recursed"},
		{ IDATACURSOR_NULL, "IDataCursor:null"},
		{ IDATACURSOR, "IDataCursor"},
		{ DATA_KEY_IS_NULL, "Data key is null"}
	};

	public Object[][] getContents() {return contents;}
	public String getProdComponent() { return("SERV") ; }
	public int getFacility() { return 18; }

}
