/*
 * Maps XML Schema element tags, keyed by namespace and local name, to handler objects that carry
 * out each processing step for that tag. create() fills the registry from four static tables, one
 * per schema namespace URI, and loads each handler class by reflection. A handler class is
 * instantiated at most once and that instance is shared by every tag and table that names it. Each
 * public method builds the same lookup key from the element and passes the call to the matching
 * handler. Elements whose key has no handler are skipped, and createIdentifier returns null for
 * them.
 */
package com.wm.lang.schema.xsd;

import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.Name;
import com.wm.util.QName;

import java.util.Hashtable;

/**
 * The Expressions class is the class that holds references to all of the
 * XML Schema expressions. If you create an additional XML Schema expression
 * class, you must add this to this class before it will have any effect.
 */
public class Expressions {

    /**
     * Tag key to handler instance, filled only by loadExpressions. The four tables add 30, 37, 37
     * and 34 rows. Each table uses its own namespace URI, so no row replaces another. The capacity
     * below is only a starting size: the Hashtable grows past it on its own.
     */
    Hashtable   _expressions = new Hashtable(TOTAL_EXPRESSIONS);
    /**
     * Cache from fully qualified class name to the single handler built for it. Many tags name one
     * class; for example, 14 facet tags in LC_EXPS all name lc.FacetExp. Because of this cache
     * they share one object, so any state a handler keeps is shared by all of those tags.
     */
    Hashtable   _handlers    = new Hashtable(TOTAL_HANDLERS);

    /**
     * Initial capacities only, not limits. They can be read in the field initializers above
     * because they are compile-time constants.
     */
    private static final int    TOTAL_EXPRESSIONS = 30;
    private static final int    TOTAL_HANDLERS    = 30;

    /**
     * Prepended to each table's class name, so "lc.SchemaExp" loads as
     * "com.wm.lang.schema.xsd.lc.SchemaExp". Handler classes must therefore sit in subpackages of
     * this package and have a no-argument constructor that Class.newInstance can reach.
     */
    static final String         PREFIX            = "com.wm.lang.schema.xsd.";

    //------------------------------------------------------------------------
    // XSD Tag/QNames/Expressions
    //------------------------------------------------------------------------

    static final Object[][] LC_EXPS = {
        {QName.create("http://www.w3.org/1999/XMLSchema", "schema"),                "lc.SchemaExp"},
        {QName.create("http://www.w3.org/1999/XMLSchema", "attribute"),             "lc.AttributeDeclExp"},
        {QName.create("http://www.w3.org/1999/XMLSchema", "attribute#ref"),         "lc.AttributeRefExp"},
        {QName.create("http://www.w3.org/1999/XMLSchema", "element"),               "lc.ElementDeclExp"},
        {QName.create("http://www.w3.org/1999/XMLSchema", "element#ref"),           "lc.ElementRefExp"},
        {QName.create("http://www.w3.org/1999/XMLSchema", "simpleType"),            "lc.SimpleTypeExp"},
        {QName.create("http://www.w3.org/1999/XMLSchema", "complexType"),           "lc.ComplexTypeExp"},
        {QName.create("http://www.w3.org/1999/XMLSchema", "attributeGroup"),        "lc.AttributeGroupExp"},
        {QName.create("http://www.w3.org/1999/XMLSchema", "attributeGroup#ref"),    "lc.AttributeGroupRefExp"},
        {QName.create("http://www.w3.org/1999/XMLSchema", "group"),                 "lc.ModelGroupExp"},
        {QName.create("http://www.w3.org/1999/XMLSchema", "group#ref"),             "lc.ModelGroupRefExp"},
        {QName.create("http://www.w3.org/1999/XMLSchema", "choice"),                "lc.ChoiceExp"},
        {QName.create("http://www.w3.org/1999/XMLSchema", "sequence"),              "lc.SequenceExp"},
        {QName.create("http://www.w3.org/1999/XMLSchema", "all"),                   "lc.AllExp"},
        {QName.create("http://www.w3.org/1999/XMLSchema", "any"),                   "lc.AnyExp"},
        {QName.create("http://www.w3.org/1999/XMLSchema", "anyAttribute"),          "lc.AnyAttributeExp"},
        {QName.create("http://www.w3.org/1999/XMLSchema", "length"),                "lc.FacetExp"},
        {QName.create("http://www.w3.org/1999/XMLSchema", "minLength"),             "lc.FacetExp"},
        {QName.create("http://www.w3.org/1999/XMLSchema", "maxLength"),             "lc.FacetExp"},
        {QName.create("http://www.w3.org/1999/XMLSchema", "pattern"),               "lc.FacetExp"},
        {QName.create("http://www.w3.org/1999/XMLSchema", "enumeration"),           "lc.FacetExp"},
        {QName.create("http://www.w3.org/1999/XMLSchema", "maxInclusive"),          "lc.FacetExp"},
        {QName.create("http://www.w3.org/1999/XMLSchema", "maxExclusive"),          "lc.FacetExp"},
        {QName.create("http://www.w3.org/1999/XMLSchema", "minExclusive"),          "lc.FacetExp"},
        {QName.create("http://www.w3.org/1999/XMLSchema", "minInclusive"),          "lc.FacetExp"},
        {QName.create("http://www.w3.org/1999/XMLSchema", "precision"),             "lc.FacetExp"},
        {QName.create("http://www.w3.org/1999/XMLSchema", "scale"),                 "lc.FacetExp"},
        {QName.create("http://www.w3.org/1999/XMLSchema", "encoding"),              "lc.FacetExp"},
        {QName.create("http://www.w3.org/1999/XMLSchema", "duration"),              "lc.FacetExp"},
        {QName.create("http://www.w3.org/1999/XMLSchema", "period"),                "lc.FacetExp"},
    };

