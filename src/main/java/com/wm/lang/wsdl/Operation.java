package com.wm.lang.wsdl;

import com.wm.util.QName;

/**
 * Represents the WSD Operation component that defines the abstract
 * semantics of the operation describes the order and structure of messages
 * that need to be exchanged.
 *
 */

public class Operation extends WSDComponent {

	/**
	 * Arrays are stored and returned as passed, not copied, so later changes by the caller show
	 * through the getters.
	 */
	String 				_operName;
	Signature			_input;
	Signature			_output;
	Signature []	_fault;
	/**
	 * Only the six-argument create sets this; otherwise it stays null.
	 */
	Signature []	_sigList;
	String []			_parameterOrder;


	/**
	* Operation Constructor.
	* @see #create
	*/
	private Operation() {}
	
	private Operation(	String operName,
						Signature input,
						Signature output,
						Signature [] fault,
						String [] parameterOrder )
	{
		_operName=operName;
		_input=input;
		_output=output;
		_fault=fault;
		_parameterOrder=parameterOrder;
	}
	
	private Operation(	String operName,
						Signature input,
						Signature output,
						Signature [] fault,
						String [] parameterOrder,
						Signature [] sigList )
	{
		_operName=operName;
		_input=input;
		_output=output;
		_fault=fault;
		_parameterOrder=parameterOrder;
		_sigList=sigList;
	}	
	/**
	 * Leaves the signature list null; use the six-argument form to set it.
	 */
	public static Operation create(	String operName,
								Signature input,
								Signature output,
								Signature [] fault,
								String [] parameterOrder )
	{
		return new Operation( operName, input, output, fault, parameterOrder );
	}
	
	public static Operation create(	String operName,
								Signature input,
								Signature output,
								Signature [] fault,
								String [] parameterOrder,
								Signature [] sigList )
	{
		return new Operation( operName, input, output, fault, parameterOrder, sigList );
	}	
	public int getComponentType()
	{
		return 5;
	}

	/**
	 * Returns the fault signatures of the operation.
	 */
	public Signature [] getFault()
	{
		return _fault;
	}

	/**
	 * Returns the input parameters to the operation.
	 */
	public Signature getInput()
	{
		return _input;
	}
	
	/**
	 * Operations are identified by this name, not a QName. Several operations in a Folder may
	 * share it.
	 */
	public String getName()
	{
		return _operName;
	}
	
	/**
	 * Returns the output parameters from the operation.
	 */
	public Signature getOutput()
	{
		return _output;
	}
	
	/**
	 * Returns the parameter order of the operation.
	 */
	public String [] getParaOrder()
	{
		return _parameterOrder;
	}

	/**
	 * Always null; hasQName is false.
	 */
	public QName getQName()
	{
		return null;
	}
	
	/**
	 * Returns an array of signatures for the operation.
	 */
	public Signature [] getSigList()
	{
		return _sigList;
	}

	public boolean hasQName()
	{
		return false;
	}

}
