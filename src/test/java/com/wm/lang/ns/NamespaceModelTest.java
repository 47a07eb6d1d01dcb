/*
 * Tests of the namespace model: NSRecord encoding and reloading, registration in an
 * InMemoryNamespace with its folder tree, NSName parsing and validation messages, record
 * references, records inferred from sample data, the UID and event-type registries, service paths,
 * record search, path index parsing, the dependency manager and audit settings. The person()
 * fixture is reused across tests and carries a nested record plus an event description.
 */
package com.wm.lang.ns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.XMLCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Locale;

import org.junit.Test;

public class NamespaceModelTest {

  /**
   * Builds t.docs:person with a string name and a one-dimensional record addr holding city, then
   * attaches an event description whose broker type name is T::person.
   */
  static NSRecord person(Namespace ns) {
    NSRecord rec = new NSRecord(ns);
    rec.setNSName(NSName.create("t.docs:person"));
    rec.addField(new NSField(ns, "name", NSField.FIELD_STRING, 0));
    NSRecord addr = new NSRecord(ns, "addr", 1);
    addr.addField(new NSField(ns, "city", NSField.FIELD_STRING, 0));
    rec.addField(addr);
    NSRecordUtil.transform(rec, EventDescription.create(Name.create("T::person"), 0, EventDescription.GUARANTEED));
    return rec;
  }

  /**
   * Checks the name, both fields, the nested city field and the event type name, so a round trip
   * that drops any of them fails.
   */
  static void assertPerson(NSRecord rec) {
    assertEquals("t.docs:person", rec.getNSName().getFullName());
    assertEquals(2, rec.getFieldCount());
    assertEquals("city", ((NSRecord) rec.getField("addr", NSField.FIELD_RECORD, 1)).getFieldNodes()[0].getName());
    assertEquals(Name.create("T::person"), rec.getEventDescription().getBrokerEventTypeName());
  }

  @Test
  public void recordsReadBackFromDataAndValues() throws Exception {
    InMemoryNamespace ns = new InMemoryNamespace();
    NSRecord rec = person(ns);
    IDataBinCoder bin = new IDataBinCoder();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The record is written once as binary IData from getAsData and once as XML from getValues;
    // createRecord must rebuild the same record from either form.
    bin.encode(out, rec.getAsData());
    assertPerson(NSRecord.createRecord(ns, bin.decode(new ByteArrayInputStream(out.toByteArray()))));
    XMLCoder xml = new XMLCoder(true);
    assertPerson(NSRecord.createRecord(ns, xml.decodeFromBytes(xml.encodeToBytes(rec.getValues()))));

    // Registering the record also creates the folders t and t.docs, so the record is the first
    // child of t.docs and t the first child of the root.
    ns.registerRecord(rec);
    assertSame(rec, ns.getNode(NSName.create("t.docs:person")));
    NSNode folder = ns.getNode(NSName.create("t.docs"));
    assertSame(rec, ((NSInterface) folder).getNodes()[0]);
    assertSame(ns.getNode(NSName.create("t")), ns.getRootNode().getNodes()[0]);
  }

  @Test
  public void namesParseAndValidate() {
    NSName name = NSName.create("pub.flow:debugLog");
    assertEquals("pub.flow", name.getInterfaceName().toString());
    assertEquals("debugLog", name.getNodeName().toString());
    assertEquals("pub", name.getParent().getFullName());
    assertFalse(name.isInterface());
    assertNull(NSName.validateName("pub.flow:debugLog"));
    // A fixed locale makes the validation messages comparable as English text.
    Locale l = Locale.ENGLISH;
    assertEquals("Name cannot begin with a digit: 1", NSName.validateName("1a:b", l));
    assertEquals("Node name cannot be empty after ':'", NSName.validateName("a.b:", l));
    assertEquals("Unexpected text after the node name: :", NSName.validateName("a:b:c", l));
    assertEquals("Name must begin with a folder name", NSName.validateName(":x", l));
    assertEquals("Name cannot contain the character -", NSName.validateName("a-b:c", l));
    assertEquals("class is a reserved word and cannot be used as a name", NSName.validateName("a.class:x", l));
    assertEquals("Name cannot contain the character \u0100 at index 1", NSName.validateName("a.b:c\u0100", l));
  }

