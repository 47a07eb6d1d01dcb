/*
 * Splits an XML or HTML character stream into tokens, one per nextToken call, and reuses a single
 * Token object that each call clears and refills. nextToken reads one character and dispatches on
 * it. '<' goes to getElementOrDecl, which handles tags, comments, marked sections, processing
 * instructions and DTD declarations; '&' goes to entity references; anything else is character
 * data. In DTD mode ']' and '>' go to getEndOfSection instead. The helper readers share the
 * InputBuffer cursor, the done flag and the localName/nsPrefix pair set by getName. Declarations
 * fill the entity tables and a list of attribute-list declarations, which processAttributes
 * applies to start tags in XML mode.
 */
package com.wm.lang.xml.token;

import com.wm.lang.xml.AttributeDef;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.XmlName;
import com.wm.lang.xml.token.resources.TokenExceptionBundle;
import com.wm.util.List;
import com.wm.util.Name;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * WMTokenSource - non-validating, tokenizer for XML
 *
 * WMTokenSource can be configured to stop when it encounters an external
 * DTD reference, or it can automatically load, parse, and parse all DTDs 
 * (internal and external).
 */
public final class WMTokenSource implements TokenSource
{
	/**
	 * Entity name given to the document's external ID when getEndOfSection loads the external DTD
	 * subset.
	 */
	static final Name NAME_EXT_SUBSET = Name.create("$ExtDTDSubset$");

	/**
	 * Keywords are compared with equals and are case-sensitive, except DOCTYPE, which
	 * getElementOrDecl upper-cases first. TERM_INCLUDE and TERM_IGNORE are the only values pushed
	 * on includeStack, so getEndOfSection can compare them by reference.
	 */
	static final String TERM_ENTITY = "ENTITY";
	static final String TERM_ELEMENT = "ELEMENT";
	static final String TERM_ATTLIST = "ATTLIST";
	static final String TERM_DOCTYPE = "DOCTYPE";
	static final String TERM_SYSTEM = "SYSTEM";
	static final String TERM_PUBLIC = "PUBLIC";
	static final String TERM_NDATA = "NDATA";
	static final String TERM_EMPTY = "EMPTY";
	static final String TERM_ANY = "ANY";
	static final String TERM_PCDATA = "PCDATA";
	static final String TERM_CDATA = "CDATA";
	static final String TERM_INCLUDE = "INCLUDE";
	static final String TERM_IGNORE = "IGNORE";
	static final String TERM_NOTATION = "NOTATION";
	static final String TERM_ID = "ID";
	static final String TERM_REQUIRED = "REQUIRED";
	static final String TERM_IMPLIED = "IMPLIED";
	static final String TERM_FIXED = "FIXED";

	static final Name DUMMY_ENTITY = Name.create("$InvalidEntity$");

	/**
	 * Lookup for isNameChar over code points 0 to 255; outside that range isNameChar falls back to
	 * Character.isLetterOrDigit. main prints a table literal of this shape from NameCharMethod.
	 */
	static final boolean[] nameCharTable =
	{
	    // #000 - #007
	    false, false, false, false, false, false, false, false,
	    // #008 - #00F
	    false, false, false, false, false, false, false, false,
	    // #010 - #017
	    false, false, false, false, false, false, false, false,
	    // #018 - #01F
	    false, false, false, false, false, false, false, false,
	    // #020 - #027
	    false, false, false, false, false, false, false, false,
	    // #028 - #02F
	    false, false, false, false, false, true,  true,  false,
	    // #030 - #037
	    true,  true,  true,  true,  true,  true,  true,  true,
	    // #038 - #03F
	    true,  true,  false, false, false, false, false, false,
	    // #040 - #047
	    false, true,  true,  true,  true,  true,  true,  true,
	    // #048 - #04F
	    true,  true,  true,  true,  true,  true,  true,  true,
	    // #050 - #057
	    true,  true,  true,  true,  true,  true,  true,  true,
	    // #058 - #05F
	    true,  true,  true,  false, false, false, false, true,
	    // #060 - #067
	    false, true,  true,  true,  true,  true,  true,  true,
	    // #068 - #06F
	    true,  true,  true,  true,  true,  true,  true,  true,
	    // #070 - #077
	    true,  true,  true,  true,  true,  true,  true,  true,
	    // #078 - #07F
	    true,  true,  true,  false, false, false, false, false,
	    // #080 - #087
	    false, false, false, false, false, false, false, false,
	    // #088 - #08F
	    false, false, false, false, false, false, false, false,
	    // #090 - #097
	    false, false, false, false, false, false, false, false,
	    // #098 - #09F
	    false, false, false, false, false, false, false, false,
	    // #0A0 - #0A7
	    false, false, false, false, false, false, false, false,
	    // #0A8 - #0AF
	    false, false, true,  false, false, false, false, false,
	    // #0B0 - #0B7
	    false, false, false, false, false, true,  false, false,
	    // #0B8 - #0BF
	    false, false, true,  false, false, false, false, false,
	    // #0C0 - #0C7
	    true,  true,  true,  true,  true,  true,  true,  true,
	    // #0C8 - #0CF
	    true,  true,  true,  true,  true,  true,  true,  true,
	    // #0D0 - #0D7
	    true,  true,  true,  true,  true,  true,  true,  false,
	    // #0D8 - #0DF
	    true,  true,  true,  true,  true,  true,  true,  true,
	    // #0E0 - #0E7
	    true,  true,  true,  true,  true,  true,  true,  true,
	    // #0E8 - #0EF
	    true,  true,  true,  true,  true,  true,  true,  true,
	    // #0F0 - #0F7
	    true,  true,  true,  true,  true,  true,  true,  false,
	    // #0F8 - #0FF
	    true,  true,  true,  true,  true,  true,  true,  true
	};

	/**
	 * Same layout, read by isNameCharOrColon. getNameTokenInDTD uses it so DTD tokens may contain
	 * ':'. getName in XML mode uses isNameChar instead, so that it can split off a prefix.
	 */
	static final boolean[] nameCharOrColonTable =
	{
	    // #000 - #007
	    false, false, false, false, false, false, false, false,
	    // #008 - #00F
	    false, false, false, false, false, false, false, false,
	    // #010 - #017
	    false, false, false, false, false, false, false, false,
	    // #018 - #01F
	    false, false, false, false, false, false, false, false,
	    // #020 - #027
	    false, false, false, false, false, false, false, false,
	    // #028 - #02F
	    false, false, false, false, false, true,  true,  false,
	    // #030 - #037
	    true,  true,  true,  true,  true,  true,  true,  true,
	    // #038 - #03F
	    true,  true,  true,  false, false, false, false, false,
	    // #040 - #047
	    false, true,  true,  true,  true,  true,  true,  true,
	    // #048 - #04F
	    true,  true,  true,  true,  true,  true,  true,  true,
	    // #050 - #057
	    true,  true,  true,  true,  true,  true,  true,  true,
	    // #058 - #05F
	    true,  true,  true,  false, false, false, false, true,
	    // #060 - #067
	    false, true,  true,  true,  true,  true,  true,  true,
	    // #068 - #06F
	    true,  true,  true,  true,  true,  true,  true,  true,
	    // #070 - #077
	    true,  true,  true,  true,  true,  true,  true,  true,
	    // #078 - #07F
	    true,  true,  true,  false, false, false, false, false,
	    // #080 - #087
	    false, false, false, false, false, false, false, false,
	    // #088 - #08F
	    false, false, false, false, false, false, false, false,
	    // #090 - #097
	    false, false, false, false, false, false, false, false,
	    // #098 - #09F
	    false, false, false, false, false, false, false, false,
	    // #0A0 - #0A7
	    false, false, false, false, false, false, false, false,
	    // #0A8 - #0AF
	    false, false, true,  false, false, false, false, false,
	    // #0B0 - #0B7
	    false, false, false, false, false, true,  false, false,
	    // #0B8 - #0BF
	    false, false, true,  false, false, false, false, false,
	    // #0C0 - #0C7
	    true,  true,  true,  true,  true,  true,  true,  true,
	    // #0C8 - #0CF
	    true,  true,  true,  true,  true,  true,  true,  true,
	    // #0D0 - #0D7
	    true,  true,  true,  true,  true,  true,  true,  false,
	    // #0D8 - #0DF
	    true,  true,  true,  true,  true,  true,  true,  true,
	    // #0E0 - #0E7
	    true,  true,  true,  true,  true,  true,  true,  true,
	    // #0E8 - #0EF
	    true,  true,  true,  true,  true,  true,  true,  true,
	    // #0F0 - #0F7
	    true,  true,  true,  true,  true,  true,  true,  false,
	    // #0F8 - #0FF
	    true,  true,  true,  true,  true,  true,  true,  true
	};

