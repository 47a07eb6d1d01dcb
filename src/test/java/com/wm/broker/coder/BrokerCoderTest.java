/*
 * Round-trips documents through BrokerCoder against a document type built in memory by
 * documentType(), covering each wire format version, shared nested documents, inputs the coder
 * refuses, ragged tables, the _env entry and dateTime fractions. Other tests drive the static
 * BrokerEncodingRegistrar: they list the built-in schema type coders, register and unregister a
 * custom LocaleCoder, and check that a broker type's coder stays registered while another class
 * still maps to it. Each test creates its own coder, and the registrar tests unregister whatever
 * they register before returning.
 */
package com.wm.broker.coder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.SimpleTypeUtil;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Values;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BrokerCoderTest {

  /**
   * JUnit gives each test a fresh directory and deletes it afterwards; the wire format test writes
   * its encoded bytes there, so decoding starts from bytes read back from disk.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A document type for event type Sample::Order: name, tags[], price (xsd:double), home {city}. */
  static NSRecord documentType() {
    // The record starts with an empty field array and an event description that names the broker
    // event type; refusesWhatItCannotCode shows that encoding fails on a record without that name.
    NSRecord rec = new NSRecord(null, "order", 0);
    Values v = rec.getValues();
    v.put(NSRecord.KEY_NSR_FIELDS, new IData[0]);
    v.put(NSRecord.KEY_NSR_EVENT_DESCRIPTION, EventDescription.create(Name.create("Sample::Order"), 0, 0).getValues());
    rec.setValues(v);
    // In these calls the second argument of addField picks the field kind, 1 for a string and 2
    // for a nested record (hence the NSRecord cast below), and the third the array depth, so tags
    // takes a String[] and grid, added later, a String[][].
    rec.addField("name", 1, 0);
    rec.addField("tags", 1, 1);
    NSField price = rec.addField("price", 1, 0);
    // Price is typed as XML Schema double, yet the document holds the text "INF", which must come
    // back unchanged as that same string.
    price.setContentType((SimpleType) SimpleTypeUtil.create(null, QName.create("http://www.w3.org/2001/XMLSchema", "double")));
    NSRecord home = (NSRecord) rec.addField("home", 2, 0);
    home.addField("city", 1, 0);
    return rec;
  }

  @Test
  public void encodesToWireFormatsOneToThreeAndBack() throws Exception {
    NSRecord type = documentType();
    // The city contains a non-ASCII character, so the round trip also checks that strings outside
    // ASCII survive every format.
    IData home = IDataFactory.create(new Object[][] { { "city", "Paris \u20ac" } });
    // The type does not declare "extra", and it holds an Integer rather than a string; it shows
    // what each format does with undeclared fields.
    IData doc = IDataFactory.create(new Object[][] { { "name", "Ann" }, { "tags", new String[] { "a", "b" } },
        { "price", "INF" }, { "home", home }, { "extra", new Integer(5) } });
    // Appending "none" with a null value after the last entry checks that formats 2 and 3 also
    // carry an undeclared key whose value is null.
    IDataCursor dc = doc.getCursor();
    dc.last();
    dc.insertAfter("none", null);
    // Versions 1 to 3 are accepted; refusesWhatItCannotCode shows that 4 is rejected.
    for (int version = 1; version <= 3; version++) {
      // A fresh coder on each pass keeps one version's setting from leaking into the next.
      IBrokerCoder coder = new BrokerCoder();
      coder.setWireFormatVersion(version);
      File file = tmp.newFile("order" + version + ".bin");
      Files.write(file.toPath(), coder.encodeToBytes(doc, type));
      IData back = coder.decodeFromBytes(Files.readAllBytes(file.toPath()), type);
      IDataCursor c = back.getCursor();
      assertEquals("Ann", IDataUtil.getString(c, "name"));
      assertArrayEquals(new String[] { "a", "b" }, (String[]) IDataUtil.get(c, "tags"));
      assertEquals("INF", IDataUtil.getString(c, "price"));
      assertEquals("Paris \u20ac", IDataUtil.getString(IDataUtil.getIData(c, "home").getCursor(), "city"));
      // format 1 drops what the document type does not declare; 2 and 3 carry it in wire tags
      assertEquals(version > 1, c.first("extra"));
      if (version > 1) {
        assertEquals(new Integer(5), c.getValue());
        assertTrue(c.first("none"));
        assertNull(c.getValue());
      }
      // Every decoded document has an _env entry even though the input had none, so the decoder
      // adds it in all three formats.
      assertTrue(c.first("_env"));
    }
  }

  @Test
  public void multiReferencesComeBackAsOneValue() throws Exception {
    NSRecord type = documentType();
    // "work" has the same shape as "home", and the document below points both fields at one IData
    // instance.
    NSRecord work = (NSRecord) type.addField("work", 2, 0);
    work.addField("city", 1, 0);
    IData home = IDataFactory.create(new Object[][] { { "city", "Lyon" } });
    IData doc = IDataFactory.create(new Object[][] { { "home", home }, { "work", home } });
    BrokerCoder coder = new BrokerCoder();
    IData back = coder.decodeFromBytes(coder.encodeToBytes(doc, type), type);
    IDataCursor c = back.getCursor();
    // By default the coder keeps the sharing, so after decoding both fields hold the very same
    // object.
    assertSame(IDataUtil.get(c, "home"), IDataUtil.get(c, "work"));

    // With multi-references off, each field is written out separately, so decoding yields two
    // distinct objects that carry the same content.
    coder.setUseMultiReferences(false);
    back = coder.decodeFromBytes(coder.encodeToBytes(doc, type), type);
    c = back.getCursor();
    assertFalse(IDataUtil.get(c, "home") == IDataUtil.get(c, "work"));
    assertEquals("Lyon", IDataUtil.getString(IDataUtil.getIData(c, "work").getCursor(), "city"));
  }

  @Test
  public void refusesWhatItCannotCode() throws Exception {
    BrokerCoder coder = new BrokerCoder();
    try {
      // A record with no event description makes encoding throw the unchecked
      // BrokerCoderRuntimeException, and its message names the missing Broker document type name.
      coder.encodeToBytes(IDataFactory.create(), new NSRecord(null, "noEvent", 0));
      fail("a document type without event type");
    } catch (BrokerCoderRuntimeException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("Broker document type name is missing"));
    }
    try {
      // An unknown version is refused by the setter itself, with the checked BrokerCoderException.
      coder.setWireFormatVersion(4);
      fail("an unknown wire format");
    } catch (BrokerCoderException expected) {
    }
  }

  /** Locale as its language tag in a UNICODE_STRING. */
  public static class LocaleCoder extends com.wm.broker.encoding.UnicodeValueCoder {
    /**
     * Encoding hands the Locale's language tag to the superclass as a string, and decoding parses
     * the string back with forLanguageTag, so a Locale survives only as far as its tag describes
     * it.
     */
    public void encode(BytePoolWriter writer, Object o) { super.encode(writer, ((Locale) o).toLanguageTag()); }
    public Object decode(BytePoolReader reader) { return Locale.forLanguageTag((String) super.decode(reader)); }
    public Class getJavaClass() { return Locale.class; }
  }

  @Test
  public void registrarListsRegistersAndUnregisters() throws Exception {
    // Each listed entry has a "name" made of the braced namespace, a space and the local name,
    // plus a "typeCoder" holding the coder's class as text; the loop checks that the schema int
    // type maps to SchemaIntCoder.
    IData[] list = BrokerEncodingRegistrar.list();
    boolean found = false;
    for (int i = 0; i < list.length; i++) {
      String name = IDataUtil.getString(list[i].getCursor(), "name");
      if (name.equals("{http://www.w3.org/2001/XMLSchema} int"))
        found = "class com.wm.broker.encoding.SchemaIntCoder".equals(IDataUtil.getString(list[i].getCursor(), "typeCoder"));
    }
    assertTrue(found);

    QName type = QName.create("urn:test", "locale");
    BrokerEncodingRegistrar.register(type, new LocaleCoder());
    try {
      // A second registration under the same schema QName throws rather than replacing the first
      // coder.
      BrokerEncodingRegistrar.register(type, new LocaleCoder());
      fail("a schema type registered twice");
    } catch (BrokerCoderException expected) {
    }
    // One successful registration adds exactly one entry to the list.
    assertEquals(list.length + 1, BrokerEncodingRegistrar.list().length);
    BrokerEncodingRegistrar.unregister(type);
    try {
      // A second unregister of the same type throws, which also shows that the first call removed
      // it.
      BrokerEncodingRegistrar.unregister(type);
      fail("unregistered twice");
    } catch (BrokerCoderException expected) {
    }
  }

  @Test
  public void raggedTablesComeBack() throws Exception {
    NSRecord type = documentType();
    // The grid is declared two levels deep and given rows of lengths 1 and 2, while the declared
    // fields tags, price and home are left out, so both ragged rows and absent fields must
    // round-trip.
    type.addField("grid", 1, 2);
    IData doc = IDataFactory.create(new Object[][] { { "grid", new String[][] { { "a" }, { "b", "c" } } }, { "name", "Ann" } });
    BrokerCoder coder = new BrokerCoder();
    IData back = coder.decodeFromBytes(coder.encodeToBytes(doc, type), type);
    IDataCursor c = back.getCursor();
    assertArrayEquals(new String[][] { { "a" }, { "b", "c" } }, (String[][]) IDataUtil.get(c, "grid"));
    assertEquals("Ann", IDataUtil.getString(c, "name"));
  }

  @Test
  public void envelopeTravelsWhereverItSits() throws Exception {
    NSRecord type = documentType();
    IData env = IDataFactory.create(new Object[][] { { "appName", "shop" } });
    // Here _env sits first, ahead of the declared fields, and its nested content must still come
    // back intact.
    IData doc = IDataFactory.create(new Object[][] { { "_env", env }, { "name", "Ann" } });
    BrokerCoder coder = new BrokerCoder();
    IData back = coder.decodeFromBytes(coder.encodeToBytes(doc, type), type);
    IDataCursor c = back.getCursor();
    assertEquals("shop", IDataUtil.getString(IDataUtil.getIData(c, "_env").getCursor(), "appName"));
  }

  @Test
  public void unregisteringAClassKeepsTheOtherCoderOfItsBrokerType() throws Exception {
    // The anonymous subclass forces broker type 99, so the two classes registered below share one
    // broker type code and one coder.
    LocaleCoder coder = new LocaleCoder() { public int getBrokerType() { return 99; } };
    BrokerEncodingRegistrar.register(Locale.class, coder);
    BrokerEncodingRegistrar.register(java.util.Currency.class, coder);
    BrokerEncodingRegistrar.unregister(Locale.class);
    // After Locale is removed, type 99 still resolves to the coder because Currency is still
    // registered with it.
    assertSame(coder, BrokerEncodingRegistry.current().getTypeCoder(99));
    // Removing Currency as well leaves the registrar as the test found it.
    BrokerEncodingRegistrar.unregister(java.util.Currency.class);
  }

  @Test
  public void fractionsOfASecondComeBack() throws Exception {
    NSRecord type = documentType();
    NSField when = type.addField("when", 1, 0);
    when.setContentType((SimpleType) SimpleTypeUtil.create(null, QName.create("http://www.w3.org/2001/XMLSchema", "dateTime")));
    IData doc = IDataFactory.create(new Object[][] { { "when", "2020-01-02T03:04:05.5" } });
    BrokerCoder coder = new BrokerCoder();
    IData back = coder.decodeFromBytes(coder.encodeToBytes(doc, type), type);
    IDataCursor c = back.getCursor();
    // The half-second fraction ".5" comes back padded to three millisecond digits as ".500".
    assertEquals("2020-01-02T03:04:05.500", IDataUtil.getString(c, "when"));
  }

  @Test
  public void aShortPoolReadsPastItsEnd() {
    // Only two bytes exist, and readInt at offset 0 reads four bytes high byte first with the
    // missing ones taken as zero: 0x12, 0x34, 0, 0 gives 0x12340000.
    assertEquals(0x12340000, new BytePool(new byte[] { 0x12, 0x34 }).readInt(0));
  }
}
