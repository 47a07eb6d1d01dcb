/*
 * Serves as the abstract base for XSD component handlers, holding the shared attribute and element
 * names plus helpers that resolve prefixed QNames, read occurrence bounds, record wildcard
 * namespace rules and build error identifiers. prepare and translate walk a node's element
 * children and pass each one to XSDCompiler.SLAVE. Each child is given the caller's
 * baseIdentifier, or a fresh identifier when that is null; symbolize does nothing here. Schema
 * problems go to the XSDWorkspace through addError, with getSource attaching the node's markup, so
 * processing continues after an error. setBaseIdentifier has to run before createIdentifier, or
 * the identifier starts with the text "null".
 */
package com.wm.lang.schema.xsd;

import com.wm.lang.schema.Any;
import com.wm.lang.schema.AnyAttribute;
import com.wm.lang.schema.DatatypeFactory;
import com.wm.lang.schema.Model;
import com.wm.lang.schema.TypeDef;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.schema.xsd.resources.XSDCompilerMessageBundle;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.QName;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A general Expression intended as super class for various XSD specifications.
 *
 */
public abstract class Expression
{
    private static final boolean debug=false;


    /**
     * These are unqualified local names, so they are read with getAttributeValue(null, ...) and
     * match attributes that carry no namespace prefix.
     */
    protected static final Name SCHEMA = Name.create("schema");

    protected static final Name TARGET_NAMESPACE =
        Name.create("targetNamespace");

    protected static final Name ATTRIBUTE_FORM_DEFAULT =
        Name.create("attributeFormDefault");

    protected static final Name ELEMENT_FORM_DEFAULT =
        Name.create("elementFormDefault");

    protected static final Name NAME = Name.create("name");

    protected static final Name REF = Name.create("ref");

    protected static final Name BASE = Name.create("base");

    protected static final Name FORM = Name.create("form");

    protected static final Name TYPE = Name.create("type");

    protected static final Name USE = Name.create("use");

    protected static final Name VALUE = Name.create("value");

    protected static final Name ABSTRACT = Name.create("abstract");

    protected static final Name EQUIVCLASS = Name.create("equivClass");

    protected static final Name NULLABLE = Name.create("nullable");

    protected static final Name MAXOCCURS = Name.create("maxOccurs");

    protected static final Name MINOCCURS = Name.create("minOccurs");

    protected static final Name DEFAULT = Name.create("default");

    protected static final Name FIXED = Name.create("fixed");

    protected static final Name CONTENT = Name.create("content");

    protected static final Name DERIVED_BY = Name.create("derivedBy");

    protected static final Name UR_SIMPLE_TYPE =
        Name.create("urSimpleType");

    protected static final Name NAMESPACE =
        Name.create("namespace");

    protected static final Name PROCESS_CONTENTS =
        Name.create("processContents");

    /**
     * Unlike the unqualified names around it, this one is bound to the 1999 schema namespace.
     */
    protected static final QName UR_COMPLEX_TYPE =
        QName.create("http://www.w3.org/1999/XMLSchema", "ur-complex-type");

    protected static final Name STRING =
        Name.create("string");

    protected static final Name SUBSTITUTION_GROUP =
        Name.create("substitutionGroup");

    protected static final Name MIXED =
        Name.create("mixed");

    protected static final Name ITEM_TYPE =
        Name.create("itemType");

    protected static final Name MEMBER_TYPES =
        Name.create("memberTypes");

    protected static final Name ANY_TYPE =
        Name.create("anyType");

    /**
     * Holds the anySimpleType QName under three schema namespace URIs, so one membership test
     * matches the built-in whichever version a document uses.
     */
    protected static final HashSet ANY_SIMPLE_TYPE_NAMES =
        createAnySimpleTypeNames();

    public static final HashSet ANY_TYPE_NAMES =
        createAnyTypeNames();

    /**
     * Holds plain URI strings rather than Names or QNames, four of them, including the 1999
     * namespace that the anyType sets leave out.
     */
    protected static final HashSet XSD_NS =
        createXSDNamespaces();