	/**
	 * Lookup for isNameStartChar over 0 to 255. It decides whether '<' begins a start tag, whether
	 * '</' is followed by a name, and whether getAttributes goes on in XML mode.
	 */
	static final boolean[] nameStartCharTable =
	{
	    // #000 - #007
	    false, false, false, false, false, false, false, false,
	    // #008 - #00F
	    false, false, false, false, false, false, false, false,
	    // #010 - #017
	    false, false, false, false, false, false, false, false,
	    // #018 - #01F
	    false, false, false, false, false, false, false, false,
	    // #020 - #027
	    false, false, false, false, false, false, false, false,
	    // #028 - #02F
	    false, false, false, false, false, false, false, false,
	    // #030 - #037
	    false, false, false, false, false, false, false, false,
	    // #038 - #03F
	    false, false, true,  false, false, false, false, false,
	    // #040 - #047
	    false, true,  true,  true,  true,  true,  true,  true,
	    // #048 - #04F
	    true,  true,  true,  true,  true,  true,  true,  true,
	    // #050 - #057
	    true,  true,  true,  true,  true,  true,  true,  true,
	    // #058 - #05F
	    true,  true,  true,  false, false, false, false, true,
	    // #060 - #067
	    false, true,  true,  true,  true,  true,  true,  true,
	    // #068 - #06F
	    true,  true,  true,  true,  true,  true,  true,  true,
	    // #070 - #077
	    true,  true,  true,  true,  true,  true,  true,  true,
	    // #078 - #07F
	    true,  true,  true,  false, false, false, false, false,
	    // #080 - #087
	    false, false, false, false, false, false, false, false,
	    // #088 - #08F
	    false, false, false, false, false, false, false, false,
	    // #090 - #097
	    false, false, false, false, false, false, false, false,
	    // #098 - #09F
	    false, false, false, false, false, false, false, false,
	    // #0A0 - #0A7
	    false, false, false, false, false, false, false, false,
	    // #0A8 - #0AF
	    false, false, true,  false, false, false, false, false,
	    // #0B0 - #0B7
	    false, false, false, false, false, true,  false, false,
	    // #0B8 - #0BF
	    false, false, true,  false, false, false, false, false,
	    // #0C0 - #0C7
	    true,  true,  true,  true,  true,  true,  true,  true,
	    // #0C8 - #0CF
	    true,  true,  true,  true,  true,  true,  true,  true,
	    // #0D0 - #0D7
	    true,  true,  true,  true,  true,  true,  true,  false,
	    // #0D8 - #0DF
	    true,  true,  true,  true,  true,  true,  true,  true,
	    // #0E0 - #0E7
	    true,  true,  true,  true,  true,  true,  true,  true,
	    // #0E8 - #0EF
	    true,  true,  true,  true,  true,  true,  true,  true,
	    // #0F0 - #0F7
	    true,  true,  true,  true,  true,  true,  true,  false,
	    // #0F8 - #0FF
	    true,  true,  true,  true,  true,  true,  true,  true
	};

	/**
	 * Holds only 33 entries, code points 0 to 0x20. isXMLSpace returns false for anything outside
	 * that range, so no character above 0x20 counts as XML white space.
	 */
	static final boolean[] xmlSpaceTable =
	{
	    // #000 - #007
	    false, false, false, false, false, false, false, false,
	    // #008 - #00F
	    false, true,  true,  false, false, true,  false, false,
	    // #010 - #017
	    false, false, false, false, false, false, false, false,
	    // #018 - #01F
	    false, false, false, false, false, false, false, false,
	    // #020 - #020
	    true
	};

	/**
	 * Lookup for isHTMLSpace over 0 to 255; larger code points go to Character.isSpaceChar.
	 */
	static final boolean[] htmlSpaceTable =
	{
	    // #000 - #007
	    false, false, false, false, false, false, false, true,
	    // #008 - #00F
	    true,  true,  true,  true,  true,  true,  false, false,
	    // #010 - #017
	    false, false, false, false, false, false, false, false,
	    // #018 - #01F
	    false, false, false, false, false, false, false, false,
	    // #020 - #027
	    true,  false, false, false, false, false, false, false,
	    // #028 - #02F
	    false, false, false, false, false, false, false, false,
	    // #030 - #037
	    false, false, false, false, false, false, false, false,
	    // #038 - #03F
	    false, false, false, false, false, false, false, false,
	    // #040 - #047
	    false, false, false, false, false, false, false, false,
	    // #048 - #04F
	    false, false, false, false, false, false, false, false,
	    // #050 - #057
	    false, false, false, false, false, false, false, false,
	    // #058 - #05F
	    false, false, false, false, false, false, false, false,
	    // #060 - #067
	    false, false, false, false, false, false, false, false,
	    // #068 - #06F
	    false, false, false, false, false, false, false, false,
	    // #070 - #077
	    false, false, false, false, false, false, false, false,
	    // #078 - #07F
	    false, false, false, false, false, false, false, false,
	    // #080 - #087
	    false, false, false, false, false, false, false, false,
	    // #088 - #08F
	    false, false, false, false, false, false, false, false,
	    // #090 - #097
	    false, false, false, false, false, false, false, false,
	    // #098 - #09F
	    false, false, false, false, false, false, false, false,
	    // #0A0 - #0A7
	    true,  false, false, false, false, false, false, false,
	    // #0A8 - #0AF
	    false, false, false, false, false, false, false, false,
	    // #0B0 - #0B7
	    false, false, false, false, false, false, false, false,
	    // #0B8 - #0BF
	    false, false, false, false, false, false, false, false,
	    // #0C0 - #0C7
	    false, false, false, false, false, false, false, false,
	    // #0C8 - #0CF
	    false, false, false, false, false, false, false, false,
	    // #0D0 - #0D7
	    false, false, false, false, false, false, false, false,
	    // #0D8 - #0DF
	    false, false, false, false, false, false, false, false,
	    // #0E0 - #0E7
	    false, false, false, false, false, false, false, false,
	    // #0E8 - #0EF
	    false, false, false, false, false, false, false, false,
	    // #0F0 - #0F7
	    false, false, false, false, false, false, false, false,
	    // #0F8 - #0FF
	    false, false, false, false, false, false, false, false
	};

	TokenProcessor			tokenProcessor;

	/**
	 *  True when the input is parsed as XML rather than HTML
	 */
	boolean				isXml;
	/**
	 * When true, parameter entity references are expanded and the external DTD subset can be
	 * loaded. When false, skipPERef consumes each parameter entity reference and sets abortDTD.
	 */
	boolean				expandDTD;
	
	/**
	 * The single buffer that every reader moves through. Its current character is the shared
	 * cursor, and most helpers leave it on the first character they did not consume.
	 */
	InputBuffer 			ib;

	/**
	 * Set once the markup of the current token has been fully read. nextToken clears it,
	 * getAttributes stops on it, and getElementOrDecl skips ahead to '>' only while it is still
	 * false.
	 */
	boolean                 done;
	/**
	 * The same object is cleared and returned by every nextToken call, so a caller must copy what
	 * it needs before asking for the next token.
	 */
	Token					token = new Token();
	/**
	 * Buffer position of the current token's first character, recorded by nextToken and copied
	 * into startSourceOffset.
	 */
	int						start;
	/**
	 * Set by any "<!" keyword. While it is true, nextToken routes ']' and '>' to getEndOfSection
	 * and passes the first character through toDTDChar.
	 */
	boolean					readingDTD;
	/**
	 * True inside a '[' ... ']' internal subset. getEndOfSection checks it to decide whether it
	 * must open a subset before feeding in the external one.
	 */
	boolean					readingInternalDtdSubset;
	/**
	 * Makes the external subset load only once; getEndOfSection runs again when it reaches the
	 * "]>" it inserted.
	 */
	boolean					loadedExternalDtdSubset;
	/**
	 * Set by smartSkipSpace on "/>", which changes the start-tag token type from 0 to 5 in
	 * getElementOrDecl.
	 */
	boolean					isEmptyElement;
	/**
	 * Set by skipPERef when a parameter entity reference is skipped rather than expanded. While it
	 * is set, declarations are still scanned but are not added to tables or attribute lists.
	 */
	boolean					abortDTD;
	/**
	 * Set by getNameInDTD when it finds '>' where a name was expected; this ends the attribute
	 * loop in getAttListDecl.
	 */
	boolean                 endAttList = false;

