/*
 * Round-trips pipelines through SoapCoder. Without a signature, values are written with xsi types,
 * arrays with arrayType, a record used twice is written once with an id and then referred to by
 * href, and null becomes xsi:nil; decoding turns each back into an equal Java value. With an
 * NSRecord signature, element types come from the signature: decoding with it returns the price as
 * text, while decoding without it follows the xsi type. Two further tests check the sample printed
 * by Soap11Encoder.main and edge cases of array encoding.
 */
package com.wm.soap.coder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.SimpleTypeUtil;
import com.wm.lang.xml.Document;
import com.wm.util.QName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SoapCoderTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void encodesPipelineToFileAndDecodesItBack() throws Exception {
    // home is stored under two keys so that the encoder has to notice the shared object.
    IData home = IDataFactory.create(new Object[][] { { "city", "Paris & <Lyon>" }, { "zip", new Integer(75001) } });
    // Includes zero and bytes with the high bit set, which must come back unchanged.
    byte[] bytes = { (byte) 0xff, 0, (byte) 0x80 };
    IData pipeline = IDataFactory.create(new Object[][] {
        { "name", "Ann" }, { "tags", new String[] { "a", "b" } }, { "home", home }, { "work", home },
        { "amount", new BigDecimal("1.50") }, { "bytes", bytes },
        { "list", new Vector(Arrays.asList(new String[] { "x", "y" })) } });
    IDataCursor pc = pipeline.getCursor();
    pc.last();
    // Appends a key whose value is null, which is expected to be written as nil.
    pc.insertAfter("none", null);
    File file = tmp.newFile("envelope.xml");
    ISoapCoder coder = new SoapCoder();
    FileOutputStream out = new FileOutputStream(file);
    // The test closes the stream itself after encode.
    coder.encode(out, pipeline);
    out.close();

    String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
    // Arrays and records receive ids numbered in the order they are written: tags is id1 and home
    // is id2.
    assertTrue(xml, xml.contains("<tags xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"xsd:string[2]\" id=\"id1\">"));
    // work repeats home only by reference to its id.
    assertTrue(xml, xml.contains("<work href=\"#id2\">"));
    // The markup characters in the text are escaped as entities.
    assertTrue(xml, xml.contains("<city xsi:type=\"xsd:string\">Paris &amp; &lt;Lyon&gt;</city>"));
    assertTrue(xml, xml.contains("<none xsi:nil=\"true\">"));

    FileInputStream in = new FileInputStream(file);
    IData back = coder.decode(in);
    in.close();
    IDataCursor c = back.getCursor();
    assertEquals("Ann", IDataUtil.getString(c, "name"));
    assertArrayEquals(new String[] { "a", "b" }, (String[]) IDataUtil.get(c, "tags"));
    IData h = IDataUtil.getIData(c, "home");
    // The reference resolves to the very IData decoded for home, not a copy.
    assertSame(h, IDataUtil.get(c, "work"));
    assertEquals("Paris & <Lyon>", IDataUtil.getString(h.getCursor(), "city"));
    assertEquals(new Integer(75001), IDataUtil.get(h.getCursor(), "zip"));
    // The nil key survives decoding with a null value instead of being dropped.
    assertTrue(c.first("none"));
    assertNull(c.getValue());
    // BigDecimal.equals compares scale, so the value must come back as 1.50 and not 1.5.
    assertEquals(new BigDecimal("1.50"), IDataUtil.get(c, "amount"));
    assertArrayEquals(bytes, (byte[]) IDataUtil.get(c, "bytes"));
    // List.equals ignores the implementation, so the decoded list only has to hold x and y in that
    // order.
    assertEquals(Arrays.asList(new String[] { "x", "y" }), IDataUtil.get(c, "list"));
  }

  @Test
  public void encodesBySignatureAndDecodesWithAndWithoutIt() throws Exception {
    NSRecord sig = new NSRecord(null, "order", 0);
    sig.addField("name", 1, 0);
    NSField price = sig.addField("price", 1, 0);
    // The signature types price as xsd:double, although the pipeline holds it as the string "2.5".
    price.setContentType((SimpleType) SimpleTypeUtil.create(null, QName.create("http://www.w3.org/2001/XMLSchema", "double")));
    NSRecord home = (NSRecord) sig.addField("home", 2, 0);
    home.addField("city", 1, 0);
    IData pipeline = IDataFactory.create(new Object[][] { { "name", "Ann" }, { "price", "2.5" },
        { "home", IDataFactory.create(new Object[][] { { "city", "Paris" } }) } });

    ISoapCoder coder = new SoapCoder();
    // The QName names the root element, which is written with the prefix ser-root.
    byte[] b = coder.encodeToBytes(pipeline, sig, QName.create("urn:shop", "order"));
    String xml = new String(b, "UTF-8");
    assertTrue(xml, xml.contains("<ser-root:order xmlns:ser-root=\"urn:shop\""));
    assertTrue(xml, xml.contains("<price xsi:type=\"xsd:double\">2.5</price>"));

    // Decoding against the signature returns price as the string "2.5".
    IData typed = coder.decode(new Document(new ByteArrayInputStream(b), null, null, false, true), sig);
    assertEquals("2.5", IDataUtil.getString(typed.getCursor(), "price"));
    IData untyped = coder.decodeFromBytes(b);
    // Without a signature the xsi:type is followed, so price becomes a Double.
    assertEquals(new Double(2.5), IDataUtil.get(untyped.getCursor(), "price"));
    assertEquals("Paris", IDataUtil.getString(IDataUtil.getIData(untyped.getCursor(), "home").getCursor(), "city"));

    IDataCursor c = pipeline.getCursor();
    c.last();
    c.insertAfter("extra", "x");
    try {
      // A key that the signature lacks makes encoding fail with a runtime exception.
      coder.encodeToBytes(pipeline, sig, null);
      fail("a key the signature lacks");
    } catch (SoapCoderRuntimeException expected) {
    }
  }

  @Test
  public void encoderMainPrintsItsSample() throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try {
      // main prints a fixed sample, which must contain an href and a three-dimensional string
      // array.
      Soap11Encoder.main(new String[0]);
    } finally {
      System.setOut(old);
    }
    String text = out.toString("UTF-8");
    assertTrue(text, text.contains("<boo href=\"#id245\"></boo>"));
    assertTrue(text, text.contains("SOAP-ENC:arrayType=\"xsd:string[2,3,4]\""));
  }

  @Test
  public void encodesPrimitiveArrayItemsAndEmptyNestedArrays() throws Exception {
    // blobs is an Object array holding a byte array; grid is a String[][] with no rows.
    IData pipeline = IDataFactory.create(new Object[][] {
        { "blobs", new Object[] { new byte[] { 1, 2 } } }, { "grid", new String[0][] } });
    String xml = new String(new SoapCoder().encodeToBytes(pipeline), "UTF-8");
    // A byte array inside an Object array becomes a base64 item with line breaks around its text.
    assertTrue(xml, xml.contains("<item xsi:type=\"SOAP-ENC:base64\">\nAQI=\n</item>"));
    // An empty two-dimensional array still gets both dimensions written, as 0,0.
    assertTrue(xml, xml.contains("SOAP-ENC:arrayType=\"xsd:string[0,0]\""));
  }
}
