package com.wm.lang.xml;

import com.wm.util.List;
import com.wm.util.Name;

/**
 * Wrapper for SGML ContentParticle
 *  This class defines the grammar for an element within a content spec
 *  for an ELEMENT definition > name > cp.
 *  example: <!ELEMENT family (father,(mother?,child)+)>
 * A content particles is one of the following:
 *    1) A name within a content list
 *    2) A content list (e.g. "(foo, bar)")
 *  In both cases, the content particle may have an appended character
 *  indicating how often the content particle may occur
 *  (e.g. ?, +, *)
 *  <br>  In all the following examples, "foo" is a content particle which is a
 *  name within a "foo, bar" content particle vector.
 *  <br>  "foo" means it can occur once (and only once).
 *  <br>  "foo+" means it can occur one or more times.
 *  <br>  "foo?" means it can occur zero or once.
 *  <br>  "foo*" means it can occur any number of times (including zero).
 */
public abstract class ContentParticle {
    /**
     * Type of ContentParticle; identifies whether it's a
     * name, choice (e.g. "(foo|bar)"), sequence
     * (e.g. "(foo,bar)") or mixed
     */
    public static final int
        TYPE_NAME = 0,
        TYPE_CHOICE = 1,
        TYPE_SEQUENCE = 2,
        TYPE_MIXED = 3;

    /**
     * The two flags encode multiplicity: neither means exactly once, optional alone means ?,
     * repeatable alone means +, and both mean *.
     */
    boolean isOptional;
    boolean isRepeatable;

    ContentParticle() {}
    /**
     * Copies only the multiplicity flags. Subclasses copy their own content.
     */
    ContentParticle(ContentParticle cp) {
        isOptional = cp.isOptional;
        isRepeatable = cp.isRepeatable;
    }

    void appendMultiplicity(StringBuffer sb) {
        if (isOptional) {
            if (isRepeatable)
                sb.append('*');
            else
                sb.append('?');
        } else {
            if (isRepeatable)
                sb.append('+');
            // if neither, it occurs exactly once, so nothing to append
        }
    }

    /**
     * Writes the particle in DTD content-model syntax, including its multiplicity suffix.
     */
    abstract void appendString(StringBuffer sb);

    /** Default implementation has no children */
    public List getChildren() { return null; }

    /** Returns a copy of this ContentParticle */
    public abstract ContentParticle getClone();

    /**
     * @return a ContentParticle which represents the flattened one underlying
     * this one.  Like getFlattenedModel_Legacy, but the result is marked as a
     * sequence where the original model is made only of sequences.
     */
    public abstract ContentParticle getFlattenedModel();

    /**
     * @return a ContentParticle which represents the flattened one underlying
     * this one.  For example: 
     * <pre>
     *   Element            Original model      Flattened model
     *    foo               foo*, bar*, baz     foo*, bar*, baz*
     *    bar               --
     *    baz               --
     *    qux               (foo | bar | baz)*  foo*, bar*, baz*
     * </pre>
     */
    public abstract ContentParticle getFlattenedModel_Legacy();

    /**
     * Returns local name associated with this ContentParticle.
     * Returns null if this ContentParticle is a List which doesn't
     * have a single name associated with it.
     * Presumably, some of the other methods don't apply if this returns null.
     * @see #getNSPrefix
     * @see #getName
     * @return the local name of this ContentParticle, or null if this particle
     *         has no such name
     */
    public Name  getLocalName()  { return null; }

    /**
     * Returns namespace prefix of local name associated with this ContentParticle.
     * Returns null if this ContentParticle has no namespace prefix
     * and/or it is a List which doesn't have a single name associated with it.
     * Presumably, some of the other methods don't apply if this returns null.
     * @return the namespace prefix of the local name of this ContentParticle,
     *         or null if this particle has no such name
     */
    public Name  getNSPrefix() { return null; }

    /**
     * @return XmlName associated with this ContentParticle.  Returns null
     *         if this CP is a List that doesn't have a single name associated with it.
     * @see #getLocalName
     * @see #getNSPrefix
     */
    public XmlName getName() { return null; }

    /**
     * @return the type of this ContentParticle
     */
    public abstract int getType();

    /**
     * @return true if this ContentParticle may be excluded from the model.
     */
    public boolean isOptional() { return isOptional; }
    /**
     * Package-private setters that overload the getter names. The flattening code uses them to
     * widen multiplicity.
     */
    void isOptional(boolean isOptional) { this.isOptional = isOptional; }

    /**
     * @return true, if this ContentParticle may occur one or more times within the model.
     */
    public boolean isRepeatable() { return isRepeatable; }
    void isRepeatable(boolean isRepeatable) { this.isRepeatable = isRepeatable; }
}