	// Open conditional sections (INCLUDE / IGNORE)
	List					includeStack;
	/**
	 * True inside an IGNORE section. Declarations there are consumed and flagged with
	 * token.ignore, but not recorded.
	 */
	boolean 				ignoringSection;
	// Buffer position where the text of the last expanded parameter entity ends
	int						endOfLastPE;
	
	// General and parameter entity tables
	EntityTable				geTable;
	/**
	 * Parameter entities. The table is created lazily, so it stays null until a '%' entity is
	 * declared or the external subset is loaded; getDtdEntityRef checks for null before any
	 * lookup.
	 */
	EntityTable				peTable;
	/**
	 * Attribute definitions that carry a default value, collected while reading the DTD and
	 * normalized by processDocTypeDecl.
	 */
	List					attsToNormalize;
	/**
	 * Holds one AttListDecl per element name; later declarations for the same element are merged
	 * in by processAttListDecl.
	 */
	List					attListDecls;
	/**
	 * Scratch list reused by processAttributes for attributes not yet matched to a definition; it
	 * is reset on each call.
	 */
	List					attsRemaining = new List();
	/**
	 * External ID of the DOCTYPE, read by getStartOfXmlDTD and used by getSystemID, getPublicID
	 * and getEndOfSection.
	 */
	ExternalID				docExternalID;
	
	/**
	 * Output of getName and getNameInDTD. Callers read these fields right after the call, because
	 * the next name read overwrites them.
	 */
	Name					localName;
	Name					nsPrefix;

	/**
	 * Chooses the buffer class from expandDTD. A syntax of 1 selects XML mode; any other value
	 * starts in HTML mode, where geTable stays null until a DTD keyword, an "xml" processing
	 * instruction or an isXml call creates it.
	 */
	public WMTokenSource(TokenProcessor tp, Reader reader, boolean expandDTD, int syntax, boolean loadOnDemand)
	{
		if(expandDTD) 
			ib = new TrickleBlockInputBuffer(reader);
		else
			ib = new BurstBlockInputBuffer(reader);
			
		this.expandDTD = expandDTD;
		tokenProcessor = tp;
		if (syntax == 1)
			isXml(true);
	}

	public void addAttToNormalize(AttributeDef aspec)
    {
		// The list is created on first use, so a DTD without default values allocates nothing.
		if (attsToNormalize == null)
		{
			attsToNormalize = new List();
		}

		attsToNormalize.addElement(aspec);
	}

	/**
	 *  Close any open streams
	 */
	public void close()
    {
		// Both entity tables are released together with the buffer.
		geTable = null;
		peTable = null;

		ib.close();
	}

	/**
	 * Parses the rest of an ATTLIST declaration, reading one attribute definition per loop pass
	 * until '>' or end of input. Example: "<!ATTLIST a id ID #REQUIRED n CDATA 'x'>" gives element
	 * a two definitions. id has type ID, is required and is also stored as
	 * token.idAttributeLocalName. n has type CDATA and default x, and is queued for normalization.
	 */
	void getAttListDecl() throws IOException, TokenException
    {
		token.ignore = ignoringSection;
		
		// Any DTD declaration switches to XML mode, which also creates geTable if it is missing.
		if( !isXml )
			isXml(true);

		AttListDecl		attListDecl = new AttListDecl();
		Name			attType = null;
		String			tempStr;
		String			attValue = null;
		String			notationValue = null;
		int				next;
		
		token.type = 102;
		token.attListDecl = attListDecl;
		// Cleared so that an ID from an earlier declaration does not carry over; it is set again
		// only when a definition has type ID.
		token.idAttributeLocalName = null;
		skipXmlSpace();				

		getNameInDTD();

		// Inside ignored or aborted parts a missing name is tolerated, because nothing will be
		// recorded.
		if( localName == null && !abortDTD && !ignoringSection )
			throw new TokenException(TokenExceptionBundle.class, TokenExceptionBundle.ATTLIST_ELEMENT_NAME_NOT_FOUND, "");
		attListDecl.elementLocalName = localName;
		attListDecl.elementNSPrefix = nsPrefix;

		skipXmlSpace();		

		next = ib.getCurrent();

		while(next != -1 && next != '>')
		{
			// Remembered so that the end of the pass can tell whether any input was consumed.
			int startingPosition = ib.getPosition();
			
			AttributeDef	attDef = new AttributeDef();

			getNameInDTD();
			
			// Stop once the closing '>' of the declaration has been reached
            if(endAttList) {
                break;
            }
			
			if( localName == null && !abortDTD && !ignoringSection )
				throw new TokenException(TokenExceptionBundle.class, TokenExceptionBundle.ATTLIST_ATTRIBUTE_NAME_NOT_FOUND, "");
			
			skipXmlSpace();
			
			// A null result means the type is not a name. An enumeration starting with '(' is
			// handled below; any other character leaves the type unset and parsing moves on to the
			// default.
			tempStr = getNameTokenInDTD();
			if( tempStr == null )
			{
				if (ib.getCurrent() == '(')
				{
					attDef.setType(AttributeDef.TYPE_ENUMERATION);
					if (abortDTD || ignoringSection)
					{
						// When nothing will be recorded, the whole enumeration is skipped up to
						// ')' or end of input.
						do
						{
							next = ib.getNext();
						}
						while(next != ')' && next != -1);
					}
					else
					{
						int validValueCount = 0;
						// Each character goes through toDTDChar, so parameter entity references
						// inside the list are expanded or skipped.
						for(next=toDTDChar(ib.getNext());next!=')' && next!=-1;next =toDTDChar(ib.getNext()) )
						{
							if(!isXMLSpace(next) && next!='|')
							{
								tempStr = getNameTokenInDTD();
								if(tempStr!=null)
								{
									attDef.addValidValue(tempStr);
									validValueCount++;
									// getNameTokenInDTD stops on the character after the value.
									// Pushing it back lets the loop's getNext read that '|', space
									// or ')' again instead of skipping it. For "(a|b)" this yields
									// a and b, with a count of 2.
									ib.pushBack();
								}
							}
						}
	
						if (validValueCount == 0)
							throw new TokenException(TokenExceptionBundle.class, TokenExceptionBundle.ATTLIST_MISSING_ENUMERATION, "");
					}
					
					if (next == -1)
						throw new TokenException(TokenExceptionBundle.class, TokenExceptionBundle.ATTLIST_MISSING_PARENTHESIS, "");
	
					// Steps past the closing ')'.
					ib.getNext();
				}
			}
			else
			{
				if(!abortDTD && !ignoringSection )
				{
					attType = Name.create(tempStr); 
					// The Name.create result is compared by reference with the AttributeDef type
					// constants. For NOTATION, the text up to ')' is kept as the notation value.
					if( attType == AttributeDef.TYPE_NOTATION )
						notationValue = getNotationValueInDTD();
					else if( attType == AttributeDef.TYPE_ID )
					{
						token.idAttributeNSPrefix = nsPrefix;
						token.idAttributeLocalName = localName;
					}
					attDef.setType(attType);
				}
			}
			
			skipXmlSpace();
			
			next = toDTDChar(ib.getCurrent());
			// "#IMPLIED" clears the required flag. "#FIXED" sets both fixed and required. Any
			// other keyword after '#', REQUIRED included, only sets required.
			if( next == '#')
			{
				ib.getNext();
				tempStr = getNameTokenInDTD();
				if(tempStr!=null && tempStr.equals(TERM_IMPLIED))
					attDef.isRequired(false);
				else
				{
					if( tempStr!=null && tempStr.equals(TERM_FIXED))
						attDef.isFixed(true);
					attDef.isRequired(true);
				}
				skipXmlSpace();
				next = ib.getCurrent();
			}
			
			// Parameter entity references are allowed in the default value. A non-null result
			// leaves the cursor on the closing quote, which the next line consumes.
			attValue = getQuotedLiteralInDTD(true);
			if(attValue != null)
			{
				ib.getNext();
				skipXmlSpace();
				next = ib.getCurrent();
			}
			
			if(!abortDTD && !ignoringSection )
			{
				// Notation attributes also carry the notation value
				if(attType!=AttributeDef.TYPE_NOTATION )
					attDef.setTokenAttribute(new TokenAttribute(nsPrefix, localName, attValue));
				else
					attDef.setTokenAttribute(new TokenAttribute(nsPrefix, localName, attValue, notationValue ));
				
				// Only definitions that have a default value are queued for normalization at the
				// end of the DOCTYPE.
				if( attValue != null )
					addAttToNormalize(attDef);
				attListDecl.addAttributeDef(attDef);
			}
			
			// Fail instead of looping forever when no input was consumed
            if (ib.getPosition() <= startingPosition)
            {
                throw new TokenException(TokenExceptionBundle.class, TokenExceptionBundle.ATTLIST_ATTRIBUTE_NAME_NOT_FOUND, ""); 
            }        
		}
		// Ignored declarations are flagged; repeated ones are merged into the earlier declaration
		if( abortDTD || ignoringSection)
		{
			token.ignore = true;
		}
		else
		{	
			// When the declaration merges into an earlier one for the same element, the token
			// carries no definitions, so each definition is reported only once.
			if(attListDecl.firstAttributeDef != null)
			{
				if(!processAttListDecl(attListDecl))
					token.attListDecl.firstAttributeDef = null;
			}
		}
		// Consumes the '>' and any following white space, and sets done.
		skipToNextDecl();
	}

