/*
 * Dispatches the building of an NSField from a schema tag to one of several builders, chosen by
 * the integer ID the tag computes for itself. create fills a Hashtable that maps those IDs to
 * shared builder instances, some of them configured with another builder through setUsingBuilder,
 * and returns it as a Builder. build first hands the context's schemas to the tag, then sends
 * complex types named anyType to a fresh ObjectBuilder, and otherwise looks the ID up and
 * delegates. An ID with no entry records error CONV-001 in the context and yields null.
 */
package com.wm.lang.schema.conv;

import com.wm.lang.ns.NSField;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.WmComplexType;
import com.wm.lang.schema.WmTag;
import com.wm.lang.schema.conv.resources.ConverterMessageBundle;
import com.wm.util.LocalizedMessage;

import java.util.Hashtable;

/**
 * Extends Hashtable so the dispatch table is the object itself; the get in build and the puts in
 * create act on it directly.
 */
class Contractor extends Hashtable implements Builder {
    static final boolean debug = false;

    /**
     * Used only as the Hashtable initial capacity; it does not cap the number of entries.
     */
    static final int TOTAL_RULES = 80;

    /**
     * Private so instances come only from create, which fills the table before build can be
     * called.
     */
    private Contractor() {
        super(TOTAL_RULES);
    }

    public NSField build(WmTag tag, Context context) {
        // set the schemas in the current wmtag
        // so that the tag can handle look-up of qualified names and other
        // references
        tag.setSchemas(context.getSchemas());

        // Key for the table lookup below, and also the value reported in the CONV-001 message when
        // no builder is registered.
        Integer subContractorID = tag.createID();

        // first check to see if this field should be built to an Object type.
        ContentType ct = tag.getType();

        // Only complex types are tested; a null type, a non-complex type or a complex type without
        // a QName goes straight to the table lookup. Only the local part of the QName is compared,
        // so anyType in any namespace takes this path.
        if (ct != null && ct.getType() == ContentType.COMPLEX) {
            String tagTypeName = null;
            if (((WmComplexType) ct).getQName() != null) {
                tagTypeName = ((WmComplexType) ct).getQName().getNCName();
            }

            if (tagTypeName != null && tagTypeName.equals("anyType")) {
                // A new ObjectBuilder per call rather than a table entry, so anyType fields bypass
                // the ID lookup entirely.
                ObjectBuilder obuilder = new ObjectBuilder();
                return obuilder.build(tag, context);
            }
        }
        Builder subContractor = (Builder) get(subContractorID);

        if (subContractor != null) {
            return subContractor.build(tag, context);
        } else {

            // A missing builder is reported rather than thrown: the context collects the error
            // with the ID as argument and the caller receives null.
            context.addError("CONV-001", new LocalizedMessage(
                    ConverterMessageBundle.class,
                    ConverterMessageBundle.MESSAGE_BUILDER_NOT_FOUND, "", subContractorID.toString()));

            return null;
        }
    }

    /**
     * Contractor is the top-level dispatcher, so a builder passed here has no effect.
     */
    public void setUsingBuilder(Builder builder) {
        // ignore it.
    }

