/*
 * Tests of schema content models: a Model validates an array of QNames ended by QName.END and
 * returns how many entries it accepted, which is the full array length when every entry passes and
 * otherwise the index of the first rejected one in the checks passing false. Flattening, the
 * maxOccurs threshold property and wildcards with empty URI sets are also checked.
 */
package com.wm.lang.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wm.lang.schema.util.HashSet;
import com.wm.util.QName;

import org.junit.Test;

public class ModelTest {

    /** The names and the end marker; a model that accepts them all returns their count. */
    static QName[] names(String list) {
        // An empty list gives only the end marker, so its array has length 1.
        String[] parts = list.length() == 0 ? new String[0] : list.split(" ");
        QName[] names = new QName[parts.length + 1];
        for (int i = 0; i < parts.length; i++)
            names[i] = QName.create((String)null, parts[i]);
        names[parts.length] = QName.END;
        return names;
    }

    static String flat(Model model) {
        Flat[] flats = model.getFlattenedModel();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < flats.length; i++)
            sb.append(flats[i]).append(' ');
        return sb.toString().trim();
    }

    /** (a, (b | c)*, d?) */
    static Model order() {
        Sequence seq = (Sequence)Model.create(1, 1, Model.MODEL_SEQUENCE);
        seq.addModel(Model.create("a", 1, 1));
        ComplexModel choice = (ComplexModel)Model.create(0, Model.ASTERISK, Model.MODEL_CHOICE);
        choice.addModel(Model.create("b", 1, 1));
        choice.addModel(Model.create("c", 1, 1));
        seq.addModel(choice);
        seq.addModel(Model.create("d", 0, 1));
        return seq;
    }

    @Test
    public void validatesNameSequencesAndFlattensModels() {
        Model.main(new String[0]);
        Model model = order();
        // All four names plus END are accepted, giving 5. Passing false, a d b stops at b, index
        // 2, because nothing may follow d, and b alone fails at index 0 since a must come first.
        assertEquals(5, model.validate(names("a b c b")));
        assertEquals(4, model.validate(names("a c d")));
        assertEquals(2, model.validate(names("a")));
        assertEquals(2, model.validate(names("a d b"), false));
        assertEquals(0, model.validate(names("b"), false));
        // Choice members take the choice's * repetition and d its ? in the flattened form.
        assertEquals("a#null b#null* c#null* d#null?", flat(model));
    }

    @Test
    public void boundsRepetitionsAndAppliesThreshold() {
        Model two = Model.create("x", 2, 3);
        // Two x meet the minimum, so all 3 entries pass. Four x fail at the fourth, index 3, and
        // one x fails at END, index 1, below the minimum of 2.
        assertEquals(3, two.validate(names("x x")));
        assertEquals(3, two.validate(names("x x x x"), false));
        assertEquals(1, two.validate(names("x"), false));
        // With the threshold at 2 a maxOccurs of 5 is not enforced, so six x are accepted; the
        // property is cleared in finally so later tests see the default.
        System.setProperty(Model.SYS_PROP_MAX_OCCURS, "2");
        try {
            Model many = Model.create("x", 1, 5);
            assertEquals(7, many.validate(names("x x x x x x")));
        } finally {
            System.clearProperty(Model.SYS_PROP_MAX_OCCURS);
        }
        ComplexModel all = (ComplexModel)Model.create(1, 1, Model.MODEL_ALL);
        all.addModel(Model.create("p", 1, 1));
        all.addModel(Model.create("q", 1, 2));
        // Members of an all group appear as optional in the flattened form.
        assertEquals("p#null? q#null?", flat(all));
    }

    /** An empty URI set is stored as none, so the reloaded wildcards hold no set at all. */
    @Test
    public void wildcardsWithEmptyUriSetMatchAfterRoundTrip() {
        Any not = Any.createAny(1, 1);
        not.setQualifier(Any.Q_NOT);
        not.setURIs(new HashSet());
        Any specific = Any.createAny(0, 1);
        specific.setQualifier(Any.Q_SPECIFIC);
        specific.setURIs(new HashSet());
        Any anyNot = Any.createAny(not.getAsData(), null);
        Any noneOf = Any.createAny(specific.getAsData(), null);
        assertTrue(anyNot.equals(QName.create("urn:a", "x")));
        assertFalse(noneOf.equals(QName.create("urn:a", "x")));

        Sequence seq = (Sequence)Model.create(1, 1, Model.MODEL_SEQUENCE);
        seq.addModel(anyNot);
        seq.addModel(noneOf);
        QName x = QNamePacket.createPacket(QName.create("urn:a", "x"), null);
        QName y = QNamePacket.createPacket(QName.create("urn:a", "y"), null);
        // x matches the not-wildcard and the optional second wildcard matches nothing, so x then
        // END passes while y is rejected at index 1.
        assertEquals(2, seq.validate(new QName[] {x, QName.END}));
        assertEquals(1, seq.validate(new QName[] {x, y, QName.END}, false));
    }
}