	/**
	 *  Get the attribute value from the buffer
	 */
	String getAttrValue(boolean isName) throws IOException, TokenException
    {
		String value;
		int next;
		int quoteChar = -1;

		ib.mark();
		next = ib.getCurrent();

		if(next != '\"' && next != '\'' && next != '[' )
		{
			// '=' also ends an unquoted attribute name
			if(isName)
			{
				while(!isHTMLSpace(next) && next != '<' && next != '>' && next != '=' && next!=-1)
					next = ib.getNext();
			}
			else
			{
				while(!isHTMLSpace(next) && next != '<' && next != '>' && next!=-1)
					next = ib.getNext();
			}		
		}
		else
		{
			// if we have a beg. [ set end to ]
			if(next=='[')
				quoteChar = ']';
			else	
				quoteChar = next;
			next = ib.getNext();
			// Re-marked after the opening delimiter so that the returned text excludes it.
			ib.mark();
			// an unterminated value ends at '>' in HTML and at '<' in XML
			if( !isXml)
			{
				while(next != quoteChar && next != '>' && next!=-1)
					next = ib.getNext();
			}
			else
			{
				while(next != quoteChar && next != '<' && next!=-1)
					next = ib.getNext();
			}
			// If the closing delimiter was not found, the character that stopped the scan is left
			// unconsumed, so smartSkipSpace can still see a '>' or '<'.
			if( next != quoteChar )
				quoteChar = -1;
		}

		value = ib.getSelection(-1);
		if(quoteChar > 0)
			ib.getNext();
		// May set done when the tag's '>' follows, which ends the getAttributes loop.
		smartSkipSpace();
		return(value);
	}

	/**
	 *  Peek at the input buffer and process all attributes on start tags
	 */
	void getAttributes() throws IOException, TokenException
    {
		int next;
		if( done )
			return;
		String value;
		Name prevName = null;
		while(!done)
		{
			if( !isXml)
			{
				String nameStr =  getAttrValue(true);
				if( nameStr == null)
				{
					return;
				}
				nameStr = nameStr.toUpperCase();
				nsPrefix = null; 
				localName = Name.create(nameStr);
			}
			else
			{
				next = ib.getCurrent();
				if(!isNameStartChar(next))
					return;
				getName();
				smartSkipSpace();
			}
			
			// Same name twice in a row: stop if the input is exhausted
			if(localName == prevName)
			{
				if(ib.getNext() == -1)
				{
					return;
				}
				ib.pushBack();
			}
			prevName = localName;
			if(ib.getCurrent() == '=')
			{
				ib.getNext();
				smartSkipSpace();
				value = getAttrValue(false);
				token.addAttribute(nsPrefix, localName, value);
			}
			else
			{
				token.addAttribute(nsPrefix, localName, "");
			}
		}
	}

	/**
	 *  Resolve an entity reference in content
	 */
	void getContentEntityRef() throws IOException, TokenException
    {
		int next;
		next = ib.getNext();
		ib.mark();
		String text;

		if( isXml )
		{
			while(next != ';' && next!=-1)
				next = ib.getNext();
			String ref = ib.getSelection(-1);
			text = geTable.resolveRef(ref);
			if (text==null)
			{
				token.setText("");
			}
			else
			{
				token.setText(text);
			}
		}
		else
		{
			int c;
			while(next != ';' && next != '<' && next != '&' && !isHTMLSpace(next) && next!=-1)
				next = ib.getNext();
			if(next == ';')
			{
				c = EntityTable.resolveHtmlRef(ib.getSelection(-1));
				if (c != -1)
				{
					token.setText(EntityTable.toString(c));
				}
			}
			else
				ib.pushBack();
		}
		token.type = 1;
		token.startSourceOffset = start;
		token.endSourceOffset = ib.getPosition() + 1;
	}

	/**
	 *  Dispatch control to XML DTD reader or HTML reader
	 */
	void getDTD() throws IOException, TokenException
    {
		if (isXml)
			getStartOfXmlDTD();
		else
			getHtmlDTD();
	}

	/**
	 *  Capture text between DTD declarations
	 */
	void getDTDSpace() throws IOException
    {
		int	next;

		token.type = 1;
		next = ib.getNext();
		while(next != '<' && next != '%' && next != ']' && next!=-1)
			next = ib.getNext();
		// At end of input nothing is pushed back, so the next call reads -1.
		if(next>=0)
			ib.pushBack();
		token.startSourceOffset = start;
		token.endSourceOffset = ib.getPosition() + 1;
	}

	/**
	 *  Expand a parameter entity reference in place
	 */
	void getDtdEntityRef() throws IOException, TokenException
    {
		// Don't expand PE refs that occur inside PE values.
		if (ib.getPosition() < endOfLastPE)
		{
			return;
		}

		int next = ib.getNext();
		ib.mark();

		while(next != ';' && next!=-1)
			next = ib.getNext();

		if (peTable != null)
		{
			String		ref;
			Entity		entity;

			ref = ib.getSelection(-1);
			entity = peTable.getEntity(Name.create(ref));
			if (entity != null)
			{
				// Write the entity text into the buffer at the reference
				ib.reset();
				ib.pushBack();			// back up to ;
				entity.write(ib);
				endOfLastPE = ib.getPosition();
				ib.reset();
				ib.pushBack();			// back up to %
				ib.pushBack();
			}
		}
	}

	/**
	 *  Return information about an Element Declaration
	 */
	void getElementDecl() throws IOException, TokenException
    {
		int next;
		int start;

		token.type = 201;
		token.ignore = ignoringSection;
		
		if( !isXml )
			isXml(true);
		
		if( abortDTD || ignoringSection)
		{
			skipRestOfDecl();
			return;
		}

		skipXmlSpace();

		getNameInDTD();
		if( localName != null )
		{
			token.nsPrefix = nsPrefix;
			token.localName = localName;
			skipXmlSpace();

			start = ib.getPosition();
			next = ib.getCurrent();
			next =toDTDChar(next);
			while(next != '>' && next !=-1)
			{
				next =toDTDChar(ib.getNext());
			}
			if( next == -1 )
				throw new TokenException(TokenExceptionBundle.class, TokenExceptionBundle.TERMINATED_AMID_ELEMENT_DECL, "");
			// abortDTD can become true during the scan above, when toDTDChar skips a reference
			// through skipPERef.
			if(abortDTD || ignoringSection)
				localName = null;
			else
				token.text = ib.getString(start,ib.getPosition());
			skipToNextDecl();
		}
		else
			skipRestOfDecl();
	}

