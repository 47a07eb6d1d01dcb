package com.wm.soap.coder;

import com.wm.lang.schema.datatypev2.PerlRegex;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.soap.coder.resources.SoapCoderRuntimeExceptionBundle;
import com.wm.util.IntegerList;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.XMLUtils;

import java.util.StringTokenizer;

/**
 * Class with methods to parse the WSDL-like and SOAP-like notation of
 * SOAP arrays.
 */
public class ArrayTypeParser
{
	//
	//  Static variables.

	/**
	 * Debugging flag.
	 */
	private static final boolean _debug = false;

	/**
	 * Characters that signal the beginning of the array size in the
	 * SoapArray type attribute, per the SOAP Encoding specification.
	 */
	private static final String TYPE_DELIMITERS =  "[";

	/**
	 * Patterns for parsing, and compiled regex programs emplementing
	 * the parse.
	 */
	private static String[] patterns =
	{
		"(\\[,*\\])*\\[((\\d+,)*\\d+)?\\]"
	};

	private static String[] declPatterns =
	{
		"(\\[,*\\])*\\[((\\d+,)*\\d+)?\\]",
		"(\\[,*\\])*",
		"(\\[((\\d+,)*\\d+)?\\])*"
	};

	private static final PerlRegex regexParser = PerlRegex.create (patterns);

	private static final PerlRegex declRegexParser = PerlRegex.create (declPatterns);

	/**
	 * Characters that sepaate points if the array coordinates.
	 */
	private static final String POINT_DELIMITERS =  "[,]";

	//
	//  Parse methods.

	/**
	 * Construct an ArrayType from the given array type notation.
	 *
	 * @param encodingStyle Encoding style URI.
	 * @param arrayType String with array type notation.
	 * @param contextNode Context in which to interpret the string.
	 * @return ArrayType which holds the parsed notation.
	 */
	public static final
	ArrayType parse (
		final Name encodingStyle,
		final String arrayType,
		final ElementNode contextNode)
		throws SoapCoderRuntimeException
	{
		//
		//  Find the first [, which signals the start of array size
		//  notation.
		//
		int bracket = arrayType.indexOf (TYPE_DELIMITERS);
		if (bracket < 0)
		{
			JournalLogger.log (21, JournalLogger.FAC_CODER, JournalLogger.WARNING, arrayType);
			throw new SoapCoderRuntimeException (SoapCoderRuntimeExceptionBundle.class,
				SoapCoderRuntimeExceptionBundle.INVALID_ARRAY_TYPE, "", arrayType);
		}

		//
		//  Isolate the part left of the bracket (the type), and see
		//  if it is a vaolid QName.
		//
		String qname = arrayType.substring (0, bracket);
		if (!XMLUtils.validateQName (qname))
		{
			JournalLogger.log (21, JournalLogger.FAC_CODER, JournalLogger.WARNING, arrayType);
			throw new SoapCoderRuntimeException (SoapCoderRuntimeExceptionBundle.class,
				SoapCoderRuntimeExceptionBundle.INVALID_ARRAY_TYPE, "", arrayType);
		}

		//
		//  Isolate the part that right of and including the bracket
		//  (the rank and dimension), and see if it is a valid
		//  description.
		//
		String ranksize = arrayType.substring (bracket);
		if (!regexParser.match (ranksize))
		{
			JournalLogger.log (21, JournalLogger.FAC_CODER, JournalLogger.WARNING, arrayType);
			throw new SoapCoderRuntimeException (SoapCoderRuntimeExceptionBundle.class,
				SoapCoderRuntimeExceptionBundle.INVALID_ARRAY_TYPE, "", arrayType);
		}

		//
		//  Split the notation at each [.  The first token is the
		//  item type, the remaining ones hold the rank and size.
		//
		QName schemaType = null;
		StringTokenizer tokenizer = new StringTokenizer (arrayType, TYPE_DELIMITERS);
		int count = tokenizer.countTokens();

		// More than one bracket group means an array of arrays; in that
		// case anyType is used as the array item type.
		if (count > 2)
			schemaType = SoapConstants.ANY_TYPE;
		else
		{
			try
			{
				qname = tokenizer.nextToken();
				schemaType = QName.computeQName (qname, contextNode);
			}
			catch (WMDocumentException wmd)
			{
				throw new SoapCoderRuntimeException (wmd);
			}
			catch (RuntimeException rte)
			{
				throw new SoapCoderRuntimeException (SoapCoderRuntimeExceptionBundle.class,
					SoapCoderRuntimeExceptionBundle.RUNTIME_EXCEPTION, "", qname);
			}
		}

		//
		//  The last token in the loop will be the dimensions with all
		//  its brackets and commas.
		//
		String lastToken = null;
		while (tokenizer.hasMoreTokens())
		{
			lastToken = tokenizer.nextToken();
		}

		//
		//  Get the values within the brackets, which indicate the
		//  partial size of the array.
		//
		tokenizer = new StringTokenizer (lastToken, POINT_DELIMITERS);
		count = tokenizer.countTokens();
		int dimensions[] = null;

		//
		//  If the SOAP Array type attribute was like Name:Type[],
		//  need to imply Name:Type[-1], meaning the partial size
		//  is unknown.
		//
		if (count == 0)
		{
			dimensions = new int[1];
			dimensions[0] = -1;
		}

		//
		//  Parse the dimensions into the array of integers.
		//
		else
		{
			int index = 0;
			dimensions = new int[count];
			String token;

			while (tokenizer.hasMoreTokens())
			{
				token = tokenizer.nextToken();
				try
				{
					dimensions[index++] = Integer.parseInt (token);
				}
				catch (NumberFormatException nfe)
				{
					throw new SoapCoderRuntimeException (SoapCoderRuntimeExceptionBundle.class,
						SoapCoderRuntimeExceptionBundle.NUMBER_FORMAT_EXCEPTION, "", token);
				}
			}
		}

		//
		//  Construct and return an instance with the parsed
		//  attributes as state.
		//
		return new ArrayType (schemaType, dimensions);
	}

