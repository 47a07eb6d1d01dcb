package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;
import com.wm.util.sort.Sortable;

public abstract class NSRegistry implements Sortable, ValuesCodable, IDataPortable{

    String name;

    public static final String KEY_REG_NAME = "reg_name";

    /**
     * All constructors read or set the name under reg_name, the same key that getAsData and
     * getValues write. A round trip therefore keeps the name.
     */
    protected NSRegistry(IData values) {
        setFromData(values);
    }

    protected NSRegistry(Values values) {
        setValues(values);
    }

	protected NSRegistry(String name) {
		this.name = name;
	}

	/**
	 * Compares this object with the given object by name.
     * Return -, 0, +, if 'this' is less, eq, gt than given object.
     * Returns 0 if the given object is not a NSPackage.
	 *
	 *  @param cmp use object's name to compare against this's.
	 *  @param reverse if the order of comparison is reversed.
	 *  @param sort_by Not Meaningful
	 */

	public int compare(Sortable cmp, boolean reverse, int sort_by) {
		if (cmp instanceof NSPackage) {
			NSRegistry reg = (NSRegistry) cmp;
			int result = 0;
			// Ordering is by name only, so this registry's name must not be null here.
			result = name.compareTo(reg.getName());
			if (reverse) result = - result;
			return result;
		} else {
			return 0;
		}
	}


	public IData getAsData() {
		Object vals[][] = {
			{ KEY_REG_NAME, name }};
		return IDataFactory.create(vals);
	}

	public String getName() {
		return name;
	}

	public Values getValues() {
			Object val[][] = {{ KEY_REG_NAME, name }};
		return new Values(val);
	}

	public void setFromData(IData values) {
		IDataCursor ic = values.getCursor();
		name = IDataUtil.getString(ic, KEY_REG_NAME);
		// The cursor is released right after the single read.
		ic.destroy();
	}

	public void setValues(Values values) {
		name = values.getString(KEY_REG_NAME);
	}
}
