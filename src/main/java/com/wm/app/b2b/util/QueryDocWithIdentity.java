/*
 * Runs one typed query per bound field against the value stored under "node" in a pipeline, puts
 * each result into a target record under the field's name, and collects the identity strings that
 * each query reports. Field definitions and namespace declarations come from an IData or Values
 * record through create, setIData or setValues. bindFieldsFromPipe must run before getIdentities
 * or getIdentitiesInOrder, because it creates the collections they read. bindField picks a query
 * call from the field's declared type and recurses through executeChildren for subfields, so
 * nested results become Values records; updateFields later copies the learned result types back
 * onto pipeline field descriptions.
 */
package com.wm.app.b2b.util;

import com.wm.app.b2b.util.resources.ClientExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;
import com.wm.lang.xml.Node;
import com.wm.lang.xql.TreeExpression;
import com.wm.util.JournalLogger;
import com.wm.util.List;
import com.wm.util.LocalizedException;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.util.Vector;

/**
 * QueryDocWithIdentity runs the queries of a set of bound fields against a node taken from the
 * pipeline and collects the identity information of the query results.
 */


public class QueryDocWithIdentity implements ValuesCodable
{
	/**
	 * Passed to JournalLogger.logDebug by createFields when the fields value is neither a Vector
	 * nor an IData[].
	 */
	public static final int CORSVC0014 = 14;
	public static final int CORSVC0015 = 15;

	/**
	 * Flat list of every non-null identity string from all queries of the latest bind; replaced at
	 * the start of each bindFieldsFromPipe call.
	 */
	Vector                       identities;
	/**
	 * QueryBindField definitions built by createFields, bound in this order by bindFieldsFromPipe;
	 * null until setIData or setValues finds a usable value.
	 */
	Vector                       fields;
	/**
	 * Namespace declarations handed to TreeExpression.create for every query, nested ones
	 * included.
	 */
	Values                       nsDecls;
	/**
	 * Raw identity object of each Record- or Object-typed query, one entry per such query in
	 * execution order; String-typed and untyped queries add nothing here.
	 */
	List                         identitiesInOrder;
 

	/**
	 * Private so that instances come from create, which returns null instead of building from a
	 * null record.
	 */
	private QueryDocWithIdentity(IData val)
	{
		setIData(val);
	}