	/**
	 *  Return information about an Element or DTD
	 */
	void getElementOrDecl() throws IOException, TokenException
    {
		int	next;

		ib.mark();
		next = ib.getNext();

		if (isNameStartChar(next))
		{
			isEmptyElement = false;
			token.type = 0;
			getName();
			token.localName = localName;
			token.nsPrefix = nsPrefix;
			smartSkipSpace();
			getAttributes();
			
			// Attribute-list defaults and normalization apply only in XML mode.
			if (isXml)
				processAttributes();

			if (isEmptyElement)
				token.type = 5;
		}
		else if (next == '!')
		{
			next = ib.getNext();
			// "<!--" ends at "-->", and the single-dash form "<!-" is also accepted and ends at
			// "->". The end offset drops the terminator: two positions back for "-->", one for
			// "->". Without a terminator the comment text is empty.
			if (next == '-')
			{
				token.type = 200;
				if (ib.getNext() == '-')
				{
					token.startTextOffset = ib.getPosition() + 1;
					if (ib.readUntil("-->"))
						token.endTextOffset = ib.getPosition() - 2;
					else
						token.endTextOffset = token.startTextOffset;
				}
				else
				{
					token.startTextOffset = ib.getPosition();
					if (ib.readUntil("->"))
						token.endTextOffset = ib.getPosition() - 1;
					else
						token.endTextOffset = token.startTextOffset;
				}
		    	if( readingDTD )
    				skipToNextDecl();
				done = true;
			}
			else if (next == '[')
			{
				ib.getNext();

				skipXmlSpace();
				String sectionType;
				// Inside an IGNORE section the keyword is not read and every nested section counts
				// as IGNORE.
				if( ignoringSection )
				{
					sectionType = TERM_IGNORE;
				}
				else
				{
					sectionType = getNameTokenInDTD();
					skipXmlSpace();
				}
				if( sectionType == null )
				{
					throw new TokenException(TokenExceptionBundle.class, TokenExceptionBundle.NAME_TOKEN_SHOULD_FOLLOW, "");					
				}
				// While ignoring, a missing '[' is tolerated and the character is pushed back.
				if( ib.getCurrent() != '[')
				{
					if( !ignoringSection )
						throw new TokenException(TokenExceptionBundle.class, TokenExceptionBundle.MISSING_BRACE, "");					
					ib.pushBack();
				}
				
				done = true;

				if(sectionType.equals(TERM_CDATA))
				{
					token.type = 2;
					// The text runs from after the inner '[' to just before "]]>". An end offset
					// that falls before the start is reported as unterminated CDATA.
					token.startTextOffset = ib.getPosition() + 1;
					ib.readUntil("]]>");
					token.endTextOffset = ib.getPosition() - 2;
					if( token.endTextOffset < token.startTextOffset )
						throw new TokenException(TokenExceptionBundle.class, TokenExceptionBundle.TERMINATE_AMID_CDATA, "");
				}
				else if(!readingDTD)
				{
						throw new TokenException(TokenExceptionBundle.class, TokenExceptionBundle.FOUND_INCLUDE_IGNORE, "");					
				}
				else if(sectionType.equals(TERM_INCLUDE))
				{
					token.type = 206;
					if(includeStack == null)
						includeStack = new List();
						
					// An INCLUDE nested in an IGNORE section is pushed as IGNORE, so closing it
					// does not end the outer ignore.
					if(ignoringSection)
						includeStack.addElement(TERM_IGNORE);
					else
					 	includeStack.addElement(TERM_INCLUDE);
					
					skipToNextDecl();
				}
				else if(sectionType.equals(TERM_IGNORE))
				{
					token.type = 207;
					if(includeStack == null)
						includeStack = new List();
					
					ignoringSection = true;
					
					includeStack.addElement(TERM_IGNORE);
					skipToNextDecl();
				}
				else
					throw new TokenException(TokenExceptionBundle.class, TokenExceptionBundle.UNRECOGNIZE_CONSTRUCT, "", sectionType);					
			}
			else if (isNameStartChar(next))
			{
				String declType;
				
				// Any "<!" keyword puts the source into DTD mode, which changes how nextToken
				// reads the following characters.
				readingDTD = true;
				declType = getNameTokenInDTD();
				if( declType.equals(TERM_ENTITY) )
				{
					getEntityDecl();
				}
				else if( declType.equals(TERM_ELEMENT) )
				{
					getElementDecl();
				}
				else if( declType.equals(TERM_ATTLIST) )
				{
					getAttListDecl();
				}
				else if( declType.toUpperCase().equals(TERM_DOCTYPE) )
				{
					getDTD();
				}
				else if( declType.equals(TERM_NOTATION) )
				{
					getNotationDecl();
				}
				else
				{
					token.type = 999;
					smartSkipSpace();
				}
			}
			else
			{
				token.type = 999;
			}
		}
		else if (next == '/')
		{
			ib.getNext();
			token.type = 4;
			skipXmlSpace();
			if (isNameStartChar(ib.getCurrent()))
			{
				getName();
				token.localName = localName;
				token.nsPrefix = nsPrefix;
			}
			smartSkipSpace();
		}
		else if (next == '?')
		{
			getPI();
		}
		else if(next == '<' && isXml) 
		{
			throw new TokenException(TokenExceptionBundle.class, TokenExceptionBundle.DUPLICATE_START_TAG, "");					
		}
		else
		{
			token.type = 1;
		}

		// Constructs that did not reach their end skip to the next '>', so malformed markup loses
		// at most the rest of that tag.
		if (!done && next != '>')
		{
			// Skip to the end of the tag
			ib.readUntil('>');
		}
		token.startSourceOffset = start;
		token.endSourceOffset = ib.getPosition() + 1;
	}

	/**
	 *  Handle the end of a conditional section or of the DOCTYPE declaration
	 */
	void getEndOfSection() throws IOException, TokenException
    {
		ib.mark();
		if( ib.getCurrent() == ']')
		{
			ib.getNext();
			skipXmlSpace();
		}
		if(ib.getCurrent() == ']')
		{
			if(ib.getNext() != '>')
			{
				// Inside an ignored section a ']' without '>' is tolerated and returned as an
				// ignored token.
				if( !ignoringSection )
					throw new TokenException(TokenExceptionBundle.class, TokenExceptionBundle.INCLUDE_NOT_TERMINATED, "");					
				this.token.type = 201;
				this.token.ignore = true;
				done = true;
				return;
			}
			if( includeStack == null || includeStack.size() == 0 )
			{
				throw new TokenException(TokenExceptionBundle.class, TokenExceptionBundle.CONDITIONAL_SECTION_NOT_STARTED, "");					
			}
			else
			{
				// After the pop, ignoring continues only while the new top entry is IGNORE.
				// Example: with [INCLUDE, IGNORE], closing the IGNORE leaves [INCLUDE] and
				// ignoring ends.
				includeStack.removeLastElement();
				if( includeStack.size() == 0)
					ignoringSection = false;
				else
				{
					if( ignoringSection && ((String)includeStack.lastElement()) == TERM_INCLUDE )
						ignoringSection = false;
				}					
				this.token.type = 208;
				skipToNextDecl();
				done = true;
				return;
			}
		}
		// While ignoring, any other character is returned as an ignored token.
		if( ignoringSection)
		{
			this.token.type = 201;
			this.token.ignore = true;
			done = true;
			return;
		}
		if(ib.getCurrent() != '>')
		{
			throw new TokenException(TokenExceptionBundle.class, TokenExceptionBundle.DTD_NOT_TERMINATED, "");					
		}
		
		String systemID = getSystemID();
		// The external subset is loaded at most once, and only when expanding with a known system
		// ID; otherwise the '>' ends the DOCTYPE.
		if (expandDTD && systemID != null && !loadedExternalDtdSubset)
		{
			if (peTable == null)
			{
				peTable = new EntityTable(false); 
			}

			Entity externalSubset = new ExternalEntity(NAME_EXT_SUBSET, docExternalID);

			// Close off this declaration and feed it back into ib
			ib.reset();
			if (!readingInternalDtdSubset)
			{
				ib.write(" [\n");
				readingInternalDtdSubset = true;				// make sure that we close off internal subset later
			}
			ib.pushReader(new StringReader("\n]>\n"));

			externalSubset.write(ib);
			ib.pushBack();	// back up to >

			loadedExternalDtdSubset = true;
			skipToNextDecl();
			// The recursive call fills the same token with the first token of the inserted text.
			nextToken();
		}
		else
		{
			// return the > as the end of the DOCTYPE declaration
			this.token.type = 104;

			// DTD mode ends here. Defaults are normalized now that every entity declaration has
			// been read.
			readingDTD = false;
			readingInternalDtdSubset = false;

			processDocTypeDecl();
			this.token.startSourceOffset = start;
			this.token.endSourceOffset = ib.getPosition() + 1;
		}
	}

