package com.wm.lang.schema.conv;

import com.wm.lang.ns.NSField;
import com.wm.lang.schema.WmTag;

/**
 * Interface implemented by types that convert tags of a schema model into fields.
 */
public interface Builder {
	/**
	 * Converts one tag into a field, taking naming and prefixes from the context.
	 */
	public NSField build( final WmTag wmTag, Context context );
	public void setUsingBuilder( Builder  fieldBuilder );
}
