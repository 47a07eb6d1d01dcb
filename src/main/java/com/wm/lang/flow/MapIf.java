package com.wm.lang.flow;

import com.wm.lang.ns.NSRecord;

/**
 * A node of a MAP step (copy, set, delete or transformer). MapCompiler calls init on each node
 * with the source and target records before the map runs.
 */
public interface MapIf
{
	void init(NSRecord source, NSRecord target);
}
