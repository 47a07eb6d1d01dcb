/*
 * Declares the reading side of a buffer on top of SourceBuffer: stepping through characters,
 * pushing characters back, marking and moving to positions, taking the marked text as a string,
 * and pushing another Reader. It holds no code, so all behaviour comes from the classes that
 * implement it.
 */
package com.wm.lang.xml.token;

import java.io.IOException;
import java.io.Reader;

public interface InputBuffer extends SourceBuffer
{
	public void mark();

	public int getPosition();

	// use mark before calling
	public String getSelection(int keepEnd);
     
	public int getCurrent();

	public int getNext() throws IOException;

	public int getLast();

	public void overwrite(char c);

	public boolean readUntil(int c) throws IOException;

	public boolean readUntil(String s) throws IOException;

	public void pushBack();

    public void pushReader(Reader r);
	public void pushBack(int c);

	public void reset();

	public void truncate();

	public String getBaseStreamUrl();

	public void gotoPosition(int position);
}