	/**
	 * Reads the rest of an ENTITY declaration. A '%' sends the entity to peTable, which is created
	 * on demand; otherwise it goes to geTable. A quoted value becomes a StringEntity, and an
	 * external ID becomes an ExternalEntity. Example: "<!ENTITY % p 'x'>" adds p with text x to
	 * peTable.
	 */
	void getEntityDecl() throws IOException, TokenException
    {
		token.type = 205;
		
		if( !isXml )
			isXml(true);
		
		EntityTable table = geTable;
		skipXmlSpace();		

		int next = ib.getCurrent();

		if( next == '%')
		{
			if( peTable == null )
			{
				peTable = new EntityTable(false); 
			}
			table = peTable;
			
			next = ib.getNext();
			skipXmlSpace();		
			next = ib.getCurrent();
		}

		String name = getNameTokenInDTD();

		Name entityName = null;
		if(name == null )
		{
			if( !abortDTD && !ignoringSection )
				throw new TokenException(TokenExceptionBundle.class, TokenExceptionBundle.MISSING_ENTITY_NAME, "");					
		}
		else
		{
			entityName = Name.create(name);
		}
		skipXmlSpace();		

		// Entity values are stored raw; parameter references inside them are not handled here.
		String value = getQuotedLiteralInDTD(false);

		if(value != null )
		{
			if(!abortDTD && !ignoringSection )
				table.addEntity( new StringEntity(entityName, table, value ) );
			ib.getNext();
			skipXmlSpace();
		}	
		else
		{
			ExternalID id = getExternalID();
			if(!abortDTD && !ignoringSection )
			{
				if(id==null)
					throw new TokenException(TokenExceptionBundle.class, TokenExceptionBundle.EXPECTING_ID, "");					
				else
					table.addEntity( new ExternalEntity(entityName, id) );
			}
		}

		skipRestOfDecl();
	}

	/**
	 * Reads "SYSTEM 'uri'" or "PUBLIC 'pubid' 'uri'". Returns null when there is no keyword, when
	 * the keyword is unknown, or when PUBLIC has no literal. The system ID is qualified against
	 * the stream's base URL, and the cursor ends just past the system literal's closing quote.
	 */
	ExternalID getExternalID() throws IOException, TokenException
    {
		String externalType = getNameTokenInDTD();
		String id;

		if (externalType == null)
			return(null);

		skipXmlSpace();
		ExternalID externalID = new ExternalID();
		
		if (externalType.equals(TERM_PUBLIC))
		{
			id = getQuotedLiteralInDTD(false);
			if(id == null )
				return(null);
			externalID.publicID = id;
			ib.getNext();
			skipXmlSpace();
		}
		else if(!externalType.equals(TERM_SYSTEM))
			return(null);

		externalID.systemID = getQuotedLiteralInDTD(false);
		// Inside ignored or aborted parts a missing system ID is not an error, and the path is not
		// qualified.
		if(!abortDTD && !ignoringSection )
		{
			if (externalID.systemID == null)
				throw new TokenException(TokenExceptionBundle.class, TokenExceptionBundle.MISSING_SYSTEM_ID, "");					
			externalID.qualifyPath(ib.getBaseStreamUrl());
		}
		ib.getNext();

		return(externalID);
	}

	/**
	 *  Return information about the DTD
	 */
	void getHtmlDTD() throws IOException
    {
		token.type = 101;
			
		int next = ib.getCurrent();
		while(next != '>' && next != -1)
		{
			next = ib.getNext();
		}
		readingDTD = false;
		done = true;
	}

	/*
	 *  Read a name; in XML mode a namespace prefix is split off
	 */
	void getName() throws IOException
    {
		String name;
		ib.mark();

		if( isXml )
		{
			int next;
			
			while (isNameChar(ib.getNext()));
			
			name = ib.getSelection(-1);
			if(name == null)
				name = ib.getSelection(0);
		
			next = ib.getCurrent();

			if (next == ':' && isNameStartChar(ib.getNext()))
			{
				nsPrefix = Name.create(name);
				ib.mark();
				while (isNameChar(ib.getNext()));
				name = ib.getSelection(-1);
				if(name == null)
					name = ib.getSelection(0);
				localName = Name.create(name);
			}
			else
			{
				nsPrefix = null; 
				localName = Name.create(name);
			}
		}
		else
		{
            while (isNameCharOrColon(ib.getNext()))
				;
			name = ib.getSelection(-1);
			if( name == null)
				name = ib.getSelection(0);
			nsPrefix = null; 
			localName =
				HtmlType.equivalent(name.toUpperCase());
		}
	}


	/**
	 * Read a name inside the DTD, handling parameter entity references first
	 */
	void getNameInDTD() throws IOException, TokenException
    {
		skipXmlSpace();
		endAttList = false;
		int position = ib.getCurrent();
        if(position == '>')
        {
            endAttList = true;
        }
        toDTDChar(position);
		skipXmlSpace();

		if(isNameStartChar( toDTDChar(ib.getCurrent()))) 
			getName();
		else
		{
			nsPrefix = null;
			localName = null;
		}
	}


	/**
	 * Read a name token inside the DTD
	 */
	String getNameTokenInDTD() throws IOException, TokenException
    {
		int next = toDTDChar(ib.getCurrent());

		if (isNameCharOrColon(next))
		{
			ib.mark();
            while (isNameCharOrColon(next = ib.getNext()));
			String name = ib.getSelection(-1);
			if (name != null && name.length() != 0)
			{
				return name;
			}
		}
		return null;
	}

	/**
	 *  Return information about a Notation Declaration
	 */
	void getNotationDecl() throws IOException
    {
		token.type = 202;
		if( !isXml )
				isXml(true);
		skipRestOfDecl();
	}

	/**
	 *  Read in and return the notation after a type attribute
	 */
	String getNotationValueInDTD() throws IOException, TokenException
    {
		String notationValue;
		int	next;
		

		skipXmlSpace();

		ib.mark();
		next = ib.getNext();
		
		while(next != -1 && next != ')')
		{
			next = ib.getNext();
		}
		
		notationValue = ib.getSelection(0);
		if (notationValue != null && notationValue.length() != 0)
		{
			next = ib.getNext();
			return notationValue;
		}
		return(null);
	}

	/**
	 *  Capture character data until markup or an entity reference
	 */
	private void getPCData() throws IOException
    {
		int next;

		token.type = 1;
		next = ib.getNext();
		while(next != '<' && next != '&' && next!=-1)
			next = ib.getNext();
		if(next>=0)
			ib.pushBack();

		token.startSourceOffset = start;
		token.endSourceOffset = ib.getPosition() + 1;
	}

	/**
	 *  Read a processing instruction
	 */
	void getPI() throws IOException, TokenException
    {
		int databegin;

		ib.getNext();
		skipXmlSpace();
		token.type = 204;
		getNameInDTD();
		token.localName = localName;
		// an "xml" or "XML" target switches to XML parsing
		if (localName == Document.xmlName)
		{
			isXml(true);
		}
		else if (localName == Document.XMLName)
		{
			isXml(true);
			localName = Document.xmlName;
		}
		skipXmlSpace();

		databegin = ib.getPosition();

	    // With no data the cursor is already on '?'; backing up one lets readUntil find the whole
	    // "?>".
	    if (ib.getCurrent() == '?') 
			ib.pushBack();

	    ib.readUntil("?>");

  		token.startTextOffset = databegin;
		token.endTextOffset = ib.getPosition() - 1;
		done = true;
	}


	public String getPublicID()
    {
		if (docExternalID != null)
		{
			return docExternalID.publicID;
		}
		return null;
	}

	/**
	 * Returns null when the cursor, after any '%' expansion, is not on a quote. Otherwise returns
	 * the text between the quotes and leaves the cursor on the closing quote, which callers
	 * consume with getNext. Only when allowPERefs is true are '%' references inside handled and
	 * the text passed through EntityTable.expandString.
	 */
	String getQuotedLiteralInDTD(boolean allowPERefs) throws IOException, TokenException
    {
		int	next;
		int delim;
		next = toDTDChar(ib.getCurrent());
		if( next != '\'' && next != '\"')
			return(null);
		delim = next;
		next = ib.getNext();
		int start = ib.getPosition();
		while (next != delim && next != -1)
		{
			if (next == '%' && allowPERefs)
			{
				if (expandDTD)
				{
					getDtdEntityRef();
					// The inserted text is stepped over, not rescanned, so the loop resumes where
					// that text ends.
					if (ib.getPosition() < endOfLastPE)
					{
						ib.gotoPosition(endOfLastPE - 1);
					}
				}
				else
					skipPERef();
			}
			next = ib.getNext();
		}
		String rawValue = ib.getString(start, ib.getPosition());
		if (allowPERefs)
		{
			return EntityTable.expandString(rawValue, null, true);
		}
		else
		{
			return rawValue;
		}
	}

	public SourceBuffer getSourceBuffer()
	{
		return ib;
	}