    protected static final Name NILLABLE =
        Name.create("nillable");

    protected static final Name NIL =
        Name.create("nil");

    /**
     * Prefix of the form "/schema/<id>[" set by setBaseIdentifier; createIdentifier completes it
     * with a relative part and CLOSE.
     */
    private String _baseIdentifier;

    protected static final String SEPARATOR = "/";
    protected static final String OPEN = "[";
    protected static final String CLOSE = "]";
    protected static final String ATTR_PREFIX = "@";
    protected static final String LIST_SEPARATOR = " ";

    /**
     * Positions in the two-element array built by retrieveOccurrence.
     */
    private static final int MIN_INDEX = 0;
    private static final int MAX_INDEX = 1;

    /**
     * This is intended to be an sentinel value for any attributes listed
     * in a schema definition document.
     */
    public static final QName ANY_ATTRIBUTE =
        QName.create(null, "$$ANY_ATTRIBUTE");


    /**
     * Applies occurrence specified in a schema definition document to
     * the given Model.
     * @param model
     * @param node
     * @param workspace
     * @param baseIdentifier
     * @exception  WMDocumentException
     */
    protected void applyOccurrence(Model model,
                                   ElementNode node,
                                   XSDWorkspace workspace,
                                   String baseIdentifier)
        throws WMDocumentException
    {
        // Any errors found while reading the bounds are already recorded by retrieveOccurrence;
        // the values it returns (default 1 and 1) are applied to the model anyway.
        int[] occurs = retrieveOccurrence(node, workspace, baseIdentifier);
        model.setOccurrence(occurs[MIN_INDEX], occurs[MAX_INDEX]);
    }

    /**
     * Captures an Any component.
     * @param any
     * @param node
     * @param workspace
     * @exception  WMDocumentException
     */
    protected void captureAny(Any any,
                              ElementNode node,
                              XSDWorkspace workspace)
        throws WMDocumentException
    {
        // processContents maps "skip" to 1, "lax" to 2 and every other value to 0, and it is set
        // only when the attribute is present. For the namespace attribute, qualifier 0 means any
        // namespace, 1 means every namespace except those in uris, and 2 means only those in uris.
        String namespace = node.getAttributeValue(null, NAMESPACE);
        String processContents = node.getAttributeValue(null, PROCESS_CONTENTS);
        String targetNamespace = workspace.getCurrentTargetNamespace();
        // Unqualified names share the "$$unqualified" marker with ##local, so a schema without a
        // targetNamespace treats ##targetNamespace and ##local alike.
        if(targetNamespace == null)
            targetNamespace = "$$unqualified";
        // This is the namespace of the wildcard element itself, which shows which schema version
        // the document is written in.
        Name uri = node.getNamespaceUri();
        String uriString = null;
        if(uri != null)
            uriString = uri.toString();
        int intProcessContents = 0;
        if(processContents != null)
        {
            if(processContents.equals("skip"))
                intProcessContents = 1;
            else if(processContents.equals("lax"))
                intProcessContents = 2;
            any.setProcessContents(intProcessContents);
        }

        if(namespace != null)
        {
            int qualifier = 0;
            HashSet uris = new HashSet();
            StringTokenizer tokenizer = new StringTokenizer(namespace, LIST_SEPARATOR);
            // An empty or all-space value gives zero tokens, so it falls into the list branch
            // below with qualifier 2 and no URIs.
            String [] tokens = new String[tokenizer.countTokens()];
            int i=0;
            while(tokenizer.hasMoreTokens()) {
                tokens[i] = tokenizer.nextToken();
                i++;
            }
            // For several tokens, for example "##targetNamespace ##local urn:a", the result is
            // qualifier 2 with uris {target, $$unqualified, urn:a}. Any other token is added
            // exactly as written.
            if(tokens.length != 1) {
                qualifier = 2;
                for(int i1=0; i1<tokens.length; i1++)
                {
                    if(tokens[i1].equals("##targetNamespace"))
                        uris.add(targetNamespace);
                    else if(tokens[i1].equals("##local"))
                        uris.add("$$unqualified");
                    else
                        uris.add(tokens[i1]);
                }
            }
            else if(tokens[0].equals("##any"))
                qualifier = 0;
            else if(tokens[0].equals("##other")) {
                // The exclusion list holds the current target namespace, or "$$unqualified" when
                // the schema has none.
                qualifier = 1;
                uris.add(targetNamespace);
                // in the 2001 schema namespace, ##other also excludes
                // unqualified names
                if(uriString != null && uriString.equals("http://www.w3.org/2001/XMLSchema"))
                    uris.add("$$unqualified");
            }
            else if(tokens[0].equals("##targetNamespace")) {
                qualifier = 2;
                uris.add(targetNamespace);
            }
            else if(tokens[0].equals("##local")) {
                qualifier = 2;
                uris.add("$$unqualified");
            }
            else {
                qualifier = 2;
                uris.add(tokens[0]);
            }
            // When the namespace attribute is missing, neither setter is called, so the Any keeps
            // whatever qualifier and URIs it already had.
            any.setQualifier(qualifier);
            any.setURIs(uris);
        }
    }

