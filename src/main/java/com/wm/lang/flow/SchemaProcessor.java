package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordUtil;
import com.wm.lang.ns.WmPathItem;
import com.wm.lang.schema.Model;
import com.wm.lang.schema.Sequence;
import com.wm.util.QName;

import java.util.List;

/**
 * Use schema to find out the root path of a field. NSRecord + WmPathItem
 * <br>e.g.<br>If we have a map like:
 *  <br>
 * 	  COND-1 {
 *		 COND-2 {
 *	 	   COND-3 {
 *		     COND-4 {
 *		        COND-5 {  
 *		           COND-loop { 
 *		           	<br>name<br>
 *	  		   	   }
 *	  		  }
 *	   	    }
 *		  }
 *	    }
 *	  }
 *	<br>
 *	WmPathProcessor will have a difficult time to automatically figure out 
 *  where is the proper object path for key 'name', because it can be 
 *  anywhere. But SchemaProcessor will find it out correctly.
 *  <br>
 */
public class SchemaProcessor {
	private final static boolean debug = false;
	public static final int FIND_NO = -1;
	public static final int FIND_YES = 2147483647;
	
	Model model;
	WmPathItem pathItem; 
	WmPathItem posItem;
	WmPathItem posItem_clone; 
	
	/**
	 * Builds a sequence model from the record fields up to and including posItem's position. The
	 * model stays null when record or pathItem is null, or when that position is outside the
	 * record.
	 */
	public SchemaProcessor(NSRecord record, WmPathItem pathItem, WmPathItem posItem) {
		this.pathItem = pathItem;
		this.posItem = posItem;
		posItem_clone = posItem == null ? null : (WmPathItem)posItem.clone();

		if (record == null || pathItem == null || posItem == null) {
			return;
		}
		
		int pos;
		NSField[] fields;		
		if ((pos = posItem.getPosition()) < 0 || pos >= record.getFieldCount()) {
			return;
		}
		// Takes fields 0..pos inclusive, so pos 2 yields three fields.
		fields = new NSField[pos+1];
		for (int i = 0; i <= pos; i++) {
			fields[i] = record.getField(i);
		}
			
		model = createModel(fields);
	}
	
	Model createModel(NSField[] fields) {
		if (fields == null || fields.length == 0) 
			return null;
		boolean isRecordRefAncester = NSRecordUtil.isRecordRefAncester(fields[0]);
		int mode = 2;
		// Every field may occur at most once. Unless the first field has a record-reference
		// ancestor, each field is also allowed to be absent.
		int minOccurs = 0;	
		int maxOccurs = 1;
		Sequence sequence = (Sequence)Model.create(1,1,mode);
		
		for (int i = 0; i < fields.length; i++) {
			// Optionality is taken from the field only when the first field
			// has a record-reference ancestor.
			if (isRecordRefAncester) {
				minOccurs = fields[i].isOptional() ? 0 : 1;
			}

			Model model = Model.create(fields[i].getName(), minOccurs, maxOccurs);
			sequence.addModel(model);
		}
		return sequence;
	}

	/**
	 * Return 0 based position of pathItem.name in the given document. 
	 * Return value range is <br>
	 * [FIND_NO] means NO,  cannot find out given key in the document.<br>
	 * [0..n] gives the 0-based index. 
	 */  
	public int find(IData doc) {
		if (doc == null || model == null)
			return FIND_NO;
		
		List keys = IDataWmPathProcessor.getKeyList(doc);
		if (keys == null)
			return FIND_NO;
		// One extra slot holds the "$" end marker, so keys [a, b] become [a, b, $].
		QName[] input = new QName[keys.size()+1];
		for (int i = 0; i < keys.size(); i++) {
			input[i] = QName.create(null, (String)keys.get(i));
		}
		input[input.length-1] = QName.create(null, "$");
			
		int result = FIND_NO;
		try {
			result = model.validate(input, false); 
			// Only results in 1..keys.size()-1 count, and the key just before the result must
			// carry pathItem's name. For example, result 3 with keys[2] so named returns 2.
			if (result > 0 && result < keys.size()) {
				if (pathItem.getName().equals(keys.get(result-1))) {
					result = result - 1;
				}
				else
					result = FIND_NO;
			}
			else
				result = FIND_NO;

		}catch (Exception e) {
			// Any validation exception is reported as not found.
			result = FIND_NO;
		}
		return result;
	}
	
	/** 
	 * Put the given value of pathItem to the document.
	 */
	public Object put(IData doc, Object value) {
		if (doc == null)
			return null;
		
		List keys = null;
		if (model == null || (keys = IDataWmPathProcessor.getKeyList(doc)) == null) 
			return IDataWmPathProcessor.put(doc, value, posItem);
			
		QName[] input = new QName[keys.size()+1];
		for (int i = 0; i < keys.size(); i++) {
			input[i] = QName.create(null, (String)keys.get(i));
		}
		input[input.length-1] = QName.create(null, "$");
		
		int result = FIND_NO;		
		try {
			result = model.validate(input, false); 
			// Only the sign of the result matters here. A negative result writes through posItem;
			// otherwise the value goes through the clone taken at construction.
			if (result < 0) 
				return IDataWmPathProcessor.put(doc, value, posItem);
			return IDataWmPathProcessor.put(doc, value, posItem_clone);
		} catch (Exception e) {
			return IDataWmPathProcessor.put(doc, value, posItem);
		}
	}
}