    /**
     * Each builder instance below is shared by every ID mapped to it, so a single object serves
     * all of those tags.
     */
    static final Builder create() {
        Contractor contractor = new Contractor();

        Builder fieldBuilder = new FieldBuilder();

        contractor.put(new Integer(152), fieldBuilder);

        contractor.put(new Integer(154), fieldBuilder);

        contractor.put(new Integer(158), fieldBuilder);

        contractor.put(new Integer(156), fieldBuilder);

        contractor.put(new Integer(5), fieldBuilder);

        contractor.put(new Integer(7), fieldBuilder);

        contractor.put(new Integer(4), fieldBuilder);

        contractor.put(new Integer(6), fieldBuilder);

        contractor.put(new Integer(0), fieldBuilder);

        contractor.put(new Integer(2), fieldBuilder);

        contractor.put(new Integer(56), fieldBuilder);

        Builder starBodyRecordBuilder = new StarBodyRecordBuilder();

        contractor.put(new Integer(1592), starBodyRecordBuilder);

        contractor.put(new Integer(1080), starBodyRecordBuilder);

        contractor.put(new Integer(568), starBodyRecordBuilder);

        contractor.put(new Integer(1596), starBodyRecordBuilder);

        contractor.put(new Integer(1180), starBodyRecordBuilder);

        contractor.put(new Integer(1084), starBodyRecordBuilder);

        contractor.put(new Integer(572), starBodyRecordBuilder);

        contractor.put(new Integer(1036), starBodyRecordBuilder);

        contractor.put(new Integer(1038), starBodyRecordBuilder);

        contractor.put(new Integer(1308), starBodyRecordBuilder);

        contractor.put(new Integer(1310), starBodyRecordBuilder);

        Builder openRecordBuilder = new OpenRecordBuilder();

        contractor.put(new Integer(88), openRecordBuilder);

        contractor.put(new Integer(1112), openRecordBuilder);

        contractor.put(new Integer(600), openRecordBuilder);

        contractor.put(new Integer(1624), openRecordBuilder);

        contractor.put(new Integer(344), openRecordBuilder);

        contractor.put(new Integer(1368), openRecordBuilder);

        contractor.put(new Integer(856), openRecordBuilder);

        contractor.put(new Integer(1880), openRecordBuilder);

        // A second OpenRecordBuilder, separate from openRecordBuilder and configured with
        // starBodyRecordBuilder; IDs mapped to it get that combination instead of the plain one.
        Builder OSRecordBuilder = new OpenRecordBuilder();
        OSRecordBuilder.setUsingBuilder(starBodyRecordBuilder);

        contractor.put(new Integer(120), OSRecordBuilder);

        contractor.put(new Integer(1144), OSRecordBuilder);

        contractor.put(new Integer(632), OSRecordBuilder);

        contractor.put(new Integer(1656), OSRecordBuilder);

        // These IDs go back to the plain openRecordBuilder; the table is keyed only by ID, so the
        // interleaving of groups matters only for the copies at the end.
        contractor.put(new Integer(92), openRecordBuilder);

        contractor.put(new Integer(1116), openRecordBuilder);

        contractor.put(new Integer(604), openRecordBuilder);

        contractor.put(new Integer(1628), openRecordBuilder);

        contractor.put(new Integer(348), openRecordBuilder);

        contractor.put(new Integer(1372), openRecordBuilder);

        contractor.put(new Integer(860), openRecordBuilder);

        contractor.put(new Integer(1884), openRecordBuilder);

        contractor.put(new Integer(124), OSRecordBuilder);

        contractor.put(new Integer(1148), OSRecordBuilder);

        contractor.put(new Integer(636), OSRecordBuilder);

        contractor.put(new Integer(1660), OSRecordBuilder);

        Builder recordBuilder = new RecordBuilder();

        contractor.put(new Integer(280), recordBuilder);

        contractor.put(new Integer(1304), recordBuilder);

        contractor.put(new Integer(792), recordBuilder);

        contractor.put(new Integer(1816), recordBuilder);

        // Three RecordRefBuilder instances follow, each configured with a different builder: the
        // star body one, the plain open record one, and the open record one that is itself
        // configured with the star body one.
        Builder RRSBBuilder = new RecordRefBuilder();
        RRSBBuilder.setUsingBuilder(starBodyRecordBuilder);

        contractor.put(new Integer(1594), RRSBBuilder);

        contractor.put(new Integer(1082), RRSBBuilder);

        contractor.put(new Integer(570), RRSBBuilder);

        contractor.put(new Integer(1598), RRSBBuilder);

        contractor.put(new Integer(1182), RRSBBuilder);

        contractor.put(new Integer(1086), RRSBBuilder);

        contractor.put(new Integer(574), RRSBBuilder);

        Builder RRORBuilder = new RecordRefBuilder();
        RRORBuilder.setUsingBuilder(openRecordBuilder);

        contractor.put(new Integer(90), RRORBuilder);

        contractor.put(new Integer(1114), RRORBuilder);

        contractor.put(new Integer(602), RRORBuilder);

        contractor.put(new Integer(1626), RRORBuilder);

        contractor.put(new Integer(346), RRORBuilder);

        contractor.put(new Integer(1370), RRORBuilder);

        contractor.put(new Integer(858), RRORBuilder);

        contractor.put(new Integer(1882), RRORBuilder);

        Builder RROSBBuilder = new RecordRefBuilder();
        // OSRecordBuilder is in turn configured with starBodyRecordBuilder, so this builder sits
        // two levels above it.
        RROSBBuilder.setUsingBuilder(OSRecordBuilder);

        contractor.put(new Integer(122), RROSBBuilder);

        contractor.put(new Integer(1146), RROSBBuilder);

        contractor.put(new Integer(634), RROSBBuilder);

        contractor.put(new Integer(1658), RROSBBuilder);

        // These IDs reuse the RecordRefBuilder configured with the plain openRecordBuilder.
        contractor.put(new Integer(94), RRORBuilder);

        contractor.put(new Integer(1118), RRORBuilder);

        contractor.put(new Integer(606), RRORBuilder);

        contractor.put(new Integer(1630), RRORBuilder);

        contractor.put(new Integer(350), RRORBuilder);

        contractor.put(new Integer(1374), RRORBuilder);

        contractor.put(new Integer(862), RRORBuilder);

        contractor.put(new Integer(1886), RRORBuilder);

        contractor.put(new Integer(126), RROSBBuilder);

        contractor.put(new Integer(1150), RROSBBuilder);

        contractor.put(new Integer(638), RROSBBuilder);

        contractor.put(new Integer(1662), RROSBBuilder);

        // The variable is reused for a RecordRefBuilder with no builder set on it; the
        // RecordBuilder already stored under 280 and its group stays in the table.
        recordBuilder = new RecordRefBuilder();

        contractor.put(new Integer(282), recordBuilder);

        contractor.put(new Integer(1306), recordBuilder);

        contractor.put(new Integer(794), recordBuilder);

        contractor.put(new Integer(1818), recordBuilder);

        // These copy existing entries: 1176 gets the RecordBuilder stored under 280 and 1178 the
        // unconfigured RecordRefBuilder stored under 282. They must stay after those puts, because
        // get on a missing key returns null and Hashtable.put throws NullPointerException on a
        // null value.
        contractor.put(new Integer(1176), contractor.get(new Integer(280)));

        contractor.put(new Integer(1178), contractor.get(new Integer(282)));

        return contractor;
    }
}