    /**
     * Checks if the given QName exists as a Type component or as
     * an Element.
     * @param name
     * @param type
     * @param node
     * @param workspace
     * @param baseIdentifier
     * @exception  WMDocumentException
     */
    protected void check(QName name,
                         int type,
                         ElementNode node,
                         XSDWorkspace workspace,
                         String baseIdentifier)
        throws WMDocumentException
    {
        // Only for type 1 is the built-in table checked first; a built-in name then passes without
        // any lookup in the workspace.
        if(type == 1)
            if(BuiltIns.current().containsKey(name)) {
                return;
            }
        // The result is reported only through the workspace error list: XSDC-003 is recorded when
        // the name is undefined or has a different abstraction type.
        Type typeDef = (Type)workspace.types.get(name);
        // a type of -1 accepts any abstraction type
        if((typeDef == null) || (typeDef.getAbstractionType() != type && type != -1)) {
            workspace.addError(baseIdentifier,
                               getSource(node),
                               "XSDC-003",
                               new LocalizedMessage(XSDCompilerMessageBundle.class,
                                                    XSDCompilerMessageBundle.MESSAGE_MISSING_DEFINITION,
                                                    null));
        }
    }

    /**
     * The base version returns null; createIdentifier appends whatever this returns, so a subclass
     * that does not override it produces "...[null]".
     */
    protected String composeRelativeIdentifier(ElementNode node)
    {
        return null;
    }

    protected String composeRelativeIdentifierUsingName(ElementNode node)
    {
        return new StringBuffer(ATTR_PREFIX)
            .append("name")
            .append('=')
            .append('\"')
            .append(node.getAttributeValue(null, NAME))
            .append('\"')
            .toString();
    }

    protected String composeRelativeIdentifierUsingRef(ElementNode node)
    {
        return new StringBuffer(ATTR_PREFIX)
            .append("ref")
            .append('=')
            .append('\"')
            .append(node.getAttributeValue(null, REF))
            .append('\"')
            .toString();
    }

    /**
     * Computes QName using the given value.
     * @param ref
     * @param node
     * @param workspace
     * @param baseIdentifier
     * @return
     */
    protected QName computeQName(String ref,
                                 ElementNode node,
                                 XSDWorkspace workspace,
                                 String baseIdentifier)
        throws WMDocumentException
    {
        // Uses the five-argument form with prefix-pair collection turned on.
        return computeQName(ref, node, workspace, baseIdentifier, true);
    }