	/**
	 * Reads the root name and optional external ID after DOCTYPE. On '>' the character is pushed
	 * back, so the next nextToken, still in DTD mode, reads it and getEndOfSection ends the
	 * DOCTYPE. On '[' the internal subset follows.
	 */
	void getStartOfXmlDTD() throws IOException, TokenException
    {
		token.type = 103;

		skipXmlSpace();
		int	next = ib.getCurrent();
		getName();
		if (localName == null)
		{
			while (next != '[' && next != '>' && next != -1)
			{
				next = ib.getNext();
			}
		}
		else
		{
			token.nsPrefix = nsPrefix;
			token.localName = localName;
		}
		skipXmlSpace();

		next = ib.getCurrent();
		if (next != '[' && next != '>')
		{
			docExternalID = getExternalID();
			skipXmlSpace();
			
			next = ib.getCurrent();
		}
		if( next == '>')
		{
			readingInternalDtdSubset = false;
			ib.pushBack();
			done = true;
		}
		else
		{
			readingInternalDtdSubset = true;
			skipToNextDecl();
		}
	}

	public String getSystemID()
    {
		if (docExternalID != null)
		{
			return docExternalID.systemID;
		}
		return null;
	}

	static boolean isCharacter(int ch)
	{
		return(Character.isLetter((char)ch)); 
	}

	static boolean isCombiningChar(int ch)
	{
		return(false);
	}

	static boolean isExtenderChar(int ch)
	{
		return(false);
	}

	/**
	 * Values past the table and negative values go to Character.isSpaceChar of the cast char. End
	 * of input (-1) casts to U+FFFF, which is not a space char, so -1 never counts as space.
	 */
	public static boolean isHTMLSpace(int ch)
	{
		if (ch >= htmlSpaceTable.length || ch < 0)
		{
			return(Character.isSpaceChar((char)ch));
		}
		else
		{
			return(htmlSpaceTable[ch]);
		}
	}

	/**
	 * As in isHTMLSpace, -1 casts to U+FFFF, which is neither a letter nor a digit, so end of
	 * input ends any name scan.
	 */
	public static boolean isNameChar(int ch)
	{
		if (ch >= nameCharTable.length || ch < 0)
		{
			return(Character.isLetterOrDigit((char)ch));
		}
		else
		{
			return(nameCharTable[ch]);
		}
	}

	static boolean isNameCharOrColon(int ch)
	{
		if (ch >= nameCharOrColonTable.length || ch < 0)
		{
			return(Character.isLetterOrDigit((char)ch));
		}
		else
		{
			return(nameCharOrColonTable[ch]);
		}
	}

	public static boolean isNameStartChar(int ch)
	{
		if (ch >= nameStartCharTable.length || ch < 0)
		{
			return(Character.isLetter((char)ch));
		}
		else
		{
			return(nameStartCharTable[ch]);
		}
	}

	static boolean isPubidChar(int ch)
	{
		return(ch == ' ' || ch == '\r' || ch == '\n'
			|| ch >= 'a' && ch <= 'z'
			|| ch >= 'A' && ch <= 'Z'
			|| ch >= '0' && ch <= '9'
			|| ch == '-' || ch == '\'' || ch == '(' || ch == ')'
			|| ch == '+' || ch == ',' || ch == '.' || ch == '/'
			|| ch == ':' || ch == '=' || ch == '?');
	}

	/*
	 *  General utility function -- is the given char a whitespace char
	 */
	public static boolean isXMLSpace(int ch)
	{
		// Negative values, end of input included, fall here and are not white space.
		if (ch >= xmlSpaceTable.length || ch < 0)
		{
			return(false);
		}
		else
		{
			return(xmlSpaceTable[ch]);
		}
	}

	/**
	 * geTable is created in either mode if it is missing, so the XML paths that use it find a
	 * table after any call.
	 */
	public void isXml(boolean isXml)
    {
		if (geTable == null)
			geTable = new EntityTable(true);
		this.isXml = isXml;
	}

	/**
	 * Prints each lookup table as Java source from its predicate, so a table can be rebuilt after
	 * its predicate changes.
	 */
	public static void main(String[] args)
	{
		printCharTable("nameCharTable", new NameCharMethod(), nameCharTable.length);
		printCharTable("nameCharOrColonTable", new NameCharOrColonMethod(), nameCharOrColonTable.length);
		printCharTable("nameStartCharTable", new NameStartCharMethod(), nameStartCharTable.length);
		printCharTable("xmlSpaceTable", new XMLSpaceMethod(), xmlSpaceTable.length);
		printCharTable("htmlSpaceTable", new HTMLSpaceMethod(), htmlSpaceTable.length);
	}

	/**
	 * Returns null at end of input, and otherwise the shared token. In DTD mode the first
	 * character goes through toDTDChar, so a '%' reference at the start is expanded or skipped
	 * before dispatch. End of input in DTD mode also normalizes the collected defaults.
	 */
	public Token nextToken() throws IOException, TokenException
	{
    	done = false;		
		token.clear();

		if( readingDTD )
		{
			int	next = toDTDChar(ib.getNext());
			// start is taken after the first character is read, so it is the position of '<', '&'
			// or the first text character.
			start = ib.getPosition();
			if (next == -1)
			{
				processDocTypeDecl(); 
				done = true;
				return(null);
			}
			else if( next == '<')
			{
				getElementOrDecl();
			}
			else if( next==']' || next =='>')
			{
				getEndOfSection();
			}
			else
			{
				getDTDSpace();
			}
		}
		else
		{
			int	next = ib.getNext();
			start = ib.getPosition();
			if (next == -1)
			{
				done = true;
				return(null);
			}
			else if( next == '<')
			{
				getElementOrDecl();
			}
			else if (next == '&')
			{
				getContentEntityRef();
			}
			else
			{
				getPCData();
			}
		}
		return(token);
	}

	/**
	 * Prints the predicate's source lines as comments, then the table with ten values per line.
	 * After a true value one extra space is printed, so "true" lines up with the one-letter-longer
	 * "false".
	 */
	static void printCharTable(String name, CharTypeMethod charType, int size)
	{
		String[] code = charType.getCode();
		for (int i = 0; i < code.length; ++i)
		{
			System.out.println("    // " + code[i]);
		}
		System.out.println();
		System.out.println("    static final boolean[] " + name + " = {");
		System.out.print("        ");

		boolean prevResult = false;
		for (int i = 0; i < size; ++i)
		{
			if (i > 0)
			{
				if ((i % 10) == 0)
				{
					System.out.print(",\n        ");
				}
				else
				{
					System.out.print(", ");
					if (prevResult)
					{
						System.out.print(' ');
					}
				}
			}
			boolean result = charType.isOfType(i); 
			System.out.print(result);
			prevResult = result;
		}
		System.out.println(" };\n");
	}

	/**
	 * Element names are compared by reference. Returns true when decl was added as new and false
	 * when it was merged into an existing declaration. A null decl returns true without being
	 * recorded.
	 */
	boolean processAttListDecl(AttListDecl decl)
	{
		boolean found = false;
		if(decl!=null)
		{
			if(attListDecls==null)
				attListDecls = new List();
		
			AttListDecl existingDecl;
			for(int declIndex=0;!found && declIndex<attListDecls.size();declIndex++)
			{
				existingDecl = (AttListDecl)attListDecls.elementAt(declIndex);
				if(decl.elementLocalName==existingDecl.elementLocalName && decl.elementNSPrefix==existingDecl.elementNSPrefix)
				{
					existingDecl.merge(decl);
					found = true;
				}
			}
			if(!found)
				attListDecls.addElement(decl);
		}
		return(!found);
	}