	/**
	 * Construct an ArrayType from the given instance of an array.
	 */
	public static final
	ArrayType parse (final Object[] array, EncodingRegistry encodingRegistry)
	{
		//
		//  By following the chain of arrays within the instance, we
		//  determine the number of dimensions.  For each of the
		//  dimensions, we can add in the size of that dimension.
		//
		IntegerList iList = new IntegerList();
		Class clazz = array.getClass();
		Object anArray = array;
		while (true)
		{
			iList.addInteger (anArray == null ? 0 : java.lang.reflect.Array.getLength(anArray));
			clazz = clazz.getComponentType();
			if (!clazz.isArray())
				break;
			anArray = (anArray == null || java.lang.reflect.Array.getLength(anArray) == 0) ? null : java.lang.reflect.Array.get(anArray, 0);
		}

		//
		//  Copy the list of dimensions into an array.
		//
		int dimensions[] = new int[iList.size()];
		iList.copyInto (dimensions);

		//
		//  Construct and return the ArrayType, which needs the item
		//  type and the dimensions as its state.  The item type is
		//  obtained from the SOAP encoding registry, based on the Java
		//  class of the items.
		//
		QName schemaType = encodingRegistry.getSchemaType(clazz);

		//
		// Item classes unknown to the registry are logged and
		// treated as String.
		//
		if (schemaType == null)
		{
			JournalLogger.log (22, JournalLogger.FAC_CODER, JournalLogger.WARNING, new Object[]{clazz});
			schemaType = encodingRegistry.getSchemaType(String.class);
		}
		return new ArrayType (schemaType, dimensions);
	}

	/**
	 * Construct an ArrayType from the given instance of an array, type information tag, and encoding registry.
	 */
	public static final
	ArrayType parse (final Object[] array, TypeInformation typeInfo, EncodingRegistry encodingRegistry)
	{
		//
		//  By following the chain of arrays within the instance, we
		//  determine the number of dimensions.  For each of the
		//  dimensions, we can add in the size of that dimension.
		//
		IntegerList iList = new IntegerList();
		Class clazz = array.getClass();
		Object anArray = array;
		while (true)
		{
			iList.addInteger (anArray == null ? 0 : java.lang.reflect.Array.getLength(anArray));
			clazz = clazz.getComponentType();
			if (!clazz.isArray())
				break;
			anArray = (anArray == null || java.lang.reflect.Array.getLength(anArray) == 0) ? null : java.lang.reflect.Array.get(anArray, 0);
		}

		//
		//  Copy the list of dimensions into an array.
		//
		int dimensions[] = new int[iList.size()];
		iList.copyInto (dimensions);

		//
		//  Construct and return the ArrayType, which needs the item
		//  type and the dimensions as its state.  The item type is
		//  obtained from the given type information tag, if it has a type.
		//  Otherwise it is obtained from the SOAP encoding registry, based
		//  on the Java class of the items.
		//
		QName schemaType = typeInfo.getSchemaType();
		if (schemaType == null)
			schemaType = encodingRegistry.getSchemaType(clazz);
		return new ArrayType (schemaType, dimensions);
	}