    /**
     * Computes QName using the given value.
     * @param ref
     * @param node
     * @param workspace
     * @param baseIdentifier
     * @return
     */
    protected QName computeQName(String ref,
                                 ElementNode node,
                                 XSDWorkspace workspace,
                                 String baseIdentifier,
                                 boolean collectURIReferencePrefixPairs)
        throws WMDocumentException
    {
        // For "xs:string" with xs bound to the 2001 schema namespace, this returns that namespace
        // plus "string" and registers the pair. For an unprefixed "foo" it uses the in-scope
        // default namespace.
        if(ref == null)
            return null;
        int colon = ref.indexOf(':');
        String prefix = null;
        String ncName = null;
        Name namespaceURI = null;
        if(colon > -1)
            prefix = ref.substring(0, colon);
        // When there is no colon, colon+1 is 0 and the whole string becomes the local name.
        ncName = ref.substring(colon+1, ref.length());
        if(prefix != null) {
            Name composedPrefix = Name.create(prefix);
            NamespaceDecl ns = node.lookUpInScopeNSDeclByPrefix(composedPrefix);
            if(ns != null) {
                namespaceURI = ns.getUri();
            }
            // An unknown prefix records XSDC-009 but still returns a QName, one with no namespace
            // and the local part after the colon.
            if(namespaceURI == null){
                workspace.addError(baseIdentifier,
                                   getSource(node),
                                   "XSDC-009",
                                   new LocalizedMessage(XSDCompilerMessageBundle.class,
                                                        XSDCompilerMessageBundle.MESSAGE_UNABLE_TO_RESOLVE_QNAME,
                                                        null));
            }
            else {
                if(collectURIReferencePrefixPairs)
                    workspace.registerNSDecl(namespaceURI.toString(), prefix);
            }
        }
        else {
            // The null prefix looks up the default namespace declaration; this path registers
            // through the overload that takes the node instead of a prefix.
            NamespaceDecl ns = node.lookUpInScopeNSDeclByPrefix(null);
            if(ns != null) {
                namespaceURI = ns.getUri();
                if(namespaceURI != null && collectURIReferencePrefixPairs){
                    workspace.registerNSDecl(namespaceURI.toString(), node);
                }
            }
        }
        // The no-namespace marker is compared by identity and turned into null, so names with no
        // namespace are always built the same way.
        if(namespaceURI == QName.NO_NAMESPACE)
            namespaceURI = null;
        return QName.create(namespaceURI, Name.create(ncName));
    }

    /**
     * Copies Set elements from one to another.
     * @param source
     * @param destination
     */
    protected static final void copy(HashSet source, HashSet destination)
    {
        // A null source or destination makes this a no-op. The set version relies on the
        // destination set to merge duplicates, while the Vector version below appends every
        // element in order, duplicates included.
        if(source == null || destination == null)
            return;
        Object [] sArray = source.toArray();
        for(int i=0; i<sArray.length; i++)
            destination.add(sArray[i]);
    }

    /**
     * Copies Vector elements from one to another.
     * @param source
     * @param destination
     */
    protected static final void copy(Vector source, Vector destination)
    {
        if(source == null || destination == null)
            return;
        int size = source.size();
        for(int i=0; i<size; i++) {
            destination.addElement(source.elementAt(i));
        }
    }

    private static final HashSet createAnySimpleTypeNames()
    {
        HashSet names = new HashSet(3);
        names.add(QName.create("http://www.w3.org/2000/08/XMLSchema", "anySimpleType"));
        names.add(QName.create("http://www.w3.org/2000/10/XMLSchema", "anySimpleType"));
        names.add(QName.create("http://www.w3.org/2001/XMLSchema", "anySimpleType"));
        return names;
    }

    private static final HashSet createAnyTypeNames()
    {
        HashSet names = new HashSet(3);
        names.add(QName.create("http://www.w3.org/2000/08/XMLSchema", "anyType"));
        names.add(QName.create("http://www.w3.org/2000/10/XMLSchema", "anyType"));
        names.add(QName.create("http://www.w3.org/2001/XMLSchema", "anyType"));
        return names;
    }

    /**
     * Creates an identifier which will uniquely identify the
     * origin of an error message, now that it is possible to
     * cache errors.  This will guarantee all errors related to
     * the schema document have the same identifier.
     * @param node
     * @return String
     */
    protected String createIdentifier(ElementNode node)
    {
        // With _baseIdentifier "/schema/abc[" and a subclass that returns @name="foo", the result
        // is /schema/abc[@name="foo"]. String.valueOf turns a base that was never set into "null".
        return new StringBuffer(String.valueOf(_baseIdentifier))
            .append(composeRelativeIdentifier(node))
            .append(CLOSE)
            .toString();
    }