	/**
	 * Runs one field's query against node and returns the converted result. The result argument
	 * matters only when the field has no query but has subfields: it is then handed to
	 * executeChildren so the subfields run against it. field.children is assigned here as a side
	 * effect, and findField depends on it later.
	 */
	private Object bindField(Object node, QueryBindField field, Values nsDecls,
			Object result)
		throws Exception
	{
		// execute the query
		if (field.queryType == null)
		{
			// A missing query type is an error, whereas an empty query only yields null unless
			// subfields exist.
			throw new ClientException(ClientExceptionBundle.class, ClientExceptionBundle.QUERYDOC_TYPE_NULL, "", field.fieldName);
		}
		else if (field.query == null || field.query.length() == 0)
		{
			if (field.fields != null)
			{
				// we have no query because the subfields contain their own queries
				if ((field.children = createFields(field.fields)) == null)
				{
					return null;
				}
				else
				{
					// return the result of processing this field's subfields
					return executeChildren(field.children, result);
				}
			}
			else
			{
				return null;
			}
		}
		else
		{
			TreeExpression query = TreeExpression.create(field.queryType, field.query, nsDecls);
	
			Object ident;  // the identity information
			
			if (field.fieldType != null && field.fieldType.length() > 0)
			{	
				// explicit result type specified - call appropriate method
				// see if the field has arrays
				int dim = 0;
				// Example: "Record[][]" gives 2, "String[]" gives 1, "String" gives 0. Brackets at
				// index 0 are not counted because the test is greater than zero.
				if (field.fieldType.indexOf("[][]") > 0) dim = 2;
				else if (field.fieldType.indexOf("[]") > 0) dim = 1;
				// Record results come back as Node forms when the input is a Node and as IData
				// forms otherwise; the table form always uses the Node call.
				if (field.fieldType.startsWith("Record"))
				{
					switch (dim)
					{
					case 1:
						// record array
						if (node instanceof Node)
							result = query.getNodeArrayWithIdentities(node);
						else
							result = query.getIDataArrayWithIdentities(node);
						break;
					case 2:
						// record table
						result = query.getNodeTableWithIdentities(node);
						break;
					default:
						// record
						if (node instanceof Node)
							result = query.getNodeWithIdentities(node);
						else
							result = query.getIDataWithIdentities(node);
						break;
					}	
					// record the identity information of this expression in order
					identitiesInOrder.addElement(query.getIdentities());
					// see if this field has sub fields
					if (result != null && field.fields != null)
					{
						// A null from createFields means the subfield value had an unusable type,
						// and the whole field then yields null, dropping the query result.
						if ((field.children = createFields(field.fields)) == null)
						{
							return null;
						}
						// iterate values, trying to execute child expressions
						result = executeChildren(field.children, result);
					}
				}
				else
				if (field.fieldType.startsWith("Object"))
				{
					// One and two dimensions both use the array call, so Object tables come back
					// as flat arrays.
					switch (dim)
					{
					case 1:
					case 2:
						result = query.getObjectArrayWithIdentities(node);
						break;
					default:
						result = query.getObjectWithIdentities(node);
						break;
					}
					// record the identity information of this expression in order
					identitiesInOrder.addElement(query.getIdentities());
				}
				else
				{
					// Any type not starting with Record or Object is treated as String.
					switch (dim)
					{
					case 1:
						result = query.getStringArrayWithIdentities(node);
						break;
					case 2:
						result = query.getStringTableWithIdentities(node);
						break;
					default:
						result = query.getStringWithIdentities(node);
						break;
					}
				}
			}
			else
			{
				// no explicit type specified - get the best match
				result = query.getBestResultsWithIdentities(node);
				// Storing the detected type means later binds of this field take the explicit-type
				// path, and updateField can copy it to the pipeline as resultType.
				field.fieldType = query.getBestResultType();
			}
			// get the field identities and add them to the Vector;
			ident = query.getIdentities();
			// Flattens the identity value into identities and skips nulls; for example {{"a",
			// null}, {"b"}} adds "a" then "b".
			if (ident instanceof String)
			{
				// add string to vector
				identities.addElement(ident);
			}
			else if (ident instanceof String[])
			{
				// add all non-null string array elements to vector
				String[] identArray = (String[]) ident;
				for (int iCtr = 0; iCtr < identArray.length; iCtr++)
				{
					if (identArray[iCtr] != null)
					{
						identities.addElement(identArray[iCtr]);
					}
				}
			}
			else if (ident instanceof String[][])
			{
				// add all non-null string table elements to vector
				String[][] identTable = (String[][]) ident;
				for (int iCtr = 0; iCtr < identTable.length; iCtr++)
				{
					// The loop condition skips null rows instead of failing on them.
					for (int jCtr = 0; identTable[iCtr] != null && jCtr < identTable[iCtr].length; jCtr++)
					{
						if (identTable[iCtr][jCtr] != null)
						{
							identities.addElement(identTable[iCtr][jCtr]);
						}
					}
				}
			}
			else if (ident != null)
			{
				// An identity of any other non-null type aborts the bind.
				throw new ClientException(ClientExceptionBundle.class, ClientExceptionBundle.QUERYDOC_IDENT_UNK_TYPE, "");
			}
			return result;
		}
	}


	private Object bindFieldFromPipe(IData pipe, IData target, QueryBindField field, Values nsDecls)
		throws Exception
	{
		// Every field queries the same pipeline value, which must be a Node or IData.
		Object pipeval = ValuesEmulator.get(pipe, "node");
		// pluck the value of the node from the pipe
		if (pipeval == null)
		{
			throw new ClientException(ClientExceptionBundle.class, ClientExceptionBundle.QUERYDOC_REF_NODE_NULL, "", field.fieldName);
		}
		else if (!(pipeval instanceof Node) && !(pipeval instanceof IData))
		{
			throw new ClientException(ClientExceptionBundle.class, ClientExceptionBundle.QUERYDOC_NODE_PARAM_BAD, "");
		}
		else
		{
			// execute the query
			Object result = pipeval;
			// The node doubles as the starting result, so a query-less field with subfields runs
			// its subfields directly against it.
			result = bindField(pipeval, field, nsDecls, result);
			return result;
		}
	}


