package com.wm.lang.schema;

import static org.junit.Assert.assertEquals;

import com.wm.util.QName;

import org.junit.Test;

public class ModelTest {

    /** The names and the end marker; a model that accepts them all returns their count. */
    static QName[] names(String list) {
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
        assertEquals(5, model.validate(names("a b c b")));
        assertEquals(4, model.validate(names("a c d")));
        assertEquals(2, model.validate(names("a")));
        assertEquals(2, model.validate(names("a d b"), false));
        assertEquals(0, model.validate(names("b"), false));
        assertEquals("a#null b#null* c#null* d#null?", flat(model));
    }

    @Test
    public void boundsRepetitionsAndAppliesThreshold() {
        Model two = Model.create("x", 2, 3);
        assertEquals(3, two.validate(names("x x")));
        assertEquals(3, two.validate(names("x x x x"), false));
        assertEquals(1, two.validate(names("x"), false));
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
        assertEquals("p#null? q#null?", flat(all));
    }
}