    /**
     * Creates an instance of URType.
     * @param node
     * @return TypeDef
     */
    protected TypeDef createURTypeDefinition(ElementNode node)
    {
        // A ur-type is modeled as a reference to "string" in the namespace of the node's own
        // element, so it follows the schema version in use.
        Name nsuri = node.getNamespaceUri();
        return
            DatatypeFactory.createReference(nsuri, QName.create(nsuri, Expression.STRING));
    }

    private static final HashSet createXSDNamespaces()
    {
        HashSet ns = new HashSet(4);
        ns.add("http://www.w3.org/1999/XMLSchema");
        ns.add("http://www.w3.org/2000/08/XMLSchema");
        ns.add("http://www.w3.org/2000/10/XMLSchema");
        ns.add("http://www.w3.org/2001/XMLSchema");
        return ns;
    }

    /**
     * Spits out the content of the given ElementNode.
     */
    protected String getSource(ElementNode node)
        throws WMDocumentException
    {
        if(node == null)
            return null;
        // The header line separates the markup from the message when the error text is shown.
        StringBuffer sb = new StringBuffer();
        sb.append("-----   Source   -----\n");
        node.appendGeneratedMarkup(sb);
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Returns true if the given Model is prohibited.
     * @param model
     * @return
     */
    protected static final boolean isProhibited(Model model)
    {
        // A prohibited model has minOccurs and maxOccurs both 0. Unbounded (-1) never counts, and
        // a null model is not prohibited.
        if(model == null)
            return false;
        int minOccurs = model.getMinOccurs();
        int maxOccurs = model.getMaxOccurs();
        if((minOccurs == maxOccurs) && (minOccurs == 0))
            return true;
        return false;
    }

    /**
     * Does a linear scan and returns the first match, or -1 for no match or a null container.
     * AnyAttribute entries match only the ANY_ATTRIBUTE key; other entries are compared with
     * equals.
     */
    protected int lookup(Vector container, QName key)
    {
        int index = -1;
        if(container == null)
            return index;
        int size = container.size();
        for(int i=0; i<size; i++)
        {
            Object item = container.elementAt(i);
            if(item instanceof AnyAttribute)
            {
                if(key.equals(ANY_ATTRIBUTE))
                {
                    index = i;
                    break;
                }
            }
            else if(item.equals(key))
            {
                index = i;
                break;
            }
        }
        return index;
    }

    public void prepare(ElementNode node,
                        XSDWorkspace workspace,
                        Space parentSpace,
                        String baseIdentifier)
        throws WMDocumentException
    {
        // Node type 2 marks element children, so text and comment nodes are skipped. A non-null
        // baseIdentifier is passed down unchanged, while a null one gives each child its own
        // identifier from SLAVE's base prefix.
        for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            // node type 2 marks element children
            if(child.getNodeType() == 2)
            {
                XSDCompiler.SLAVE.prepare((ElementNode)child,
                                          workspace,
                                          parentSpace,
                                          (baseIdentifier != null)
                                          ? baseIdentifier
                                          : XSDCompiler.SLAVE.createIdentifier((ElementNode)child));
            }
        }
    }

    /**
     * Retrieves the mixed value from the given ElementNode.  If not
     * found, return false.
     * @param node
     * @return
     */
    protected boolean retrieveMixed(ElementNode node)
    {
        // Only the exact string "true" gives true; any other value, or no attribute, gives false.
        String mixed = node.getAttributeValue(null, MIXED);
        return (mixed == null) ? false : mixed.equals("true");
    }

