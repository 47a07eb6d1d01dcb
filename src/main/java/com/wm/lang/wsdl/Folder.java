/*
 * Models a WSDL port type as a QName plus a Vector of Operation objects, to which addOperation
 * appends. getOperations() copies the Vector into a new array. getOperations(ncName) filters that
 * array by name. getOperation narrows the name matches further by their input and output message
 * QNames, so operations that share a name can be told apart.
 */
package com.wm.lang.wsdl;

import com.wm.util.QName;

import java.util.Vector;

public class Folder extends WSDComponent {
	QName _name;
	Vector _operations;
/**
* Folder Constructor.
* @see #create
*/
private Folder() {}
	
private Folder( QName name, Vector ops )
{
	_name = name;
	_operations = ops;
}

public void addOperation(Operation o)
{
	if( _operations != null )
	{
		_operations.addElement( o );
	}
	else
	{
		_operations = new Vector();
		_operations.addElement( o );
	}
}

public static Folder create( QName name, Operation[] oa )
{
	Vector ops = toVector(oa);
	return new Folder( name, ops );
}

public int getComponentType()
{
	return 4;
}

public String getName()
{	return null;}

public Operation getOperation(String ncName, QName inputMessage, QName outputMessage)
{	
	// The name filter runs first. It never returns null entries, so oa[i] below is safe to
	// dereference.
	Operation[] oa = getOperations(ncName);
	
	if( oa != null )
	{
		String temp = null;
		Signature input = null;
		Signature output = null;
		Signature fault = null;
		QName _inputMsg = null;
		QName _outputMsg = null;
		QName _faultMsg = null;
		
		for( int i=0; i<oa.length; i++ )
		{
			input = oa[i].getInput();
			output = oa[i].getOutput();
			
			// A missing signature or message gives a null QName, so passing null selects an
			// operation that has no input, or no output, message.
			_inputMsg = (input != null) && (input.getMessage() != null) ?
													input.getMessage().getQName() : null;
			_outputMsg = (output != null) && (output.getMessage() != null) ?
													output.getMessage().getQName() : null;
													
			// Identity comparison: both QNames must be the same instances as the operation's, or
			// both null. For example, two "get" operations with inputs A and B are told apart by
			// passing A or B, and the first that matches is returned.
			if( (inputMessage == _inputMsg) && (outputMessage == _outputMsg) )
			{
				return oa[i];
			}
		}
		return null;
	}
	else
	{
		return null;
	}
}

public Operation[] getOperations()
{
	Operation[] oa;
	if(_operations != null)
	{
		int len = _operations.size();
		oa = new Operation[len];
		_operations.copyInto( oa );
		return oa;
	}
	else
	{
		return null;
	}
}

public Operation[] getOperations( String ncName )
{
  Operation[] oa = this.getOperations();
	// Matches are collected here. If none are found the method returns null, not an empty array.
	Vector holder = new Vector();
	
	if( oa != null )
	{
		Operation o = null;
		String temp = null;
		for( int i=0; i<oa.length; i++ )
		{
			o = oa[i];
			// temp is reset on each pass, so a null entry can never reuse the previous name.
			temp = null;
			if( o != null )
			{
				temp=o.getName();
			}
			if( (temp != null) && temp.equals( ncName ))
			{
				holder.addElement(o);
			}
		}
		int size = holder.size();
		if (size > 0)
		{
			Operation[] operations = new Operation[size];
			holder.copyInto(operations);
			return operations;
		}
		else
		{
			return null;
		}
	}
	else
	{
		return null;
	}
}

public QName getQName()
{	return _name;}

public boolean hasQName()
{	return true;}

public boolean removeOperation(Operation o)
{	return false;}

}
