package com.wm.data;

import java.util.Enumeration;
import java.util.Stack;

/**
 * This @code{TreeCursor} class is a decorator around another cursor that
 * provides extra functionality that allows the cursor to move up and down
 * within a data tree of nested IData objects.
 */
public class TreeCursor extends DataCursorWrapper implements IDataTreeCursor
{
	Stack stack = new Stack();

	/**
	 * Construct a TreeCursor object.
	 */
	private TreeCursor(IDataCursor cursor)
	{
		super(cursor);
	}

	/**
	 * A static way to construct a TreeCursor object.
	 */
	public static IDataTreeCursor create(IDataCursor cursor)
	{
		return new TreeCursor(cursor);
	}

	/*
	 * Overrides the destroy in DataCursorWrapper to make sure all sub-cursor
	 * are destroyed as well.
	 */
	public void destroy()
	{
		while(up());
		// The loop above destroyed every nested cursor, so only the outermost remains.
		getCursor().destroy();
	}

	/*
	 * If the current value is a nested IData object, push the current cursor
	 * on a stack and walk down to the beginning of the nested IData object.
	 */
	public boolean down()
	{
		Object v = getValue();
		if (v instanceof IData)
		{
			// The parent cursor is kept, not destroyed, so up can restore its position.
			stack.push(getCursor());
			setCursor(((IData)v).getTreeCursor());
			return true;
		}
		return false;
	}

	/*
	 * Same as destroy, we have to make a clone of the sub-cursors.
	 */
	public IDataCursor getCursorClone()
	{
		TreeCursor tc = new TreeCursor(super.getCursorClone());
		// Stack.elements runs bottom to top, so the clone's stack keeps the same nesting order.
		for (Enumeration e = stack.elements(); e.hasMoreElements();)
		{
			tc.stack.addElement(((IDataCursor)e.nextElement()).getCursorClone());
		}
		return tc;
	}

	/*
	 * If we are in a nested IData, pop the top cursor from the stack.
	 */
	public boolean up()
	{
		if (!stack.empty())
		{
			// The nested cursor is destroyed before the parent is restored. The parent resumes at
			// the pair where down was called.
			getCursor().destroy();
			setCursor((IDataCursor)stack.pop());
			return true;
		}
		return false;
	}
}
