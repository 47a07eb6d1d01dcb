package com.wm.lang.xml.token;

import com.wm.util.Name;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Tag-kind properties shared per tag name; the byType table holds one instance per name, so
 * changing a field there changes it for every tag with that name.
 */
public final class HtmlType implements Cloneable
{

// _________________________________________________________

	private static Hashtable byType;
	private static Hashtable alsoAddAs;
	private static Hashtable convertTags;

	private static final Name para;

	public static final String docTag  = "_DOCUMENT_";
	public static final String xmlTag  = "_DXML_";
	public static final String htmlTag = "_DHTML_";

	public static HtmlType defHTML,
							defXML,
							docTAG;		// _DOCUMENT_

	public Name			name;
	public boolean		isEmpty,			// <tag> needs no close (like BR)
						isPretty;			// see HtmlType.willEndTag()
	public boolean      isStructural;
	public boolean      allowPara;
	public boolean      allowNest;
	public Name       	wantsParent;
	public String[]		closeTags;			// tags that end this one
	public boolean		isParagraph;
	public boolean		squeeze;
	public Name			urlAttribute;		// name of attribute w/possible url val (ie: "href")

// ______________________________________________________________
/* Html Types
byte    isEmpty;		// 0 - tag w/ no related close ( <Br>   )
// 1 - has matching close (<P> </P>)
byte    isPretty;		// 0 - can be done in one line
// 1 - usually more than one line
// 2 - block element must be on own line
boolean allowNest;		// false== cant nest move past to end of tag (Like A)
boolean allowPara;
boolean isParagraph;	// closes paragraph if open (all tags after)
String  closeTags;		// tags that end this one
squeeze;
// 1 - ok to squeeze spaces
// 0 - contents are preformatted (like PRE, SCRIPT)
*/

// ____________________________________________________________

	public HtmlType(Name name, boolean isEmpty, boolean isPretty,
		boolean isStructural, boolean allowNest, boolean allowPara,
		String closeTags, boolean squeeze)
	{
		// An empty or all-whitespace closeTags string gives a zero-length array, which willEndTag
		// treats as having no close tags.
		this(name, isEmpty, isPretty, isStructural, allowNest, allowPara,
			HtmlType.parseCloseTags(closeTags), squeeze);
	}
	
	public HtmlType(Name name, boolean isEmpty, boolean isPretty,
		boolean isStructural, boolean allowNest, boolean allowPara,
		String[] closeTags, boolean squeeze)
	{
		// This is an identity compare, so isParagraph is set only when name is the same instance
		// as para. Instances built while para is still null never get it.
		if (name == para) {
			isParagraph = true;			// close open paragraph
		}
		else {
			isParagraph = false;
		}

		this.name = name;
		this.isEmpty = isEmpty;
		this.isPretty = isPretty;
		this.isStructural = isStructural;
		this.allowNest = allowNest;
		this.allowPara = allowPara;
		this.squeeze = squeeze;

		this.closeTags = closeTags;
	}

	/**
	 * A type already registered under the same name is replaced, and the argument is returned so
	 * callers can chain.
	 */
	public static synchronized HtmlType addType(HtmlType t)
	{
		byType.put(t.name, t);
		return t;
	}

	/**
	 * Maps an alternate spelling to its canonical name, for example "IMAGES" to IMG. Any other
	 * string comes back as its own Name.
	 */
	public static Name equivalent(String t)
	{
		Name name = Name.create(t);
		Name equiv = (Name)convertTags.get(name);
		return (equiv) == null ? name : equiv;
	}

	/**
	 * Returns null for a null tag and for tags with no secondary name; only OL, UL and H1 to H6
	 * have one.
	 */
	public static Name getAlsoAddAs(Name tag)
	{
		if (tag == null)
			return null;
		return (Name)alsoAddAs.get(tag);
	}

	/**
	 * Never returns null for an unknown name. The name gets a copy of the _DHTML_ defaults, which
	 * is registered so later lookups return that same object.
	 */
	public static HtmlType getType(Name name)
	{
		HtmlType type = null;

		if (name != null) {
			type = (HtmlType)byType.get(name);
			if (type != null)
				return type;
		}

		try {
			type = (HtmlType)defHTML.clone();		// unknown tag
		} catch (CloneNotSupportedException e) {
			return null;
		}

		// save this *unique* tag type
		if (name != null)
			type.name = name;

		return addType(type);
	}