    /**
     * Retrieves the minOccurs and maxOccurs attributes.
     * @param node
     * @param workspace
     * @param baseIdentifier
     * @return an array with index MIN_INDEX holding minOccurs value
     * and MAX_INDEX holding maxOccurs value.  Default are both 1.
     * @exception  WMDocumentException
     */
    private int[] retrieveOccurrence(ElementNode node,
                                     XSDWorkspace workspace,
                                     String baseIdentifier)
        throws WMDocumentException
    {
        // Both bounds default to 1. An unparseable minOccurs records XSDC-012 and keeps min at 1,
        // while an unparseable maxOccurs (read without trimming) quietly becomes min:
        // minOccurs="3" maxOccurs="x" gives {3,3}.
        int[] occurs = new int[2];
        String minOccurs = node.getAttributeValue(null, MINOCCURS);
        String maxOccurs = node.getAttributeValue(null, MAXOCCURS);
        int min = 1;
        int max = 1;
        if(minOccurs != null) {
            try {
                min = Integer.parseInt(minOccurs.trim());
            }
            catch(NumberFormatException numberFormatException) {
                workspace.addError(baseIdentifier,
                                   getSource(node),
                                   "XSDC-012",
                                   new LocalizedMessage(XSDCompilerMessageBundle.class,
                                                        XSDCompilerMessageBundle.MESSAGE_INCORRECT_OCCURRENCE,
                                                        null));
            }
        }
        if(maxOccurs != null) {
            // "unbounded" is stored as -1, which is why the range check below skips it.
            if(maxOccurs.equals("unbounded"))
                max = -1;
            else
                try {
                    max = Integer.parseInt(maxOccurs);
                }
                catch(NumberFormatException numberFormatException) {
                    max = min;
                }
        }
        occurs[MIN_INDEX] = min;
        occurs[MAX_INDEX] = max;
        // -1 stands for unbounded
        if(max != -1)
            if(max < min) {
                // Example: minOccurs="2" maxOccurs="1" records XSDC-012 but still returns {2,1},
                // because occurs is already filled in.
                workspace.addError(baseIdentifier,
                                   getSource(node),
                                   "XSDC-012",
                                   new LocalizedMessage(XSDCompilerMessageBundle.class,
                                                        XSDCompilerMessageBundle.MESSAGE_INCORRECT_OCCURRENCE,
                                                        null));
            }
        return occurs;
    }

    protected void setBaseIdentifier(String baseIdentifier)
    {
        // For "abc" this stores "/schema/abc[", which createIdentifier closes with "]".
        _baseIdentifier =
            new StringBuffer(SEPARATOR)
            .append("schema")
            .append(SEPARATOR)
            .append(baseIdentifier)
            .append(OPEN)
            .toString();
    }

    /**
     * If the verbose mode is on, output the source of the given
     * ElementNode.
     * @param node
     */
    protected void spitOut(ElementNode node, XSDWorkspace workspace)
        throws WMDocumentException
    {
        // Nothing is built or printed unless the workspace is verbose; the output goes to standard
        // output, not to the error list.
        if(!workspace.verbose)
            return;
        StringBuffer sb = new StringBuffer();
        sb.append("-----   Processing   -----\n");
        node.appendGeneratedMarkup(sb);
        sb.append("\n-----   $$$$$$$$$$   -----\n");
        System.out.println(sb.toString());
    }

    /**
     * The default does nothing, so only subclasses that override it take part in this pass.
     */
    public void symbolize(ElementNode node,
                          XSDWorkspace workspace,
                          String baseIdentifier)
        throws WMDocumentException
    {}

    public void translate(ElementNode node,
                          XSDWorkspace workspace,
                          Space parentSpace,
                          String baseIdentifier)
        throws WMDocumentException
    {
        // Uses the same child walk and identifier rule as prepare, but sends each element child to
        // SLAVE.translate.
        for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if(child.getNodeType() == 2)
            {
                XSDCompiler.SLAVE.translate((ElementNode)child,
                                            workspace,
                                            parentSpace,
                                            (baseIdentifier != null)
                                            ? baseIdentifier
                                            : XSDCompiler.SLAVE.createIdentifier((ElementNode)child));
            }
        }
    }
}
