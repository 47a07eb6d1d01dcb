package com.wm.lang.xml;

import com.wm.util.Name;

/**
 * Represents a pairing of a name with the multiplicity
 * declared for that name.  For examples, see the comment in
 * the parent class "ContentParticle".
 */
public class ContentParticleName extends ContentParticle {
    XmlName name;

    /** Copy constructor */
    ContentParticleName(ContentParticleName cp) {
        super(cp);
        // The XmlName is shared, not copied. Only the multiplicity flags are independent of cp.
        name = cp.name;
    }

    /**
     * @param name XmlName associated with this ContentParticle
     */
    ContentParticleName(XmlName name) {
        // name is not checked here, but getLocalName, getNSPrefix and appendString dereference it.
        this.name = name;
    }

    void appendString(StringBuffer sb) {
        sb.append(name.toString());
        appendMultiplicity(sb);
    }

    public ContentParticle getClone() {
        return new ContentParticleName(this);
    }

    /** A name is already flat */
    public ContentParticle getFlattenedModel() {
        // Returns this, not a copy, so changing the flags of the result changes this particle too.
        return this;
    }

    /** A name is already flat */
    public ContentParticle getFlattenedModel_Legacy() { 
        return this;
    }

    /**
     * @see ContentParticle#getLocalName
     * @return local name of associated with this ContentParticle.
     */
    public Name  getLocalName()  { return name.localName; }

    /**
     * @see ContentParticle#getNSPrefix
     * @return namespace prefix, if any, of name associated with this ContentParticle.
     *         If no namespace prefix, returns null.
     */
    public Name  getNSPrefix() { return name.nsPrefix; }

    /**
     * @see ContentParticle#getName
     * @return XmlName of this ContentParticle.
     */
    public XmlName getName() { return name; }

    /**
     * @see ContentParticle#getType
     * @return the type of this ContentParticle
     */
    public int getType() { return TYPE_NAME; }
}