	public static HtmlType getType(String name)
	{
		// Unlike getType(Name), an unknown name returns null and nothing is registered.
		return (HtmlType)byType.get(Name.create(name));
	}


	// static constructor
	private static void initialize()
	{
		// Keys are the external names and values are the names used internally. The mapping goes
		// one way only.
		String[][] convert = {
			// singular names are used internally - convert
			// before use. These are the external alternates
			{"DOC",			"_DOCUMENT_"},
			{"DOCUMENT",	"_DOCUMENT_"},
			{"IMAGE",		"IMG"},
			{"ANCHOR",		"A"},
			{"PARA",		"P"},
			{"ITEM",		"LI"},
			{"LINKS",       "LINK"},
			{"LISTS",		"LIST"},
			{"INPUTS",		"INPUT"},
			{"ITEMS",		"LI"},
			{"HEADINGS",	"HEADING"},
			{"TABLES",		"TABLE"},
			{"FORMS",		"FORM"},
			{"IMAGES",		"IMG"},			// note: "TABLE" won't convert to "TABLES"
			{"ANCHORS",		"A"},
			{"PARAS",		"P"},
			};

		// fill hashtable for later conversion (see equivalent())
		convertTags = new Hashtable(convert.length);
		for(int i=0;i<convert.length;i++) {
			convertTags.put(Name.create(convert[i][0]), Name.create(convert[i][1]));
		}
		// Columns 1 to 6 hold isEmpty, the pretty/structural level, allowNest, allowPara, squeeze
		// and the closeTags list.
		String[][] known = {
			//		Name     0	1	2	3	4	5	6			
			{	HtmlType.htmlTag,   "0","0","0","0","1",""	},
			{	HtmlType.xmlTag,   "1","0","0","0","1",""	},
			{	HtmlType.docTag,    "1","0","0","1","1",""	},
			{	"OBJECT",		    "1","0","0","1","1",""	},
			{	"LAYER",		    "1","0","0","1","1",""	},
			{	"LABEL",		    "1","0","0","1","1",""	},
			{	"TBODY",		    "1","0","0","1","1",""	},
			{	"!--",			"0","0","0","0","1",""	},
			{	"A",			"1","2","0","0","1",
				"TH /TH TD /TD TR /TR TABLE /TABLE"	},
			{	"ADDRESS",		"1","0","0","0","1",""	},
			{	"APPLET",		"1","0","0","0","1",""	},
			{	"AREA",			"0","0","0","0","1",""	},
			{	"B",			"1","1","0","0","1",""	},
			{	"BASE",			"0","0","0","0","1",""	},
			{	"BASEFONT",		"0","0","0","0","1",""	},
			{	"BIG",			"1","1","0","0","1",""	},
			{	"BLOCKQUOTE",	"1","1","0","0","1",""	},
			{	"BODY",			"1","2","0","1","1",""	},
			{	"BR",			"0","0","0","0","1",""	},
			{	"CENTER",		"1","1","0","0","1",""	},
			{	"CITE",			"1","2","0","0","1",""	},
			{	"CODE",			"1","1","0","0","1",""	},
			{	"DFN",			"1","1","0","0","1",""	},
			{	"DL",			"1","0","1","0","1",""	},
			{	"DIV",			"1","0","1","1","1",""	},
			{	"EM",			"1","1","0","0","1",""	},
			{	"FONT",			"1","2","0","1","1",
				"TH /TH TD /TD TR /TR TABLE /TABLE LI /LI /A" },
			{	"FORM",			"1","0","0","0","1",""	},
			{	"FRAME",		"0","0","0","0","1",""	},
			{	"FRAMESET",		"1","0","0","0","1",""	},
			{	"H1",			"1","1","0","0","1",""	},
			{	"H2",			"1","1","0","0","1",""	},
			{	"H3",			"1","1","0","0","1",""	},
			{	"H4",			"1","1","0","0","1",""	},
			{	"H5",			"1","1","0","0","1",""	},
			{	"H6",			"1","1","0","0","1",""	},
			{	"HEAD",			"1","0","0","0","1",""	},
			{	"HR",			"0","0","0","0","1",""	},
			{	"HTML",			"1","2","0","1","1",""	},
			{	"I",			"1","1","0","0","1",""	},
			{	"IMG",			"0","0","0","0","1",""	},
			{	"ISINDEX",		"0","0","0","0","1",""	},
			{	"KBD",			"1","1","0","0","1",""	},
			{	"LINK",			"0","0","0","0","1",""	},
			{	"MAP",			"1","0","0","0","1",""	},
			{	"META",			"0","0","0","0","1",""	},
			{	"NOBR",			"1","1","0","0","1",""	},
			{	"OL",			"1","0","1","0","1",""	},
			{	"P",			"1","2","0","1","1",
				"PRE LI TD TH DD /*"	},
			{	"PARAM",		"0","0","0","0","1",""	},
			{	"PRE",			"1","2","0","0","0",
				"TH /TH TD /TD TR /TR /TABLE"	},
			{	"S",			"1","1","0","0","1",
				"/STRONG"								},
			{	"SAMP",			"1","1","0","0","1",""	},
			{	"SMALL",		"1","1","0","0","1",""	},
			{	"SUB",			"1","1","0","0","1",""	},
			{	"SUP",			"1","1","0","0","1",""	},
			{	"SCRIPT",		"1","0","0","0","0",""	},
			{	"STRIKE",		"1","1","0","0","1",""	},
			{	"STRONG",		"1","1","0","0","1",
				"/S"									},
			{	"STYLE",		"1","1","0","0","1",""	},
			{	"TABLE",		"1","0","1","0","1",""	},
			{	"TITLE",		"1","0","0","0","1",""	},
			{	"TT",			"1","1","0","0","1",""	},
			{	"U",			"1","1","0","0","1",""	},
			{	"UL",			"1","0","1","0","1",""	},
			{	"VAR",			"1","1","0","0","1",""	},
			{	"INPUT",		"0","0","0","0","1",""	},
			{	"SELECT",		"1","0","0","1","1",""	},
			{	"OPTION",		"1","0","0","0","1",
				"/SELECT"								},
			{	"TEXTAREA",		"1","0","0","1","1",""	},
			{	"TR",			"1","2","0","1","1",
				"/TABLE"								},
			{	"TD",			"1","2","0","1","1",
				"/TABLE TR /TR TH /TH"					},
			{	"TH",			"1","2","0","1","1",
				"/TABLE TR /TR TD /TD"					},
			{	"LI",			"1","0","0","1","1",
				"UL /UL OL /OL TR /TR TH /TH TD /TD /TABLE"},
			{	"DD",			"1","0","0","0","1",
				"/DL DT /DT"							},
			{	"DT",			"1","0","0","0","1",
				"/DL DD /DD"							},
			{	"LINE",			"1","2","0","0","1",""	},
			/* not real html, added for convenience */
			{	"SEC-DOCUMENT",	"1","0","0","0","1",""	},
		};

		byType = new Hashtable(known.length);
		for(int i=0;i<known.length;i++) {
			// The BR row "0","0","0","0","1","" gives isEmpty true, isPretty false, isStructural
			// false, allowNest false, allowPara false, squeeze true and no close tags. A level of
			// "2" sets both isPretty and isStructural.
			addType(new HtmlType(Name.create(known[i][0]), 	// name
				(!known[i][1].equals("1")),							// isEmpty
				(!known[i][2].equals("0")),						// isPretty
				known[i][2].equals("2"),					// isStructural
				known[i][3].equals("1"),					// allowNest
				known[i][4].equals("1"),					// allowPara
				known[i][6],										// closeTags
				known[i][5].equals("1")) );				// squeeze
		}


		// add know url tags
		getType("A").urlAttribute = Name.create("HREF");
		getType("IMG").urlAttribute = Name.create("SRC");

		getType("FRAME").urlAttribute = Name.create("SRC");
		getType("FORM").urlAttribute = Name.create("ACTION");

		getType("INPUT").urlAttribute = Name.create("SRC");

		getType("TABLE").urlAttribute = Name.create("BACKGROUND");
		getType("TD").urlAttribute = Name.create("BACKGROUND");
		getType("TH").urlAttribute = Name.create("BACKGROUND");
		getType("BODY").urlAttribute = Name.create("BACKGROUND");

		getType("AREA").urlAttribute = Name.create("HREF");
		getType("SCRIPT").urlAttribute = Name.create("SRC");

		getType("BLOCKQUOTE").urlAttribute = Name.create("CITE");
		getType("A").urlAttribute = Name.create("HREF");

		getType("LINK").urlAttribute = Name.create("HREF");
			// Note: <LINK rel="stylesheet" type="text/css">
			//    <LINK rel="up" href="./about.html">
		getType("HEAD").urlAttribute = Name.create("PROFILE");

		getType("BASE").urlAttribute = Name.create("HREF");
			// Used to change url dir for entire doc.

		getType("INPUT").wantsParent = Name.create("FORM");
		getType("SELECT").wantsParent = Name.create("FORM");
		getType("TEXTAREA").wantsParent = Name.create("FORM");
		
		// to prevent a lookup
		defHTML = getType(HtmlType.htmlTag);
		defXML = getType(HtmlType.xmlTag);
		docTAG = getType(HtmlType.docTag);

		String[][] alsoDumpAs = {
			{"OL",		"LIST"},
			{"UL",		"LIST"},

			{"H1",		"HEADING"},
			{"H2",		"HEADING"},
			{"H3",		"HEADING"},
			{"H4",		"HEADING"},
			{"H5",		"HEADING"},
			{"H6",		"HEADING"},
		};

		alsoAddAs = new Hashtable(alsoDumpAs.length);
		for(int i=0;i<alsoDumpAs.length;i++) {
			alsoAddAs.put(Name.create(alsoDumpAs[i][0]),
				Name.create(alsoDumpAs[i][1]));
		}
	}