  @Test
  public void referenceByNameResolvesOnUse() throws Exception {
    InMemoryNamespace ns = new InMemoryNamespace();
    // Both references are created before any record is registered; they resolve when used, so the
    // one to t.docs:person reports its two fields after registration while the unknown target
    // reports none.
    NSRecordRef ref = (NSRecordRef) NSRecordUtil.createField("p", NSField.FIELD_RECORDREF, 0, ns, "t.docs:person");
    NSRecordRef missing = (NSRecordRef) NSRecordUtil.createField("q", NSField.FIELD_RECORDREF, 0, ns, "t.docs:none");
    ns.registerRecord(person(ns));
    assertEquals(2, ref.getFieldCount());
    assertTrue(ref.targetExists());
    assertEquals(0, missing.getFieldCount());
    assertFalse(missing.targetExists());
  }

  @Test
  public void recordFromSample() {
    IData sample = IDataFactory.create(new Object[][] { { "s", "x" }, { "list", new String[] { "a" } },
        { "docs", new IData[] { IDataFactory.create(new Object[][] { { "q", "1" } }) } }, { "o", new Integer(1) } });
    // Fields follow the sample's order: a String array becomes a one-dimensional field, an IData
    // array a record holding q, and an Integer an object field.
    NSRecord rec = (NSRecord) NSRecordUtil.createFromSample(sample, "root");
    NSField[] f = rec.getFieldNodes();
    assertEquals(4, f.length);
    assertEquals("list", f[1].getName());
    assertEquals(1, f[1].getDimensions());
    assertEquals(NSField.FIELD_RECORD, f[2].getType());
    assertEquals("q", ((NSRecord) f[2]).getFieldNodes()[0].getName());
    assertEquals(NSField.FIELD_OBJECT, f[3].getType());
  }

  @Test
  public void registries() throws Exception {
    QName uid = QName.create("http://localhost/t.svc", "go");
    // register returns true for a new UID, and a second name for the same UID throws NSException.
    assertTrue(UIDRegistry.register(uid, NSName.create("t.svc:run")));
    try {
      UIDRegistry.register(uid, NSName.create("t.svc:other"));
      fail("registered twice");
    } catch (NSException expected) {
    }
    assertEquals("t.svc:run", UIDRegistry.find(uid).getFullName());
    assertTrue(UIDRegistry.unregister(uid));
    // unregistered: resolved from the namespace and local name
    assertEquals("t.svc:go", UIDRegistry.resolve(uid).getFullName());

    NSRecord rec = person(new InMemoryNamespace());
    // Registering the record maps its broker event type name to the record's NSName until it is
    // unregistered.
    EventTypeRegistry.current().register(rec);
    assertSame(rec.getNSName(), EventTypeRegistry.current().resolve(Name.create("T::person")));
    EventTypeRegistry.current().unregister(rec);
    assertNull(EventTypeRegistry.current().resolve(Name.create("T::person")));
  }

  @Test
  public void pathMainsAndServicePaths() {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      WmPathInfo.main(new String[0]);
      // Both demo mains print into the buffer; the checks look only at the start of the path
      // output and at one UID line.
      UIDRegistry.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    String text = buf.toString();
    assertTrue(text.startsWith("path=/A;0;0/B(1);0;0/C(2)[1];0;0\nname=A  pos=-1  array=-1  type=0  dim=0\n"));
    assertTrue(text.indexOf("UID=ZZZZ#/myURI/ = ZZZZZ") > 0);

    InMemoryNamespace ns = new InMemoryNamespace();
    // A service with no code, whose input signature is the person record.
    NSService svc = ns.putService("t:svc", null);
    svc.setSignature(new NSSignature(person(ns), new NSRecord(ns)));
    ServicePathInfo paths = ServicePathInfo.current();
    // A path into the input signature with a sub-path; get follows it through addr to city, while
    // an invoke path on this plain service resolves to null.
    String path = paths.createPath(ServicePathInfo.TYPE_SIGNATURE, ServicePathInfo.INDEX_SIGNATURE_IN, "/addr/city");
    assertEquals("/Service Path;1.0/signature;1;subPath;\"/addr/city\"", path);
    assertEquals("city", ((NSField) paths.get(svc, path)).getName());
    assertNull(paths.get(svc, "/Service Path;1.0/invoke;1"));
  }