	/**
	 *  Match token attributes against an attribute list
	 */
	public void processAttributes() throws IOException, TokenException
	{
		TokenAttribute 	att;
		attsRemaining.reset();
		if( token.firstAssignedAttribute != null )
		{
			att = token.firstAssignedAttribute;
			while(att!=null)
			{
				attsRemaining.addElement(att);
				att = att.next;
			}
		}
		if( attListDecls != null )
		{
			int declCount = attListDecls.size();
			int declIndex = 0;
			AttListDecl attListDecl = null;
			boolean found = false;
			
			// Try to locate any AttListDecl's for the element currently being processed.
			while( !found && declIndex < declCount )
			{
				attListDecl = (AttListDecl)attListDecls.elementAt(declIndex++);
				if( attListDecl.elementLocalName == token.localName && attListDecl.elementNSPrefix == token.nsPrefix )
				{
					found = true;
				}
			}
			
			// If we found any atlist decls for this element, process them.
			if(found)
			{
				TokenAttribute 	attDefAttr;
				AttributeDef	attDef = attListDecl.firstAttributeDef;
				int attIndex;
				while(attDef != null)
				{
					attDefAttr = attDef.getTokenAttribute();
					found = false;
					attIndex = 0;
					// Matches by reference on local name and prefix. A matched attribute is
					// removed, so each one is normalized at most once.
					while(!found && attIndex<attsRemaining.size())
					{
						TokenAttribute att2 = (TokenAttribute)attsRemaining.elementAt(attIndex);								
						if(att2.localName == attDefAttr.localName && att2.nsPrefix == attDefAttr.nsPrefix)
						{
							att2.normalize(attDef.getType(), geTable);
							attsRemaining.removeElementAt(attIndex);
							found = true;
						}
						else
							attIndex++;
					}
					if(!found)
					{
						// A declared attribute missing from the tag is added as a copy of its
						// default, but only if a default exists.
						if( attDefAttr.value != null )
							token.addAttribute( new TokenAttribute( attDefAttr ));
					}
					attDef = attDef.getNext();
				}
			}
		}
		
		// Attributes that no definition claimed are normalized as CDATA.
		int attIndex = 0;
		while(attIndex<attsRemaining.size())
		{
			((TokenAttribute)attsRemaining.elementAt(attIndex)).normalize(AttributeDef.TYPE_CDATA, geTable);
			attIndex++;
		}
	}

	/**
	 *  process Doc Type Decl -- Normalize any remaining attributes
	 */
	void processDocTypeDecl() throws IOException, TokenException
	{
		if (attsToNormalize != null)
		{
			int size = attsToNormalize.size();
			for (int i = 0; i < size; i++)
			{
				AttributeDef attDef = (AttributeDef) attsToNormalize.elementAt(i);
				attDef.getTokenAttribute().normalize(attDef.getType(), geTable); 
			}
		}
	}

	void skipHtmlSpace() throws IOException
	{
		if(isHTMLSpace(ib.getCurrent()))
			while(isHTMLSpace(ib.getNext()));
	}

	/**
	 * Consumes a reference through ';' without expanding it and sets abortDTD, so no later
	 * declaration is recorded. Reaching end of input before ';' throws.
	 */
	void skipPERef() throws IOException, TokenException
	{
		int	next;

		do
		{
			next = ib.getNext();
		}
		while(next!=';' && next!=-1);

		if (next == -1)
		{
			throw new TokenException(TokenExceptionBundle.class, TokenExceptionBundle.MISSING_SEMICOLON, "");
		}

		abortDTD = true;
	}

	/**
	 * Skips to the declaration's '>' and past it. Quoted strings are skipped whole, so "<!ENTITY x
	 * 'a>b'>" ends at the final '>'.
	 */
	void skipRestOfDecl() throws IOException
	{
		int next = ib.getCurrent();
		while (next != -1 && next != '>')
		{
			next = ib.getNext();
			if(next=='\'' || next=='\"')
			{
				int quoteChar = next;
				next = ib.getNext();
				while(next!=-1 && next!=quoteChar)
				{
					next = ib.getNext();
				}
			}
		}
		skipToNextDecl();
	}

	/**
	 * Consumes up to and including ')', then reads one more character.
	 */
	void skipToCloseParen() throws IOException
	{
		int	next;

		do
		{
			next = ib.getNext();
		}
		while(next!=-1 && next!=')');
		ib.getNext();
	}

    
	/**
	 * Consumes the current character, usually '>', skips white space and backs up one. The next
	 * getNext in nextToken then lands on the first non-space character. Setting done stops
	 * getElementOrDecl from skipping to yet another '>'.
	 */
	void skipToNextDecl() throws IOException
	{
		ib.getNext();
		skipXmlSpace();
		ib.pushBack();
		done = true;
	}


	/**
	 * Advances only when the cursor is already on white space, and leaves it on the first
	 * non-space character.
	 */
	void skipXmlSpace() throws IOException
	{
		if(isXMLSpace(ib.getCurrent()))
			while(isXMLSpace(ib.getNext()));
	}

	/**
	 *  Peak at the input stream and possible close Attributes and possibly
	 *  even this Element (empty Element)
	 */
	void smartSkipSpace() throws IOException, TokenException
	{
		int next = ib.getCurrent();

		if (!isXml)
		{
			if (isHTMLSpace(next))
			{
				while(isHTMLSpace(next = ib.getNext()));
			}
		}
		else
		{
			if (isXMLSpace(next))
			{
				while(isXMLSpace(next = ib.getNext()));
			}
		}

		switch (next)
		{
		case '>':
			done = true;
			break;

		case '/':
			if (ib.getNext() == '>')
			{
				isEmptyElement = true;
                done = true;
			}
			else 
			{
				ib.pushBack();
			}
			break;

		case '?':
			if (ib.getNext() == '>')
			{
				done = true;
			}
			break;

		case '<':
			if (isXml)
			{
				if (token.getType() == 0)
				{
					throw new TokenException(TokenExceptionBundle.class, TokenExceptionBundle.ELEMENT_MISSING_END_TAG, "", new XmlName(token.nsPrefix, token.localName).toString());
				}
				else if (token.getType() == 4)
				{
					throw new TokenException(TokenExceptionBundle.class, TokenExceptionBundle.END_ELEMENT_MISSING_CLOSING_BRACKET, "", "/" + new XmlName(token.nsPrefix, token.localName).toString());
				}
			}
			done = true;
			ib.pushBack();
			break;

		default:
		}
	}

	/**
	 * When the character is '%', the reference is expanded or skipped and the next character is
	 * read. Callers therefore get replacement text, or whatever follows the reference, in place of
	 * '%'.
	 */
	int toDTDChar(int next) throws IOException, TokenException
	{
		if ( next == '%' )
		{
			if (expandDTD)
			{
				getDtdEntityRef();
			}
			else
				skipPERef();
			next = ib.getNext();
		}

		return(next);
	}


	/**
	 * Used by printCharTable: getCode returns the predicate's source text for the printed comment,
	 * and isOfType evaluates the predicate.
	 */
	abstract static class CharTypeMethod
	{
		abstract String[] getCode();
		abstract boolean isOfType(int ch);
	}

	static class NameCharMethod extends CharTypeMethod
	{
		String[] getCode()
		{
			String[] code = new String[2];
			code[0] = "(Character.isLetterOrDigit((char)ch) || ch == '.' || ch == '-' ||";
			code[1] = " ch == '_' /*|| isCombiningChar(ch) || isExtenderChar(ch)*/)";
			return code;
		}

		boolean isOfType(int ch)
		{
			return(Character.isLetterOrDigit((char)ch) 
				|| ch == '.' || ch == '-' || ch == '_');
		}
	}

	static class NameCharOrColonMethod extends CharTypeMethod
	{
		String[] getCode()
		{
			String[] code = new String[2];
			code[0] = "(Character.isLetterOrDigit((char)ch) || ch == '.' || ch == '-' ||";
			code[1] = " ch == '_' || ch == ':' /*|| isCombiningChar(ch) || isExtenderChar(ch)*/)";
			return code;
		}

		boolean isOfType(int ch)
		{
			return(Character.isLetterOrDigit((char)ch) 
				|| ch == '.' || ch == '-' || ch == '_' || ch == ':');
		}
	}

	static class NameStartCharMethod extends CharTypeMethod
	{
		String[] getCode()
		{
			String[] code = new String[1];
			code[0] = "(Character.isLetter((char)ch) || ch == '_' || ch == ':')";
			return code;
		}

		boolean isOfType(int ch)
		{
			return(Character.isLetter((char)ch) || ch == '_' || ch == ':');
		}
	}

	static class XMLSpaceMethod extends CharTypeMethod
	{
		String[] getCode()
		{
			String[] code = new String[1];
			code[0] = "(ch == 0x20 || ch == 0x09 || ch == 0x0D || ch == 0x0A)";
			return code;
		}

		boolean isOfType(int ch)
		{
			return(ch == 0x20 || ch == 0x09 || ch == 0x0D || ch == 0x0A);
		}
	}

	static class HTMLSpaceMethod extends CharTypeMethod
	{
		String[] getCode()
		{
			String[] code = new String[1];
			code[0] = "Character.isSpaceChar((char)ch) || (ch > 6 && ch < 14)";
			return code;
		}

		boolean isOfType(int ch)
		{
			// Besides Unicode space characters, accepts 7 through 13, the values greater than 6
			// and less than 14.
			return(Character.isSpaceChar((char)ch) || (ch > 6 && ch < 14));
		}
	}
}