    /** Legacy August version */
    static final Object[][] CR_LEGACY_EXPS = {
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "schema"),             "lc.SchemaExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "attribute"),          "lc.AttributeDeclExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "attribute#ref"),      "lc.AttributeRefExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "element"),            "cr.ElementDeclExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "element#ref"),        "lc.ElementRefExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "simpleType"),         "cr.SimpleTypeExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "complexType"),        "cr.ComplexTypeExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "attributeGroup"),     "lc.AttributeGroupExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "attributeGroup#ref"), "lc.AttributeGroupRefExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "group"),              "lc.ModelGroupExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "group#ref"),          "lc.ModelGroupRefExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "choice"),             "lc.ChoiceExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "sequence"),           "lc.SequenceExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "all"),                "lc.AllExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "any"),                "lc.AnyExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "anyAttribute"),       "lc.AnyAttributeExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "length"),             "lc.FacetExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "minLength"),          "lc.FacetExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "maxLength"),          "lc.FacetExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "pattern"),            "lc.FacetExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "enumeration"),        "lc.FacetExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "maxInclusive"),       "lc.FacetExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "maxExclusive"),       "lc.FacetExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "minExclusive"),       "lc.FacetExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "minInclusive"),       "lc.FacetExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "precision"),          "lc.FacetExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "scale"),              "lc.FacetExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "encoding"),           "lc.FacetExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "duration"),           "lc.FacetExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "period"),             "lc.FacetExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "whiteSpace"),         "lc.FacetExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "simpleContent"),      "cr.ContentExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "complexContent"),     "cr.ContentExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "list"),               "cr.ListExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "union"),              "cr.UnionExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "restriction"),        "cr.RestrictionExp"},
        {QName.create("http://www.w3.org/2000/08/XMLSchema", "extension"),          "cr.ExtensionExp"},
    };

    /**
     * Maps the same local names to the same handler classes as the table above, row for row; only
     * the namespace URI differs.
     */
    static final Object[][] CR_EXPS = {
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "schema"),             "lc.SchemaExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "attribute"),          "lc.AttributeDeclExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "attribute#ref"),      "lc.AttributeRefExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "element"),            "cr.ElementDeclExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "element#ref"),        "lc.ElementRefExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "simpleType"),         "cr.SimpleTypeExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "complexType"),        "cr.ComplexTypeExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "attributeGroup"),     "lc.AttributeGroupExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "attributeGroup#ref"), "lc.AttributeGroupRefExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "group"),              "lc.ModelGroupExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "group#ref"),          "lc.ModelGroupRefExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "choice"),             "lc.ChoiceExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "sequence"),           "lc.SequenceExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "all"),                "lc.AllExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "any"),                "lc.AnyExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "anyAttribute"),       "lc.AnyAttributeExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "length"),             "lc.FacetExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "minLength"),          "lc.FacetExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "maxLength"),          "lc.FacetExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "pattern"),            "lc.FacetExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "enumeration"),        "lc.FacetExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "maxInclusive"),       "lc.FacetExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "maxExclusive"),       "lc.FacetExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "minExclusive"),       "lc.FacetExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "minInclusive"),       "lc.FacetExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "precision"),          "lc.FacetExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "scale"),              "lc.FacetExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "encoding"),           "lc.FacetExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "duration"),           "lc.FacetExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "period"),             "lc.FacetExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "whiteSpace"),         "lc.FacetExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "simpleContent"),      "cr.ContentExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "complexContent"),     "cr.ContentExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "list"),               "cr.ListExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "union"),              "cr.UnionExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "restriction"),        "cr.RestrictionExp"},
        {QName.create("http://www.w3.org/2000/10/XMLSchema", "extension"),          "cr.ExtensionExp"},
    };

    /**
     * Unlike the earlier tables, this one routes attribute declarations and references, element
     * declarations, group references, list, union, restriction and most facets to "rec" handlers.
     * It drops precision, scale, encoding, duration and period and adds totalDigits and
     * fractionDigits. A tag absent from the table gets no handler, so in this namespace an element
     * such as precision is passed over by every public method.
     */
    static final Object[][] REC_EXPS = {
        {QName.create("http://www.w3.org/2001/XMLSchema", "schema"),                "lc.SchemaExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "attribute"),             "rec.AttributeDeclExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "attribute#ref"),         "rec.AttributeRefExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "element"),               "rec.ElementDeclExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "element#ref"),           "lc.ElementRefExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "simpleType"),            "cr.SimpleTypeExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "complexType"),           "cr.ComplexTypeExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "attributeGroup"),        "lc.AttributeGroupExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "attributeGroup#ref"),    "lc.AttributeGroupRefExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "group"),                 "lc.ModelGroupExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "group#ref"),             "rec.ModelGroupRefExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "choice"),                "lc.ChoiceExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "sequence"),              "lc.SequenceExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "all"),                   "lc.AllExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "any"),                   "lc.AnyExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "anyAttribute"),          "lc.AnyAttributeExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "length"),                "rec.FacetExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "minLength"),             "rec.FacetExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "maxLength"),             "rec.FacetExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "pattern"),               "lc.FacetExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "enumeration"),           "lc.FacetExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "maxInclusive"),          "rec.FacetExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "maxExclusive"),          "rec.FacetExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "minExclusive"),          "rec.FacetExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "minInclusive"),          "rec.FacetExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "totalDigits"),           "rec.FacetExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "fractionDigits"),        "rec.FacetExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "whiteSpace"),            "rec.FacetExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "simpleContent"),         "cr.ContentExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "complexContent"),        "cr.ContentExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "list"),                  "rec.ListExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "union"),                 "rec.UnionExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "restriction"),           "rec.RestrictionExp"},
        {QName.create("http://www.w3.org/2001/XMLSchema", "extension"),             "cr.ExtensionExp"},
    };

    /**
     * Attribute name whose presence turns an element's lookup key into the "#ref" variant.
     */
    static final Name REF = Name.create("ref");

    /**
     * This is a private constructor for the Expressions class.
     */
    private Expressions() {}

    /**
     * Create a QName.
     *
     * @param elem The current ElementNode to create a QName for.
     *
     * @return The QName with the namespace prefix.
     */
    private QName computeQName(ElementNode elem) {
        // Looked up with no namespace. Only whether the attribute exists matters; its value is
        // never read, so even ref="" selects the reference handler.
        String refValue = elem.getAttributeValue(null, REF);
        // May be null for an element with no namespace. Such a key matches no table row, since
        // every row carries a namespace URI.
        Name   ns       = elem.getNamespaceUri();

        if (refValue == null) {
            // Without a ref attribute, the key is simply the element's own namespace and local
            // name. For example, a sequence element in the 2001 namespace resolves to
            // lc.SequenceExp.
            return QName.create(ns, elem.getLocalName());
        }

        // With ref present, "#ref" is appended to the local name, matching table rows such as
        // "element#ref". An element in the 2001 namespace with ref="x" therefore resolves to
        // lc.ElementRefExp instead of rec.ElementDeclExp. '#' is not allowed in an XML name, so
        // this key cannot clash with a real tag.
        return QName.create(ns != null ? ns.toString() : null, elem.getLocalName().toString() + '#' + "ref");
    }

    //------------------------------------------------------------------------
    // Public API
    //------------------------------------------------------------------------

    /**
     * Create the Expressions.
     *
     * @return The newly created Expressions instance.
     */
    static final Expressions create() {
        // The constructor is private and this factory is package-private, so only this package can
        // obtain an instance, and it always comes fully loaded.
        Expressions exps = new Expressions();
        // Loading order does not decide which handler a tag gets, because each table has its own
        // namespace. It only decides which table first instantiates a shared class; for example,
        // the lc.SchemaExp built here also serves the other three namespaces.
        exps.loadExpressions(LC_EXPS);
        exps.loadExpressions(CR_LEGACY_EXPS);
        exps.loadExpressions(CR_EXPS);
        // After this call, _expressions holds every row whose class loaded. Rows whose class
        // failed to load are missing and are silently ignored by the lookups.
        exps.loadExpressions(REC_EXPS);
        return exps;
    }

    /**
     * Create an identifier by locating the proper expression delegate and
     * obtaining the identifier.
     *
     * @param elem The current ElementNode to create the identifier for.
     *
     * @return The identifier, or null if no expression handles the node.
     */
    public String createIdentifier(ElementNode elem) {
        // The key is recomputed on every call, so an element's ref attribute decides the handler
        // each time it is looked up.
        QName      qname = computeQName(elem);
        // The cast holds because loadExpressions stores only objects that passed the Expression
        // cast.
        Expression exp   = (Expression)_expressions.get(qname);
        if (exp != null) {
            // The handler alone decides the identifier's form; nothing here changes its result.
            return exp.createIdentifier(elem);
        }
        // A null result means no handler exists for this tag in this namespace, for example an
        // unknown tag or a tag dropped from one table.
        return null;
    }

    /**
     * This method loads the expressions found in the static table.
     */
    private void loadExpressions(Object[][] e) {

        // --------------------------------------------------------------------
        // If the array of expressions do not exist, then return now.
        // --------------------------------------------------------------------
        if (e == null) {
            // A null table adds nothing and is not an error.
            return;
        }

        // --------------------------------------------------------------------
        // Iterate over the array of expressions and load each one by adding
        // its qname and delegate to the expressions that need to be processed.
        // --------------------------------------------------------------------
        for (int i = 0; i < e.length; i++) {
            // Column 0 of each row is the key and column 1 is the class name relative to PREFIX.
            String     className = PREFIX + e[i][1];
            // Checking the cache first means each class is loaded and constructed at most once per
            // Expressions instance, however many rows name it.
            Expression exp       = (Expression)_handlers.get(className);
            if (exp == null) {
                // Any failure leaves exp null and puts nothing in the cache. Every later row
                // naming the same class tries to load it again.
                try {
                    // Uses the default class loader of this class's context. The class must be
                    // findable from this package.
                    Class clazz = Class.forName(className);
                    // A class that loads but does not implement Expression throws
                    // ClassCastException here, which the final catch absorbs. Its tags then get no
                    // handler, and nothing is added to the cache.
                    exp = (Expression)clazz.newInstance();
                    // Only a successfully built and cast instance reaches the cache.
                    _handlers.put(className, exp);
                } catch (ClassNotFoundException ex) {
                    // Of all the failures, only a missing class prints a stack trace. Security,
                    // access, instantiation and other exceptions are dropped without output.
                    ex.printStackTrace();
                } catch (SecurityException _ex) {
                } catch (IllegalAccessException _ex) {
                } catch (InstantiationException _ex) {
                } catch (Exception _ex) {
                }
            }
            // When the class could not be built, the row is skipped. The tag stays unmapped, so
            // prepare, symbolize and translate ignore such elements and createIdentifier returns
            // null for them.
            if (exp != null)
                _expressions.put(e[i][0], exp);
        }//end for
    }

    /**
     * Invoke prepare for the current ElementNode.
     *
     * @param elem   The ElementNode to compile.
     * @param ws     The current workspace.
     * @param space  The parent space to put the constructs into.
     * @param prefix The base identifier.
     */
    public void prepare(ElementNode elem, XSDWorkspace ws, Space space, String prefix)
        throws WMDocumentException
    {
        // Uses the same key rule as createIdentifier, so a tag with a ref attribute reaches its
        // "#ref" handler here as well.
        QName      qname = computeQName(elem);
        Expression exp   = (Expression)_expressions.get(qname);
        if (exp != null) {
            // The call goes to the shared handler instance. Any WMDocumentException it throws
            // reaches the caller unchanged.
            exp.prepare(elem, ws, space, prefix);
        }
    }

    /**
     * Invoke symbolize for the current ElementNode.
     *
     * @param elem   The ElementNode to compile.
     * @param ws     The current workspace.
     * @param prefix The base identifier.
     */
    public void symbolize(ElementNode elem, XSDWorkspace ws, String prefix)
        throws WMDocumentException
    {
        // Same lookup as prepare. This step takes no Space argument, and the handler receives only
        // the element, workspace and prefix.
        QName      qname = computeQName(elem);
        Expression exp   = (Expression)_expressions.get(qname);
        if (exp != null) {
            // An unmapped element is skipped without error, just as in prepare and translate.
            exp.symbolize(elem, ws, prefix);
        }
    }

    /**
     * Invoke translate for the current ElementNode.
     *
     * @param elem   The ElementNode to compile.
     * @param ws     The current workspace.
     * @param space  The parent space to add the translated construct.
     * @param prefix The base identifier.
     */
    public void translate(ElementNode elem, XSDWorkspace ws, Space space, String prefix)
        throws WMDocumentException
    {
        // Same lookup as the other steps, so one element resolves to the same handler in every
        // step.
        QName      qname = computeQName(elem);
        Expression exp   = (Expression)_expressions.get(qname);
        if (exp != null) {
            // The handler adds its result to the given space. This method neither checks nor
            // returns what was added.
            exp.translate(elem, ws, space, prefix);
        }
    }
}//end of class