	/**
	 * Parameterize the array with the array point specified in the
	 * given string.
	 *
	 * @param arrayPoint Array point string to parse.
	 */
	static final
	int[] parseArrayPoint (String arrayPoint)
		throws SoapCoderRuntimeException
	{
		//
		//  Tokenize the string, using square brackets and commas as
		//  delimiters.  Create a one-dimensional array large enough
		//  for the tokens.
		//
		StringTokenizer tokenizer = new StringTokenizer (arrayPoint, POINT_DELIMITERS);
		int count = tokenizer.countTokens();
		int[] point = new int[count];

		//
		//  Covert the tokens one at a time by stuffing each into the
		//  one-dimensional array to be returned.
		//
		int index = 0;
		String token;
		while (tokenizer.hasMoreTokens())
		{
			token = tokenizer.nextToken();
			try
			{
				point[index++] = Integer.parseInt (token);
			}
			catch (NumberFormatException nfe)
			{
				throw new SoapCoderRuntimeException (SoapCoderRuntimeExceptionBundle.class,
					SoapCoderRuntimeExceptionBundle.NUMBER_FORMAT_EXCEPTION, "", token);
			}
		}

		return point;
	}

	/**
	 * Construct an ArrayType from the given array type notation.
	 *
	 * @param encodingStyle Encoding style URI.
	 * @param arrayType String with array type notation.
	 * @param contextNode Context in which to interpret the string.
	 * @return ArrayType which holds the parsed notation.
	 */
	public static final
	ArrayType parseDeclaration (
		final Name encodingStyle,
		final String arrayType,
		final ElementNode contextNode)
		throws SoapCoderRuntimeException
	{
		//
		//  Find the first [, which signals the start of array size
		//  notation.
		//
		int bracket = arrayType.indexOf (TYPE_DELIMITERS);
		if (bracket < 0)
		{
			JournalLogger.log (21, JournalLogger.FAC_CODER, JournalLogger.WARNING, arrayType);
			throw new SoapCoderRuntimeException (SoapCoderRuntimeExceptionBundle.class,
				SoapCoderRuntimeExceptionBundle.INVALID_ARRAY_TYPE, "", arrayType);
		}

		//
		//  Isolate the part left of the bracket (the type), and see
		//  if it is a vaolid QName.
		//
		String qname = arrayType.substring (0, bracket);
		if (!XMLUtils.validateQName (qname))
		{
			JournalLogger.log (21, JournalLogger.FAC_CODER, JournalLogger.WARNING, arrayType);
			throw new SoapCoderRuntimeException (SoapCoderRuntimeExceptionBundle.class,
				SoapCoderRuntimeExceptionBundle.INVALID_ARRAY_TYPE, "", arrayType);
		}

		//
		//  Isolate the part that right of and including the bracket
		//  (the rank and dimension), and see if it is a valid
		//  description.
		//
		String ranksize = arrayType.substring (bracket);
		if (!declRegexParser.match (ranksize))
		{
			JournalLogger.log (21, JournalLogger.FAC_CODER, JournalLogger.WARNING, arrayType);
			throw new SoapCoderRuntimeException (SoapCoderRuntimeExceptionBundle.class,
				SoapCoderRuntimeExceptionBundle.INVALID_ARRAY_TYPE, "", arrayType);
		}

		//
		// Count the number of [ and , symbols.
		//
		QName schemaType = null;
		int count = 0;
		for(int i=0, len = ranksize.length(); i < len; i++) {
			char c = ranksize.charAt(i);
			if(c == '[' || c == ',') {
				count++;
			}
		}

		// With more than two [ and , symbols, anyType is used as the
		// array item type.
		if (count > 2)
			schemaType = SoapConstants.ANY_TYPE;
		else
		{
			try
			{
				schemaType = QName.computeQName (qname, contextNode);
			}
			catch (WMDocumentException wmd)
			{
				throw new SoapCoderRuntimeException (wmd);
			}
			catch (RuntimeException rte)
			{
				throw new SoapCoderRuntimeException (SoapCoderRuntimeExceptionBundle.class,
					SoapCoderRuntimeExceptionBundle.RUNTIME_EXCEPTION, "", qname);
			}
		}

		//
		// Handle case of only '[]' present.
		//
		int[] dimensions;
		if(count != 0) {
			dimensions = new int[count];
			for(int i=0; i < count; i++) {
				dimensions[i] = -1;
			}
		} else {
			dimensions = new int[1];
			dimensions[0] = -1;
		}

		//
		//  Construct and return an instance with the parsed
		//  attributes as state.
		//
		return new ArrayType (schemaType, dimensions);
	}
}