  @Test(timeout = 10000)
  public void recordSearchStopsAtTheRootAndAfterTheLastMatch() {
    InMemoryNamespace ns = new InMemoryNamespace();
    NSRecord root = new NSRecord(ns, "root", 0);
    NSRecord addr = new NSRecord(ns, "addr", 0);
    addr.addField(new NSField(ns, "city", NSField.FIELD_STRING, 0));
    root.addField(addr);
    // The timeout fails the test if the search loops; findAll must stop after the single city
    // match.
    assertEquals(1, root.findAll("city", true, true, true).length);
    // more enclosing names than the field has parent records
    assertNull(root.find("x/root/addr/city", null, true, true, false));
  }

  @Test
  public void recordDataWithAnUnknownFieldsEntryIsRejected() {
    InMemoryNamespace ns = new InMemoryNamespace();
    try {
      // A fields entry that is a String instead of field data must raise a RuntimeException, both
      // when building from IData and when setting Values.
      NSRecord.createRecord(ns, IDataFactory.create(new Object[][] { { NSRecord.KEY_NSR_FIELDS, "bad" } }));
      fail("fields entry of unknown type");
    } catch (RuntimeException expected) {
    }
    try {
      new NSRecord(ns).setValues(new Values(new Object[][] { { NSRecord.KEY_NSR_FIELDS, "bad" } }));
      fail("fields entry of unknown type");
    } catch (RuntimeException expected) {
    }
  }

  @Test
  public void pathIndexesAreReadEachFromItsOwnBrackets() {
    // [1][%i%] and [%i%][2] must each put the literal index and the variable marker in the slot of
    // their own bracket.
    WmPathItem item = WmPathInfo.parsePath("/a[1][%i%];1;2")[0];
    assertEquals(1, item.getArrayIndex());
    assertEquals(WmPathItem.INDEX_VAR, item.getTableIndex());
    item = WmPathInfo.parsePath("/a[%i%][2];1;2")[0];
    assertEquals(WmPathItem.INDEX_VAR, item.getArrayIndex());
    assertEquals(2, item.getTableIndex());
  }

  @Test
  public void dependencyTableAfterReEnablingAndValidPaths() {
    // Stub subclass: every node is its own reference, each reports one reference to t:b at /x, and
    // every path is reported valid through an array holding one null.
    DependencyManager dm = new DependencyManager() {
      protected void changeReference(Object ref, NSReference[] refs, Object oldVal, Object newVal) {}
      protected String[] getInvalidPaths(String parent, String[] paths, Object obj) { return new String[] { null }; }
      protected String getName(Object home) { return String.valueOf(home); }
      protected Object getNode(Object ref) { return ref; }
      public Object[] getPathNodes(Object ref, String path) { return null; }
      protected Object getReference(Object node) { return node; }
      protected NSReference[] getReferenceInfo(Object node) { return new NSReference[] { new NSReference(NSName.create("t:b"), "/x") }; }
      protected NSType getType(Object node) { return null; }
      protected boolean isNotification(String name, NSType type) { return false; }
      protected boolean isPublishable(String name, NSType type) { return false; }
    };
    // Disabling and re-enabling must leave a working table that still accepts registration.
    dm.setEnabled(false);
    dm.setEnabled(true);
    assertTrue(dm.register("t:a"));
    // the subclass reports the one path valid (a null entry)
    assertNull(dm.getInvalidPaths("t:a"));
  }

  @Test
  public void auditUnionKeepsTheWiderPipelineOption() {
    AuditSettings a = new AuditSettings();
    a.enableDocumentAudit(AuditSettings.PIPELINE_ONERROR);
    AuditSettings b = new AuditSettings();
    b.enableDocumentAudit(AuditSettings.PIPELINE_LOGALWAYS);
    b.enableStartAudit(true);
    // The union keeps the wider pipeline option, LOGALWAYS over ONERROR, and adopts b's start
    // audit, so both begin and error states log with the pipeline.
    a.union(b);
    assertEquals(AuditSettings.PIPELINE_LOGALWAYS, a.isDocumentAuditEnabled());
    assertEquals(AuditSettings.LOG_WITHPIPELINE, a.getLogStatus(AuditSettings.STATE_BEGIN));
    assertEquals(AuditSettings.LOG_WITHPIPELINE, a.getLogStatus(AuditSettings.STATE_ERROR));
  }
}