	/**
	 * Clears the identity collections and then binds each field in order, writing each result into
	 * target under the field's name. An exception stops the loop and leaves target and the
	 * identities only partly filled.
	 */
	public void bindFieldsFromPipe(IData pipe, IData target)
		throws Exception
	{
		int fSize;
		if (pipe == null)
		{
			throw new LocalizedException(ClientExceptionBundle.class, ClientExceptionBundle.QUERYDOC_PIPE_NULL, "");
		}
		identities = new Vector();
		identitiesInOrder = new List();
		// for every cached field
		if (this.fields != null)
		{
			fSize = this.fields.size();
			for (int i = 0; i < fSize; i++)
			{
				QueryBindField f = (QueryBindField) this.fields.elementAt(i);
				if (f == null)
				{
					// The message receives the failing index and the total field count.
					Object[] args = { new Integer(i), new Integer(fSize) };
					throw new LocalizedException(ClientExceptionBundle.class, ClientExceptionBundle.QUERYDOC_FIELD_NULL, "", args);
				}
				else
				{
					if (f.fieldName == null)
					{
						throw new ClientException(ClientExceptionBundle.class, ClientExceptionBundle.QUERYDOC_FIELD_NULL, "", i);
					}
					// pluck value from pipe, execute query against it, and plug result into output
					ValuesEmulator.put(target, f.fieldName, bindFieldFromPipe(pipe, target, f, this.nsDecls));
				}
			}
		}
	}


	/**
	 * Delegates to the IData overload.
	 */
	public void bindFieldsFromPipe(Values pipe, Values target)
		throws Exception
	{
		bindFieldsFromPipe((IData)pipe, (IData)target);
	}
	
	
    /**
     * Returns null for a null record rather than an empty instance.
     */
    public static QueryDocWithIdentity create(IData val)
	{
		if (val == null)
		{
			return null;
		}
		else
		{
			return new QueryDocWithIdentity(val);
		}
	}


	/**
	 * Same as the IData form; a Values is passed directly as an IData.
	 */
	public static QueryDocWithIdentity create(Values val)
	{
		if (val == null)
		{
			return null;
		}
		else
		{
			return new QueryDocWithIdentity(val);
		}
	}


	/**
	 * Turns field records into QueryBindField objects. A Vector is converted in place, so the
	 * caller's Vector is altered and must hold only IData. A null input returns null without
	 * logging, while any other type is logged and also returns null.
	 */
	static Vector createFields(Object o)
	{
		Vector fields = null;
		if (o instanceof Vector)
		{
			fields = (Vector) o;
			int fSize = fields.size();
			for (int i = 0; i < fSize; i++)
			{
				fields.setElementAt(QueryBindField.create((IData)fields.elementAt(i)), i);
			}
		}
		else if (o instanceof IData[])
		{
			IData[] v = (IData[]) o;
			fields = new Vector();
			for (int i = 0; i < v.length; i++)
			{
				fields.addElement(QueryBindField.create(v[i]));
			}
		}
		else if (o != null)
		{
			JournalLogger.logDebug(CORSVC0014, 62, o.toString());
		}
		return fields;
	}
	
	
	/**
	 * Prints the field, its query, the input node and the result type to standard output, followed
	 * by the result broken down by its shape.
	 */
	private static void dumpResult(QueryBindField qbf, Object node, Object result)
	{
		System.out.println("QueryDocWithIdentity field:'" + qbf.fieldName +
			"' query:'" + qbf.query + 
			"' node:" + node +
			" resultType:" + qbf.fieldType);
		if (result instanceof String)
		{
			System.out.println("  QueryDocWithIdentity String result:'" + (String) result + "'");
		}
		else if (result instanceof String[])
		{
			String[] strArray = (String[]) result;
			for (int iCtr = 0 ; iCtr < strArray.length; iCtr++)
			{
				System.out.println("  QueryDocWithIdentity String[] result[" + iCtr + "]:'" + strArray[iCtr] + "'");
			}
		}
		else if (result instanceof String[][])
		{
			String[][] strTable = (String[][]) result;
			for (int iCtr = 0 ; iCtr < strTable.length; iCtr++)
			{
				for (int jCtr = 0; jCtr < strTable[0].length; jCtr++)
				{
					System.out.println("  QueryDocWithIdentity String[][] result[" + iCtr + "][" + jCtr + "]:'" + 
						strTable[iCtr][jCtr] + "'");
				}
			}
		}
		else if (result instanceof Node)
		{
			Node nodeResult = (Node) result;
			System.out.println("  QueryDocWithIdentity Node result:" + nodeResult.getPosition());
		}
		else if (result instanceof Node[])
		{
			Node[] nodeArray = (Node[]) result;
			for (int jCtr = 0; jCtr < nodeArray.length; jCtr++)
			{
				System.out.println("  QueryDocWithIdentity Node[] result:" + nodeArray[jCtr].getPosition());
			}
		}
		else if (result instanceof IData)
		{
			IData nodeResult = (IData) result;
			System.out.println("  QueryDocWithIdentity IData result:" + nodeResult);
			
		}
		else if (result instanceof IData[])
		{
			IData[] nodeArray = (IData[]) result;
			for (int jCtr = 0; jCtr < nodeArray.length; jCtr++)
			{
				System.out.println("  QueryDocWithIdentity IData[] result:" + nodeArray[jCtr]);
			}
		}
		else if (result == null)
		{
			System.out.println("  QueryDocWithIdentity result: null");
		}
		else
		{
			if (result instanceof IData)
			{
				System.out.println("  QueryDocWithIdentity IData type result:" + result);
			}
			else if (result instanceof IData[])
			{
				IData[] resValArray = (IData[]) result;
				for (int jCtr = 0; jCtr < resValArray.length; jCtr++)
				{
					System.out.println("  QueryDocWithIdentity IData[" + jCtr + "] type result:" + resValArray[jCtr]);
				}
			}
			else
			{
				System.out.println("  QueryDocWithIdentity other type result:" + result);
			}
		}
	}


