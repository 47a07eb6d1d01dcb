package com.wm.lang.xml;

import com.wm.util.List;
import com.wm.util.Name;

/**
 * Content particle that contains other content particles.
 * Either choice, sequence or mixed, based on type.
 */
public class ContentParticleSet extends ContentParticle {
    /** Type of particle set is either choice, sequence or mixed */
    int type;
    /** All its children content particles */
    List childParticles = new List();

    ContentParticleSet() { }

    /** Copy constructor; the child list is shared */
    ContentParticleSet(ContentParticleSet cp) {
        super(cp);
        type = cp.type;
        // Because the list is shared, addChild on a copy also changes the original.
        childParticles = cp.childParticles;
    }

    /**
     * Adds another child content particle.  Used when this object is
     * being constructed as a flattened model.
     * @param child    The content particle to be added to this set
     */
    void addChild(ContentParticle child) {
        childParticles.addElement(child);
    }

    void appendString(StringBuffer sb) {
        // Choice and mixed sets both use " | ". Mixed also starts with #PCDATA, e.g. (#PCDATA | a
        // | b)*.
        String  delimeter = " | ";
        if (type == TYPE_SEQUENCE)
            delimeter = ", ";
        boolean firstParticle = true;
        sb.append('(');
        if (type == TYPE_MIXED) {
            sb.append("#PCDATA");
            firstParticle = false;
        }  
        for (int i = 0; i < childParticles.size(); i++) {
            if (!firstParticle)
                sb.append(delimeter);
            ((ContentParticle)childParticles.elementAt(i)).appendString(sb);
            firstParticle = false;
        }
        sb.append(')');
        appendMultiplicity(sb);
    }

    /** Returns a List of child ContentParticles */
    public List getChildren() { return childParticles; }

    public ContentParticle getClone() {
        return new ContentParticleSet(this);
    }

    public ContentParticle getFlattenedModel() {
        // Legacy flattening always yields a choice. It is relabelled a sequence only when this set
        // and every nested set are sequences, so (a, (b, c)) gives (a, b, c).
        ContentParticleSet flat = (ContentParticleSet)getFlattenedModel_Legacy();
        if (isPureSequence())
            flat.setType(TYPE_SEQUENCE);
        return flat;
    }

    public ContentParticle getFlattenedModel_Legacy() { 
        // The result holds only names. Each distinct name appears once, and nested sets are
        // flattened recursively before their names are merged in.
        ContentParticleSet flat = new ContentParticleSet();
        for (int i = 0; i < childParticles.size(); i++) {
            ContentParticle child = (ContentParticle)childParticles.elementAt(i);
            if (child.getType() == TYPE_NAME)
                mergeNameCP(flat, child);
            else
                mergeSetCP(flat, child);
        }
        // All flattened child CPs are names.  Upgrade each of them by this
        // set's own type and multiplicity.
        List flatChildren = flat.getChildren();
        for (int i = 0; i < flatChildren.size(); i++) {
            ContentParticle child = (ContentParticle)flatChildren.elementAt(i);
            // A choice makes every name optional, an optional set makes them optional, and a
            // repeatable set makes them repeatable, e.g. (a | b)* gives a*, b*.
            upgradeChoiceChild(child, this);
        }
        // The type is set after the upgrade loop, so the loop above still sees this set's own
        // type.
        flat.setType(TYPE_CHOICE);
        return flat;
    }

    /** 
     * @param nsPrefix The namespace prefix, or null if none exists
     * @param localName The local Name whose matching CP you want.
     * @return the ContentParticle of the specified name (either local name or namespace
     *         name if nsPrefix is provided).  If none found, returns null.
     */
    ContentParticle getNamedChild(Name nsPrefix, Name localName) {
        for (int i = 0; i < childParticles.size(); i++) {
            ContentParticle child = (ContentParticle)childParticles.elementAt(i);
            // Names and prefixes are compared with ==, so only the same Name instance matches. A
            // null prefix matches only a null prefix.
            if ((child.getType() == TYPE_NAME) && (child.getLocalName() == localName))
                if (child.getNSPrefix() == nsPrefix)
                    return child;
        }
        return null;
    }

    /** 
     * See super.getType
     */
    public int getType() { return type; }

    /**
     * Returns true if this set and all nested sets are sequences.
     */
    boolean isPureSequence() {
        // A choice or mixed set at any depth makes the whole model impure.
        if ((type == TYPE_MIXED) || (type == TYPE_CHOICE))
            return false;
        for (int i = 0; i < childParticles.size(); i++) {
            ContentParticle child = (ContentParticle)childParticles.elementAt(i);
            if (child.getType() == TYPE_NAME)
                continue;
            // Every child that is not a name is treated as a ContentParticleSet.
            if (((ContentParticleSet)child).isPureSequence())
                continue;
            else
                return false;
        }
        return true;        
    }

    void mergeNameCP(ContentParticleSet flat, ContentParticle nameCP) {
        // A name already present is merged into the existing entry using this set's type, not the
        // child's, e.g. (a, a) gives a+. A new name is added as a clone, so later upgrades never
        // alter the original particle.
        ContentParticle flatChild = flat.getNamedChild(nameCP.getNSPrefix(), nameCP.getLocalName());
        if (flatChild != null) {
            if (type == TYPE_SEQUENCE)
                upgradeSequenceChild(flatChild, nameCP);
            else
                upgradeChoiceChild(flatChild, nameCP);
        } else
            flat.addChild(nameCP.getClone());
    }

    void mergeSetCP(ContentParticleSet flat, ContentParticle setCP) {
        // The nested set is flattened first, so its names already carry its own multiplicity
        // before they are merged under this set's rule.
        ContentParticle setFlat = setCP.getFlattenedModel_Legacy();
        if (setFlat.getType() == TYPE_NAME)
            mergeNameCP(flat, setFlat);
        else {
            List setFlatChildren = setFlat.getChildren();
            for (int i = 0; i < setFlatChildren.size(); i++) {
                mergeNameCP(flat, (ContentParticle)setFlatChildren.elementAt(i));
            }
        }
    }

    /** 
     * Sets the type of this ContentParticle.  The types are:
     * TYPE_NAME      Name
     * TYPE_CHOICE    example: "(foo|bar)"
     * TYPE_SEQUENCE  example: "(foo,bar)"
     * TYPE_MIXED     example: "(#PCDATA|foo|bar)*"
     */
    void setType(int type) { this.type = type; }    

    /**
     * This is for the target of the upgrade which is not absolutely settable.
     * If the source is a choice or is optional, then the name target must be
     * optional.  Also, if the source passed in is repeatable, the target must
     * be repeatable as well.
     */ 
    void upgradeChoiceChild(ContentParticle target, ContentParticle source) {
        // Flags are only raised here, never cleared, so repeated upgrades accumulate.
        if (source.getType() == TYPE_CHOICE)
            target.isOptional(true);
        if (source.isOptional())
            target.isOptional(true);
        if (source.isRepeatable())
            target.isRepeatable(true);
    }

    /**
     * This is for the target of the upgrade which is absolutely settable.
     * This target is absolutely repeatable.  Also, it's only optional if
     * both it and its source are.
     */ 
    void upgradeSequenceChild(ContentParticle target, ContentParticle source) {
        // A name seen twice in a sequence occurs at least twice, so it becomes repeatable. It
        // stays optional only if both occurrences are optional: a? with a? gives a*, while a with
        // a? gives a+.
        target.isRepeatable(true);
        if (!target.isOptional() || !source.isOptional())
            target.isOptional(false);
    }
}