	/**
	 * Splits on whitespace, so "TH /TH TD" gives three entries. A leading "/" means the entry
	 * matches end tags only.
	 */
	static String[] parseCloseTags(String tagString)
	{
		StringTokenizer st = new StringTokenizer(tagString);
		Vector v = new Vector();
		String next;
		while(st.hasMoreTokens()) {
			next = st.nextToken();
			if (!next.equals("")) {
				v.addElement(next);
			}
		}

		String[] closeTags = new String[v.size()];
		v.copyInto(closeTags);
		return closeTags;
	}

	/**
	 * The first initialize runs while para is still null, so no type is marked as a paragraph. The
	 * second call rebuilds every table after para is set, and only then does P get isParagraph.
	 */
	static
	{
		HtmlType.initialize();
		para = Name.create("P");
		HtmlType.initialize();
	}

	public String toString()
	{
		// For A this prints "<A:false:true>": A's row has "1" for isEmpty and level "2".
		return "<" + name + ":" + isEmpty + ":" + isPretty + ">";
	}

	/**
	 * Type 4 is the end-element token type, as SaxTokenSource sets in endElement. Checks run in
	 * order, and the first that matches closes this tag.
	 */
	public boolean willEndTag(Token tag, HtmlType htmlType)
	{
		boolean isEnd = tag.type == 4;

		if (isParagraph && isEnd) {   // cont paragraph only w/ open type tag
			return true;			// any close tag stops <P>
		}

		// Names are compared by identity, so this needs tag.localName to be the same Name instance
		// as this type's name.
		if ((name == tag.localName) && (!allowNest || isEnd )) {
			return true;			// same paragraph
		}

		// An open pretty, non-structural tag ends when a non-empty tag arrives that is either not
		// pretty or structural.
		if (isPretty && !isStructural) {
			if ((!htmlType.isPretty || htmlType.isStructural) && !htmlType.isEmpty) {
				return true;		// open await pretty close
			}
		}

		if (closeTags.length > 0 && tag.localName != null) {
			// For an end tag named TABLE, match is "/TABLE"; for an open TD it is "TD".
			String match = new String((isEnd?"/":"") + tag.localName.toString());

			for (int i = 0; i < closeTags.length; i++) {
				// compare strings - tokens are Names
				if (closeTags[i].equals(match)) {
					return true;		// close this -> finished
				}

				// close non structural tag on /close
				if (isEnd && closeTags[i].equals("/*")) {
					return true;
				}

				if (closeTags[i].equals("*")) {
					return true;		// close always
				}
			}
		}

		return false;		// do not close
	}
}