	/**
	 * Applies the child fields to each record of result: an array gives one Values per element,
	 * left empty when the element is null, and a single Node or IData gives one Values. Any other
	 * result, null included, is returned unchanged. Node forms are tested before IData forms.
	 */
	private Object executeChildren(Vector v, Object result)
		throws Exception
	{
		int vSize = 0;
		if (result instanceof Node[])
		{
			// execute any child queries for each node in the array
			Node[] n = (Node[]) result;
			Values[] newres = new Values[n.length];
			for (int j = 0; j < newres.length; j++)
			{
				// create a Record for this array index
				newres[j] = new Values();
				if (n[j] != null)
				{
					// execute any child queries for this Record
					vSize = v.size();
					for (int i = 0; i < vSize; i++)
					{
						QueryBindField qb = (QueryBindField) v.elementAt(i);
						newres[j].put(qb.fieldName, bindField(n[j], qb, this.nsDecls, result));
					}
				}
			}
			result = newres;
		}
		else
		{
			if (result instanceof Node)
			{
				// execute any child queries for this record
				// loop through each query
				Values newres = new Values();
				vSize = v.size();
				for (int i = 0; i < vSize; i++)
				{
					QueryBindField qb = (QueryBindField) v.elementAt(i);
					newres.put(qb.fieldName,  bindField((Node) result, qb, this.nsDecls, result));
				}
				result = newres;
			}
			else
			{
				if (result instanceof IData[])
				{
					// execute any child queries for each record in the array
					IData[] n = (IData[]) result;
					Values[] newres = new Values[n.length];
					for (int j = 0; j < newres.length; j++)
					{
						// create a Record for this array index
						newres[j] = new Values();
						if (n[j] != null)
						{
							// execute any child queries for this Record
							// loop through each query
							vSize = v.size();
							for (int i = 0; i < vSize; i++)
							{
								QueryBindField qb = (QueryBindField) v.elementAt(i);
								newres[j].put(qb.fieldName, bindField(n[j], qb, this.nsDecls, result));
							}
						}
					}
					result = newres;
				}
				else
				{
					if (result instanceof IData)
					{
						// execute any child queries of this node
						Values newres = new Values();
						vSize = v.size();
						for (int i = 0; i < vSize; i++)
						{
							QueryBindField qb = (QueryBindField) v.elementAt(i);
							newres.put(qb.fieldName, bindField(result, qb, this.nsDecls, result));
						}
						result = newres;
					}
				}
			}
		}
		return result;
	}


