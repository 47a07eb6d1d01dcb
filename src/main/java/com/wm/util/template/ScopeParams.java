/*
 * Parses a template parameter string of the form param(name=...) or rparam(name=...) into a
 * GenericParam that holds a name, a dimension flag and a parsed value. create splits the text into
 * type, name and argument parts, and strips a trailing "[]" from the name to mark a
 * one-dimensional value. It then builds a subclass whose constructor runs parseArgs at once.
 * StringParam splits on commas into a String or String array. RecordParam splits on "|" into brace
 * groups and turns each "key=value" piece back into a param(...) string through create, so the two
 * recurse into each other.
 */
package com.wm.util.template;

import com.wm.util.StringParser;
import com.wm.util.Strings;
import com.wm.util.Values;

public class ScopeParams {

	public static final int PARAM_STRING  = 0x01;
	public static final int PARAM_RECORD  = 0x02;
	
	/**
	 * For "param(names[]=John,Mary)" the type is "param", the name is "names[]" and the args are
	 * "John,Mary". The result is null when the text is shorter than 3 characters, has no '(' or no
	 * '=' after it, or does not end in ')'.
	 */
	public static GenericParam create (String arg) {
		// param(name=arg1,arg2,...)
		// rparam(name=rval1,rval2,...)
		// rval = "|"-list of vals = nval1;nval2;...
		// nval = valname=value
		
		int rpar = arg.length() - 1;
		int lpar, epos;
		
		if ((arg == null) || (arg.length() < 3) 
				|| ((lpar = arg.indexOf('(')) < 0) 
				|| ((epos = arg.indexOf('=', lpar)) < 0)
				|| arg.charAt(rpar) != ')')
			return null;
		
		String typeS = arg.substring(0, lpar);
		String name  = arg.substring(lpar + 1, epos);
		String args  = arg.substring(epos + 1, rpar);
		
		int dim;
		
		// A name such as "names[]" becomes "names" with dim 1, which makes parseArgs build an
		// array instead of a single value.
		if (name.endsWith("[]")) {
			dim = 1;
			name = name.substring(0, name.length() - 2);
		} else
			dim = 0;
		
		// Only the exact prefixes "param" and "rparam" are accepted; any other type gives null.
		if (typeS.equals("param"))
			return new StringParam (name, dim, args);
		else if (typeS.equals("rparam"))
			return new RecordParam (name, dim, args);
		else
			return null;
	}

	public abstract static class GenericParam {
		String name;
		int    dim;
		Object value;
		
		protected GenericParam (String name, int dim, String value) {
			this.name = name;
			this.dim  = dim;
			// parseArgs reads dim, so name and dim must be assigned before this virtual call.
			parseArgs (value);
		}
		
		public int getDimensions () {
			return dim;
		}
		
		public String getName () {
			return name;
		}
		
		public abstract int getType ();
		
		public Object getValue () {
			return value;
		}
		
		public abstract void parseArgs (String args);
		
		protected void setValue (Object val) {
			value = val;
		}
		
		public String toString () {
			return new StringBuffer ("SP:(").append (getName ())
					.append ("=").append (getValue ()).append (")").toString ();
		}
	
	}

	static class StringParam extends GenericParam {
		
		public StringParam (String name, int dim, String args) {
			super (name, dim, args);
		}
		
		public int getType () {
			return PARAM_STRING;
		}
		
		public void parseArgs (String args) {

			// if dim(ensioned), return string array
			// e.g. param(names[]=John,Mary,Sue)
			// SP:(names[]=[John, Mary, Sue])
			
			StringParser st = new StringParser (args, ',', '\'');
			// With no tokens, value stays null.
			int count = st.countTokens ();
			
			if (count == 0)
				return;
			
			// Dimensioned parameters keep every comma-separated token in order; otherwise only the
			// first is kept, so "a,b" yields "a".
			if (dim != 0) {
				String[] values = new String[count];
				
				for (int i = 0; i < values.length; ++i)
					values[i] = st.nextToken ();
					
				setValue (values);
			} else
				setValue (st.nextToken ());
		}
	}

	static class RecordParam extends GenericParam {
		
		public RecordParam (String name, int dim, String args) {
			super (name, dim, args);
		}
		
		public int getType () {
			return PARAM_RECORD;
		}
		
		public void parseArgs (String args) {

			// if dim(ensioned), return Record array
			// e.g.
			// rparam(players={id=101;name=John}|{id=132;name=Mary}|{id=256;
			//                name=Sue})
			// SP:(players=[id=101
			//     name=John
			//     , id=132
			//     name=Mary
			//     , id=256
			//     name=Sue
			//     ])
			
			// if non-dim, return IData object (Values, really)
			// e.g.
			// rparam(me={id=101;name=John})
			// SP:(me={id=101
			//     name=John})
			
			StringParser st = new StringParser (args, "|", "'", true);
			int count = st.countTokens ();
			
			if (count == 0)
				return;
			
			// Each "|" group becomes one record entry; a group not wrapped in braces leaves a null
			// element.
			if (dim != 0) {
				Values[] v = new Values[count];
				
				for (int i = 0; i < v.length; ++i)
					v[i] = parseValues (st.nextToken ());
					
				setValue (v);
			} else
				setValue (parseValues (st.nextToken ()));
		}
		
		/**
		 * Strips the braces, splits the body on ';' and wraps each piece as "param(piece)", so
		 * "{id=101;name=John}" yields keys id and name with String values. Returns null for
		 * unbraced or empty input.
		 */
		private Values parseValues (String arg) {
			if (!arg.startsWith ("{") || !arg.endsWith ("}"))
				return null;

			arg = arg.substring (1, arg.length () - 1);
			StringParser st = new StringParser (arg, ";", "'", true);
			int count = st.countTokens ();
			
			if (count == 0)
				return null;
			
			Values nv = new Values ();
			
			for (int i = 0; i < count; ++i) {
				// Pieces that create rejects, such as ones without '=', are skipped. A piece like
				// "tags[]=a,b" becomes a String array, because nested pieces are parsed as
				// StringParam.
				GenericParam sp = create (Strings.cat ("param(", st.nextToken ()
						, ")"));
				
				if (sp != null)
					nv.put (sp.getName (), sp.getValue ());
			}
			
			return nv;
		}
	}

}
