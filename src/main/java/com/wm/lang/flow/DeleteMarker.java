package com.wm.lang.flow;

/**
 * Placeholder value set on pipeline entries marked for deletion; entries holding it (the same
 * instance) are removed when the marks are swept.
 */
class DeleteMarker
{
	DeleteMarker()
	{
	}
}