	/**
	 * Matches field names ignoring case. If there is no match at this level, it descends only into
	 * the children of the last field in the vector, and only when that field was bound. For
	 * example, with [a, b{c}], "c" is found through b, but a child of a is not.
	 */
	private QueryBindField findField(Vector fieldVec, String fieldName)
	{
		QueryBindField qbf = null;
		int fSize = (fieldVec == null) ? 0 : fieldVec.size();
		for (int iCtr = 0; iCtr < fSize; iCtr++)
		{
			qbf = (QueryBindField) fieldVec.elementAt(iCtr);
			if (qbf.fieldName.equalsIgnoreCase(fieldName))
			{
				return qbf;
			}
		}
		if (qbf != null && qbf.fields != null)
		{
			if (qbf.children == null)
			{
				return null;
			}
			else
			{
				return findField(qbf.children, fieldName);
			}
		}
		else
		{
			return null;
		}
	}


	/**
	 * Copies the identities into an array in the order they were collected.
	 */
	public String[] getIdentities()
	{
		// build a String[] array from the Vector of identities
		String[] identArray = new String[identities.size()];
		for (int iCtr = 0; iCtr < identArray.length; iCtr++)
		{
			identArray[iCtr] = (String) identities.elementAt(iCtr);
		}
		return identArray;
	}


	/**
	 * Returns the live list, which the next bind replaces rather than empties.
	 */
	public List getIdentitiesInOrder()
	{
		return this.identitiesInOrder;
	}


	/**
	 * Holds the converted fields and nsDecls under the same keys that setValues reads.
	 */
	public Values getValues()
	{
		Object[][] o = new Object[2][];
		o[0] = new Object[2];
		o[1] = new Object[2];
		o[0][0] = "fields";
		o[0][1] = this.fields;
		o[1][0] = "nsDecls";
		o[1][1] = this.nsDecls;
		return new Values(o);
	}
    
    
    /**
     * An absent key leaves the matching member null; the cursor is destroyed once both keys are
     * read.
     */
    private void setIData(IData val)
	{
		if (val == null)
		{
			return;
		}
		IDataCursor cursor = val.getCursor();
		this.fields = null;
		if (cursor.first("fields"))
		{
			this.fields = createFields(cursor.getValue());
		}
		this.nsDecls = null;
		if (cursor.first("nsDecls"))
		{
			this.nsDecls = QueryDocument.createNsDecls(cursor.getValue(), "QueryDocWithIdentity");
		}
		cursor.destroy();
	}


	/**
	 * Unlike setIData, missing keys are passed on as null values to the converters.
	 */
	public void setValues(Values val)
	{
		if (val == null)
		{
			return;
		}
		this.fields = createFields(val.get("fields"));
		this.nsDecls = QueryDocument.createNsDecls(val.get("nsDecls"), "QueryDocWithIdentity");
	}


	/**
	 * Finds the cached field for the pipeline entry's "name" and copies its learned type into
	 * "resultType". It then recurses into the entry's "fields", which must be an IData[] when
	 * present.
	 */
	private void updateField(IData pipeField)
	{
		QueryBindField qbf = findField(this.fields, ValuesEmulator.getString(pipeField, "name"));
		if (qbf == null) return;
		// copy any type information cached earlier
		if (qbf.fieldType != null && qbf.fieldType.length() > 0)
		{
			ValuesEmulator.put(pipeField, "resultType", qbf.fieldType);
		}
		IData[] children = (IData[]) ValuesEmulator.get(pipeField, "fields");
		if (children != null)
		{
			updateFields(children);
		}
	}


	private IData[] updateFields(IData[] pipeFields)
	{
		if (pipeFields == null)
		{
			return null;
		}
		for (int iCtr = 0; iCtr < pipeFields.length; iCtr++)
		{
			IData field = pipeFields[iCtr];
			updateField(field);
		}
		return pipeFields;
	}


	/**
	 * Updates each pipeline field description in place and returns the same array; null in gives
	 * null out.
	 */
	public Values[] updateFields(Values[] pipeFields)
	{
		if (pipeFields == null)
		{
			return null;
		}
		for (int iCtr = 0; iCtr < pipeFields.length; iCtr++)
		{
			IData field = pipeFields[iCtr];
			updateField(field);
		}
		return pipeFields;
	}
}
